/*
 * Music player screen that shows the current track and sends button presses to the AMPlayerCore
 * service as intent actions. While resumed, it lends its artwork views to MyApplication and
 * listens for core broadcasts, and it releases both in onPause. Controls are redrawn from the
 * core's static player state and the repeat preference on resume, on each media-changed event and
 * after a repeat tap.
 */
package com.briverel.andmovie.activities_and_services;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.briverel.andmovie.MyApplication;
import com.briverel.andmovie.R;
import com.briverel.andmovie.custom_views.MyTextview;

public class MusicUI extends Activity {

	private ImageButton playButton, rewindButton, forwardButton, repeatButton, queueButton, fxButton;
	private ImageView backgroundImage, coverImage;
	private MyTextview titleView;
	private SharedPreferences prefs;

	/**
	 * startService delivers the action to the running service, or starts the service first.
	 */
	private void sendCoreAction(String action) {
		Intent intent = new Intent(MusicUI.this, AMPlayerCore.class);
		intent.setAction(action);
		startService(intent);
	}

	private void updateControls() {
		if (AMPlayerCore.mediaPlayer != null && AMPlayerCore.mediaPlayer.isPlaying())
			playButton.setImageResource(R.drawable.ic_pause_circle_outline_white_36dp);
		else
			playButton.setImageResource(R.drawable.ic_play_circle_outline_white_36dp);

		// Repeat modes 0 to 3 show the off, repeat-one, repeat-all and shuffle icons; any other
		// value leaves the icon unchanged.
		int repeat = prefs.getInt(getString(R.string._prefs_key_repeat_music), 0);
		if (repeat == 0)
			repeatButton.setImageResource(R.drawable.ic_repeat_off_vdo_24dp);
		else if (repeat == 1)
			repeatButton.setImageResource(R.drawable.ic_repeat_1_vdo_24dp);
		else if (repeat == 2)
			repeatButton.setImageResource(R.drawable.ic_repeat_all_vdo_24dp);
		else if (repeat == 3)
			repeatButton.setImageResource(R.drawable.ic_shuffle_vdo_24dp);

		titleView.setText(AMPlayerCore.currentTitle);
		// A TextView set to marquee scrolls only while selected.
		titleView.setSelected(true);
	}

	private final BroadcastReceiver playerReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Other events on the same action, such as scan notices, are ignored.
			String event = intent.getStringExtra(getString(R.string._eventType));

			if (event.equals(getString(R.string._coreEventMediaChanged))) {
				updateControls();
			} else if (event.equals(getString(R.string._coreEventKillUI))) {
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Hardware volume keys adjust music volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.activity_music_ui);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		backgroundImage = (ImageView) findViewById(R.id.bg_img);
		coverImage = (ImageView) findViewById(R.id.cover);
		titleView = (MyTextview) findViewById(R.id.track_title);
		rewindButton = (ImageButton) findViewById(R.id.rew);
		playButton = (ImageButton) findViewById(R.id.play);
		forwardButton = (ImageButton) findViewById(R.id.ff);
		repeatButton = (ImageButton) findViewById(R.id.repeat_btn);
		queueButton = (ImageButton) findViewById(R.id.playlist_btn);
		fxButton = (ImageButton) findViewById(R.id.dsp_btn);

		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (view == rewindButton) {
					sendCoreAction("com.briverel.andmovie.action.PLAYPREVIOUS");
				} else if (view == forwardButton) {
					sendCoreAction("com.briverel.andmovie.action.PLAYNEXT");
				} else if (view == playButton) {
					sendCoreAction("com.briverel.andmovie.action.TOGGLE");
				} else if (view == repeatButton) {
					String key = getString(R.string._prefs_key_repeat_music);
					// Cycles the mode and wraps: 3 plus 1 is 4, and 4 % 4 is 0, back to off.
					prefs.edit().putInt(key, (prefs.getInt(key, 0) + 1) % 4).apply();
					updateControls();
				} else if (view == queueButton) {
					startActivity(new Intent(MusicUI.this, NowPlaying.class));
				} else if (view == fxButton) {
					startActivity(new Intent(MusicUI.this, FXUI.class));
				}
			}
		};

		rewindButton.setOnClickListener(listener);
		playButton.setOnClickListener(listener);
		forwardButton.setOnClickListener(listener);
		repeatButton.setOnClickListener(listener);
		queueButton.setOnClickListener(listener);
		fxButton.setOnClickListener(listener);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Detaching stops MyApplication from loading artwork into the views of this hidden screen.
		MyApplication.getInstance().detachArtworkViews();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playerReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();

		MyApplication.getInstance().attachArtworkViews(this, coverImage, backgroundImage);
		// With no player there is nothing to show, so the screen closes; the rest of onResume
		// still runs, and onPause later undoes it.
		if (AMPlayerCore.mediaPlayer == null)
			finish();
		// Registered only while resumed, so the updateControls call below catches up on events
		// missed while paused.
		LocalBroadcastManager.getInstance(this).registerReceiver(playerReceiver, new IntentFilter(getString(R.string._broadcasterName)));

		updateControls();
	}
}
