/*
 * Activity that shows video played by the AMPlayerCore service and drives that service by reading
 * and writing its static fields and sending it intents whose actions are strings such as PLAY,
 * PAUSE, RESUME and SUICIDE. The service reports back through a local broadcast that mediaReceiver
 * turns into UI updates. Two Handler loops run while the activity is resumed: statusRunnable
 * refreshes battery, clock, title and seek bar and performs rewind or fast forward, and
 * osdRunnable advances osdCounter to show or hide the controls. Touch gestures map to seeking,
 * volume, brightness and zoom. Per-video scale mode, tracks, subtitle path and start point are
 * kept in the SQLite Videos table, and user settings in SharedPreferences. onResume registers the
 * receiver, starts playback and both loops, and onPause undoes them and tells the service how to
 * continue.
 */
package com.briverel.andmovie.activities_and_services;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.briverel.andmovie.DatabaseTask;
import com.briverel.andmovie.DeleteFilesTask;
import com.briverel.andmovie.IconItem;
import com.briverel.andmovie.MediaDatabaseHelper;
import com.briverel.andmovie.MyApplication;
import com.briverel.andmovie.R;
import com.briverel.andmovie.VideoItem;
import com.briverel.andmovie.adapters.PlaylistAdapter;
import com.briverel.andmovie.custom_views.VerticalSeekBar;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements SurfaceHolder.Callback so the service's MediaPlayer is attached to this surface
 * whenever it is created or changed; the timed text and buffering callbacks are attached to the
 * player in attachPlayerListeners.
 */
public class AMPlayerUI extends Activity implements SurfaceHolder.Callback,
		MediaPlayer.OnTimedTextListener, MediaPlayer.OnBufferingUpdateListener {
	// current scaling mode
	private static ScaleMode scaleMode = ScaleMode.fit;
	/**
	 * Playback position in ms at ACTION_DOWN; handleSeekDrag compares seekTarget with it to show
	 * the "+" or "-" offset of a seek drag.
	 */
	private int touchStartPosition = 0;

	/**
	 * True while the DSP overlay is inflated; touches are then ignored and showControls does
	 * nothing, so the overlay stays alone on screen.
	 */
	private boolean dspShown;

	/**
	 * Set once a second pointer appears in the current gesture; on ACTION_UP it means a pinch
	 * changed the surface size, so saveVideoDimensions stores it.
	 */
	private boolean multiTouch;
	/**
	 * These three flags are read from preferences in loadPreferences and gate the seek, volume and
	 * brightness gestures.
	 */
	private boolean volumeGesture;
	private boolean brightnessGesture;
	private boolean seekGesture;

	/**
	 * Cleared when the user picks "disable" in the subtitle dialog; onTimedText then drops all
	 * incoming text.
	 */
	static boolean subtitlesEnabled = true;
	/**
	 * Mirrors the background play preference and decides, with stopRequested and controlsVisible,
	 * whether the background play icon is shown.
	 */
	static boolean backgroundPlay;
	/**
	 * Tracks whether the system bars and controls are showing; applyFullscreen returns early when
	 * it is false and restoreSystemUi returns early when it is true, so any code that shows or
	 * hides the UI by other means must keep it in step.
	 */
	private static boolean controlsVisible = true;
	// current media
	public static String currentMediaUri = "";
	/**
	 * When true, the slim time bar is shown while the full controls are hidden.
	 */
	private static boolean showTimeBar;
	// flags for gesture feature
	private static boolean seekGestureActive;
	private static boolean sideGestureActive;
	/**
	 * While true, osdRunnable does not hide the controls; menus, playlist, DSP overlay and a
	 * finger held on the screen set it.
	 */
	private static boolean overlayShown;
	/**
	 * When true, the total time label shows the remaining time with a leading minus.
	 */
	private static boolean showRemainingTime;
	/**
	 * Set when a side gesture starts on the right or left half, so a finger crossing the middle
	 * keeps adjusting the same thing.
	 */
	private static boolean rightAdjusted;
	private static boolean leftAdjusted;
	static String mediaTitle;
	/**
	 * Previous touch coordinates; lastTouchY decides the direction of volume and brightness steps,
	 * and both gate pinch zoom updates.
	 */
	private static float lastTouchX;
	private static float lastTouchY;
	/**
	 * Screen size in pixels, cached by loadPreferences and re-read there after rotation.
	 */
	private static int screenWidth;
	private static int screenHeight;
	/**
	 * Raw coordinates of ACTION_DOWN, used to classify drags, pick the screen half and detect
	 * taps.
	 */
	private static float downX;
	private static float downY;
	/**
	 * Finger distance of the previous multi-touch event, compared by isPinchZoomIn.
	 */
	private static float lastPinchDistance;
	/**
	 * When true, touches only toggle the overlay and seeking through the seek bar is disabled.
	 */
	public static boolean screenLocked;
	public static boolean activityResumed;
	/**
	 * Target position in ms shared by the seek bar listener, seek drags and ACTION_UP, which seeks
	 * to it when a drag ends.
	 */
	static int seekTarget;
	/**
	 * Public static flags shared with other classes of the app.
	 */
	public static boolean mediaLoaded;
	public static boolean finishRequested;
	/**
	 * Search text for playlist mode "search"; read from the intent in onResume.
	 */
	public static String searchQuery;
	/**
	 * Playlist source taken from the launching intent (folder, queue, home, stream, hidden or
	 * search); onResume finishes the activity when it is missing.
	 */
	public static String playbackMode;
	/**
	 * What the service was playing in audio mode when the player opened; onPause hands them back
	 * with CONTINUE_MUSIC.
	 */
	private Uri savedUri;
	private int savedPosition;
	// contextual attributes for video properties restoring
	private int customWidth;
	private int customHeight;
	// values representing scale modes
	private enum ScaleMode {
		stretch, fit, crop, fitHeight, fitWidth, ar16_9, ar4_3, ar100, userCustom
	}

	/**
	 * When true, osdRunnable never hides the controls; a long press on the lock button toggles it.
	 */
	private static boolean osdLocked;
	/**
	 * Counter that osdRunnable advances roughly in ms; controls are shown while it is at most
	 * osdDelay and hidden above that, so setting it to 0 shows them and to osdDelay + 1 hides them
	 * at the next tick.
	 */
	private static int osdCounter;
	/**
	 * True while the user drags the seek bar or a seek gesture, so the status loop does not
	 * overwrite the bar's progress.
	 */
	private static boolean seeking;
	private AudioManager audioManager;
	/**
	 * One hundredth of the screen width and height, the step applied per move event by
	 * applyZoomGesture.
	 */
	private int widthStep;
	private int heightStep;
	/**
	 * 0 resizes both axes through resizeVideo, any other value stretches one axis through
	 * applyZoomGesture.
	 */
	private int zoomType;

	/**
	 * When true, dragging the seek bar seeks the player live, at most once every 300 ms.
	 */
	private boolean previewSeek = false;
	// osd delay is how long the controls would appear
	private int osdDelay = 4000;
	private FrameLayout surfaceParent;
	private LinearLayout buttonsLayout;
	private LinearLayout timeLayout;
	private LinearLayout timeBar;
	private LinearLayout volumeUi;
	private LinearLayout brightnessUi;
	private ListView playlistView;

	private RelativeLayout topPanel;
	private ImageButton adjustButton,
			backButton,
			deleteButton,
			lockButton,
			menuButton,
			dspButton,
			playlistButton,
			nextButton,
			playButton,
			prevButton,
			unlockButton,
			repeatButton;
	private CountDownTimer subtitleTimer;
	private CountDownTimer hideToastTimer;
	private View playerControls;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private ProgressBar volumeProgress;
	private ProgressBar brightnessProgress;
	private TextView timeElapsedText;
	private TextView timeTotalText;
	private TextView titleText;
	// 0 = normal, 1 = rewinding, 2 = fast forwarding
	private int seekMode = 0;
	private TextView batteryText;
	private TextView clockText;
	private ImageView bgPlayIcon;
	private TextView subtitleText;
	private SeekBar seekBar;
	private TextView volumeText;
	private TextView brightnessText;
	private TextView toastText;
	/**
	 * tapCount counts taps inside one tapTimer window; lastTapTime lets togglePlayPause ignore a
	 * second toggle within 250 ms.
	 */
	private int tapCount = 0;
	private long lastTapTime = 0;
	/**
	 * Filter for the sticky battery broadcast, read by registering a null receiver.
	 */
	private IntentFilter battFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
	// handlers
	private final Handler statusHandler = new Handler();
	private final Handler osdHandler = new Handler();
	private Runnable statusRunnable;
	private Runnable osdRunnable;
	// user preferences
	private SharedPreferences preferences;
	private SharedPreferences.Editor prefsEditor;
	private Intent battIntent = null;
	// velocity tracker for the seek gesture
	private VelocityTracker velocityTracker = null;
	/**
	 * Created in onCreate; restarted by each tap so taps closer than 300 ms are counted as one
	 * sequence.
	 */
	private CountDownTimer tapTimer;
	/**
	 * applyLayout, restoreScaleMode, applyPinchZoom and the surface callbacks return early while
	 * it is true.
	 */
	public boolean released;
	private MediaDatabaseHelper dbHelper;
	/**
	 * Opened writable in onResume and used directly for reads on the main thread; writes mostly go
	 * through runUpdateQuery.
	 */
	private SQLiteDatabase database;

	/**
	 * Receives events from the service through LocalBroadcastManager; it is registered in onResume
	 * and unregistered in onPause, so events arrive only while this activity is in the foreground,
	 * and the event kind is a string extra keyed by the _eventType resource.
	 */
	private final BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String eventType = intent.getStringExtra(getString(R.string._eventType));
			if (eventType.equals(getString(R.string._coreEventPlayerError))) {
				showPlayerError();
			} else if (eventType.equals(getString(R.string._coreEventLoading))) {
				showLoading();
			} else if (eventType.equals(getString(R.string._coreEventPlayerReady))) {
				onPlayerReady();
			} else if (eventType.equals(getString(R.string._coreEventplaybackComplete))) {
				// On completion the counter reset brings the controls back and the last subtitle
				// line is cleared.
				osdCounter = 0;
				subtitleText.setText("");
			} else if (eventType.equals(getString(R.string._coreEventMediaChanged))) {
				// The display is attached again because the service may now hold a different
				// MediaPlayer instance; scale mode, layout, preferences, keep-screen-on and
				// listeners are then reapplied for the new media.
				if (AMPlayerCore.mediaPlayer != null && surfaceHolder != null) {
					try {
						AMPlayerCore.mediaPlayer.setDisplay(surfaceHolder);
					} catch (Exception x) {
						x.printStackTrace();
					}
					if (!AMPlayerCore.mediaPlayer.isPlaying())
						osdCounter = 0;
				}
				restoreScaleMode();
				applyLayout();
				subtitleText.setText("");
				loadPreferences();
				applyKeepScreenOn();
				attachPlayerListeners();
			} else if (eventType.equals(getString(R.string._coreEventKillUI))) {
				// commit writes synchronously, so onPause, which runs after finish, already sees
				// background play off and chooses between CONTINUE_MUSIC and SUICIDE.
				prefsEditor.putBoolean(getString(R.string._prefs_key_bg_play), false).commit();
				finish();
				currentMediaUri = "";
			} else if (eventType.equals(getString(R.string._coreEventNoAudioFocus))) {
				showOsd(getString(R.string.no_audio_focus));
			} else if (eventType.equals(getString(R.string._animateRepeat))) {
				animateRepeat();
			} else if (eventType.equals(getString(R.string._animateShuffle))) {
				animateShuffle();
			} else if (eventType.equals(getString(R.string._animateRewind))) {
				animateRewind();
			} else if (eventType.equals(getString(R.string._coreEventReloadDSP_UI))) {
				// Rebuilds the DSP overlay only when it is visible, so its controls show the
				// reloaded effect values.
				if (dspShown) {
					hideDsp();
					showDsp();
				}
			} else if (eventType.equals(getString(R.string._coreEventPlayerAskForResume))) {
				// Both positions are in ms; defStart falls back to 0 when the extra is absent.
				showResumeDialog(intent.getIntExtra(getString(R.string._resumePoint), 0),
						intent.getIntExtra(getString(R.string._defStart), 0));
			} else if (eventType.equals(getString(R.string._broadcastActionFailedToChangeMedia))) {
				// Clears the "loading" text that playNext or playPrevious left on screen.
				hideToast();
			}
		}
	};


	/**
	 * handleBack may only close an overlay instead of finishing; the home activity is started
	 * either way.
	 */
	private void openHome() {
		handleBack();
		startActivity(new Intent(this, VideoHome.class));
	}

	/**
	 * Example: max 600000 and progress 150000 give "-07:30" and "02:30" with remaining time on, or
	 * "10:00" and "02:30" with it off; streams always show the total.
	 */
	private void updateTimeLabels() {
		if (showRemainingTime && !AMPlayerCore.streaming) {
			timeTotalText.setText("-"
					+ formatTime(seekBar.getMax() - seekBar.getProgress()));
		} else {
			timeTotalText.setText(formatTime(seekBar.getMax()));
		}
		timeElapsedText.setText(formatTime(seekBar.getProgress()));
	}

	private void openWebSearch() {
		// The system web search receives the current title as its query.
		Intent search = new Intent(Intent.ACTION_WEB_SEARCH);
		search.putExtra("query", mediaTitle);
		startActivity(search);
	}

	/**
	 * The runnable is created once and reused; each call posts it once more after 1 s, and each
	 * run posts itself again.
	 */
	private void startStatusUpdates() {
		if (statusRunnable == null) {
			statusRunnable = new Runnable() {
				@Override
				public void run() {
					try {
						// Rewind pauses the player and jumps back 20 s at most once per 150 ms;
						// with the 100 ms tick that is every second tick, about 100 s of media per
						// real second, and within the first 6 s it stops rewinding and resumes.
						if (seekMode == 1 && !AMPlayerCore.stopRequested) {
							playButton.setImageResource(R.drawable.ic_play_arrow_white_48dp);
							osdCounter = 0;
							if (AMPlayerCore.mediaPlayer.isPlaying()) {
								AMPlayerCore.mediaPlayer.pause();
							}
							if (getCurrentPosition() < 6000) {
								seekMode = 0;
								resumePlayback();
							}
							else {
								if (System.currentTimeMillis() - lastSeekTime > 150) {
									AMPlayerCore.mediaPlayer
											.seekTo(getCurrentPosition() - 20000);
									lastSeekTime = System.currentTimeMillis();
								}
							}
						} else if (seekMode == 2
								&& !AMPlayerCore.stopRequested) {
							playButton.setImageResource(R.drawable.ic_play_arrow_white_48dp);
							osdCounter = 0;
							if (AMPlayerCore.mediaPlayer.isPlaying()) {
								AMPlayerCore.mediaPlayer.pause();
							}
							// Fast forward mirrors rewind and stops 6 s before the end, e.g. at
							// 594000 ms of a 600000 ms video.
							if (getDuration() - getCurrentPosition() < 6000) {
								seekMode = 0;
								resumePlayback();
							}
							else {
								if (System.currentTimeMillis() - lastSeekTime > 150) {
									AMPlayerCore.mediaPlayer
											.seekTo(getCurrentPosition() + 20000);
									lastSeekTime = System.currentTimeMillis();
								}
							}
						}
						// registerReceiver with a null receiver returns the last sticky battery
						// intent without registering anything.
						battIntent = getApplicationContext()
								.registerReceiver(null, battFilter);
						int level;
						try {
							level = battIntent.getIntExtra(
									BatteryManager.EXTRA_LEVEL, -1);
						} catch (Exception x) {
							x.printStackTrace();
							level = 0;
						}
						// Level over scale as a percentage, e.g. level 42 of scale 100 gives 42.
						int battPercentage = (int) ((float) level
								/ battIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) * 100.0f);

						batteryText.setText(battPercentage + "%");
						// Red at 15% or less.
						if (battPercentage <= 15)
							batteryText.setTextColor(Color.RED);
						else
							batteryText.setTextColor(Color.WHITE);
						// At 5% or less the label alternates between visible and invisible on each
						// run, so it blinks once per second.
						if (battPercentage <= 5
								&& batteryText.getVisibility() == View.VISIBLE)
							batteryText.setVisibility(View.INVISIBLE);
						else
							batteryText.setVisibility(View.VISIBLE);
						updateClock();
						titleText.setText(mediaTitle);
						// While the user drags, the bar keeps the dragged value instead of the
						// player position.
						if (!seeking) {
							seekBar.setMax(getDuration());
							seekBar.setProgress(getCurrentPosition());
						}
					} catch (Exception x) {
						x.printStackTrace();
					}
					// Runs every 100 ms during rewind or fast forward so the jumps and the bar
					// follow closely, otherwise once per second.
					statusHandler.postDelayed(this, seekMode != 0 ? 100 : 1000);
				}
			};
		}

		statusHandler.postDelayed(statusRunnable, 1000);
	}

	private void hideToast() {
		toastText.setVisibility(View.INVISIBLE);
		toastText.setText(null);
	}

	/**
	 * Remembers the surface size so applyLayout keeps it in userCustom mode.
	 */
	private void saveLayoutSize() {// method to save size of layout
		ViewGroup.LayoutParams vp = surfaceView.getLayoutParams();
		customWidth = vp.width;
		customHeight = vp.height;
	}

	/**
	 * Reads the launching intent's data: file URIs give the last path segment, content URIs the
	 * MediaStore title, and any other scheme gives null; an exception falls back to the last path
	 * segment.
	 */
	public String getMediaTitle() {
		Uri uri = getIntent().getData();
		String out;
		Cursor cursor = null;
		try {
			Context context = getApplicationContext();
			// file url has title in the encoded part
			String scheme = uri.getScheme();
			if (scheme.equals("file")) {
				out = uri.getLastPathSegment();
			}
			else if (scheme.equals("content")) {
				String[] proj = {MediaStore.Video.Media.TITLE};
				cursor = context.getContentResolver().query(uri,
						proj, null, null, null);
				if (cursor != null && cursor.getCount() != 0) {
					int columnIndex = cursor
							.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE);
					cursor.moveToFirst();
					out = cursor.getString(columnIndex);
				} else
					out = null;
			}
			// no title found for url
			else
				out = null;
		} catch (Exception x) {
			// Return last path segment of the media URI, usually the file name
			out = uri.getLastPathSegment();
		}
		if (cursor != null)
			cursor.close();
		return out;
	}


	/**
	 * Hide dsp overlay
	 */
	private void hideDsp() {
		// controlsVisible is set false so restoreSystemUi does not bail out and actually shows the
		// bars and controls again.
		dspShown = false;
		LinearLayout container = (LinearLayout) findViewById(R.id.dsp_container);
		container.setVisibility(View.GONE);
		container.removeAllViews();
		overlayShown = false;
		osdCounter = 0;
		controlsVisible = false;
		restoreSystemUi();
	}

	/**
	 * Hides the control views only; system bars and the controlsVisible flag are left as they are.
	 */
	private void hideControls() {
		repeatButton.setVisibility(View.GONE);
		buttonsLayout.setVisibility(View.GONE);
		timeLayout.setVisibility(View.GONE);
		topPanel.setVisibility(View.GONE);
		unlockButton.setVisibility(View.GONE);
		timeLayout.setVisibility(View.GONE);
		bgPlayIcon.setVisibility(View.GONE);
		lockButton.setVisibility(View.GONE);
		playerControls.setVisibility(View.GONE);
	}

	// this function is for setting Full Screen
	private void applyFullscreen() {
		// When the screen is locked the controls are hidden even if the flag already says hidden.
		if (screenLocked) {
			hideControls();
		}
		// Prevent hiding of UI if it's already hidden to prevent unnecessary
		// calls
		if (!controlsVisible)
			return;

		if (showTimeBar)
			timeBar.setVisibility(View.VISIBLE);
		else
			timeBar.setVisibility(View.INVISIBLE);

		View decorView = getWindow().getDecorView();
		int currentApiVersion = Build.VERSION.SDK_INT;

		// hide system bars
		if (currentApiVersion <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN;
			decorView.setSystemUiVisibility(flags);
		} else if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
			int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

			decorView.setSystemUiVisibility(uiOptions);

		}
		// final housekeeping
		hideControls();
		controlsVisible = false;

	}

	/**
	 * Check whether a headset is connected or not
	 * 
	 * @return true if there's a pair of headset connected
	 */
	private boolean isHeadsetConnected() {
		// Decides whether headset or speaker DSP settings are read and written.
		return audioManager.isBluetoothA2dpOn() || audioManager.isWiredHeadsetOn();
	}

	/**
	 * resumePlayback uses this to avoid starting playback behind the lock screen.
	 */
	private boolean isKeyguardLocked() {
		KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		return myKM.inKeyguardRestrictedInputMode();
	}

	/**
	 * Check if video is in lowest size allowed for zooming
	 * 
	 * @return true if minimum size reached
	 */
	private boolean isAtMinSize() {
		ViewGroup.LayoutParams vp = surfaceView.getLayoutParams();
		int currentHeight = vp.height;
		int currentWidth = vp.width;

		int minWidth = percentOf(screenWidth, 15);
		int minHeight = percentOf(screenHeight, 15);
		return currentHeight < minHeight || currentWidth < minWidth;
	}

	/**
	 * Repeat preference values: 0 off, 1 repeat one, 2 repeat all, 3 shuffle.
	 */
	private void updateButtons() {
		if (AMPlayerCore.mediaPlayer == null)
			return;
		if (!(AMPlayerCore.mediaPlayer.isPlaying())) {
			playButton
					.setImageResource(R.drawable.ic_play_arrow_white_48dp);
		} else
			playButton.setImageResource(R.drawable.ic_pause_white_48dp);

		int repeat = preferences.getInt(getString(R.string._prefs_key_repeat), 0);
		if (repeat == 0)
			repeatButton.setImageResource(R.drawable.ic_repeat_off_vdo_24dp);
		else if (repeat == 1)
			repeatButton.setImageResource(R.drawable.ic_repeat_1_vdo_24dp);
		else if (repeat == 2)
			repeatButton.setImageResource(R.drawable.ic_repeat_all_vdo_24dp);
		else if (repeat == 3)
			repeatButton.setImageResource(R.drawable.ic_shuffle_vdo_24dp);
		if (preferences.getBoolean(getString(R.string._prefs_key_dsp), false))
			dspButton.setImageResource(R.drawable.ic_eq_on_vdo_24dp);
		else
			dspButton.setImageResource(R.drawable.ic_eq_off_vdo_24dp);
	}

	/**
	 * Called after nearly every click, on resume, on rotation and when the menu closes, so
	 * preference changes and the new screen size take effect at once.
	 */
	private void loadPreferences() {
		showTimeBar = preferences.getBoolean(
				getString(R.string._prefs_key_showTimeBar), true);
		doubleTapAction = preferences.getString(
				getString(R.string._prefs_key_videoDoubleTapAction), "2");
		showRemainingTime = preferences.getBoolean(
				getString(R.string._prefs_key_show_remaining),
				showRemainingTime);
		widthStep = getScreenWidth() / 100;
		heightStep = getScreenHeight() / 100;
		screenWidth = getScreenWidth();
		screenHeight = getScreenHeight();
		// Stored as a string preference, so it is parsed here; the default is 3000 ms.
		osdDelay = Integer.valueOf(preferences.getString(getString(R.string._prefs_key_osd_delay), "3000"));
		backgroundPlay = preferences.getBoolean(getString(R.string._prefs_key_bg_play), false);
		previewSeek = preferences.getBoolean(getString(R.string._prefs_key_previewSeek), true);
		subtitleText.setTextSize(preferences.getFloat(getString(R.string._prefs_key_sub_txt_size), 22));

		seekGesture = preferences.getBoolean(getString(R.string._prefs_key_enable_seek_ges), true);
		volumeGesture = preferences.getBoolean(getString(R.string._prefs_key_enable_vol_ges), true);
		brightnessGesture = preferences.getBoolean(getString(R.string._prefs_key_enable_bright_ges), true);
		zoomGesture = preferences.getBoolean(getString(R.string._prefs_key_enable_zoom_ges), false);
		zoomType = Integer.valueOf(preferences.getString(getString(R.string._prefs_key_zoom_type), "0"));
		// The zoom gesture stays off unless beta functions are enabled, whatever its own
		// preference says.
		if (!preferences.getBoolean(getString(R.string._prefs_key_enableBetaFunctions), false))
			zoomGesture = false;

		updateBgPlayIcon();
		updateButtons();
	}

	// double tap action from settings
	private String doubleTapAction = "2";

	/**
	 * Called when tapTimer ends after two or more taps; each tap after the first adds 10 s, e.g.
	 * three taps give 20000 ms, left half rewinds and right half forwards, only while playing, and
	 * a seek that would come within 100 ms of either end is skipped.
	 */
	private void seekByTap() {
		if (AMPlayerCore.mediaPlayer == null) return;
		if (doubleTapAction.equals("1")) {
			togglePlayPause();
		} else if (AMPlayerCore.mediaPlayer.isPlaying()) {
			int seekTime = (10 * (tapCount - 1)) * 1000;
			if (downX < (screenWidth / 2)) {
				if (AMPlayerCore.mediaPlayer.getCurrentPosition() >
						seekTime + 100) {
					AMPlayerCore.mediaPlayer.seekTo(AMPlayerCore.mediaPlayer.getCurrentPosition() - seekTime);
				}
			} else {
				if (AMPlayerCore.mediaPlayer.getCurrentPosition() + seekTime + 100
						< AMPlayerCore.mediaPlayer.getDuration()) {
					AMPlayerCore.mediaPlayer.seekTo(AMPlayerCore.mediaPlayer.getCurrentPosition() + seekTime);
				}
			}

		}
		// Also makes togglePlayPause ignore a toggle arriving within 250 ms.
		lastTapTime = System.currentTimeMillis();
		startStatusUpdates();
	}

	/**
	 * If the controls are hidden they are shown by resetting the counter, unless osdLocked, in
	 * which case only the locked message appears; if shown they hide at the next OSD tick.
	 */
	private void toggleOsd() {
		if (osdCounter > osdDelay) {
			if (osdLocked)
				showOsd(getString(R.string.osdLocked));
			else
				osdCounter = 0;
		} else
			osdCounter = osdDelay + 1;
	}

	/**
	 * Each tap restarts the 300 ms timer, so tapCount grows while taps keep coming and the timer
	 * decides at the end; in mode "0" the OSD toggles at once instead.
	 */
	private void handleTap() {
		tapTimer.cancel();
		tapCount++;
		if (doubleTapAction.equals("0")) {
			toggleOsd();
		} else {
			tapTimer.start();
			// From the second tap on, the pending seek amount is shown, e.g. the third tap on the
			// right shows "+20 s"; visible controls have their timeout restarted.
			if (doubleTapAction.equals("2") && tapCount > 1) {
				if (osdCounter < osdDelay)
					osdCounter = 0;
				int seconds = (tapCount - 1) * 10;
				if (downX < (screenWidth / 2))
					showOsd(String.format(
							getString(R.string.minus_x_seconds), seconds));
				else
					showOsd(String.format(
							getString(R.string.plus_x_seconds), seconds));
			}
		}
	}

	/**
	 * Pausing goes through the service rather than the player so the service can track the pause.
	 */
	private void sendPauseIntent() {
		Intent pause = new Intent(this, AMPlayerCore.class);
		pause.setAction("com.briverel.andmovie.action.PAUSE");
		startService(pause);
	}

	/**
	 * On first launch the URI comes from the intent and the title is looked up; later calls reuse
	 * the stored URI, then PLAY is sent to the service.
	 */
	private void startPlayback() {
		if (currentMediaUri.isEmpty()) {
			AMPlayerCore.currentUri = getIntent().getData();
			currentMediaUri = AMPlayerCore.currentUri.toString();
			updateTitle();
		} else
			AMPlayerCore.currentUri = Uri.parse(currentMediaUri);
		Intent play = new Intent(this, AMPlayerCore.class);
		play.setAction("com.briverel.andmovie.action.PLAY");
		startService(play);
	}

	/**
	 * Shows "loading" until the service reports ready or failure; the service chooses the next or
	 * previous item.
	 */
	private void playNext() {
		showLoading();
		Intent action = new Intent(this, AMPlayerCore.class);
		action.setAction("com.briverel.andmovie.action.PLAYNEXT");
		startService(action);
	}

	private void playPrevious() {
		showLoading();
		Intent action = new Intent(this, AMPlayerCore.class);
		action.setAction("com.briverel.andmovie.action.PLAYPREVIOUS");
		startService(action);
	}

	private void showPlayerError() {
		showToast(getResources().getString(R.string.playerError));
	}

	/**
	 * Back closes the DSP overlay first, then the playlist, and only then leaves the player.
	 */
	private void handleBack() {
		if ((dspShown)) {
			hideDsp();
		} else if (playlistView.getVisibility() == View.VISIBLE) {
			playlistView.setVisibility(View.GONE);
			overlayShown = false;
			osdCounter = 0;
			showControls();
		} else {
			osdLocked = false;
			// stopRequested is cleared only when background play is off.
			if (!preferences
					.getBoolean(getString(R.string._prefs_key_bg_play), false))
				AMPlayerCore.stopRequested = false;
			seekMode = 0;
			currentMediaUri = "";
			finish();
		}
	}

	/**
	 * Saves the window brightness so restoreBrightness can apply it on the next resume.
	 */
	private void saveBrightness() {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		prefsEditor.putFloat(
				getString(R.string._prefs_key_brightness),
				lp.screenBrightness).commit();
	}

	/**
	 * Check and load if player was in background and needs to be resumed
	 */
	private void restoreResumeState() {
		if (AMPlayerCore.audioMode && AMPlayerCore.mediaPlayer != null
				&& AMPlayerCore.mediaPlayer.isPlaying()) {
			resumeOnReturn = true;
			savedPosition = AMPlayerCore.mediaPlayer
					.getCurrentPosition();
			savedUri = AMPlayerCore.currentUri;
		} else
			resumeOnReturn = false;
		AMPlayerCore.audioMode = false;
	}

	/**
	 * Asks the service to store the current position of the playing media.
	 */
	private void savePosition() {
		Intent pos = new Intent(this, AMPlayerCore.class);
		pos.setAction("com.briverel.andmovie.action.SAVE_POSITION");
		startService(pos);
	}

	/**
	 * Writes the scale mode for the current video and orientation: landscape uses usrWL and usrHL,
	 * portrait usrWP and usrHP; userCustom stores pixel sizes, other modes store their code in
	 * both columns, and an undefined orientation writes nothing.
	 */
	private void saveVideoDimensions() {
		ViewGroup.LayoutParams vp = surfaceView
				.getLayoutParams();
		String path = resolvePath(getCurrentUriString());
		int orientation = getResources().getConfiguration().orientation;
		if (scaleMode == ScaleMode.userCustom) {
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// Pixel sizes are concatenated into the SQL as integers; the path goes in as a
				// bound argument.
				runUpdateQuery("UPDATE Videos SET usrWL = "
						+ vp.width + " , usrHL = " + vp.height
						+ " WHERE path = ?;", new String[]{path});
			} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				runUpdateQuery("UPDATE Videos SET usrWP = "
						+ vp.width + " , usrHP = " + vp.height
						+ " WHERE path = ?;", new String[]{path});
			}
		} else if (scaleMode == ScaleMode.fit) {
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				runUpdateQuery("UPDATE Videos SET usrWL = 0 , usrHL = 0 WHERE path = ?;",
						new String[]{path});
			} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				runUpdateQuery("UPDATE Videos SET usrWP = 0 , usrHP = 0 WHERE path = ?;",
						new String[]{path});
			}
		} else if (scaleMode == ScaleMode.crop) {
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				runUpdateQuery("UPDATE Videos SET usrWL = 1 , usrHL = 1 WHERE path = ?;",
						new String[]{path});
			} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				runUpdateQuery("UPDATE Videos SET usrWP = 1 , usrHP = 1 WHERE path = ?;",
						new String[]{path});
			}
		} else if (scaleMode == ScaleMode.fitHeight) {
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				runUpdateQuery("UPDATE Videos SET usrWL = 2 , usrHL = 2 WHERE path = ?;",
						new String[]{path});
			} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				runUpdateQuery("UPDATE Videos SET usrWP = 2 , usrHP = 2 WHERE path = ?;",
						new String[]{path});
			}
		} else if (scaleMode == ScaleMode.fitWidth) {
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				runUpdateQuery("UPDATE Videos SET usrWL = 3 , usrHL = 3 WHERE path = ?;",
						new String[]{path});
			} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				runUpdateQuery("UPDATE Videos SET usrWP = 3 , usrHP = 3 WHERE path = ?;",
						new String[]{path});
			}
		} else if (scaleMode == ScaleMode.stretch) {
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				runUpdateQuery("UPDATE Videos SET usrWL = 4 , usrHL = 4 WHERE path = ?;",
						new String[]{path});
			} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				runUpdateQuery("UPDATE Videos SET usrWP = 4 , usrHP = 4 WHERE path = ?;",
						new String[]{path});
			}
		} else if (scaleMode == ScaleMode.ar4_3) {
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				runUpdateQuery("UPDATE Videos SET usrWL = 5 , usrHL = 5 WHERE path = ?;",
						new String[]{path});
			} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				runUpdateQuery("UPDATE Videos SET usrWP = 5 , usrHP = 5 WHERE path = ?;",
						new String[]{path});
			}
		} else if (scaleMode == ScaleMode.ar16_9) {
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				runUpdateQuery("UPDATE Videos SET usrWL = 6 , usrHL = 6 WHERE path = ?;",
						new String[]{path});
			} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				runUpdateQuery("UPDATE Videos SET usrWP = 6 , usrHP = 6 WHERE path = ?;",
						new String[]{path});
			}
		} else if (scaleMode == ScaleMode.ar100) {
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				runUpdateQuery("UPDATE Videos SET usrWL = 7 , usrHL = 7 WHERE path = ?;",
						new String[]{path});
			} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				runUpdateQuery("UPDATE Videos SET usrWP = 7 , usrHP = 7 WHERE path = ?;",
						new String[]{path});
			}
		} else {
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				runUpdateQuery("UPDATE Videos SET usrWL = 1 , usrHL = 1 WHERE path = ?;",
						new String[]{path});
			} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				runUpdateQuery("UPDATE Videos SET usrWP = 1 , usrHP = 1 WHERE path = ?;",
						new String[]{path});
			}
		}
	}

	/**
	 * Cycle through stretch modes
	 */
	private void cycleScaleMode() {
		if (scaleMode == ScaleMode.crop) {
			scaleMode = ScaleMode.fit;
			showOsdResource(R.string.fit_screen);
		} else if (scaleMode == ScaleMode.fit) {
			scaleMode = ScaleMode.fitHeight;
			showOsdResource(R.string.fit_h);
		} else if (scaleMode == ScaleMode.fitHeight) {
			scaleMode = ScaleMode.fitWidth;
			showOsdResource(R.string.fit_w);
		} else if (scaleMode == ScaleMode.fitWidth) {
			scaleMode = ScaleMode.stretch;
			showOsdResource(R.string.stretch);
		} else if (scaleMode == ScaleMode.stretch) {
			scaleMode = ScaleMode.ar4_3;
			showOsdResource(R.string.ar4_3);
		} else if (scaleMode == ScaleMode.ar4_3) {
			scaleMode = ScaleMode.ar16_9;
			showOsdResource(R.string.ar16_9);
		} else if (scaleMode == ScaleMode.ar16_9) {
			scaleMode = ScaleMode.ar100;
			showOsdResource(R.string.ar100);
		}
		else {
			scaleMode = ScaleMode.crop;
			showOsdResource(R.string.crop);
		}

		// Applies the new mode at once; callers store it with saveVideoDimensions when it should
		// persist.
		applyLayout();
	}

	/**
	 * With nothing saved the default of 1 means full brightness.
	 */
	private void restoreBrightness() {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = preferences.getFloat(getString(R.string._prefs_key_brightness), 1);
		getWindow().setAttributes(lp);
	}

	private float absDiff(float a, float b) {
		if (a < b)
			return b - a;
		else
			return a - b;
	}

	/**
	 * Collects the indices of all tracks of the given type from the track info
	 * array provided by the media player
	 * 
	 * @param type
	 *            the type of track to find whether audio or subtitle
	 * @param trackInfo
	 *            trackinfo get from mp.getTrackInfo();
	 * @return an arraylist of track indices
	 */
	private ArrayList<Integer> getTrackIndices(int type,
			MediaPlayer.TrackInfo[] trackInfo) {
		ArrayList<Integer> tracks = new ArrayList<Integer>();
		for (int i = 0; i < trackInfo.length; i++) {
			if (trackInfo[i].getTrackType() == type) {
				tracks.add(i);
			}
		}
		return tracks;
	}


	/**
	 * Adjust device volume as the user drags vertically
	 */
	private void adjustVolume(float touchPosY) {
		if (!volumeGesture)
			return;

		try {
			if (lastTouchY < touchPosY) {
				// down - decrease volume
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
						AudioManager.ADJUST_LOWER,
						AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			} else {
				// up - increase volume
				audioManager
						.adjustStreamVolume(AudioManager.STREAM_MUSIC,
								AudioManager.ADJUST_RAISE,
								AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			}
		} catch (Exception x) {
			x.printStackTrace();
		}

		// Storing the position makes the next step compare against this one, so reversing the drag
		// reverses the direction.
		lastTouchY = touchPosY;
		showVolumeOsd();
	}

	// whether background music continues after leaving the player
	public static boolean resumeOnReturn;


	/**
	 * Ask user if to resume playback or start over from prev played position
	 * 
	 * @param resumePoint
	 *            the position at which previous playback was ended
	 * @param startPoint
	 *            the position at which user requested that any media will
	 *            always start from determined and saved to database by user.
	 */
	private void showResumeDialog(final int resumePoint, final int startPoint) {
		if (AMPlayerCore.mediaPlayer == null || !(AMPlayerCore.prepared))
			return;
		AlertDialog.Builder sure = new AlertDialog.Builder(this);
		sure.setTitle(mediaTitle);
		sure.setMessage(getString(R.string.resumeDialogMsg));
		final CheckBox useDefault = new CheckBox(this);
		useDefault.setText(getString(R.string.useByDefault));
		useDefault.setChecked(false);
		sure.setView(useDefault);
		sure.setPositiveButton(getString(R.string.resume),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AMPlayerCore.mediaPlayer.seekTo(resumePoint);
						resumePlayback();
						if (useDefault.isChecked())
							prefsEditor
									.putString(
											getString(R.string._prefs_key_autoResume),
											"1").apply();
					}
				});
		sure.setNegativeButton(getString(R.string.startOver),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AMPlayerCore.mediaPlayer.seekTo(startPoint);
						resumePlayback();
						if (useDefault.isChecked())
							prefsEditor.putString(getString(R.string._prefs_key_autoResume),"0").apply();
					}
				});
		sure.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// On cancel playback resumes first and then seeks to the start point.
				resumePlayback();
				AMPlayerCore.mediaPlayer.seekTo(startPoint);
			}
		});
		if (AMPlayerCore.mediaPlayer.isPlaying())
			AMPlayerCore.mediaPlayer.pause();
		sure.show();
	}

	private boolean zoomGesture;

	/**
	 * Adds the horizontal velocity in px per second to seekTarget in ms on each move event, e.g. a
	 * finger moving at 800 px/s adds 800 ms per event, and the bar shows the target.
	 */
	private void handleSeekDrag(MotionEvent e) {
		if (!AMPlayerCore.prepared || !seekGesture
				|| AMPlayerCore.mediaPlayer == null || velocityTracker == null)
			return;
		AMPlayerCore.mediaPlayer.pause();
		int currentPos = getCurrentPosition();
		timeLayout.setVisibility(View.VISIBLE);
		controlsVisible = true;
		velocityTracker.computeCurrentVelocity(1000);
		seeking = true;
		seekTarget += (int) velocityTracker.getXVelocity();
		seekBar.setProgress(seekTarget);
		// for the sake of fewer steps do real time seek
		if ((previewSeek && System.currentTimeMillis() - lastSeekTime > 300)
				|| Math.abs(velocityTracker.getXVelocity()) < 10) {
			AMPlayerCore.mediaPlayer.seekTo(seekTarget);
			lastSeekTime = System.currentTimeMillis();
		}
		if (seekTarget < touchStartPosition) {
			// At the start of the media the target is pinned to the current position.
			if (currentPos <= 0) {
				seekTarget = currentPos;
				return;
			}
			showOsd("-" + formatTime(touchStartPosition - seekTarget));
		} else if (seekTarget > touchStartPosition) {
			// At the very end the target is pulled back to 3 s before the end.
			if (currentPos == getDuration()) {
				seekTarget = getDuration() - 3000;
				AMPlayerCore.mediaPlayer.seekTo(seekTarget);
				return;
			}
			showOsd("+" + formatTime(seekTarget - touchStartPosition));
		}
		// Stored so multi-touch thresholds measure from the latest seek event.
		lastTouchX = e.getX();
	}

	/**
	 * Changes one axis: if the fingers lie further apart horizontally than vertically the width
	 * changes, otherwise the height, by widthStep or heightStep per event.
	 */
	private void applyZoomGesture(MotionEvent e, boolean in) {
		ViewGroup.LayoutParams vp = surfaceView.getLayoutParams();
		// Shrinking stops at 25% of the screen, e.g. 1080 / 100 * 25 = 250 px wide.
		int minWidth = getScreenWidth() / 100 * 25;
		int minHeight = getScreenHeight() / 100 * 25;
		if (in) {
			if (!(absDiff(e.getX(0), e.getX(1)) > absDiff(
					e.getY(0), e.getY(1)))) {
				vp.height += heightStep;
			} else {
				vp.width += widthStep;
			}
		} else {
			if (!(absDiff(e.getX(0), e.getX(1)) > absDiff(
					e.getY(0), e.getY(1)))) { // height check
				if (vp.height > minHeight)
					vp.height -= heightStep;
			} else {
				// width check
				if (vp.width > minWidth)
					vp.width -= widthStep;
			}
		}
		// The new size is applied only if it is not below the 15% minimum checked by isAtMinSize.
		if (!isAtMinSize()) {
			surfaceView.setLayoutParams(vp);
			surfaceView.invalidate();
		}
	}

	/**
	 * Menu choices are either orientations, stored as codes 0 to 8 that applyOrientation reads, or
	 * actions; the counter is reset so the controls stay visible while the menu is open.
	 */
	private void showPlayerMenu(View anchor) {
		if (!AMPlayerCore.prepared || AMPlayerCore.mediaPlayer == null)
			return;
		osdCounter = 0;
		PopupMenu popup = new PopupMenu(this, anchor);
		popup.getMenuInflater().inflate(R.menu.vdo_player, popup.getMenu());
		popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
			// Reloading on dismiss refreshes button icons after repeat, background play or DSP
			// changes.
			@Override
			public void onDismiss(PopupMenu menu) {
				loadPreferences();
			}
		});
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				osdCounter = 0;
				int id = item.getItemId();
				int orientation;
				if (id == R.id.fullSensor)
					orientation = 0;
				else if (id == R.id.land)
					orientation = 1;
				else if (id == R.id.port)
					orientation = 2;
				else if (id == R.id.reverseLand)
					orientation = 3;
				else if (id == R.id.reversePort)
					orientation = 4;
				else if (id == R.id.sensorLand)
					orientation = 5;
				else if (id == R.id.sensorPort)
					orientation = 6;
				else if (id == R.id.userDefault)
					orientation = 7;
				else if (id == R.id.videoOrientation)
					orientation = 8;
				else {
					// Each repeat item toggles: choosing the active mode turns repeat off, e.g.
					// mode 2 with "repeat all" gives 0, and "repeat one" gives 1.
					String repeatKey = getString(R.string._prefs_key_repeat);
					if (id == R.id.action_bgplay) {
						prefsEditor.putBoolean(getString(R.string._prefs_key_bg_play),
								!preferences.getBoolean(getString(R.string._prefs_key_bg_play), false)).commit();
					} else if (id == R.id.action_repeatall) {
						prefsEditor.putInt(repeatKey, preferences.getInt(repeatKey, 0) != 2 ? 2 : 0).commit();
					} else if (id == R.id.action_repeatone) {
						prefsEditor.putInt(repeatKey, preferences.getInt(repeatKey, 0) != 1 ? 1 : 0).commit();
					} else if (id == R.id.action_shuffleall) {
						prefsEditor.putInt(repeatKey, preferences.getInt(repeatKey, 0) != 3 ? 3 : 0).commit();
					} else if (id == R.id.action_selectsrt) {
						showSubtitleDialog();
					} else if (id == R.id.action_opensrt) {
						showFileBrowser(getCurrentUriString(), 1);
					} else if (id == R.id.action_audiotrack) {
						showAudioTrackDialog();
					} else if (id == R.id.action_share) {
						shareMedia();
					} else if (id == R.id.action_delete) {
						confirmDelete();
					} else if (id == R.id.action_properties) {
						showProperties();
					} else if (id == R.id.action_addToMusic) {
						addToMusicLibrary();
					} else if (id == R.id.action_settings) {
						startActivity(new Intent(AMPlayerUI.this, SettingsVideo.class));
					} else if (id == R.id.set_starting_point) {
						showStartPointDialog();
					}
					// Returns before the orientation code below, which only orientation items
					// reach.
					return true;
				}
				prefsEditor.putInt(getString(R.string._prefs_key_orientation), orientation).commit();
				applyOrientation();
				return true;
			}
		});
		// Keeps the controls visible while the popup is showing.
		overlayShown = true;
		popup.show();
		// Check marks are set after show from the current preferences; an unknown orientation code
		// marks full sensor.
		int repeat = preferences.getInt(getString(R.string._prefs_key_repeat), 0);
		popup.getMenu().findItem(R.id.action_bgplay)
				.setChecked(preferences.getBoolean(getString(R.string._prefs_key_bg_play), false));
		if (repeat == 1)
			popup.getMenu().findItem(R.id.action_repeatone).setChecked(true);
		else if (repeat == 2)
			popup.getMenu().findItem(R.id.action_repeatall).setChecked(true);
		else if (repeat == 3)
			popup.getMenu().findItem(R.id.action_shuffleall).setChecked(true);
		int orientation = preferences.getInt(getString(R.string._prefs_key_orientation), 0);
		int checkedId;
		if (orientation == 1)
			checkedId = R.id.land;
		else if (orientation == 2)
			checkedId = R.id.port;
		else if (orientation == 3)
			checkedId = R.id.reverseLand;
		else if (orientation == 4)
			checkedId = R.id.reversePort;
		else if (orientation == 5)
			checkedId = R.id.sensorLand;
		else if (orientation == 6)
			checkedId = R.id.sensorPort;
		else if (orientation == 7)
			checkedId = R.id.userDefault;
		else if (orientation == 8)
			checkedId = R.id.videoOrientation;
		else
			checkedId = R.id.fullSensor;
		popup.getMenu().findItem(checkedId).setChecked(true);
	}

	/**
	 * Builds one row per equalizer band: levels come in millibels and are shown divided by 100 as
	 * dB, center frequencies in milliHertz are divided by 1000, e.g. 60000 gives "60 Hz" and
	 * 14000000 gives "14 kHz".
	 */
	private void populateEqualizer(final LinearLayout container) {
		if (!(AMPlayerCore.prepared) || AMPlayerCore.mediaPlayer == null) return;
		boolean dspEnabled = preferences.getBoolean(getString(R.string._prefs_key_dsp), false);
		final Spinner presetSpinner = (Spinner) findViewById(R.id.presetSpinner);
		LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (AMPlayerCore.equalizer != null) {
			container.setVisibility(View.VISIBLE);
			container.removeAllViews();
			for (short i = 0; i < AMPlayerCore.equalizer.getNumberOfBands(); i++) {
				View view = vi.inflate(R.layout.eq_band_item, null);
				view.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				TextView freqTxt = (TextView) view.findViewById(R.id.freq_txt);
				final TextView valueTxt = (TextView) view.findViewById(R.id.value_txt);
				valueTxt.setText((AMPlayerCore.equalizer.getBandLevel(i) / 100)
						+ " dB");
				int fr = AMPlayerCore.equalizer.getCenterFreq(i) / 1000;
				if (fr < 1000)
					freqTxt.setText((fr) + " Hz");
				else
					freqTxt.setText((fr / 1000) + " kHz");
				// With DSP off the bands are grey and their bars disabled.
				int color = dspEnabled ? Color.WHITE : Color.GRAY;
				freqTxt.setTextColor(color);
				valueTxt.setTextColor(color);
				container.addView(view);
				VerticalSeekBar bar = (VerticalSeekBar) view.findViewById(R.id.band);
				final short minimumLevel = AMPlayerCore.equalizer
						.getBandLevelRange()[0];
				final short maximumLevel = AMPlayerCore.equalizer
						.getBandLevelRange()[1];
				int normalId;
				if (dspEnabled) {
					bar.setEnabled(true);
					normalId = R.drawable.ic_eq_thumb_on;
				} else {
					bar.setEnabled(false);
					normalId = R.drawable.ic_eq_thumb_off;
				}
				bar.setThumb(ContextCompat.getDrawable(this, normalId));
				bar.setThumbOffset(0);
				final short band = i;
				bar.setUpListener(new VerticalSeekBar.OnVerticalSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(VerticalSeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(VerticalSeekBar bar) {
						// Touching a band selects the extra "User" entry, whose index equals the
						// preset count, and stores every band level under headset or speaker keys
						// with the band number appended.
						if (AMPlayerCore.mediaPlayer == null)
							return;
						presetSpinner.setSelection(AMPlayerCore.equalizer.getNumberOfPresets());
						if (isHeadsetConnected())
							prefsEditor.putInt(getString(R.string._prefs_key_eq_preset_hs), AMPlayerCore.equalizer.getNumberOfPresets());
						else
							prefsEditor.putInt(getString(R.string._prefs_key_eq_preset_spk), AMPlayerCore.equalizer.getNumberOfPresets());
						for (short i = 0; i < AMPlayerCore.equalizer.getNumberOfBands(); i++) {
							if (isHeadsetConnected())
								prefsEditor.putInt(getString(R.string._prefs_key_eq_hs_band) + i, AMPlayerCore.equalizer.getBandLevel(i));
							else
								prefsEditor.putInt(getString(R.string._prefs_key_eq_spk_band) + i, AMPlayerCore.equalizer.getBandLevel(i));
						}
						prefsEditor.commit();
					}

					@Override
					public void onProgressChanged(VerticalSeekBar bar, int progress) {
						// The bar runs from 0 to max minus min, so progress is shifted by the
						// minimum level, e.g. range -1500..1500 and progress 1500 gives 0 mB,
						// shown as "0 dB".
						if (AMPlayerCore.mediaPlayer != null) {
							AMPlayerCore.equalizer.setBandLevel(band,
									(short) (minimumLevel + progress));
							valueTxt.setText(((minimumLevel + progress) / 100)
									+ " dB");
						}
					}


				});
				bar.setMax(maximumLevel - minimumLevel);
				bar.setProgress(AMPlayerCore.equalizer.getBandLevel(i) + maximumLevel);
			}
		} else
			container.setVisibility(View.GONE);

	}


	/**
	 * 
	 * @param in
	 *            true is zoom in and false is zoom out
	 */
	private void applyPinchZoom(Boolean in, MotionEvent e) {
		if (released)
			return;
		if (!zoomGesture)
			return;
		scaleMode = ScaleMode.userCustom;
		if (zoomType == 0)
			resizeVideo(in);
		else
			applyZoomGesture(e, in);
		saveLayoutSize();
	}

	/**
	 * Moves window brightness by 0.05 and clamps it to 0.01 to 1.0, e.g. 0.98 up gives 1.03,
	 * clamped to 1.0; the value is saved at each step.
	 */
	private void adjustBrightness(Boolean up, Boolean resetFromSavedVal) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// start from the previously saved value if requested
		if (resetFromSavedVal)
			lp.screenBrightness = preferences.getFloat(
					getString(R.string._prefs_key_brightness), 1);
		float step = 0.05f;
		if (up)
			lp.screenBrightness += step;
		else
			lp.screenBrightness -= step;
		// bias to be in range
		lp.screenBrightness = Math.min(Math.max(lp.screenBrightness, 0.01f),1.0f);
		prefsEditor.putFloat(getString(R.string._prefs_key_brightness),
				lp.screenBrightness);
		prefsEditor.commit();
		getWindow().setAttributes(lp);
	}

	/**
	 * Adds a subtitle from local storage
	 * 
	 * @param path
	 *            Path to a subtitle file
	 */
	private boolean addSubtitle(String path) {
		try {
			AMPlayerCore.mediaPlayer
					.addTimedTextSource(path, MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP);
			showSubtitleDialog();
			MyApplication
					.getInstance()
					.trackEvent(getString(R.string.ga_player_act),
							getString(R.string.ga_adding_srt), path);
			return true;
		} catch (Exception x) {
			x.printStackTrace();
			return false;
		}
	}

	/**
	 * Runs the statement on the AsyncTask thread pool and returns before it has run, so a query
	 * issued right after may still read the old values.
	 */
	private void runUpdateQuery(String sql, String...args) {
		DatabaseTask dt = new DatabaseTask(this, sql, args);
		dt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * 
	 * @param startFile start path for a file picker. Can be a file or dir.
	 * @param itemType 1 for subtitles (.srt), otherwise all entries are listed.
	 */
	private void showFileBrowser(String startFile, final int itemType) {
		if (AMPlayerCore.streaming){
			showToast(getString(R.string.invalidOperation));
			return;
		}
		File fp = new File(startFile);
		// A missing start path falls back to the external storage root.
		if (!fp.exists()) {
			startFile = Environment.getExternalStorageDirectory().getAbsolutePath();
			fp = new File(startFile);
		}

		sendPauseIntent();
		// A path of one character, i.e. the root "/", ends browsing and resumes playback.
		if (startFile.length() <= 1) {
			resumePlayback();
			return;
		}
		// With an empty extension every name matches, so all entries are listed.
		final String extension = itemType == 1 ? "srt" : "";
		AlertDialog.Builder itemSelectionDialog = new AlertDialog.Builder(
				this);
		// A file start path is replaced by its folder so the listing and the back entry work on
		// directories.
		if (fp.isFile()) {
			fp = fp.getParentFile();
			startFile = fp.getAbsolutePath();
		}
		final String rootPath = startFile;
		final String currentDir = fp.getAbsolutePath();
		final ArrayList<String> entry = new ArrayList<String>();
		String[] cont = fp.list();
		// list returns null for unreadable directories; browsing then ends.
		if (cont == null) {
			resumePlayback();
			return;
		}
		for (String c : cont) {
			File contents = new File(fp + File.separator + c);
			if ((c.toLowerCase().endsWith(extension)) || contents.isDirectory()) {
				entry.add(c);
			}
		}
		// dialog items with text and icon
		final IconItem[] items = new IconItem[entry.size() + 1];
		items[0] = new IconItem(getString(R.string.back),
				R.drawable.ic_arrow_back_black_36dp);
		for (int x = 0; x < entry.size(); x++)
		{
			File actual = new File(currentDir + File.separator + entry.get(x));
			int iconid;
			if (actual.isDirectory())
				iconid = R.drawable.ic_folder_open_black_36dp;
			else
				if (actual.isFile() && (itemType == 1))
					iconid = R.drawable.ic_subtitles_black_36dp;
				else
					iconid = 0;
			items[x + 1] = new IconItem(entry.get(x), iconid);
		}
		itemSelectionDialog.setTitle(fp.getAbsolutePath());
		DialogInterface.OnClickListener onItemClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				entry.clear();
				// Back opens the parent of the directory shown, e.g. /sdcard/Movies goes to
				// /sdcard.
				if (which == 0) {
					File path = new File(rootPath);
					showFileBrowser(path.getParentFile().getAbsolutePath(), itemType);
				} else {
					File selected = new File(currentDir + File.separator + items[which].toString());
					if (selected.isDirectory())//navigate through dir as it is a dir
						showFileBrowser(selected.toString(), itemType);
					else if (selected.getAbsolutePath().toLowerCase().endsWith(extension) && itemType == 1) {
						//add a subtitle
						if (addSubtitle(selected.getAbsolutePath()))
							runUpdateQuery("UPDATE Videos SET srt_path = ? WHERE path = ?;",
								selected.getAbsolutePath(), resolvePath(getCurrentUriString()));
						resumePlayback();
					}
				}
			}
		};
		itemSelectionDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override public void onCancel(DialogInterface dialog) {
				resumePlayback();
			}
		});
		itemSelectionDialog.setAdapter(new ArrayAdapter<IconItem>(this,
				android.R.layout.select_dialog_item, android.R.id.text1, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView tv = (TextView) v.findViewById(android.R.id.text1);
				tv.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0, 0);
				tv.setCompoundDrawablePadding((int) (AMPlayerUI.this.getResources().getDisplayMetrics().density
						* 5.0f + 0.5f));
				return v;
			}
		}, onItemClick);
		itemSelectionDialog.show();
	}

	/**
	 * resize video to contain aspect ratio and center in the free area
	 */
	private void applyVideoAspect() {
		// don't do anything if the mediaplayer is not playing
		if (AMPlayerCore.mediaPlayer == null || !AMPlayerCore.mediaPlayer.isPlaying())
			return;
		// video aspect
		float vdoAspect = (float) AMPlayerCore.mediaPlayer.getVideoWidth()
				/ AMPlayerCore.mediaPlayer.getVideoHeight();
		int sWidth = getScreenWidth();
		int sHeight = getScreenHeight();
		// aspect of area available
		float sAspect = (float) sWidth / sHeight;
		ViewGroup.LayoutParams vp = surfaceView.getLayoutParams();

		// video is wider than the screen
		if (vdoAspect > sAspect) {
			vp.width = sWidth;
			vp.height = (int) (sWidth / vdoAspect);
		}

		else {
			vp.width = (int) (sHeight * vdoAspect);
			vp.height = sHeight;
		}

		surfaceView.setLayoutParams(vp);
		surfaceView.invalidate();
	}


	/**
	 * 
	 * @param value2calc the value on which percent should be calculated
	 * @param percent the desired percent
	 * @return the whole hundredths of the value multiplied by the percent
	 */
	private int percentOf(int value2calc, int percent) {
		return (int) (value2calc / 100.0) * percent;
	}

	/**
	 * Example: 3725000 ms is 3725 s, which gives "01:02:05"; under an hour only minutes and
	 * seconds are shown, e.g. 65000 gives "01:05".
	 */
	private String formatTime(int millis) {
		long utilTime = millis / 1000;
		String seconds = Integer.toString((int) (utilTime % 60));
		String minutes = Integer.toString((int) ((utilTime % 3600) / 60));
		long hours = utilTime / 3600;
		String hoursStr = Integer.toString((int) hours);
		for (int i = 0; i < 2; i++) {
			if (seconds.length() < 2)
				seconds = "0" + seconds;
			if (minutes.length() < 2)
				minutes = "0" + minutes;
			if (hoursStr.length() < 2)
				hoursStr = "0" + hoursStr;
		}
		if (hours == 0)
			return "" + minutes + ":" + seconds;
		else
			return "" + hoursStr + ":" + minutes + ":" + seconds;
	}


	/**
	 * Dragging down dims and dragging up brightens, one 0.05 step per call.
	 */
	private void handleBrightnessDrag(float currentY) {
		if (!brightnessGesture) return;
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		if (lastTouchY < currentY)
			adjustBrightness(false, false);
		else
			adjustBrightness(true, false);
		lastTouchY = currentY;
		getWindow().setAttributes(lp);
		showBrightnessOsd();
	}

	/**
	 * Classifies a single-finger drag as vertical (volume or brightness) or horizontal (seek) from
	 * the distance to ACTION_DOWN, e.g. on 1080x2340 a vertical drag needs under 100 px sideways
	 * and over 230 px vertically; two or more fingers zoom.
	 */
	private void handleTouchGesture(MotionEvent event) {
		if (!AMPlayerCore.prepared || AMPlayerCore.mediaPlayer == null || dspShown)
			return;
		float currentX = event.getX();
		float currentY = event.getY();

		int pointerCount = event.getPointerCount();
		if (pointerCount == 1 && !multiTouch) {
			// vertical drag adjusts volume or brightness
			if ((absDiff(downX, currentX) < percentOf(screenWidth, 10)
					&& absDiff(downY, currentY) > percentOf(screenHeight, 10)
					&& !seekGestureActive) || sideGestureActive) {
				// Side gestures step only after 2% of the height, 46 px on a 2340 px screen, since
				// the last step.
				if (absDiff(currentY, lastTouchY) > percentOf(screenHeight, 2)) {
					handleSideGesture(event);
					seekGestureActive = false;
					sideGestureActive = true;
				}
			}
			// horizontal drag seeks
			else if ((absDiff(downX, currentX) > percentOf(screenWidth, 10)
					&& absDiff(downY, currentY) < percentOf(screenHeight, 10)
					&& !sideGestureActive) || seekGestureActive) {
				handleSeekDrag(event);
				seekGestureActive = true;
				sideGestureActive = false;
			}
			multiTouch = false;
		} else if (pointerCount != 1) {
			multiTouch = true;

			// Pinch zoom updates after a move of more than 1% of either dimension.
			if ((absDiff(lastTouchX, currentX) > percentOf(screenWidth, 1)
					|| ((absDiff(lastTouchY, currentY) > percentOf(screenHeight, 1))))) {
				applyPinchZoom(isPinchZoomIn(event), event);
				lastTouchX = currentX;
				lastTouchY = currentY;
			}
		}
	}

	/**
	 * Saves the current position, stops the current player if it is playing, then points the
	 * service at the new URI and sends PLAY.
	 */
	private void playUri(String path) {
		savePosition();
		if (AMPlayerCore.mediaPlayer != null && AMPlayerCore.mediaPlayer.isPlaying()) {
			AMPlayerCore.mediaPlayer.stop();
			AMPlayerCore.mediaPlayer.reset();
		}
		AMPlayerCore.stopRequested = false;
		AMPlayerCore.currentUri = Uri.parse(path);
		currentMediaUri = path;
		Intent play = new Intent(this, AMPlayerCore.class);
		play.setAction("com.briverel.andmovie.action.PLAY");
		startService(play);
		updateTitle();
	}

	/**
	 * Needed after the service creates or replaces its player, since these listeners belong to
	 * that instance.
	 */
	private void attachPlayerListeners() {
		if (AMPlayerCore.mediaPlayer != null) {
			AMPlayerCore.mediaPlayer.setOnTimedTextListener(this);
			AMPlayerCore.mediaPlayer.setOnBufferingUpdateListener(this);
		}
	}

	/**
	 * Shared throttle for seek bar, seek drags and rewind loop, so their seeks together stay
	 * spaced out.
	 */
	static long lastSeekTime;

	/**
	 * Get id of media from last set path to media
	 * 
	 * @return id of media(video) if found and otherwise 0
	 */
	private int getVideoIdByPath(String path) {
		int result = 0;
		String p = resolvePath(path);
		Cursor c = null;
		try {
			c = database.rawQuery(
					"SELECT * FROM Videos WHERE path = ?;", new String[] { p });
		} catch (Exception x) {
			x.printStackTrace();
		}
		if (c == null)
			return 0;
		if (c.getCount() != 0) {
			c.moveToFirst();
			result = c.getInt(0);
		}
		c.close();
		return result;
	}

	/**
	 * The caller owns the returned cursor and must close it; null comes back when the query fails.
	 */
	private Cursor queryVideoById(int id) {
		Cursor recentQueryCursor = null;
		String mediaId = String.valueOf(id);
		try {
			recentQueryCursor = database.rawQuery(
					"SELECT * FROM Videos WHERE id = ?;", new String[] { mediaId });
		} catch (Exception x) {
			x.printStackTrace();
		}
		if (recentQueryCursor != null && recentQueryCursor.getCount() == 0)
			recentQueryCursor.moveToFirst();
		return recentQueryCursor;
	}


	/**
	 * runs a query to update media table with selected track information used when
	 * resuming playback or file for next time
	 * 
	 * @param index
	 *            index of the track user selected whether subtitle or audio. A
	 *            value of -1 represents disabled subtitles.
	 * @param type
	 *            13 for the subtitle track column, 12 for the audio track column
	 */
	private void saveTrackSelection(int index, int type) {
		String track = String.valueOf(index);
		try {
			if (type == 13) {
				// subtitle track
				runUpdateQuery(
						"UPDATE Videos SET subtitle_track = ? WHERE path = ?;",
						track, resolvePath(getCurrentUriString()));
			} else if (type == 12) {
				// audio track
				runUpdateQuery(
						"UPDATE Videos SET audio_track = ? WHERE path = ?;",
						track, resolvePath(getCurrentUriString()));
			}
		} catch (Exception x) {
			x.printStackTrace();
		}
	}


	/**
	 * Compares the finger distance with the previous event; equal distance counts as zooming in,
	 * and the static distance carries over between gestures.
	 */
	private boolean isPinchZoomIn(MotionEvent event) {
		boolean in = false;
		try {
			float currentDistance;

			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			currentDistance = (float) Math.sqrt(x * x + y * y);
			if (lastPinchDistance <= currentDistance)
				in = true;
			lastPinchDistance = currentDistance;
		} catch (Exception x) {
			x.printStackTrace();
		}
		return in;
	}


	/**
	 * Reads the orientation code stored by the menu; code 8 chooses portrait when the video is
	 * taller than wide, otherwise landscape.
	 */
	private void applyOrientation() {
		int currentOr = preferences.getInt(getString(R.string._prefs_key_orientation), 0);
		switch (currentOr) {
		case 0:
			// follow the sensor in all four directions
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
			break;
		case 1:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		case 2:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case 3:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			break;
		case 4:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			break;
		case 5:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			break;
		case 6:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			break;
		case 7:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
			break;
		case 8:
			// adjust video to orientation
			if (AMPlayerCore.mediaPlayer.getVideoHeight() > AMPlayerCore.mediaPlayer.getVideoWidth()) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			break;
		default:
			showOsd(getResources().getString(
					R.string.preference_error));
			break;
		}
	}

	/**
	 * Convenient method for querying media for values
	 *
	 * @param columnIndex
	 *            the column that has to be derived from media table
	 * @return -1 if no info is found or an integer value otherwise
	 */
	private int getVideoColumn(int columnIndex) {
		int result = -1;
		Cursor cursor = queryVideoById(getVideoIdByPath(getCurrentUriString()));
		if (cursor != null) {
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				result = cursor.getInt(columnIndex);
			}
			cursor.close();
		}
		return result;
	}


	/**
	 * Converts content URI to string path on eternal storage or otherwise tries
	 * to get the only pathSegment of uri
	 * 
	 * @param path
	 *            Uri to be converted to path
	 */
	private String resolvePath(String path) {
		if (path.startsWith("file://"))
			path = path.replace("file://", "");
		Cursor cursor = null;
		// get the last segment
		String segment = Uri.parse(path).getLastPathSegment();
		try {
			// content URIs are looked up by their media id
			if (path.toLowerCase().startsWith(
					getString(R.string._content))) {
				cursor = database.rawQuery(
						"SELECT * FROM Videos WHERE media_id =?;",
						new String[] { segment });
				if (cursor != null && cursor.getCount() != 0) {
					cursor.moveToFirst();
					path = cursor.getString(1);
				}

			} 
			// otherwise look up by path
			else {
				cursor = database
						.rawQuery("SELECT * FROM Videos WHERE path LIKE ?;",
								new String[] { "%" + path + "%" });
				if (cursor != null && cursor.getCount() != 0) {
					cursor.moveToFirst();
					path = cursor.getString(1);
				}
			}
		} catch (Exception x) {
			x.printStackTrace();
		}

		if (cursor != null)
			cursor.close();
		return path;
	}

	/**
	 * Left half adjusts brightness and right half volume; the adjusted flags keep one drag on the
	 * side it started.
	 */
	private void handleSideGesture(MotionEvent e) {
		int halfScreenWidth = screenWidth / 2;
		if (e.getRawX() < halfScreenWidth && !rightAdjusted) {
			handleBrightnessDrag(e.getY());
			leftAdjusted = true;
		}
		else
		if (e.getRawX() > halfScreenWidth && !leftAdjusted) {
			adjustVolume(e.getY());
			rightAdjusted = true;
		}
	}

	/**
	 * Reads the stored scale for the current orientation from columns 18 and 19 (landscape) or 20
	 * and 21 (portrait) and decodes it, e.g. 0 gives fit and 1080 by 600 gives userCustom; without
	 * a row the current mode is just applied.
	 */
	private void restoreScaleMode() {
		if (released)
			return;
		Cursor scaleInfo =  queryVideoById(getVideoIdByPath(getCurrentUriString()));
		if (scaleInfo == null || scaleInfo.getCount() < 1) {
			applyLayout();
			return;
		}
		scaleInfo.moveToFirst();
		int orientation = getResources().getConfiguration().orientation;
		int width = 0, height = 0;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			width = scaleInfo.getInt(18);
			height = scaleInfo.getInt(19);
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			width = scaleInfo.getInt(20);
			height = scaleInfo.getInt(21);
		}
		scaleInfo.close();
		if (width == 0 || height == 0) {
			scaleMode = ScaleMode.fit;
		} else if (width == 1 || height == 1) {
			scaleMode = ScaleMode.crop;
		} else if (width == 2 || height == 2) {
			scaleMode = ScaleMode.fitHeight;
		} else if (width == 3 || height == 3) {
			scaleMode = ScaleMode.fitWidth;
		} else if (width == 4 || height == 4) {
			scaleMode = ScaleMode.stretch;
		} else if (width == 5 || height == 5) {
			scaleMode = ScaleMode.ar4_3;
		} else if (width == 6 || height == 6) {
			scaleMode = ScaleMode.ar16_9;
		} else if (width == 7 || height == 7) {
			scaleMode = ScaleMode.ar100;
		} else if (width > 10 || height > 10) {
			customWidth = width;
			customHeight = height;
			scaleMode = ScaleMode.userCustom;
		}
		else {
			scaleMode = ScaleMode.fit;
		}
		applyLayout();
	}

	/**
	 * The timer is cancelled and restarted so the text stays for 1 s after the latest call; the
	 * volume and brightness panels are hidden so only one OSD shows.
	 */
	private void showOsdResource(final int res) {
		hideToastTimer.cancel();
		volumeUi.setVisibility(View.INVISIBLE);
		brightnessUi.setVisibility(View.INVISIBLE);
		toastText.setVisibility(View.VISIBLE);
		toastText.setText(res);
		hideToastTimer.start();
	}

	/**
	 * Uses the app's toast layout instead of the default toast.
	 */
	private void showToast(final String text) {

		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.toast_layout, new LinearLayout(
				this), false);

		TextView txt = (TextView) view.findViewById(R.id.toast_txt);
		txt.setText(text);

		Toast toast = new Toast(this);
		toast.setView(view);
		toast.show();
	}

	/**
	 * Lets the user pick the default start point stored in def_startpoint; the picker spans the
	 * whole duration, releasing it seeks live if playing, and Set writes on the main thread.
	 */
	private void showStartPointDialog() {
		if (AMPlayerCore.mediaPlayer == null)
			return;
		if (database == null)
			return;
		final String path = resolvePath(AMPlayerCore.currentUri.toString());
		Cursor c = database.query("Videos", new String[] { "def_startpoint" },
				"path =? ", new String[] { path }, null, null, null);
		if (c == null)
			return;
		if (!c.moveToFirst()) {
			c.close();
			showToast(getString(R.string.unableToFetchData));
			return;
		}
		int currentSeekTime = c.getInt(0);
		c.close();
		// A one-element array lets the listener change the value that the Set button later writes.
		final int[] selected = {0};
		selected[0] = currentSeekTime;
		AlertDialog.Builder setTimeDialog = new AlertDialog.Builder(this);
		setTimeDialog.setTitle(getString(R.string.defStartingPoint));
		View v = ((LayoutInflater) getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.start_point_setter_dialog, null);
		final TextView timeView = (TextView) v.findViewById(R.id.time);
		final SeekBar picker = (SeekBar) v.findViewById(R.id.dialog_seek);
		String timeStr = String.format(
				getString(R.string.alwaysStartFrom),
				formatTime(currentSeekTime));
		timeView.setText(timeStr);
		picker.setMax(AMPlayerCore.mediaPlayer.getDuration());
		picker.setProgress(currentSeekTime);
		picker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				String timeStr = String.format(getString(R.string.alwaysStartFrom),
						formatTime(progress));
				timeView.setText(timeStr);
				selected[0] = progress;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (AMPlayerCore.mediaPlayer.isPlaying())
					AMPlayerCore.mediaPlayer.seekTo(seekBar.getProgress());
			}
		});
		setTimeDialog.setView(v);
		setTimeDialog.setPositiveButton(getString(R.string.set), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				database.execSQL("UPDATE Videos SET def_startpoint = ?  WHERE path = ?;",
						new String[] { String.valueOf(selected[0]), path });
			}
		});
		setTimeDialog.setNegativeButton(getString(R.string.cancel), null);
		setTimeDialog.show();
	}

	private void showLongToast(final String text) {

		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.toast_layout, new LinearLayout(
				this), false);

		TextView txt = (TextView) view.findViewById(R.id.toast_txt);
		txt.setText(text);

		Toast toast = new Toast(this);
		toast.setView(view);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Pauses, then grows or shrinks both axes by 1% four times, e.g. 1000x562 grows to 1040x582;
	 * ACTION_UP resumes playback afterwards.
	 */
	private void resizeVideo(boolean in) {
		AMPlayerCore.mediaPlayer.pause();

		for (int i = 0; (i < 4); i++) {
			ViewGroup.LayoutParams vp = surfaceView
					.getLayoutParams();
			int currentWidth = vp.width;
			int currentHeight = vp.height;
			int widthStep = percentOf(currentWidth, 1);
			int heightStep = percentOf(currentHeight, 1);

			if (!in) {
				if (!isAtMinSize()) { // ensure current height and width is
										// not less than 15%
					vp.width = currentWidth - widthStep;
					vp.height = currentHeight - heightStep;
				}
			} else {
				vp.width = currentWidth + widthStep;
				vp.height = currentHeight + heightStep;
			}
			surfaceView.setLayoutParams(vp);
			surfaceView.invalidate();
		}
	}

	/**
	 * Uses the device's 12 or 24 hour time format.
	 */
	private void updateClock() {
		clockText
				.setText(DateFormat.getTimeFormat(this).format(new Date(System
						.currentTimeMillis())));
	}

	private void showOsd(String text) {

		hideToastTimer.cancel();
		volumeUi.setVisibility(View.INVISIBLE);
		brightnessUi.setVisibility(View.INVISIBLE);
		toastText.setVisibility(View.VISIBLE);
		toastText.setText(text);
		hideToastTimer.start();
	}

	/**
	 * Apply Virtualizer, BassBoost, Equalizer settings to device DSP
	 *
	 * @param status
	 *            true if preferred to enable / false if preferred to disable
	 *            DSP
	 */
	private void setDspEnabled(boolean status) {
		AMPlayerCore.dspEnabled = status;
		prefsEditor.putBoolean(
				getString(R.string._prefs_key_dsp),
				AMPlayerCore.dspEnabled);
		prefsEditor.commit();
		Intent service = new Intent(AMPlayerUI.this,
				AMPlayerCore.class);
		service.setAction("com.briverel.andmovie.action.TOGGLE_DSP");
		startService(service);
		MyApplication.getInstance().trackEvent(
				getString(R.string.ga_toggle_dsp), String.valueOf(status),
				String.valueOf(isHeadsetConnected()));
	}

	/**
	 * Prefers the title column (index 2) of the Videos row; otherwise streams show their URL and
	 * local media the name from getMediaTitle.
	 */
	private void updateTitle() {
		String newTitle;
		Cursor cursor = queryVideoById(getVideoIdByPath(getCurrentUriString()));
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			newTitle = cursor.getString(2);
		} else {
			if (AMPlayerCore.streaming)
				newTitle = getCurrentUriString();
			else
				newTitle = getMediaTitle();
		}
		mediaTitle = newTitle;
		if (cursor != null)
			cursor.close();
	}

	/**
	 * Resizes the surface view according to the current scale mode
	 */
	private void applyLayout() {
		if (released)
			return;

		if (AMPlayerCore.mediaPlayer != null) {
			applyVideoAspect();// fit video to screen if aspect does not suit
			int mVideoWidth = AMPlayerCore.mediaPlayer.getVideoWidth();
			int mVideoHeight = AMPlayerCore.mediaPlayer.getVideoHeight();
			float videoAspect = (float) mVideoWidth / mVideoHeight;
			int sHeight = getScreenHeight();
			int sWidth = getScreenWidth();
			float screenAspect = (float) sWidth / sHeight;
			ViewGroup.LayoutParams vp = surfaceView.getLayoutParams();

			switch (scaleMode) {
			case fit:
				if (videoAspect > screenAspect) {
					vp.width = sWidth;
					vp.height = (int) (sWidth / videoAspect);
				} else {
					vp.width = (int) (sHeight * videoAspect);
					vp.height = sHeight;
				}
				break;
			case stretch:
				vp.width = sWidth;
				vp.height = sHeight;
				break;
			case fitWidth:
				if (videoAspect > screenAspect) {
					vp.width = sWidth;
					vp.height = (int) (sWidth / videoAspect);
				} else {
					vp.width = sWidth;
					vp.height = (int) (sWidth / videoAspect);
				}
				break;
			case fitHeight:
				if (videoAspect > screenAspect) {
					vp.width = (int) (sHeight * videoAspect);
					vp.height = sHeight;
				} else {
					vp.width = (int) (sHeight * videoAspect);
					vp.height = sHeight;
				}
				break;
			// Crop enlarges the fitted size by 25%, e.g. 16:9 video on a 1080x2340 screen gives
			// 4160 / 100 * 125 = 5125 by 2340 / 100 * 125 = 2875.
			case crop:
				if (videoAspect < screenAspect) {
					vp.width = sWidth / 100 * 125;
					vp.height = (int) (sWidth / videoAspect) / 100 * 125;
				} else {
					vp.width = (int) (sHeight * videoAspect) / 100 * 125;
					vp.height = sHeight / 100 * 125;
				}
				break;
			// Shows the video at its native pixel size.
			case ar100:
				vp.height = mVideoHeight;
				vp.width = mVideoWidth;
				break;
			// Fixed 16:9 box: landscape 2340x1080 gives 1920x1080, portrait width 1080 gives 1080
			// / 16 * 9 = 603 in height.
			case ar16_9:
				if (sWidth > sHeight) {
					vp.height = sHeight;
					vp.width = sHeight / 9 * 16;
				}
				else {
					vp.width = sWidth;
					vp.height = sWidth / 16 * 9;
				}
				break;
			case ar4_3: 
				if (sWidth > sHeight) {
					vp.height = sHeight;
					vp.width = sHeight / 3 * 4;
				}
				else {
					vp.width = sWidth;
					vp.height = sWidth / 4 * 3;
				}
				break;
			case userCustom:
				vp.width = customWidth;
				vp.height = customHeight;
				break;
			default:
				break;
			}
			surfaceView.setLayoutParams(vp);
			surfaceView.invalidate();
		}
	}

	/**
	 * Group all findViewById calls here
	 */
	private void bindViews() {
		setContentView(R.layout.activity_player);
		surfaceView = (SurfaceView) findViewById(R.id.surface);
		playerControls = findViewById(R.id.player_controls);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		volumeProgress = (ProgressBar) findViewById(R.id.vol_progress);
		brightnessProgress = (ProgressBar) findViewById(R.id.brightness_progress);
		bgPlayIcon = (ImageView) findViewById(R.id.bgPlayIcon);
		buttonsLayout = (LinearLayout) findViewById(R.id.buttonsLayout);
		playlistView = (ListView) findViewById(R.id.playListView);
		volumeUi = (LinearLayout) findViewById(R.id.vol_ui);
		brightnessUi = (LinearLayout) findViewById(R.id.brightness_ui);
		timeLayout = (LinearLayout) findViewById(R.id.timeLayout);
		timeBar = (LinearLayout) findViewById(R.id.timeBar);
		topPanel = (RelativeLayout) findViewById(R.id.top_panel);
		playButton = (ImageButton) findViewById(R.id.play);
		nextButton = (ImageButton) findViewById(R.id.next);
		prevButton = (ImageButton) findViewById(R.id.prev);
		backButton = (ImageButton) findViewById(R.id.backButton);
		adjustButton = (ImageButton) findViewById(R.id.adjust);
		deleteButton = (ImageButton) findViewById(R.id.delete_btn);
		playlistButton = (ImageButton) findViewById(R.id.playlist_btn);
		lockButton = (ImageButton) findViewById(R.id.lock_btn);
		repeatButton = (ImageButton) findViewById(R.id.repeat_btn);
		unlockButton = (ImageButton) findViewById(R.id.unlock_btn);
		menuButton = (ImageButton) findViewById(R.id.menuButton);
		dspButton = (ImageButton) findViewById(R.id.dsp_btn);
		subtitleText = (TextView) findViewById(R.id.subtxt);
		timeTotalText = (TextView) findViewById(R.id.tt);
		timeElapsedText = (TextView) findViewById(R.id.te);
		volumeText = (TextView) findViewById(R.id.vol_txt);
		toastText = (TextView) findViewById(R.id.toast);
		brightnessText = (TextView) findViewById(R.id.brightness_txt);
		clockText = (TextView) findViewById(R.id.timetxt);
		titleText = (TextView) findViewById(R.id.title_txt);
		batteryText = (TextView) findViewById(R.id.batPer);
		seekBar = (SeekBar) findViewById(R.id.seek);
		titleText.setSelected(true);
		surfaceParent = (FrameLayout) findViewById(R.id.surface_parent);
		// Layout flags lay content out as if the bars were hidden, so showing or hiding them does
		// not resize the video.
		surfaceParent.setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
						View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
						View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
	}

	/**
	 * Copies the current Videos row into the Audios table with a fresh date, visibility 0, zero
	 * play count and type 2, but only when exactly one row matches the URI string.
	 */
	private void addToMusicLibrary() {
		if (database == null)
			return;
		String[] proj = { "path", "title", "duration", "size", "isStream",
				"bucketpath", "media_id", "def_startpoint" };
		try {
			Cursor c = database.query("Videos", proj, "path =? ",
					new String[] { AMPlayerCore.currentUri.toString() }, null, null, null);
			if (c == null)
				return;
			if (c.getCount() == 1) {
				c.moveToFirst();
				ContentValues cv = new ContentValues();
				cv.put("path", c.getString(0));
				cv.put("title", c.getString(1));
				cv.put("date", "" + System.currentTimeMillis());
				cv.put("duration", c.getString(2));
				cv.put("size", c.getString(3));
				cv.put("isStream", c.getString(4));
				cv.put("visibility", "0");
				cv.put("bucketpath", c.getString(5));
				cv.put("media_id", c.getString(6));
				cv.put("last_played", "0");
				cv.put("play_count", "0");
				cv.put("type", "2");
				cv.put("def_startpoint", c.getString(7));
				database.insert("Audios", null, cv);
				int no = 1;
				showToast(getResources().getQuantityString(
						R.plurals.filesAddedToMusicLib, no, no));
			}
			c.close();
		} catch (Exception x) {
			x.printStackTrace();
		}
	}


	/**
	 * Local media is shared as a content URI from this app's FileProvider with read permission;
	 * streams are shared as text with their URL.
	 */
	private void shareMedia() {

		String path = getCurrentUriString();
		Intent i = new Intent();
		String type;
		if (!AMPlayerCore.streaming) {
			// Content URIs are shared as they are; file paths need the FileProvider URI.
			Uri uri;
			if (path.toLowerCase().startsWith("content"))
				uri = Uri.parse(path);
			else {
				try {
					uri = FileProvider.getUriForFile(this,
							getApplicationContext().getPackageName()
									+ ".file_provider", new File(path));
				} catch (Exception x) {
					x.printStackTrace();
					showToast(getString(R.string.invalidPath));
					return;
				}
			}
			i.setAction(Intent.ACTION_SEND);
			i.putExtra(Intent.EXTRA_STREAM, uri);
			i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			type = "video/mp4";
		} else {
			i.setAction(Intent.ACTION_SEND);
			i.putExtra(
					Intent.EXTRA_TEXT,
					getResources().getString(R.string.sharedVia)
							+ path);
			type = "text/plain";
		}
		i.setType(type);
		startActivity(Intent.createChooser(i,
				getResources().getString(R.string.sendTo)));
	}

	/**
	 * The repeat button shows rotate, reverse rotate or shake animations when the service asks for
	 * them.
	 */
	private void animateRepeat() {
		Animation animation = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.rotate);
		repeatButton.startAnimation(animation);
	}

	/**
	 * Show a dialog for selecting an audio track
	 */
	private void showAudioTrackDialog() {
		if (!(AMPlayerCore.prepared)) return;
		if (AMPlayerCore.mediaPlayer == null)
			return;
		final ArrayList<Integer> audios = getTrackIndices(
				MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO,
				AMPlayerCore.mediaPlayer.getTrackInfo());
		final String[] items = new String[audios.size()];
		for (int x = 0; x < audios.size(); x++) {
			items[x] = getString(R.string.track) + (x + 1);
		}
		// currently selected audio track from the database (column 12)
		int selectedTrack = getVideoColumn(12);
		int selectedTrackIndex = audios.indexOf(selectedTrack);

		AlertDialog.Builder audioSelectionDialog = new AlertDialog.Builder(this);
		audioSelectionDialog.setTitle(getString(R.string.selectAudio));
		audioSelectionDialog.setSingleChoiceItems(items, selectedTrackIndex, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int index) {
				AMPlayerCore.mediaPlayer
						.selectTrack(audios.get(index));
				saveTrackSelection(audios.get(index), 12);
				dialog.dismiss();
			}
		});
		if (audios.size() != 0)
			audioSelectionDialog.show();
		else
			showOsd(getString(R.string.audioFailure));
	}

	private void animateRewind() {
		Animation animation = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.rotate_anti_clock);
		repeatButton.startAnimation(animation);
	}

	/**
	 * Shown only while background play is on, playback is not stopped and the controls are
	 * visible.
	 */
	private void updateBgPlayIcon() {
		if (backgroundPlay && !AMPlayerCore.stopRequested && controlsVisible)
			bgPlayIcon.setVisibility(View.VISIBLE);
		else
			bgPlayIcon.setVisibility(View.GONE);
	}

	private void animateShuffle() {
		Animation animation = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.shake);
		repeatButton.startAnimation(animation);
	}

	/**
	 * Shows the window brightness as a percentage, e.g. 0.35 becomes 35%, and hides it again
	 * through the toast timer.
	 */
	private void showBrightnessOsd() {
		volumeUi.setVisibility(View.INVISIBLE);
		toastText.setVisibility(View.INVISIBLE);
		int percent = Math.round(getWindow().getAttributes().screenBrightness * 100);
		brightnessProgress.setMax(100);
		brightnessProgress.setProgress(percent);
		brightnessText.setText(percent + "%");
		brightnessUi.setVisibility(View.VISIBLE);
		hideToastTimer.start();
	}

	/**
	 * Builds the OSD loop: during playback it runs every 10 ms adding 10 to the counter, so
	 * osdDelay 3000 hides controls after about 3 s; while paused or seeking it runs every 500 ms
	 * adding 500 and blinks labels or buttons.
	 */
	private void createOsdRunnable() {
		osdRunnable = new Runnable() {
			@Override
			public void run() {
				// hide controls on osdDelay expiry
				if (osdCounter > osdDelay) {
					// Controls are not hidden while an overlay is open or the OSD is locked.
					if (!overlayShown && !osdLocked)
						applyFullscreen();
				} else { //make the controls visible for the delay decided by user
					// While the screen is locked only the unlock button and time are offered;
					// otherwise the full UI is restored.
					if (screenLocked)
						showLockedControls();
					else {
						unlockButton.setVisibility(View.GONE);
						seekBar.setEnabled(true);
						restoreSystemUi();
					}
				}
				if (AMPlayerCore.stopRequested) {
					// blink the time labels while paused
					if (timeTotalText.getVisibility() == View.INVISIBLE) {
						timeTotalText.setVisibility(View.VISIBLE);
						timeElapsedText.setVisibility(View.VISIBLE);
					}
					else {
						timeTotalText.setVisibility(View.INVISIBLE);
						timeElapsedText.setVisibility(View.INVISIBLE);
					}
					// The counter stops rising at twice osdDelay, so it cannot grow without bound.
					if (osdCounter < osdDelay + osdDelay)
						osdCounter += 500;
				} else {
					if (seekMode == 0) {
						if (osdCounter < osdDelay + osdDelay)
							osdCounter += 10;
						timeTotalText.setVisibility(View.VISIBLE);
						timeElapsedText.setVisibility(View.VISIBLE);
						prevButton.setVisibility(View.VISIBLE);
						nextButton.setVisibility(View.VISIBLE);
						osdHandler.postDelayed(this, 10);
						return;
					}
					// blink the button of the active seek direction
					if (seekMode == 1) {
						if (prevButton.getVisibility() != View.VISIBLE)
							prevButton.setVisibility(View.VISIBLE);
						else
							prevButton.setVisibility(View.INVISIBLE);
					}
					else if (seekMode == 2) {
						if (nextButton.getVisibility() != View.VISIBLE)
							nextButton.setVisibility(View.VISIBLE);
						else
							nextButton.setVisibility(View.INVISIBLE);
					}
					if (osdCounter < osdDelay + osdDelay)
						osdCounter += 500;
				}
				osdHandler.postDelayed(this, 500);
			}
		};
	}

	/**
	 * Stays on screen until hideToast clears it; no timer hides it.
	 */
	private void showLoading() {
		toastText.setVisibility(View.VISIBLE);
		toastText.setText(getString(R.string.loading));
	}


	/**
	 * The action comes from a string preference; the default 4 opens properties.
	 */
	private void handleTitleClick() {
		switch (Integer.parseInt(preferences.getString(getString(R.string._prefs_key_titleClickAction), "4"))) {
		case 0:
			shareMedia();
			break;
		case 1:
			confirmDelete();
			break;
		case 2:
			editTitle();
			break;
		case 3:
			openWebSearch();
			break;
		case 4:
			showProperties();
			break;
		}
	}

	/**
	 * Builds the DSP overlay from the service's effects; it needs a player and at least one
	 * effect, and surround and equalizer settings are stored separately for headset and speaker.
	 */
	private void showDsp() {
		if (AMPlayerCore.mediaPlayer == null
				|| ((AMPlayerCore.equalizer == null && AMPlayerCore.virtualizer == null
							&& AMPlayerCore.bassBoost == null)))
		{
			showToast(getString(R.string.unableToLoadDSP));
			return;
		}
		// The no-headset warning shows once per resume, since onResume enables the check again.
		if (!isHeadsetConnected()
				&& preferences.getBoolean(getString(R.string._prefs_key_DSPheadsetCheck), true)) {
			showToast(getResources().getString(
					R.string.headphone_not_connected_msg));
			prefsEditor.putBoolean(getString(R.string._prefs_key_DSPheadsetCheck), false).apply();
		}
		overlayShown = true;
		dspShown = true;
		hideControls();
		LinearLayout dspContainer = (LinearLayout) findViewById(R.id.dsp_container);
		dspContainer.setVisibility(View.VISIBLE);
		dspContainer.removeAllViews();
		LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dspLayout = vi.inflate(R.layout.dsp_layout, null);
		dspContainer.addView(dspLayout);
		// init the back button of dsp layout
		ImageButton dspBackBtn = (ImageButton) dspLayout
				.findViewById(R.id.dsp_back_btn);
		dspBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideDsp();
			}
		});
		final Spinner presetSpinner = (Spinner) findViewById(R.id.presetSpinner);
		// init the seekBars. Virtualizer, bassboost, volume controls
		final SeekBar surr_seek = (SeekBar) dspLayout
				.findViewById(R.id.surroundSeek);
		final TextView surr_txt = (TextView) dspLayout
				.findViewById(R.id.txtSurround);
		final TextView sub_txt = (TextView) dspLayout
				.findViewById(R.id.txtSubwoofer);
		final TextView volL_txt = (TextView) dspLayout
				.findViewById(R.id.txtVolumeL);
		final TextView volR_txt = (TextView) dspLayout
				.findViewById(R.id.txtVolumeR);
		final TextView level_text = (TextView) dspLayout
				.findViewById(R.id.eq_txt);

		// set up volume seekbar text
		volL_txt.setText(getResources().getString(R.string.volume_left) + preferences.getInt(getString(R.string._prefs_key_vol_l), 100));
		volR_txt.setText(getResources().getString(R.string.volume_right) + preferences.getInt(getString(R.string._prefs_key_vol_r), 100));
		// set the dsp profile icon to headset if headset is connected
		ImageView profile_icon = (ImageView) dspLayout
				.findViewById(R.id.dsp_profile_icon);
		profile_icon
				.setImageResource(isHeadsetConnected() ? R.drawable.ic_headset_white_24dp
						: R.drawable.ic_speaker_white_24dp);
		// set up seek bar listeners
		surr_seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				surr_txt.setText(getResources().getString(R.string.surround) + progress);
				if (AMPlayerCore.virtualizer != null)
					AMPlayerCore.virtualizer.setStrength((short) progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (isHeadsetConnected())
					prefsEditor.putInt(getString(R.string._prefs_key_surround_hs), seekBar.getProgress());
				else
					prefsEditor.putInt(getString(R.string._prefs_key_surround_spk), seekBar.getProgress());
				prefsEditor.commit();
			}
		});
		final SeekBar sub_seek = (SeekBar) dspLayout
				.findViewById(R.id.subSeek);
		sub_seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				sub_txt.setText(getResources().getString(R.string.bass) + progress);
				if (AMPlayerCore.bassBoost != null)
					AMPlayerCore.bassBoost.setStrength((short) progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				prefsEditor.putInt(getString(R.string._prefs_key_bassboost), seekBar.getProgress()).apply();
			}
		});

		// Equalizer container
		final LinearLayout eq_container = (LinearLayout) dspLayout
				.findViewById(R.id.eq_container);

		// toggle switch
		final Switch toggle = (Switch) dspLayout.findViewById(R.id.toggle);
		// The switch state comes from the DSP preference and is set before its listener is
		// attached.
		boolean dspEnabled = preferences.getBoolean(getString(R.string._prefs_key_dsp), false);
		toggle.setChecked(dspEnabled);


		// populate and interface surround sound effect
		if ((AMPlayerCore.virtualizer != null && dspEnabled)) {
			surr_seek.setThumb(ContextCompat.getDrawable(this, R.drawable.ic_thumb_on));
			surr_txt.setTextColor(Color.WHITE);
			// check if virtualizer supported
			try {
				surr_txt.setText(getResources().getString(R.string.surround)
						+ ((int) AMPlayerCore.virtualizer.getRoundedStrength()));
				surr_seek
						.setProgress(AMPlayerCore.virtualizer.getRoundedStrength());
				surr_seek.setEnabled(true);
			} catch (Exception x) {
				// virtualizer is not supported
				surr_txt.setText(getResources().getString(
						R.string.unable_to_load_fx));
				surr_seek.setEnabled(false);
				x.printStackTrace();
			}
		} else {
			surr_seek.setEnabled(false);
			surr_seek.setThumb(ContextCompat.getDrawable(this, R.drawable.ic_thumb_off));
			surr_txt.setTextColor(Color.GRAY);
		}

		// populate and interface subwoofer or bass boost sound effect
		if (isHeadsetConnected() && (AMPlayerCore.bassBoost != null) && dspEnabled) {
			try {
				sub_seek.setProgress(AMPlayerCore.bassBoost.getRoundedStrength());
				sub_txt.setText(getResources().getString(R.string.bass)
						+ ((int) AMPlayerCore.bassBoost.getRoundedStrength()));
				sub_seek.setEnabled(true);
			} catch (Exception x) {
				// bass boost is not supported
				sub_txt.setText(getResources().getString(R.string.unable_to_load_fx));
				x.printStackTrace();
				sub_seek.setEnabled(false);
			}
			sub_seek.setThumb(ContextCompat.getDrawable(this, R.drawable.ic_thumb_on));
			sub_txt.setTextColor(Color.WHITE);
		} else {
			sub_seek.setEnabled(false);
			sub_seek.setThumb(ContextCompat.getDrawable(this, R.drawable.ic_thumb_off));
			sub_txt.setText(getString(R.string.connectHS));
			sub_txt.setTextColor(Color.GRAY);
		}

		// populate and Interface Equalizer if supported
		if ((AMPlayerCore.equalizer != null && dspEnabled)) {
			level_text.setTextColor(Color.WHITE);
			presetSpinner.setEnabled(true);
		} else {
			presetSpinner.setEnabled(false);
			level_text.setTextColor(Color.GRAY);
		}
		// set up toggle listener and control enable disable under preset
		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				setDspEnabled(isChecked);
				populateEqualizer(eq_container);
				// enable the surround seekbar only if the virtualizer is available
				if ((AMPlayerCore.virtualizer != null && isChecked)) {
					surr_seek.setEnabled(true);
					surr_seek.setThumb(ContextCompat.getDrawable(AMPlayerUI.this, R.drawable.ic_thumb_on));
					surr_txt.setTextColor(Color.WHITE);
					surr_txt.setText(getResources().getString(R.string.surround)
							+ ((int) AMPlayerCore.virtualizer
									.getRoundedStrength()));
					surr_seek.setProgress(AMPlayerCore.virtualizer
							.getRoundedStrength());
				} else {
					surr_seek.setEnabled(false);
					surr_seek.setThumb(ContextCompat.getDrawable(AMPlayerUI.this, R.drawable.ic_thumb_off));
					surr_txt.setTextColor(Color.GRAY);
				}
				// enable the bass seekbar only with a headset and bass boost available
				if ((isHeadsetConnected())
						&& (AMPlayerCore.bassBoost != null) && isChecked) {
					sub_seek.setProgress(AMPlayerCore.bassBoost
							.getRoundedStrength());
					sub_txt.setText(getResources().getString(R.string.bass)
							+ ((int) AMPlayerCore.bassBoost
									.getRoundedStrength()));
					sub_seek.setEnabled(true);
					sub_seek.setThumb(ContextCompat.getDrawable(AMPlayerUI.this, R.drawable.ic_thumb_on));
					sub_txt.setTextColor(Color.WHITE);
				} else {
					sub_seek.setEnabled(false);
					sub_seek.setThumb(ContextCompat.getDrawable(AMPlayerUI.this, R.drawable.ic_thumb_off));
					sub_txt.setTextColor(Color.GRAY);
				}
				// disable Equalizer if it is not supported
				if ((AMPlayerCore.equalizer != null && isChecked)) {
					level_text.setTextColor(Color.WHITE);
					presetSpinner.setEnabled(true);
				} else {
					presetSpinner.setEnabled(false);
					level_text.setTextColor(Color.GRAY);
				}
				updateButtons(); // update buttons according to the dsp enabled
									// or not
			}
		});
		// set up volume change functionality
		final SeekBar vol_seek_left = (SeekBar) dspLayout.findViewById(R.id.vol_seek_l);
		final SeekBar vol_seek_right = (SeekBar) dspLayout.findViewById(R.id.vol_seek_r);
		vol_seek_left.setProgress(preferences.getInt(getString(R.string._prefs_key_vol_l), 100));
		vol_seek_right.setProgress(preferences.getInt(getString(R.string._prefs_key_vol_r), 100));
		// One listener serves both bars and always reads both, e.g. 80 and 100 set volume 0.8 on
		// the left and 1.0 on the right.
		SeekBar.OnSeekBarChangeListener vol_listener = new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				float vol_left = ((float) vol_seek_left.getProgress()) / 100;
				float vol_right = ((float) vol_seek_right.getProgress()) / 100;
				// set volume now
				if (AMPlayerCore.mediaPlayer != null)
					AMPlayerCore.mediaPlayer.setVolume(vol_left, vol_right);
				volL_txt.setText(getResources().getString(R.string.volume_left)
						+ vol_seek_left.getProgress());
				volR_txt.setText(getResources().getString(
						R.string.volume_right)
						+ vol_seek_right.getProgress());

			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
				prefsEditor
						.putInt(getString(R.string._prefs_key_vol_l),
								vol_seek_left.getProgress()).apply();
				prefsEditor
						.putInt(getString(R.string._prefs_key_vol_r),
								vol_seek_right.getProgress()).apply();
			}
		};
		vol_seek_left.setOnSeekBarChangeListener(vol_listener);
		vol_seek_right.setOnSeekBarChangeListener(vol_listener);
		// load all the band eq controls in a dynamic way from media player
		populateEqualizer(eq_container);
		// The spinner lists the device presets plus a final "User" entry whose index equals the
		// preset count.
		if (AMPlayerCore.equalizer != null) {
			List<String> presetValues = new ArrayList<>();
			for (short i = 0; i < AMPlayerCore.equalizer.getNumberOfPresets(); i++) {
				presetValues.add(AMPlayerCore.equalizer.getPresetName(i));
			}
			presetValues.add(getString(R.string.user));
			ArrayAdapter<String> presetAdapter = new ArrayAdapter<>(
					AMPlayerUI.this, R.layout.spinner_item, presetValues);
			presetAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			presetSpinner.setAdapter(presetAdapter);
			if (isHeadsetConnected()) {
				presetSpinner.setSelection(preferences.getInt(
						getString(R.string._prefs_key_eq_preset_hs), 0));
			} else
				presetSpinner
						.setSelection(preferences.getInt(
								getString(R.string._prefs_key_eq_preset_spk), 0));
			presetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						final int position, long id) {
					if (AMPlayerCore.equalizer == null) return;
					// A device preset is applied directly; "User" restores the band levels saved
					// for the current output.
					if (position < AMPlayerCore.equalizer.getNumberOfPresets())
						AMPlayerCore.equalizer.usePreset((short) position);
					else {
						for (short i = 0; i < AMPlayerCore.equalizer.getNumberOfBands(); i++) {
							if (isHeadsetConnected())
								AMPlayerCore.equalizer.setBandLevel(
										i,
										(short) preferences.getInt(
												getString(R.string._prefs_key_eq_hs_band)
														+ i, 0));
							else
								AMPlayerCore.equalizer
										.setBandLevel(
												i,
												(short) preferences.getInt(
														getString(R.string._prefs_key_eq_spk_band)
																+ i, 0));
						}
					}
					if (isHeadsetConnected()) {
						prefsEditor.putInt(getString(R.string._prefs_key_eq_preset_hs), position).apply();
					} else
						prefsEditor.putInt(getString(R.string._prefs_key_eq_preset_spk), position).apply();
					// The bands are rebuilt so their bars show the new preset.
					populateEqualizer(eq_container);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
		}
	}

	/**
	 * Does nothing behind the lock screen or after the user paused, so closing a dialog never
	 * overrides a user pause.
	 */
	private void resumePlayback() {
		if (!isKeyguardLocked() && !AMPlayerCore.stopRequested) {
			Intent resume = new Intent(this, AMPlayerCore.class);
			resume.setAction("com.briverel.andmovie.action.RESUME");
			startService(resume);
		}
	}

	/**
	 * Shows when playback will end as now plus remaining time, e.g. 30 minutes left at 21:10 shows
	 * "09:40" in 12 hour form; only while playing.
	 */
	private void showEndTime() {
		if (AMPlayerCore.mediaPlayer != null && AMPlayerCore.mediaPlayer.isPlaying()) {
			long now = System.currentTimeMillis();
			long diff = AMPlayerCore.mediaPlayer.getDuration()
					- AMPlayerCore.mediaPlayer.getCurrentPosition();
			long future = now + diff;
			Date endingTime = new Date(future);
			Locale locale = getResources().getConfiguration().locale;
			String x = new SimpleDateFormat("hh:mm", locale)
					.format(endingTime);
			showOsd(String
					.format(getString(R.string.endingAt), x));
		}
	}

	/**
	 * Clears the current URI and finishes before the delete task starts.
	 */
	private void deleteMedia() {
		if (AMPlayerCore.streaming) {
			showOsd(getResources().getString(R.string.unableToDelete));
			return;
		}
		String[] path = {resolvePath(getCurrentUriString())};
		currentMediaUri = "";
		finish();
		new DeleteFilesTask(path, this).execute();
	}

	/**
	 * The long-press hint appears once and is then remembered in preferences.
	 */
	private void showLongPressFfHint() {
		if (!preferences.getBoolean(getString(R.string._prefs_key_longPressFF_msg_shown), false))
		{
			showLongToast(getString(R.string.longPressFF_msg));
			prefsEditor.putBoolean(getString(R.string._prefs_key_longPressFF_msg_shown), true).commit();
		}
	}

	/**
	 * Pauses while asking; cancel, back and dismiss all resume, and streams cannot be deleted.
	 */
	private void confirmDelete() {
		if (!AMPlayerCore.streaming) {
			AlertDialog.Builder deleteDialog = new AlertDialog.Builder(this);
			deleteDialog
					.setTitle(getResources().getString(
							R.string.delete_dialog_title));
			deleteDialog.setMessage(getResources().getString(
					R.string.delete_dialog_msg)
					+ resolvePath(getCurrentUriString()) + " ?");
			deleteDialog.setIcon(android.R.drawable.ic_menu_delete);
			deleteDialog.setNegativeButton(
					getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							resumePlayback();
						}
					});
			deleteDialog.setPositiveButton(
					getResources().getString(R.string.delete),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteMedia();
						}
					});
			deleteDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					resumePlayback();
				}
			});
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				deleteDialog
						.setOnDismissListener(new DialogInterface.OnDismissListener()
						{
							@Override
							public void onDismiss(DialogInterface dialog) {
								resumePlayback();
							}
						});
			}
			deleteDialog.show();
			sendPauseIntent();
		}
		else {
			showOsd(getResources().getString(R.string.unableToDelete));
		}

	}

	/**
	 * The seek bar is shown but disabled so a locked screen cannot seek.
	 */
	private void showLockedControls() {
		controlsVisible = true;
		unlockButton.setVisibility(View.VISIBLE);
		timeLayout.setVisibility(View.VISIBLE);
		// disable seekbar touch while the screen is locked
		seekBar.setEnabled(false);
	}

	/**
	 * Releases the service's player and effects and clears the static fields; prepared is cleared
	 * first so code checking it stops using the player.
	 */
	private void releasePlayer() {
		AMPlayerCore.prepared = false;
		if (AMPlayerCore.mediaPlayer != null) {
			AMPlayerCore.mediaPlayer.reset();
			AMPlayerCore.mediaPlayer.release();
			AMPlayerCore.mediaPlayer = null;
		}
		if (AMPlayerCore.bassBoost != null) {
			AMPlayerCore.bassBoost.release();
			AMPlayerCore.bassBoost = null;
		}
		if (AMPlayerCore.virtualizer != null) {
			AMPlayerCore.virtualizer.release();
			AMPlayerCore.virtualizer = null;
		}
		if (AMPlayerCore.equalizer != null) {
			AMPlayerCore.equalizer.release();
			AMPlayerCore.equalizer = null;
		}
	}

	/**
	 * The slim time bar is hidden while the full controls are visible.
	 */
	private void showControls() {
		if (dspShown)
			return;
		playerControls.setVisibility(View.VISIBLE);
		// restore repeat button
		repeatButton.setVisibility(View.VISIBLE);
		timeBar.setVisibility(View.INVISIBLE);
		buttonsLayout.setVisibility(View.VISIBLE);
		timeLayout.setVisibility(View.VISIBLE);
		topPanel.setVisibility(View.VISIBLE);
		lockButton.setVisibility(View.VISIBLE);
		updateBgPlayIcon();
	}

	/**
	 * Needs exactly one Videos row; an empty title is ignored and every exit path resumes
	 * playback.
	 */
	private void editTitle() {
		Cursor c = queryVideoById(getVideoIdByPath(getCurrentUriString()));
		if (c != null && c.getCount() == 1) {
			c.moveToFirst();
			AlertDialog.Builder editDialog = new AlertDialog.Builder(this);
			// Use an EditText view to get user input.
			final EditText input = new EditText(this);
			input.setText(c.getString(2));
			input.selectAll();
			editDialog.setView(input);
			editDialog.setIcon(android.R.drawable.ic_menu_edit);
			editDialog.setTitle(getResources().getString(R.string.editTitle));
			editDialog.setPositiveButton(getResources().getString(R.string.done),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							String value = input.getText().toString();
							if (!value.isEmpty()) {
								runUpdateQuery("UPDATE Videos SET title = ? WHERE path = ?;", value,
										resolvePath(getCurrentUriString()));
								mediaTitle = value;
							}
							resumePlayback();
						}
					});
			editDialog.setNegativeButton(getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
							resumePlayback();
						}
					});
			editDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					resumePlayback();
				}
			});
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				editDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog) {
						resumePlayback();
					}
				});
			}
			editDialog.show();
			sendPauseIntent();
		} else
			showToast(getResources().getString(R.string.invalidOperation));
		if (c != null)
			c.close();

	}

	/**
	 * Needs at least two items; each row's title, path, column 8 and column 22 build the list, and
	 * the current video's row is scrolled into view.
	 */
	private void showPlaylist() {
		Cursor c = queryPlaylistCursor();
		if (c == null) {
			showToast(getString(R.string.empty_playlist));
			return;
		}
		if (c.getCount() < 2) {
			showToast(getString(R.string.empty_playlist));
			c.close();
			return;
		}
		overlayShown = true;
		hideControls();
		playlistView.setVisibility(View.VISIBLE);
		int currentPos = 0;
		final List<VideoItem> items = new ArrayList<>();
		String t;
		for (int j = 0; j < c.getCount(); j++) {
			c.moveToPosition(j);
			items.add(new VideoItem(c.getString(2),c.getString(1),c.getString(8),c.getInt(22)));
			t = c.getString(1);
			if (t.equals(AMPlayerCore.currentUri.toString())) {
				currentPos = j;
			}
		}
		c.close();
		PlaylistAdapter playListAdapter = new PlaylistAdapter(this, items, database);
		playlistView.setAdapter(playListAdapter);
		playlistView.setSelection(currentPos);
		playlistView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Resetting lastPosition makes the chosen item start from its beginning.
						AMPlayerCore.lastPosition = 0;
						showLoading();
						playUri(items.get(position).getPath());
					}
				});
	}

	/**
	 * Returns 0 while the player is missing or not prepared, which keeps the status loop and
	 * gestures safe from calls on an unready player.
	 */
	private int getCurrentPosition() {
		if ((AMPlayerCore.prepared) && (AMPlayerCore.mediaPlayer != null))
			return AMPlayerCore.mediaPlayer.getCurrentPosition();
		else return 0;
	}


	/**
	 * Opens the properties screen with the database path, or shows a message when no row exists.
	 */
	private void showProperties() {
		savePosition();
		String narrative = getResources().getString(
				R.string.unableToFetchData);
		Cursor c = queryVideoById(getVideoIdByPath(getCurrentUriString()));
		if (c == null)
			return;
		
		if (c.getCount() == 0) {
			c.close();
			showToast(narrative);
			return;
		}
		c.moveToFirst();
		final String path = c.getString(1);
		c.close();
		Intent fileproperties = new Intent(this, PropertiesViewer.class);
		fileproperties.putExtra("path", path);
		fileproperties.putExtra("from", "AMPlayerUI"); // just to keep tracking from where the user came
		startActivity(fileproperties);
	}


	/**
	 * Fetches media items of the current playback mode, filters, sorts and
	 * returns a cursor over them
	 * 
	 * @return a new cursor over the playlist items, or null
	 */
	private Cursor queryPlaylistCursor() {
		if (database == null)
			return null;
		Cursor c = queryVideoById(getVideoIdByPath(AMPlayerCore.currentUri.toString()));
		if (c == null) {
			return null;
		}
		String sortBy;String order;
		String sorting;
		sortBy = preferences.getString(getString(R.string._prefs_key_vdo_sortBy), "date");
		// Date sorts newest first, title sorts case-insensitively, other columns ascending.
		if (sortBy.equals("date"))
			order = " DESC;";
		else if (sortBy.equals("title"))
			order = " COLLATE NOCASE ASC";
		else
			order = " ASC;";
		sorting = " ORDER BY " + sortBy + order;
		int repeatMode = preferences.getInt(getString(R.string._prefs_key_repeat), 0);
		Cursor cr = null;
		try
		{
			if (repeatMode == 3) {
				sorting = " order by random();";
			}
			if (c.getCount() != 0) {  //c cursor has data
				c.moveToFirst();
				// get playback mode
				if (playbackMode.equals(getString(R.string._folder))) // current mode is: folders only
					cr = database
							.rawQuery(
									"SELECT * FROM Videos WHERE bucketpath = ? AND visibility = ? " + sorting,
									new String[] { c.getString(7), "0" });
				else if (playbackMode.equals(getString(R.string._queue))) // queued videos
					cr = database.rawQuery(
							"SELECT * FROM Videos WHERE inQ = ? " + sorting, new String[] { "1" });

				else if (playbackMode.equals(getString(R.string._home))) // all local videos
					cr = database.rawQuery(
							"SELECT * FROM Videos WHERE isStream = ? AND visibility = ? " + sorting,
							new String[] { "0", "0" });
				else if (playbackMode.equals(getString(R.string._stream))) // streams
					cr = database.rawQuery(
							"SELECT * FROM Videos WHERE isStream = ? AND visibility = ? " + sorting,
							new String[] { "1", "0" });
				
				else if (playbackMode.equals(getString(R.string._hidden))) // hidden videos
					cr = database.rawQuery(
							"SELECT * FROM Videos WHERE visibility = ?" + sorting,
							new String[] { "1" });

				else if (playbackMode.equals(getString(R.string._search))) {
					if (preferences.getBoolean(getString(R.string._prefs_key_searchableHidden), false))
						cr = database.query("Videos", null, "title LIKE ? AND visibility != ? ",
								new String[] { ("%" + searchQuery + "%"), "2" },
								null,
								null,
								sortBy + order);
					else
						cr = database.query("Videos", null,
								"title LIKE ? AND visibility = ? ",
								new String[] { ("%" + searchQuery + "%"),
										"0" },
								null,
								null,
								sortBy + order);
				}
				if (cr != null && cr.getCount() > 0)
					cr.moveToFirst();
			}
		}
		catch (Exception x) {
			x.printStackTrace();
		}
		// close the old cursor before returning to prevent memory leak
		c.close();
		// return the cursor with desired playlist item
		return cr;
	}

	private void showLongPressRewHint() {
		if (!preferences.getBoolean(getString(R.string._prefs_key_longPressREW_msg_shown), false))
		{
			showLongToast(getString(R.string.longPressREW_msg));
			prefsEditor.putBoolean(getString(R.string._prefs_key_longPressREW_msg_shown), true).commit();
		}
	}

	/**
	 * Returns 0 while the player is missing or not prepared.
	 */
	private int getDuration () {
		if ((AMPlayerCore.prepared) && (AMPlayerCore.mediaPlayer != null))
			return AMPlayerCore.mediaPlayer.getDuration();
		else return 0;
	}


	/**
	 * Item 0 is "Disable" and item n is subtitles[n - 1], e.g. tracks [2, 5] with 5 saved
	 * preselect item 2 and a saved -1 preselects item 0; with no tracks the single item reads "Add
	 * SRT" and opens the file browser.
	 */
	private void showSubtitleDialog() {
		if (!(AMPlayerCore.prepared)) return;
		if (AMPlayerCore.mediaPlayer == null)
			return;
		final ArrayList<Integer> subtitles = getTrackIndices(
				MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT,
				AMPlayerCore.mediaPlayer.getTrackInfo());
		AlertDialog.Builder subtitleSelectionDialog =
				new AlertDialog.Builder(this);
		final String[] items;
		// item 0 is "disable", so track items are shifted by one
		int selectedTrackIndex = subtitles.indexOf(getVideoColumn(13)) + 1;
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, final int which) {
				if (subtitles.size() == 0 || which == 0) {
					if (which == 0 && subtitles.size() != 0) {
						subtitlesEnabled = false;
						saveTrackSelection(-1, 13);
						subtitleText.setText("");
					} else
						showFileBrowser(
								getCurrentUriString(), 1);
				} else {
					AMPlayerCore.mediaPlayer.selectTrack(subtitles.get(which - 1));
					saveTrackSelection(subtitles.get(which - 1), 13);
					subtitlesEnabled = true;
					MyApplication
							.getInstance()
							.trackEvent(getString(R.string.ga_player_act),
									getString(R.string.ga_subtit_selected), "");
				}
				dialog.dismiss();
			}
		};
		if (subtitles.size() != 0) {// there are subtitle tracks
			items = new String[subtitles.size() + 1];
			subtitleSelectionDialog.setTitle(getString(R.string.selectSubtitle));
			if (!subtitlesEnabled)// if disabled
				selectedTrackIndex = 0;
			subtitleSelectionDialog.setSingleChoiceItems(items,
					selectedTrackIndex, onClick);
		} else {// there are no subtitle tracks
			items = new String[1];
			subtitleSelectionDialog.setTitle(getString(R.string.noSubtitleFound));
			subtitleSelectionDialog.setItems(items, onClick);
		}
		// The array is filled after being handed to the builder but before show, so the dialog
		// displays these labels.
		for (int x = 0; x <= subtitles.size(); x++) {
			if (x == 0)
				items[x] = getString(R.string.disable);
			else
				items[x] = getString(R.string.track) + (x);
		}
		if (subtitles.size() == 0)
			items[0] = getString(R.string.addSrt);
		subtitleSelectionDialog.show();
	}

	/**
	 * Try to get screen height of device
	 * 
	 * @return the real screen height if getRealSize is available on the api of
	 *         the current device, otherwise the display height
	 */
	private int getScreenHeight() {
		int screenHeight;
		Point size = new Point();
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			getWindowManager().getDefaultDisplay().getRealSize(size);
			screenHeight = size.y;
		}
		else
		{
			screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		}
		return screenHeight;
	}

	/**
	 * Show status bars of system to reveal the system ui of the app
	 */
	private void restoreSystemUi() {
		// already restored just bail
		if (controlsVisible)
			return;
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		controlsVisible = true;
		showControls();
	}

	/**
	 * Try to get screen width of device
	 * 
	 * @return the actual screen width if getRealSize function is available on
	 *         the api of current device
	 */
	private int getScreenWidth() {
		Point size = new Point();
		int screenWidth;
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			getWindowManager().getDefaultDisplay().getRealSize(size);
			screenWidth = size.x;
		} else
			screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		return screenWidth;
	}

	/**
	 * Shows volume as a percentage, e.g. 9 of 15 gives 60%.
	 */
	private void showVolumeOsd() {
		brightnessUi.setVisibility(View.INVISIBLE);
		toastText.setVisibility(View.INVISIBLE);
		int audioMaxVol = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int percent = (int) ((double) audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC) / audioMaxVol * 100.0);
		volumeProgress.setMax(100);
		volumeProgress.setProgress(percent);
		volumeText.setText(percent + "%");
		volumeUi.setVisibility(View.VISIBLE);
		hideToastTimer.start();
	}

	/**
	 * Returns the current media URI as a string and updates the streaming flag
	 */
	private String getCurrentUriString() {
		Uri uri = AMPlayerCore.currentUri;
		if (uri != null) {
			String lower = uri.toString().toLowerCase();
			AMPlayerCore.streaming = lower.startsWith("http") || lower.startsWith("rtm")
					|| lower.startsWith("rtp") || lower.startsWith("rts");
			return uri.toString();
		}
		return "";
	}

	/**
	 * Keeps the screen on during playback and lets it sleep once the user pauses.
	 */
	private void applyKeepScreenOn() {
		if (AMPlayerCore.stopRequested)
			getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Runs when the service reports ready: the display is attached, then orientation is chosen,
	 * which mode 8 bases on the video size, then the layout, and the loading text is cleared.
	 */
	public void onPlayerReady() {
		if (surfaceHolder != null)
			try {
				AMPlayerCore.mediaPlayer.setDisplay(surfaceHolder);
			} catch (Exception e) {
				e.printStackTrace();
			}
		applyOrientation();
		applyLayout();
		hideToast();
	}

	/**
	 * Taps within 250 ms of the previous one are ignored; resuming clears stopRequested first so
	 * resumePlayback's check lets it through, and pausing keeps the controls visible.
	 */
	protected void togglePlayPause () {
		// ignore taps arriving too quickly after the previous one
		if ((System.currentTimeMillis() - lastTapTime) <= 250) {
			return;
		}

		if (AMPlayerCore.mediaPlayer != null) {
			if (!(AMPlayerCore.mediaPlayer.isPlaying())) {
				overlayShown = false;
				AMPlayerCore.stopRequested = false;
				resumePlayback();
			}
			else {
				sendPauseIntent();
				overlayShown = true;
				AMPlayerCore.stopRequested = true;
			}
		}
		else {
			// Without a player the service is asked to start playback.
			Intent i = new Intent(AMPlayerUI.this, AMPlayerCore.class);
			i.setAction("com.briverel.andmovie.action.PLAY");
			startService(i);
		}
		updateBgPlayIcon();
		lastTapTime = System.currentTimeMillis();
	}

	/**
	 * Converts the buffered percentage to ms on the bar, e.g. max 600000 and 50% give 50 * 6000 =
	 * 300000.
	 */
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		seekBar.setSecondaryProgress(percent * (seekBar.getMax() / 100));
	}

	/**
	 * Rotation changes the screen size, so the saved scale for the new orientation, cached sizes
	 * and DSP overlay are rebuilt.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		restoreScaleMode();
		loadPreferences();
		if (dspShown) {
			hideDsp();
			showDsp();
		}
	}


	/**
	 * Without storage permission it returns to the home activity before any view is bound;
	 * otherwise it binds views, creates timers and listeners and prepares the OSD runnable, which
	 * onResume starts.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor = preferences.edit();
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			Intent i = new Intent(this, Home.class);
			startActivity(i);
			showToast(getString(R.string.first_run_msg));
			finish();
			return;
		}
		bindViews();
		// initialize the toast timer
		this.hideToastTimer = new CountDownTimer(1000, 2) {
			@Override
			public void onTick(long l) {
			}
			@Override
			public void onFinish() {
				toastText.setVisibility(View.INVISIBLE);
				volumeUi.setVisibility(View.INVISIBLE);
				brightnessUi.setVisibility(View.INVISIBLE);
			}
		};
		// subtitle timer hides subtitle if subtitles frozen
		subtitleTimer = new CountDownTimer(4000, 1) {
			@Override
			public void onTick(long l) {}

			@Override
			public void onFinish() {
				if (subtitlesEnabled)
					subtitleText.setVisibility(View.GONE);
			}
		};
		// distinguishes a single tap from multiple taps
		tapTimer = new CountDownTimer(300, 1) {
			@Override
			public void onTick(long time) {
			}

			@Override
			public void onFinish() {
				// One tap toggles the OSD; two or more run seekByTap.
				if (tapCount == 1)
					toggleOsd();
				else
					seekByTap();
				tapCount = 0;
			}
		};
		// hardware volume buttons control the media stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// initialize audiomanager instance
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Optionally sets music volume to a stored level at each launch.
		if (preferences.getBoolean(
				getString(R.string._prefs_key_reset_volume), false)) {
			int defaultVolume = preferences.getInt(
					getString(R.string._prefs_key_vol_reset_level), 0);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					defaultVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		}
		getWindow()
				.getDecorView()
				.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int flags) {
						applyLayout();
						// If system bars are shown, reset the OSD
						// counter
						if ((flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
								== 0) {
							osdCounter = 0;
						} else
							timeBar.invalidate();
					}
				});
		// define listener to be notified on button click events
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == playButton) {
					seekMode = 0;
					togglePlayPause();
				} else if (v == titleText) {
					handleTitleClick();
				} else if (v == prevButton) {
					showLongPressRewHint();
					if (seekMode == 0) {
						playPrevious();
					} else {
						seekMode = 0;
						resumePlayback();
					}
				} else if (v == nextButton) {
					showLongPressFfHint();
					if (seekMode == 0) {
						playNext();
					} else {
						seekMode = 0;
						resumePlayback();
					}
				} else if (v == adjustButton) {
					// userCustom is turned into fit first so the cycle continues at fitHeight.
					if (scaleMode == ScaleMode.userCustom)
						scaleMode = ScaleMode.fit;
					cycleScaleMode();
					saveVideoDimensions();
				} else if (v == menuButton) {
					showPlayerMenu(v);
				} else if (v == timeTotalText) {
					showRemainingTime = !showRemainingTime;
					prefsEditor.putBoolean(getString(R.string._prefs_key_show_remaining), showRemainingTime).apply();
					updateTimeLabels();
				} else if (v == timeElapsedText) {
					showEndTime();
				} else if (v == repeatButton) {
					// Cycles repeat mode 0, 1, 2, 3, then back to 0.
					int mode = preferences
							.getInt(getString(R.string._prefs_key_repeat), 0);
					if (mode == 0) {
						prefsEditor.putInt(
								getString(R.string._prefs_key_repeat), 1);
						showOsd(getString(R.string.action_repeatone));
					} else if (mode == 1) {
						prefsEditor.putInt(
								getString(R.string._prefs_key_repeat), 2);
						showOsd(getString(R.string.action_repeatall));
					} else if (mode == 2) {
						prefsEditor.putInt(
								getString(R.string._prefs_key_repeat), 3);
						showOsd(getString(R.string.action_shuffle));
					} else if (mode == 3) {
						prefsEditor.putInt(
								getString(R.string._prefs_key_repeat), 0);
						showOsd(getString(R.string.action_repeat_none));
					}
					prefsEditor.apply();
				} else if (v == unlockButton) {
					applyOrientation();
					screenLocked = false;
					controlsVisible = false;
				} else if (v == lockButton) {
					overlayShown = false;
					// While the OSD is locked the lock button only unlocks it; otherwise it locks
					// orientation (API 18 and later) and hides the controls.
					if (osdLocked) {
						osdLocked = false;
						osdCounter = osdDelay;
					} else {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
						{
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
						}
						screenLocked = true;
						applyFullscreen();
					}
				} else if (v == deleteButton) {
					confirmDelete();
				} else if (v == playlistButton) {
					showPlaylist();
				} else if (v == bgPlayIcon) {
					prefsEditor.putBoolean(getString(R.string._prefs_key_bg_play), false).apply();
				} else if (v == dspButton) {
					showDsp();
				} else if (v == backButton) {
					handleBack();
				}
				if (v != lockButton)
					osdCounter = 0;
				loadPreferences();
			}
		};
		dspButton.setOnClickListener(listener);
		bgPlayIcon.setOnClickListener(listener);
		titleText.setOnClickListener(listener);
		playButton.setOnClickListener(listener);
		prevButton.setOnClickListener(listener);
		nextButton.setOnClickListener(listener);
		adjustButton.setOnClickListener(listener);
		menuButton.setOnClickListener(listener);
		timeTotalText.setOnClickListener(listener);
		timeElapsedText.setOnClickListener(listener);
		repeatButton.setOnClickListener(listener);
		unlockButton.setOnClickListener(listener);
		lockButton.setOnClickListener(listener);
		deleteButton.setOnClickListener(listener);
		playlistButton.setOnClickListener(listener);
		backButton.setOnClickListener(listener);
		// Long press on previous or next starts rewind or fast forward and a second long press
		// stops it; on play it leaves the player, on adjust it resets to fit, on lock it toggles
		// osdLocked, on back it opens home.
		View.OnLongClickListener longClick = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				osdCounter = 0;
				if (v == prevButton) {
					if (seekMode == 0) {
						seekMode = 1;
						MyApplication.getInstance()
								.trackEvent(getString(R.string.ga_player_act),
										getString(R.string.ga_rew), "");
					} else
					{
						seekMode = 0;
						resumePlayback();
					}
				} else if (v == dspButton) {
					boolean current = preferences.getBoolean(getString(R.string._prefs_key_dsp), false);
					setDspEnabled(!current);
					if (current)
						showOsd(getString(R.string.dsp_off));
					else
						showOsd(getString(R.string.dsp_on));
				} else if (v == nextButton) {
					if (seekMode != 0) {
						seekMode = 0;
						resumePlayback();
					}
					else {
						seekMode = 2;
						MyApplication
								.getInstance()
								.trackEvent(getString(R.string.ga_player_act),
										getString(R.string.ga_ff), "");
					}
				} else if (v == playButton) {
					finish();
				} else if (v == adjustButton) {
					scaleMode = ScaleMode.fit;
					applyLayout();
					saveVideoDimensions();
					showOsdResource(R.string.fit_screen);
				} else if (v == lockButton) {
					if (osdLocked) {
						osdLocked = false;
						showOsd(getString(R.string.osdUnlocked));
					} else {
						osdLocked = true;
						showOsd(getString(R.string.osdLocked));
					}
				} else if (v == backButton) {
					openHome();
				}
				loadPreferences();
				return true;
			}
		};
		dspButton.setOnLongClickListener(longClick);
		lockButton.setOnLongClickListener(longClick);
		prevButton.setOnLongClickListener(longClick);
		nextButton.setOnLongClickListener(longClick);
		adjustButton.setOnLongClickListener(longClick);
		backButton.setOnLongClickListener(longClick);
		playButton.setOnLongClickListener(longClick);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress,
					boolean fromUser) {
				// seekTarget follows the bar even while the player is unready.
				seekTarget = progress;
				if (!AMPlayerCore.prepared || (AMPlayerCore.mediaPlayer == null))
					return;
				// set time
				if (fromUser && previewSeek
						&& System.currentTimeMillis() - lastSeekTime > 300) {
					AMPlayerCore.mediaPlayer.seekTo(seekTarget);
					osdCounter = 0;
					lastSeekTime = System.currentTimeMillis();
				}
				// load and refresh position
				updateTimeLabels();
			}

			// Starting a drag pauses playback and stops rewind or fast forward.
			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
				seekMode = 0;
				osdCounter = 0;
				if (!AMPlayerCore.prepared || (AMPlayerCore.mediaPlayer == null))
					return;
				seeking = true;
				if (AMPlayerCore.mediaPlayer.isPlaying())
					AMPlayerCore.mediaPlayer.pause();
				seekBar.setMax(getDuration());
			}

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
				osdCounter = 0;
				seeking = false;
				if (!AMPlayerCore.prepared || (AMPlayerCore.mediaPlayer == null))
					return;
				// Seeks to the released position; togglePlayPause then resumes because the player
				// is no longer playing.
				seekTarget = getCurrentPosition();
				AMPlayerCore.mediaPlayer.seekTo(arg0.getProgress());
				togglePlayPause();
			}
		}); // seek end
		createOsdRunnable();
	}

	/**
	 * Clears the queue flag of all videos unless background play is on.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (!preferences.getBoolean(getString(R.string._prefs_key_bg_play), false)) {
			try {
				runUpdateQuery("UPDATE Videos SET inQ = 0"); //clear queue
			} catch (Exception x) {
				x.printStackTrace();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With a wired headset the system volume panel is shown, otherwise the player's own volume
		// OSD.
		switch (keyCode) { // these cases are controlling media volume
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (audioManager.isWiredHeadsetOn())
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
						AudioManager.ADJUST_RAISE,
						AudioManager.FLAG_SHOW_UI);
			else
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
						AudioManager.ADJUST_RAISE,
						AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			showVolumeOsd();
			return true;

		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (audioManager.isWiredHeadsetOn())
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
						AudioManager.ADJUST_LOWER,
						AudioManager.FLAG_SHOW_UI);
			else
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
						AudioManager.ADJUST_LOWER,
						AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			showVolumeOsd();
			return true;

		case KeyEvent.KEYCODE_BACK:
			handleBack();
			return true;
			
		case KeyEvent.KEYCODE_HEADSETHOOK:
			if (preferences.getBoolean(getString(R.string._prefs_key_respondToHeadsetHook), true))
				togglePlayPause();
			return true;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			osdCounter = 0;
			showPlayerMenu(menuButton);
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Stops everything this activity started: pauses, unregisters the receiver, saves brightness,
	 * releases the player and stops both loops, then tells the service to play in the background,
	 * continue the earlier music at its saved position, or stop.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		activityResumed = false;
		getWindow().clearFlags(
				android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		finishRequested = false;
		controlsVisible = true;
		sendPauseIntent();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mediaReceiver);
		saveBrightness();
		screenLocked = false;
		releasePlayer();
		scaleMode = ScaleMode.fit;
		statusHandler.removeCallbacks(statusRunnable);
		osdHandler.removeCallbacks(osdRunnable);
		// Recorded before currentUri may be replaced by the saved music URI.
		AMPlayerCore.lastResumedPath = AMPlayerCore.currentUri.toString();
		final Intent intent;
		if (preferences.getBoolean(getString(R.string._prefs_key_bg_play), false)) {
			prefsEditor.putBoolean(getString(R.string._prefs_key_first_bg_play), true).apply();
			intent = new Intent(this, AMPlayerCore.class);
			intent.setAction("com.briverel.andmovie.action.BG_PLAY");
		}
		else {
			if (resumeOnReturn) {
				AMPlayerCore.audioMode = true;
				AMPlayerCore.currentUri = savedUri;
				intent = new Intent(this, AMPlayerCore.class);
				intent.setAction("com.briverel.andmovie.action.CONTINUE_MUSIC");
				intent.putExtra("pos", savedPosition);
			} else {
				intent = new Intent(this, AMPlayerCore.class);
				intent.setAction("com.briverel.andmovie.action.SUICIDE");
			}
		}
		startService(intent);
	}

	/**
	 * Order matters: resume state is read before releasePlayer because it needs isPlaying, and the
	 * receiver is registered before playback starts so the ready event is caught.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			showToast(getString(R.string.needStoragePermission));
			startActivity(new Intent(this, Home.class));
			finish();
		}
		restoreResumeState();
		try {
			playbackMode = getIntent().getStringExtra(getString(R.string._mode));
		}
		catch (Exception x) { x.printStackTrace();}
		// Without a playlist mode the player cannot build its playlist, so it closes.
		if (playbackMode == null) {
			showToast(getString(R.string.playerError));
			finish();
			return;
		}
		dbHelper = MediaDatabaseHelper.getInstance(this);
		try {
			database = dbHelper.getWritableDatabase();
		}
		catch (Exception x) { x.printStackTrace(); showPlayerError();finish();}
		if (finishRequested)
			finish();

		if (playbackMode.equals(getString(R.string._search)))
			searchQuery = getIntent().getStringExtra(getString(R.string._query));
		activityResumed = true;
		LocalBroadcastManager.getInstance(this).registerReceiver(mediaReceiver, new IntentFilter(getString(R.string._broadcasterName)));
		releasePlayer();
		showLoading();
		startPlayback();
		// start handler to update status
		startStatusUpdates();
		osdHandler.postDelayed(osdRunnable, 10);
		// set view to suit aspect ratio
		restoreScaleMode();
		loadPreferences();
		restoreBrightness();
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Controls start visible when the OSD is locked, otherwise hidden.
		osdCounter = (osdLocked ? 0 : osdDelay + 1);
		applyFullscreen(); //hide controls on resume
		prefsEditor.putBoolean(getString(R.string._prefs_key_DSPheadsetCheck), true).apply(); //enable headset check message again
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Renders the line's HTML markup; empty or null text hides the subtitle view.
	 */
	@Override
	public void onTimedText(MediaPlayer mp, TimedText timedText) {
		if (subtitlesEnabled) {
			try {
				if (timedText == null || timedText.getText().isEmpty()) {
					subtitleText.setVisibility(View.GONE);
					return;
				}
				subtitleText.setVisibility(View.VISIBLE);
				subtitleText.setText(Html.fromHtml(timedText.getText()));
				subtitleTimer.start();
			} catch (Exception x) {
				x.printStackTrace();
			}
		}
	}


	/**
	 * Not consumed while the DSP overlay is open, and before the player is ready a touch only
	 * brings back the UI; while locked, taps just toggle the controls.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (dspShown)
			return false;
		if (!(AMPlayerCore.prepared)) {
			restoreSystemUi();
			// MediaPlayer is not ready yet
			return false;
		}
		if (!screenLocked) {
			float currentX = event.getX();
			float currentY = event.getY();
			int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_MOVE:
				if (velocityTracker != null) {
					velocityTracker.addMovement(event);
					velocityTracker.computeCurrentVelocity(1000); //calculate velocity
					// Multi-touch raises the counter to twice osdDelay so the controls hide during
					// a pinch.
					if (event.getPointerCount() > 1) {
						overlayShown = false;
						osdCounter = osdDelay + osdDelay;
					}
					handleTouchGesture(event);
				}
				break;

			case MotionEvent.ACTION_DOWN:
				seekTarget = getCurrentPosition();
				if (velocityTracker == null) {
					velocityTracker = VelocityTracker.obtain();
				} else {
					velocityTracker.clear();
				}
				if (velocityTracker != null) {
					velocityTracker.addMovement(event);
				}
				touchStartPosition = getCurrentPosition();
				downX = event.getRawX();
				downY = event.getRawY();
				lastTouchY = event.getY();
				// Keeps the controls from hiding while the finger is down.
				overlayShown = true; // do not hide controls
				multiTouch = false;
				break;
			case MotionEvent.ACTION_UP:
				// After a pinch the new size is stored for this video and orientation.
				if (multiTouch)
					saveVideoDimensions();
				if (seeking) {
					AMPlayerCore.mediaPlayer.seekTo(seekTarget);
				}
				seeking = false;
				overlayShown = false; // allow hiding controls
				multiTouch = false;
				rightAdjusted = false;
				leftAdjusted = false;
				seekGestureActive = false;
				sideGestureActive = false;
				seekTarget = getCurrentPosition();
				// Moving less than 30 px on both axes counts as a tap; a tap closes an open
				// playlist instead of being counted.
				if (absDiff(downX, currentX) < 30
						&& absDiff(downY, currentY) < 30) {
					if (playlistView.getVisibility() == View.VISIBLE) {
						playlistView.setVisibility(View.GONE);
						overlayShown = false;
						osdCounter = 0;
						showControls();
					}
					else {
						handleTap();
					}
				}
				if (velocityTracker != null) {
						velocityTracker.recycle();
						velocityTracker = null;
				}
				// Seek drags and resizeVideo paused the player, so lifting the finger resumes it
				// unless the user paused.
				resumePlayback();
				break;
			case MotionEvent.ACTION_CANCEL:
				seekTarget = getCurrentPosition();
				if (velocityTracker != null) {
					velocityTracker.recycle();
				}
				velocityTracker = null;
				break;
			default:
				return false;
			}
		}
		// if the screen is locked, toggle the overlay visibility on tap
		else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (osdCounter > osdDelay) {
				osdCounter = 0;
				if (osdLocked)
					showOsd(getString(R.string.osdLocked));
			} else
				osdCounter = osdDelay + 1;
		}
		return true;
	}

	/**
	 * Reattaches the display whenever the surface changes.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		if (AMPlayerCore.mediaPlayer != null && !released) {
			try {
				AMPlayerCore.mediaPlayer.setDisplay(surfaceHolder);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Attaching the display and then laying out makes the video fill its size for the current
		// mode.
		if (AMPlayerCore.mediaPlayer != null && !released) {
			try {
				AMPlayerCore.mediaPlayer.setDisplay(surfaceHolder);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// fit surface to screen after making surface
			applyLayout();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
