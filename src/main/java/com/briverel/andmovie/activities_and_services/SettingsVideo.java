/*
 * Holds the video settings screen: a preference fragment loaded from an XML resource, and an
 * activity that reacts when any shared preference changes. The activity's listener sends a local
 * broadcast on every change, and the fragment's receiver refreshes its summaries when that
 * broadcast arrives, so summaries follow edits made from the dialog as well as from the list. A
 * changed thumbnail quality queues every stored video thumbnail path for deletion. Turning on the
 * volume reset opens a slider dialog that writes the chosen level straight back to preferences.
 */
package com.briverel.andmovie.activities_and_services;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.briverel.andmovie.DeleteFilesTask;
import com.briverel.andmovie.MediaDatabaseHelper;
import com.briverel.andmovie.R;

public class SettingsVideo extends PreferenceActivity {

    /**
     * Value of the thumbnail quality key seen last, so a change event that repeats the same value
     * does not clear the cache again.
     */
    private String lastThumbQuality;
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; a local
     * variable could be collected and stop receiving changes.
     */
    SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener;
    SharedPreferences prefs;
    /**
     * Assigned only inside the change listener, which runs before showVolumeResetDialog can be
     * reached, so the slider always has an editor to write to.
     */
    SharedPreferences.Editor prefsEditor;

    public static class SettingsFragment extends PreferenceFragment {

        /**
         * Reacts to any intent with the broadcaster action without checking its event type, so
         * every preference change rebuilds all summaries.
         */
        private final BroadcastReceiver summaryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateSummaries();
            }
        };

        /**
         * Rebuilds each summary from the stored string values, which index into resource arrays or
         * hold milliseconds; the defaults passed here are what the summaries show before the user
         * changes anything.
         */
        private void updateSummaries() {
            final SharedPreferences prefs = getPreferenceManager().getSharedPreferences();

            // The stored quality is an index into thumb_quality_items, with "1" as the default
            // entry.
            int i = Integer.valueOf(prefs.getString(getString(R.string._prefs_key_thumbQuality), "1"));
            String[] qualityItems = getResources().getStringArray(R.array.thumb_quality_items);
            ((ListPreference) findPreference(getString(R.string._prefs_key_thumbQuality))).setSummary(qualityItems[i]);

            // The delay is stored in milliseconds as a string, so the default "3000" shows as "3"
            // followed by the seconds label; integer division drops any fraction, so 2500 shows as
            // 2.
            int osdDelaySeconds = Integer.parseInt(prefs.getString(getString(R.string._prefs_key_osd_delay), "3000")) / 1000;
            ((ListPreference) findPreference(getString(R.string._prefs_key_osd_delay))).setSummary("" + osdDelaySeconds + " " + getString(R.string.seconds));

            // The title click action is stored as an index into titleClickItems, and "4" selects
            // the fifth entry when nothing is stored.
            String[] actions = getResources().getStringArray(R.array.titleClickItems);
            ((ListPreference) findPreference(getString(R.string._prefs_key_titleClickAction)))
                    .setSummary(actions[Integer.parseInt(prefs.getString(getString(R.string._prefs_key_titleClickAction), "4"))]);

            ((CheckBoxPreference) findPreference(getString(R.string._prefs_key_reset_volume)))
                    .setSummary(getString(R.string.resetTo) + prefs.getInt(getString(R.string._prefs_key_vol_reset_level), 0));
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The preferences must be inflated before updateSummaries, because it looks them up
            // with findPreference.
            addPreferencesFromResource(R.xml.video_settings);

            updateSummaries();
        }

        @Override
        public void onStart() {
            super.onStart();

            // The receiver is registered in onStart and removed in onStop, so summaries only
            // refresh while the fragment is visible.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(summaryReceiver, new IntentFilter(getString(R.string._broadcasterName)));
        }

        @Override
        public void onStop() {
            super.onStop();

            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(summaryReceiver);
        }
    }

    /**
     * Builds the dialog in code: a label above a slider whose range runs from 0 to the music
     * stream's maximum volume.
     */
    private void showVolumeResetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.resetVolumeAtStart));

        LinearLayout mainLayout = new LinearLayout(SettingsVideo.this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        final SeekBar seekBar = new SeekBar(SettingsVideo.this);

        AudioManager audioManager = (AudioManager) SettingsVideo.this.getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        final TextView valueText = new TextView(SettingsVideo.this);
        valueText.setText(getString(R.string.resetTo) + prefs.getInt(getString(R.string._prefs_key_vol_reset_level), 0));

        valueText.setPadding(25,25, 25, 25);
        valueText.setTextSize(18);

        seekBar.setMax(maxVolume);
        // Starts at the stored level, and 0 when none is stored.
        seekBar.setProgress(prefs.getInt(getString(R.string._prefs_key_vol_reset_level), 0));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                valueText.setText(getString(R.string.resetTo) + progress);

                // Each step of the slider is saved at once, so OK only closes the dialog. The save
                // also fires the change listener, whose broadcast updates the fragment's volume
                // summary.
                prefsEditor.putInt(getString(R.string._prefs_key_vol_reset_level), progress).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // A null click listener means the button just dismisses the dialog.
        builder.setPositiveButton(getString(R.string.ok), null);

        mainLayout.addView(valueText);
        mainLayout.addView(seekBar);

        builder.setView(mainLayout);

        builder.show();
    }

    /**
     * Shows the message in the app's custom toast layout rather than the default toast view.
     */
    private void showToast(String msg) {
        LayoutInflater inflater = (LayoutInflater) SettingsVideo.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.toast_layout, null);

        // set a message
        TextView txt = layout.findViewById(R.id.toast_txt);
        txt.setText(msg);

        Toast toast = new Toast(this);
        toast.setView(layout);
        toast.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Runs for every key. It first broadcasts the change, then handles the two keys that need
        // extra work.
        prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

                //notify others
                Intent intent = new Intent();
                intent.putExtra(getString(R.string._eventType), getString(R.string._broadcastActionPrefChanged));
                intent.setAction(getString(R.string._broadcasterName));
                LocalBroadcastManager.getInstance(SettingsVideo.this).sendBroadcast(intent);

                // Refreshes the shared fields from the instance passed to the callback, so
                // showVolumeResetDialog reads and writes that same store.
                prefs = sharedPreferences;
                prefsEditor = sharedPreferences.edit();

                if (key.equals(getString(R.string._prefs_key_thumbQuality))) {

                    // The default here differs from the one used at startup, so it only matters if
                    // the key is missing in both places.
                    String current = prefs.getString(getString(R.string._prefs_key_thumbQuality), "Medium");
                    if (current.equals(lastThumbQuality)) {
                        return;
                    }
                    lastThumbQuality = current;

                    SQLiteDatabase db;
                    db = MediaDatabaseHelper.getInstance(SettingsVideo.this).getReadableDatabase();
                    if (db == null) {
                        return;
                    }
                    // Reads the thumbnail column of every row with no filter, so all cached
                    // thumbnails are cleared whatever their quality.
                    Cursor cursor = db.query("Videos", new String[]{"thumbnail"},
                            null, null, null, null, null);

                    if (cursor == null) {
                        return;
                    }

                    if (cursor.getCount() > 0) {
                        showToast(getString(R.string.clearingCache));

                        // The array is sized to the row count, and each row fills its own slot; a
                        // null thumbnail stays null in the array.
                        String[] filesDel = new String[cursor.getCount()];
                        cursor.moveToFirst();
                        for (int i = 0; i < cursor.getCount(); i++) {
                            cursor.moveToPosition(i);
                            filesDel[i] = cursor.getString(0);
                        }

                        // The deletion runs as a task, so this handler does not wait for file I/O.
                        new DeleteFilesTask(filesDel, SettingsVideo.this).execute();
                    }
                    cursor.close();
                } else if (key.equals(SettingsVideo.this.getString(R.string._prefs_key_reset_volume))) {
                    // The dialog opens only when the box is switched on, not when it is cleared.
                    if (sharedPreferences.getBoolean(getString(R.string._prefs_key_reset_volume), false)) {
                        showVolumeResetDialog();
                    }
                }
            }
        };

        // Display the fragment as the main content.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();

        // Registered after the fragment transaction is queued; the listener stays registered until
        // onDestroy.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(prefChangeListener);
        // Seeds the comparison value so that re-selecting the current quality right away does not
        // clear the cache.
        lastThumbQuality = prefs.getString(getString(R.string._prefs_key_thumbQuality), "1");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        prefs.unregisterOnSharedPreferenceChangeListener(prefChangeListener);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's up arrow, enabled in onCreate, simply closes this screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
