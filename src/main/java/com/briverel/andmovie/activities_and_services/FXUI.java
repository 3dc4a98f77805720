/*
 * Shows and edits the player's audio effects: equalizer bands and presets, surround (virtualizer),
 * bass boost, and separate left and right volume. All effect objects and the media player are
 * static fields of AMPlayerCore, which this activity reads and changes directly. Each setting is
 * written to the default shared preferences, mostly under separate headset and speaker keys chosen
 * by isHeadsetConnected. onResume registers a local broadcast receiver and calls updateDspUi,
 * which rebuilds every control and its listeners. The receiver calls updateDspUi again whenever
 * the core asks for a reload, and onPause unregisters it.
 */
package com.briverel.andmovie.activities_and_services;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.briverel.andmovie.MyApplication;
import com.briverel.andmovie.R;
import com.briverel.andmovie.custom_views.SeekCircle;
import com.briverel.andmovie.custom_views.VerticalSeekBar;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity behind the effects screen; it needs AMPlayerCore to have a media player, and leaves
 * when there is none.
 */
public class FXUI extends Activity {

    /**
     * Background image handed to MyApplication in onResume so the current artwork is drawn behind
     * the controls.
     */
    private ImageView bgImage;
    private SharedPreferences prefs;
    /**
     * One editor shared by every listener; each save path ends with its own commit or apply.
     */
    private SharedPreferences.Editor prefsEditor;

    /**
     * Registered only between onResume and onPause, so reload requests that arrive while the
     * screen is paused are not handled.
     */
    private final BroadcastReceiver dspReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The event type travels as a string extra whose key is also a string resource.
            String eventType = intent.getStringExtra(getString(R.string._eventType));

            // Only the reload event is handled; any other event type on the same broadcast is
            // ignored.
            if (eventType.equals(getString(R.string._coreEventReloadDSP_UI))) {
                updateDspUi();
            }
        }
    };

    /**
     * Returns the current bass boost strength as a rounded 0-100 value.
     *
     * @return An integer between 0 and 100.
     */
    private int getBassStrength() {
        // Bass boost strength runs from 0 to 1000 and the UI shows 0 to 100. Integer math
        // truncates, so a strength of 755 gives 755 * 100 / 1000 = 75.
        return AMPlayerCore.bassBoost.getRoundedStrength() * 100 / 1000;
    }

    /**
     * Sets the bass boost strength in the media player's audio effect.
     *
     * @param i An integer between 0 and 100.
     */
    private void setBassStrength(int i) {
        // Inverse of getBassStrength: UI value 75 becomes a strength of 750. The short cast is
        // safe only because the input stays within 0 to 100.
        AMPlayerCore.bassBoost.setStrength((short) (10 * i));
    }

    /**
     * Method which sets the equalizer data to the equalizer layout
     */
    private void updateEqualizerBands(final LinearLayout equalizerLayout) {

        // Nothing is drawn until the core reports a prepared player, so an empty container stays
        // as it was.
        if (!AMPlayerCore.prepared || AMPlayerCore.mediaPlayer == null)
            return;

        // loading dspStatus state
        final boolean dspStatus = prefs.getBoolean(getString(R.string._prefs_key_dsp), false);

        // Looked up here so the band listeners below can switch the spinner to the user preset.
        final Spinner presetSpinner = (Spinner) findViewById(R.id.presetSpinner);

        // creating layout inflater
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // checking if equalizer is initialized
        if (AMPlayerCore.equalizer != null) {
            // removing current views to avoid duplicate values
            equalizerLayout.setVisibility(View.VISIBLE);
            // Every call rebuilds all band views, so a repeat call never adds a second copy of a
            // band.
            equalizerLayout.removeAllViews();
        } else {
            equalizerLayout.setVisibility(View.GONE);
            // With no equalizer the whole band area is hidden.
            return;
        }

        // creating a view for each band
        for (short bandIndx = 0; bandIndx < AMPlayerCore.equalizer.getNumberOfBands(); bandIndx++) {

            // Inflated without a parent; layout params are set by hand on the next line.
            @SuppressLint("InflateParams") View bandView = inflater.inflate(R.layout.eq_band_item, null);

            bandView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

            final TextView freqTXt = (TextView) bandView.findViewById(R.id.freq_txt);
            final TextView valueTxt = (TextView) bandView.findViewById(R.id.value_txt);

            // Band levels are in millibels, so dividing by 100 gives whole dB. For example, -750
            // mB truncates to -7 dB.
            valueTxt.setText((AMPlayerCore.equalizer.getBandLevel(bandIndx) / 100) + " dB");

            // getting center frequency
            int cf = AMPlayerCore.equalizer.getCenterFreq(bandIndx) / 1000;
            // The center frequency comes in milliHertz and is divided by 1000 above to get Hz. For
            // example, 14000000 becomes 14000 Hz, which shows as 14 kHz, while 60000 shows as 60
            // Hz.
            if (cf < 1000) {
                freqTXt.setText(cf + " Hz");
            } else
                freqTXt.setText((cf / 1000) + " kHz");

            // Labels are greyed while effects are off, matching the disabled seek bar below.
            int textColor = dspStatus ? Color.WHITE : Color.GRAY;
            freqTXt.setTextColor(textColor);
            valueTxt.setTextColor(textColor);

            equalizerLayout.addView(bandView);

            // configuring the band
            final VerticalSeekBar bandSB = (VerticalSeekBar) bandView.findViewById(R.id.band);

            // The level range is in millibels. For example, [-1500, 1500] gives a seek bar max of
            // 3000 and maps progress 0 to -15 dB.
            final short minEq = AMPlayerCore.equalizer.getBandLevelRange()[0];
            final short maxEq = AMPlayerCore.equalizer.getBandLevelRange()[1];

            // While effects are off the bar cannot be dragged and shows the "off" thumb.
            if (dspStatus) {
                bandSB.setEnabled(true);
                bandSB.setThumb(ContextCompat.getDrawable(this, R.drawable.ic_eq_thumb_on));
            } else {
                bandSB.setEnabled(false);
                bandSB.setThumb(ContextCompat.getDrawable(this, R.drawable.ic_eq_thumb_off));
            }

            bandSB.setThumbOffset(0);
            // Copied into a final local so the anonymous listener can capture this band's index.
            final short band = bandIndx;

            // The listener applies levels while dragging and saves them only when the drag ends.
            bandSB.setUpListener(new VerticalSeekBar.OnVerticalSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(VerticalSeekBar seekBar) {

                    // If the player is gone, nothing is saved and the previous stored values stay.
                    if (AMPlayerCore.mediaPlayer == null)
                        return;

                    // presetSpinner selects user
                    presetSpinner.setSelection(AMPlayerCore.equalizer.getNumberOfPresets());

                    // saving preset
                    if (isHeadsetConnected())
                        prefsEditor.putInt(getString(R.string._prefs_key_eq_preset_hs), AMPlayerCore.equalizer.getNumberOfPresets());
                    else
                        prefsEditor.putInt(getString(R.string._prefs_key_eq_preset_spk), AMPlayerCore.equalizer.getNumberOfPresets());

                    // saving settings
                    for (short i = 0; i < AMPlayerCore.equalizer.getNumberOfBands(); i++) {
                        // Every band's current level is stored, not just the dragged one, under
                        // the band key plus the band index (for example key + "0"). The headset or
                        // speaker key is chosen by the output in use at that moment.
                        if (isHeadsetConnected())
                            prefsEditor.putInt(getString(R.string._prefs_key_eq_hs_band) + i, AMPlayerCore.equalizer.getBandLevel(i));
                        else
                            prefsEditor.putInt(getString(R.string._prefs_key_eq_spk_band) + i, AMPlayerCore.equalizer.getBandLevel(i));
                    }

                    // committing settings
                    prefsEditor.commit();
                }

                @Override
                public void onStartTrackingTouch(VerticalSeekBar seekBar) {
                    // nothing to do
                }

                @Override
                public void onProgressChanged(VerticalSeekBar seekBar, int progress) {

                    // Applies the level live on every move. Progress is shifted back by minEq:
                    // with minEq -1500, progress 2100 gives 600 mB, shown as 6 dB.
                    if (AMPlayerCore.mediaPlayer != null) {

                        AMPlayerCore.equalizer.setBandLevel(band, (short) (minEq + progress));
                        valueTxt.setText(((minEq + progress) / 100) + " dB");
                    }
                }
            });

            // configuring text views of the seekBar
            bandSB.setMax(maxEq - minEq);
            // Set after the listener, so the initial position also passes through
            // onProgressChanged and sets the band to its current level.
            bandSB.setProgress(AMPlayerCore.equalizer.getBandLevel(bandIndx) - minEq);
        }
    }

    /**
     * Shows a toast with the given message
     *
     * @param msg The message to be shown in the toast
     */
    private void showToast(String msg) {
        // Builds a toast with the app's own layout instead of the default text toast.
        LayoutInflater inflater = getLayoutInflater();
        // A throwaway parent is passed only so the layout's parameters resolve; the view is not
        // attached to it (false).
        View toastLayout = inflater.inflate(R.layout.toast_layout, new LinearLayout(this), false);
        TextView txt = (TextView) toastLayout.findViewById(R.id.toast_txt);
        txt.setText(msg);
        Toast toast = new Toast(this);
        toast.setView(toastLayout);
        toast.show();
    }

    /**
     * Method that enables or disables audio effects.
     *
     * @param state true to enable the audio effects
     */
    private void setDspEnabled(boolean state) {

        // The core's flag, the saved preference and the TOGGLE_DSP service action are all updated,
        // so the service applies the new state.
        AMPlayerCore.dspEnabled = state;

        prefsEditor.putBoolean(getString(R.string._prefs_key_dsp),
                AMPlayerCore.dspEnabled);
        // commit is synchronous, so updateEqualizerBands, called right after this from the switch
        // listener, reads the new value.
        prefsEditor.commit();

        Intent i = new Intent(FXUI.this, AMPlayerCore.class);
        i.setAction("com.briverel.andmovie.action.TOGGLE_DSP");
        startService(i);

        // Records an analytics event with the new state and whether a headset is connected.
        MyApplication.getInstance().trackEvent(getString(R.string.ga_toggle_dsp), String.valueOf(state), String.valueOf(isHeadsetConnected()));
    }

    /**
     * Gets the current surround strength
     *
     * @return An integer between 0 and 100 representing the surround strength
     */
    private int getSurroundStrength() {
        // Same 0–1000 to 0–100 scaling as getBassStrength, applied to the virtualizer.
        return AMPlayerCore.virtualizer.getRoundedStrength() * 100 / 1000;
    }

    /**
     * Sets the surround strength in the virtualizer audio effect
     */
    private void setSurroundStrength(int i) {
        // UI value 0–100 times 10 gives the virtualizer's 0–1000 strength, for example 40 becomes
        // 400.
        AMPlayerCore.virtualizer.setStrength((short) (i * 10));
    }

    /**
     * @return true if the headset is connected
     */
    private boolean isHeadsetConnected() {

        // Treats either Bluetooth A2DP output or a wired headset as "headset"; every
        // headset/speaker preference key depends on this result.
        AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // The answer is computed fresh on each call, so one save path can pick different keys if
        // the output changes mid-way.
        return mAudioManager.isBluetoothA2dpOn() || mAudioManager.isWiredHeadsetOn();
    }

    /**
     * Rebuilds all effect controls from the core's current state and reattaches every listener. It
     * is called from onResume and on each reload broadcast, so it must be safe to run many times.
     */
    private void updateDspUi() {

        // The toast and early return happen if there is no player or no effect at all; a single
        // missing effect is handled per control further down.
        if (AMPlayerCore.mediaPlayer == null || (AMPlayerCore.equalizer == null && AMPlayerCore.virtualizer == null && AMPlayerCore.bassBoost == null)) {
            showToast(getString(R.string.unableToLoadDSP));
            return;
        }

        // showing headphone connection toast
        if (!isHeadsetConnected() && prefs.getBoolean(getString(R.string._prefs_key_DSPheadsetCheck), true)) {
            showToast(getResources().getString(R.string.headphone_not_connected_msg));
            prefsEditor.putBoolean(getString(R.string._prefs_key_DSPheadsetCheck), false).apply();
        }

        // getting views
        ImageButton backBtn = (ImageButton) findViewById(R.id.dsp_back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FXUI.this.finish();
            }
        });

        final Spinner presetSpinner = (Spinner) findViewById(R.id.presetSpinner);
        final SeekCircle surroundSeek = (SeekCircle) findViewById(R.id.surroundSeek);
        final SeekCircle bassSeek = (SeekCircle) findViewById(R.id.bassSeek);
        final TextView surroundValue = (TextView) findViewById(R.id.surround_value);
        final TextView bassValue = (TextView) findViewById(R.id.bass_value);
        final TextView bassTxt = (TextView) findViewById(R.id.txtSubwoofer);
        final TextView surroundTxt = (TextView) findViewById(R.id.txtSurround);
        final TextView volLeftValue = (TextView) findViewById(R.id.vol_l_value);
        final TextView volRightValue = (TextView) findViewById(R.id.vol_r_value);
        final TextView eqTxt = (TextView) findViewById(R.id.eq_txt);

        // Left and right volume are stored as 0–100 and default to 100 (full volume).
        volLeftValue.setText(prefs.getInt(getString(R.string._prefs_key_vol_l), 100) + "");
        volRightValue.setText(prefs.getInt(getString(R.string._prefs_key_vol_r), 100) + "");

        bassSeek.setValueText(bassValue);
        surroundSeek.setValueText(surroundValue);
        // Both dials use the same 0–100 scale as getBassStrength and getSurroundStrength.
        bassSeek.setMax(100);
        surroundSeek.setMax(100);

        ImageView dspProfileView = (ImageView) findViewById(R.id.dsp_profile_icon);
        // The icon shows which profile (headset or speaker) the saved settings are being read from
        // and written to.
        dspProfileView.setImageResource(isHeadsetConnected() ? R.drawable.ic_headset_white_24dp : R.drawable.ic_speaker_white_24dp);

        final LinearLayout eqContainer = (LinearLayout) findViewById(R.id.eq_container);

        final Switch switchView = (Switch) findViewById(R.id.toggle);

        boolean dspSwState = prefs.getBoolean(getString(R.string._prefs_key_dsp), false);

        // setting checked state
        switchView.setChecked(dspSwState);

        // toggle switch is registered while updating UI
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Saves and applies the new state before any control is updated, so the bands
                // below read the new flag.
                setDspEnabled(isChecked);

                updateEqualizerBands(eqContainer);

                if (AMPlayerCore.virtualizer != null && isChecked) {
                    surroundSeek.setEnabled(true);
                    surroundTxt.setTextColor(Color.WHITE);
                    surroundValue.setTextColor(Color.WHITE);
                    surroundValue.setText(getSurroundStrength() + "");
                    surroundSeek.setProgress(getSurroundStrength());

                } else {
                    surroundSeek.setEnabled(false);
                    surroundValue.setTextColor(Color.GRAY);
                    surroundTxt.setTextColor(Color.GRAY);
                }

                // Bass boost is offered only with a headset; through the speaker it stays disabled
                // even when effects are on.
                if (isHeadsetConnected() && AMPlayerCore.bassBoost != null && isChecked) {
                    bassSeek.setProgress(getBassStrength());
                    bassValue.setText(getBassStrength() + "");
                    bassSeek.setEnabled(true);
                    bassTxt.setText(getString(R.string.bassTxt));
                    bassValue.setTextColor(Color.WHITE);
                    bassTxt.setTextColor(Color.WHITE);

                } else {
                    bassSeek.setEnabled(false);
                    bassValue.setTextColor(Color.GRAY);
                    bassTxt.setTextColor(Color.GRAY);
                }

                // Only the preset spinner and label follow the switch here; band bars follow it
                // through updateEqualizerBands.
                if (AMPlayerCore.equalizer != null && isChecked) {
                    eqTxt.setTextColor(Color.WHITE);
                    presetSpinner.setEnabled(true);
                } else {
                    presetSpinner.setEnabled(false);
                    eqTxt.setTextColor(Color.GRAY);
                }
            }
        });

        // configuring surround seekBar
        if (AMPlayerCore.virtualizer != null && dspSwState) {
            surroundValue.setTextColor(Color.WHITE);
            surroundTxt.setTextColor(Color.WHITE);

            // Reading the strength from the effect can throw; if it does, the dial is disabled and
            // the label shows an error text.
            try {
                surroundSeek.setEnabled(true);
                surroundValue.setText(String.valueOf(getSurroundStrength()));
                surroundSeek.setProgress(getSurroundStrength());
            } catch (Exception e) {
                surroundTxt.setText(getResources().getString(R.string.unable_to_load_fx));
                surroundSeek.setEnabled(false);
                e.printStackTrace();
            }

        } else {
            surroundSeek.setEnabled(false);
            surroundValue.setTextColor(Color.GRAY);
            surroundTxt.setTextColor(Color.GRAY);
        }

        // configuring bass seek bar
        if (isHeadsetConnected() && AMPlayerCore.bassBoost != null && dspSwState) {
            try {
                bassSeek.setEnabled(true);
                bassSeek.setProgress(getBassStrength());
                bassValue.setText(getBassStrength() + "");

            } catch (Exception e) {
                bassTxt.setText(getResources().getString(R.string.unable_to_load_fx));
                e.printStackTrace();
                bassSeek.setEnabled(false);
            }

            // Runs after the try block, so if that block failed its error text is replaced here by
            // the normal label.
            bassTxt.setText(getString(R.string.bassTxt));
            bassTxt.setTextColor(Color.WHITE);
            bassValue.setTextColor(Color.WHITE);

        } else {
            bassSeek.setEnabled(false);
            bassTxt.setText(getString(R.string.connectHS));
            bassTxt.setTextColor(Color.GRAY);
            bassValue.setTextColor(Color.GRAY);
        }

        if (AMPlayerCore.equalizer != null && dspSwState) {
            eqTxt.setTextColor(Color.WHITE);
            presetSpinner.setEnabled(true);
        } else {
            presetSpinner.setEnabled(false);
            eqTxt.setTextColor(Color.GRAY);
        }

        surroundSeek.setOnSeekCircleChangeListener(new SeekCircle.OnSeekCircleChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekCircle seekCircle) {

                // Only the final strength is saved on release, in the 0–1000 scale and under the
                // current output's key.
                if (AMPlayerCore.virtualizer != null) {

                    // saving strength
                    final short prefSur = AMPlayerCore.virtualizer.getRoundedStrength();
                    if (isHeadsetConnected())
                        prefsEditor.putInt(getString(R.string._prefs_key_surround_hs), prefSur);
                    else
                        prefsEditor.putInt(getString(R.string._prefs_key_surround_spk), prefSur);

                    prefsEditor.commit();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekCircle seekCircle) {
                // nothing to do
            }

            @Override
            public void onProgressChanged(SeekCircle seekCircle, int progress,
                                          boolean fromUser) {

                if (AMPlayerCore.virtualizer != null) {

                    // Only user drags change the effect; programmatic setProgress calls update the
                    // number shown without writing to the effect.
                    if (fromUser)
                        setSurroundStrength(progress);
                    surroundValue.setText(String.valueOf(progress));
                }
            }
        });

        bassSeek.setOnSeekCircleChangeListener(new SeekCircle.OnSeekCircleChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekCircle seekCircle) {

                if (AMPlayerCore.bassBoost != null) {
                    // Unlike surround, bass boost is saved under one key whatever the output,
                    // since it is only editable with a headset.
                    prefsEditor.putInt(getString(R.string._prefs_key_bassboost), AMPlayerCore.bassBoost.getRoundedStrength()).apply();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekCircle seekCircle) {
                // nothing to be done
            }

            @Override
            public void onProgressChanged(SeekCircle seekCircle, int progress,
                                          boolean fromUser) {

                // The displayed value updates on every change, but the effect is only written for
                // user drags.
                if (AMPlayerCore.bassBoost != null) {
                    bassValue.setText(String.valueOf(progress));

                    if (fromUser)
                        setBassStrength(progress);
                }
            }
        });

        final SeekCircle volLSeek = (SeekCircle) findViewById(R.id.vol_l_Seek);
        final SeekCircle volRSeek = (SeekCircle) findViewById(R.id.vol_r_Seek);

        // Dials are set from the saved values before the volume listener is attached, so this does
        // not change the player's volume.
        volLSeek.setProgress(prefs.getInt(getString(R.string._prefs_key_vol_l), 100));

        volRSeek.setProgress(prefs.getInt(getString(R.string._prefs_key_vol_r), 100));

        // One listener serves both dials and always reads both, so moving either one reapplies the
        // full left/right pair.
        SeekCircle.OnSeekCircleChangeListener volumeListener = new SeekCircle.OnSeekCircleChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekCircle sc) {
            }

            @Override
            public void onStopTrackingTouch(SeekCircle sc) {
                // Both sides are saved on release of either dial, which keeps the stored pair
                // consistent.
                prefsEditor.putInt(getString(R.string._prefs_key_vol_l), volLSeek.getProgress()).apply();
                prefsEditor.putInt(getString(R.string._prefs_key_vol_r), volRSeek.getProgress()).apply();
            }

            @Override
            public void onProgressChanged(SeekCircle sc, int p, boolean b) {

                // Progress 0–100 becomes a player volume of 0.0–1.0. For example, 80 becomes 0.8.
                float valueLeft = volLSeek.getProgress() / (float) 100;
                float valueRight = volRSeek.getProgress() / (float) 100;

                if (AMPlayerCore.mediaPlayer != null)
                    AMPlayerCore.mediaPlayer.setVolume(valueLeft, valueRight);

                volLeftValue.setText(volLSeek.getProgress() + "");
                volRightValue.setText(volRSeek.getProgress() + "");
            }
        };

        volLSeek.setOnSeekCircleChangeListener(volumeListener);
        volRSeek.setOnSeekCircleChangeListener(volumeListener);

        // disposing any added EQ bands and adding new
        updateEqualizerBands(eqContainer);

        if (AMPlayerCore.equalizer != null) {

            // configuring presets
            List<String> presetsNamesList = new ArrayList<String>();

            // adding equalizer presets to presets spinner
            for (short presetNameIndx = 0; presetNameIndx < AMPlayerCore.equalizer.getNumberOfPresets(); presetNameIndx++) {
                // Built-in presets fill indices 0 to getNumberOfPresets()-1, in the equalizer's
                // own order.
                presetsNamesList.add(AMPlayerCore.equalizer.getPresetName(presetNameIndx));
            }

            // adding user defined preset
            presetsNamesList.add(getString(R.string.user));

            ArrayAdapter<String> presetSpinnerAdapter = new ArrayAdapter<String>(this,
                    R.layout.spinner_item, presetsNamesList);

            // populating presetSpinner view with presets list
            presetSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            presetSpinner.setAdapter(presetSpinnerAdapter);
            // Restores the last choice for the current output, defaulting to the first built-in
            // preset.
            presetSpinner.setSelection(isHeadsetConnected() ?
                    prefs.getInt(getString(R.string._prefs_key_eq_preset_hs), 0) :
                    prefs.getInt(getString(R.string._prefs_key_eq_preset_spk), 0));

            presetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {

                    // applying the selected preset to the equalizer
                    if (AMPlayerCore.equalizer == null)
                        return;

                    // Built-in presets are applied by the equalizer itself; any index past them
                    // means the user preset.
                    if (pos < AMPlayerCore.equalizer.getNumberOfPresets())
                        AMPlayerCore.equalizer.usePreset((short) pos);

                    // user preset used
                    else {

                        // The user preset is rebuilt from the saved band levels for the current
                        // output. A band never saved falls back to 0 mB.
                        for (short p = 0; p < AMPlayerCore.equalizer.getNumberOfBands(); p++) {
                            if (isHeadsetConnected())
                                AMPlayerCore.equalizer.setBandLevel(p, (short) prefs.getInt(getString(R.string._prefs_key_eq_hs_band) + p, 0));
                            else
                                AMPlayerCore.equalizer.setBandLevel(p, (short) prefs.getInt(getString(R.string._prefs_key_eq_spk_band) + p, 0));
                        }

                    }

                    // updating selected preset value
                    if (isHeadsetConnected())
                        prefsEditor.putInt(getString(R.string._prefs_key_eq_preset_hs), pos).apply();
                    else
                        prefsEditor.putInt(getString(R.string._prefs_key_eq_preset_spk), pos).apply();

                    // Redraws the bars so they show the levels just applied by the preset.
                    updateEqualizerBands(eqContainer);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // nothing to do
                }
            });

        }
    }


    /**
     * Asks the playback service to toggle when a player exists and to start playing when there is
     * none.
     */
    private void togglePlayback() {

        Intent i = new Intent(this, AMPlayerCore.class);

        i.setAction(AMPlayerCore.mediaPlayer != null ? "com.briverel.andmovie.action.TOGGLE" : "com.briverel.andmovie.action.PLAY");

        startService(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call here or in updateDspUi.
        setContentView(R.layout.activity_fxui);

        // Hardware volume keys adjust music volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        bgImage = (ImageView) findViewById(R.id.bg_img);

        prefs = PreferenceManager.getDefaultSharedPreferences(FXUI.this);
        // Created once here, so the editor field is not null for any later callback.
        prefsEditor = prefs.edit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            // The headset button toggles playback unless the user turned that off; the preference
            // defaults to on.
            case KeyEvent.KEYCODE_HEADSETHOOK:

                if (prefs.getBoolean(getString(R.string._prefs_key_respondToHeadsetHook), true)) {
                    togglePlayback();
                }

                break;
        }

        // Every key, including the headset hook, is still passed on to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops artwork updates to this activity's views while it is not visible.
        MyApplication.getInstance().detachArtworkViews();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(dspReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.getInstance().attachArtworkViews(this, null, bgImage);

        // finish() does not stop this method. updateDspUi still runs and, with no player, shows
        // its error toast and returns.
        if (AMPlayerCore.mediaPlayer == null)
            finish();

        // Registered before updateDspUi, so a reload request sent during the rebuild is still
        // received.
        LocalBroadcastManager.getInstance(this).registerReceiver(dspReceiver, new IntentFilter(getString(R.string._broadcasterName)));

        updateDspUi();
    }
}
