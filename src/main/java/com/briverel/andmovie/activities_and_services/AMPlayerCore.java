package com.briverel.andmovie.activities_and_services;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.briverel.andmovie.DatabaseTask;
import com.briverel.andmovie.MediaDatabaseHelper;
import com.briverel.andmovie.MyApplication;
import com.briverel.andmovie.R;

import java.io.File;
import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Random;

/**
 * Implements the three MediaPlayer callbacks itself, so the single player built in preparePlayer
 * reports preparation, completion and errors straight back to this instance.
 */
public class AMPlayerCore extends Service
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    /**
     * The first four actions come from the notification's buttons as broadcast PendingIntents and
     * reach notificationReceiver, not onStartCommand; the two system actions after them report
     * headphone and audio-route changes to the same receiver.
     */
    private static final String ACTION_PLAY_TOGGLE = "com.briverel.andMovie.notification.TOGGLE";
    private static final String ACTION_NEXT = "com.briverel.andMovie.notification.FF";
    private static final String ACTION_PREVIOUS = "com.briverel.andMovie.notification.REW";
    private static final String ACTION_QUIT = "com.briverel.andMovie.notification.CLOSE";
    private static final String ACTION_BECOMING_NOISY = "android.media.AUDIO_BECOMING_NOISY";
    private static final String ACTION_HEADSET_PLUGIN = "android.intent.action.HEADSET_PLUG";
    /**
     * The actions from here on arrive as start intents and are dispatched in onStartCommand.
     */
    private static final String ACTION_SUICIDE = "com.briverel.andmovie.action.SUICIDE";
    private static final String ACTION_BG_PLAY = "com.briverel.andmovie.action.BG_PLAY";
    private static final String ACTION_PLAY = "com.briverel.andmovie.action.PLAY";
    private static final String ACTION_PAUSE = "com.briverel.andmovie.action.PAUSE";
    private static final String ACTION_CONTINUE_MUSIC = "com.briverel.andmovie.action.CONTINUE_MUSIC";
    private static final String ACTION_PLAYNEXT = "com.briverel.andmovie.action.PLAYNEXT";
    private static final String ACTION_PLAYPREVIOUS = "com.briverel.andmovie.action.PLAYPREVIOUS";
    private static final String ACTION_RESUME = "com.briverel.andmovie.action.RESUME";
    private static final String ACTION_LOCK_WIFI = "com.briverel.andmovie.action.LOCK_WIFI";
    private static final String ACTION_TOGGLE_DSP = "com.briverel.andmovie.action.TOGGLE_DSP";
    private static final String ACTION_SAVE_POSITION = "com.briverel.andmovie.action.SAVE_POSITION";
    private static final String ACTION_TOGGLE = "com.briverel.andmovie.action.TOGGLE";
    private static final String ACTION_CLOSE_NOTIFICATION = "com.briverel.andmovie.action.CLOSE_NOTIFICATION";
    /**
     * Public static fields are shared with the UI classes. mediaType is written only in
     * refreshNotification's music branch, from the row's type column.
     */
    public static MediaType mediaType;
    /**
     * Set by startPlayback when the lower-cased URI starts with a network scheme prefix;
     * restorePlaybackState skips all saved-position work while it is true.
     */
    public static boolean streaming;
    public static String currentTitle;
    /**
     * False from startPlayback until onPrepared; restorePlaybackState, refreshNotification and
     * updateNotification return early while it is false, and resetSavedPosition clears it again.
     */
    public static boolean prepared;
    /**
     * While true, resumePlayback won't start the player, onCompletion won't advance, and the
     * ticker restarts a player it finds playing so that it ends up paused.
     */
    public static boolean stopRequested = false;
    /**
     * While the sleep timer is active, onCompletion counts finished items here and checkSleepTimer
     * compares the total with sleepCount; a sleepCount of 0 disables the count limit.
     */
    public static int playedCount = 0;
    public static int sleepCount = 0;
    /**
     * Wall-clock deadline in milliseconds; 0 means no time limit.
     */
    public static long sleepUntil = 0;
    public static boolean sleepTimerActive;
    public static boolean isPaused = false;
    public static boolean scanningVideo = false;
    public static boolean scanningAudio;
    public static boolean notificationShown;
    public static boolean audioMode;
    public static long albumId;
    /**
     * Playback position in milliseconds, sampled by the ticker once a second while playing;
     * savePosition writes this sampled value instead of asking the player.
     */
    static int lastPosition = 0;
    /**
     * One player and three effects for the whole process, created lazily in preparePlayer and
     * applyAudioEffects and set back to null by releaseResources.
     */
    public static MediaPlayer mediaPlayer = null;
    public static BassBoost bassBoost = null;
    public static Equalizer equalizer = null;
    public static Virtualizer virtualizer = null;
    /**
     * Set by duckVolume so that the next focus gain only restores the volume instead of resuming
     * playback.
     */
    public static boolean ducked = false;
    public static boolean dspEnabled;
    /**
     * When it equals the current URI, restorePlaybackState seeks to the saved position itself
     * instead of broadcasting a resume prompt, and then clears it.
     */
    public static String lastResumedPath = "";
    /**
     * Thumbnail path last reported to the application for artwork; the music branch of
     * refreshNotification overwrites it with a timestamp so the next video thumbnail always counts
     * as a change.
     */
    public static String lastThumbPath = "";
    /**
     * The item being played. playUri replaces it before startPlayback reads it, and its string
     * form is the key for the Videos, Audios and Queue lookups.
     */
    public static Uri currentUri = Uri.parse("");
    /**
     * A full gain goes to onFocusGained, a transient loss that allows ducking lowers the volume,
     * and a permanent or plain transient loss pauses; any other focus code is ignored.
     */
    AudioManager.OnAudioFocusChangeListener audioListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    onFocusGained();
                    return;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    onFocusChanged(true);
                    return;
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    onFocusChanged(false);
            }
        }
    };
    /**
     * Built in startForegroundNotification and reused by refreshNotification and
     * updateNotification; null until the notification is first shown.
     */
    RemoteViews notificationViews = null;
    /**
     * Made non-reference-counted in onCreate, so the repeated acquire calls from startPlayback,
     * resumePlayback and LOCK_WIFI are all undone by one release.
     */
    WifiManager.WifiLock wifiLock;
    Notification notification;
    /**
     * The fade-in currently running; applyFadeVolume cancels it before starting another, so two
     * timers never set the volume at once.
     */
    CountDownTimer volumeFadeTimer;
    private NotificationManager notificationManager;
    private AudioManager audioManager;
    /**
     * The pending notification refresh; startUpdateTask cancels it before replacing it.
     */
    private NotificationUpdateTask updateTask;
    private SQLiteDatabase database;
    private SharedPreferences prefs;
    /**
     * Created when the service is constructed, so the tick runnables run on that thread's looper,
     * the main thread.
     */
    private final Handler handler = new Handler();
    private Runnable tickRunnable;
    /**
     * The ticker runs the sleep check and the notification time update only when more than 5000 ms
     * have passed since this time.
     */
    private long lastTickTime = System.currentTimeMillis();
    /**
     * Error broadcasts that come within 500 ms of the previous error are dropped.
     */
    private long lastErrorTime;
    /**
     * Set only by CONTINUE_MUSIC; resumePlayback seeks to resumePoint after starting in its
     * background branch and then clears both.
     */
    private boolean hasResumePoint = false;
    private int resumePoint = 0;
    //event receiver
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every case acts at once on the shared player; the switch ignores actions outside the
            // registered filter.
            switch (intent.getAction()) {
                case ACTION_PLAY_TOGGLE:
                    togglePlayPause();
                    return;
                case ACTION_NEXT:
                    // A failed next or previous is reported to the UI as the
                    // failed-to-change-media event.
                    if (!playNext())
                        broadcastEvent(getString(R.string._broadcastActionFailedToChangeMedia));
                    return;
                case ACTION_PREVIOUS:
                    if (!playPrevious())
                        broadcastEvent(getString(R.string._broadcastActionFailedToChangeMedia));
                    return;
                case ACTION_QUIT:
                    shutdown();
                    return;
                case ACTION_BECOMING_NOISY:
                    // Pausing on a noisy route, such as unplugged headphones, depends on a
                    // preference that defaults to true; setting stopRequested keeps the ticker and
                    // onCompletion from starting playback again.
                    boolean headphoneCanPause = prefs.getBoolean(context.getResources().getString(R.string._prefs_key_headphoneCanPause), true);
                    if (headphoneCanPause) {
                        pausePlayback();
                        stopRequested = true;
                    }
                    break;
                case ACTION_HEADSET_PLUGIN:
                    // Equalizer presets, surround strength and bass boost depend on the output
                    // route, so they are reapplied and the UI reloads its DSP controls.
                    applyAudioEffects();
                    broadcastEvent(getString(R.string._coreEventReloadDSP_UI));
                    break;
            }
        }
    };

    /**
     * True for Bluetooth A2DP or a wired headset; applyAudioEffects uses it to choose between the
     * headset and the speaker settings.
     */
    private boolean isHeadsetConnected() {
        return audioManager.isBluetoothA2dpOn() || audioManager.isWiredHeadsetOn();
    }

    /**
     * Music and video keep separate repeat settings, defaulting to 0. In this file 1 loops the
     * current item, 2 wraps around at the end of the list, 3 shuffles, and any other value stops
     * at the end.
     */
    private int getRepeatMode() {
        if (audioMode)
            return prefs.getInt(getString(R.string._prefs_key_repeat_music), 0);
        else
            return prefs.getInt(getString(R.string._prefs_key_repeat), 0);
    }

    /**
     * Returns true while the lock screen is up; resumePlayback then treats the player screen as
     * not visible even if the activity reports itself resumed.
     */
    private boolean isKeyguardLocked() {
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.inKeyguardRestrictedInputMode();
    }

    /**
     * Hands the artwork source to the application, the thumbnail path for a video or the album id
     * for music, and asks it to refresh; refreshNotification calls it only when that source
     * changes.
     */
    private void notifyMediaInfo() {
        if (mediaType == MediaType.video) {
            MyApplication.getInstance().setArtworkPath(getThumbnail(currentUri.toString()));
            MyApplication.getInstance().refreshArtwork(true, true);
        } else {
            MyApplication.getInstance().setAlbumId(albumId);
            MyApplication.getInstance().refreshArtwork(false, true);
        }
    }

    /**
     * Returns the thumbnail column of the Videos row whose path equals the argument exactly, or an
     * empty string when there is no database, no match or more than one match.
     */
    private String getThumbnail(String path) {
        if (database == null)
            return "";
        Cursor cur;
        String s = "";
        String[] cols = {"thumbnail"};
        String where = "path = ? ";
        String[] args = {path};
        cur = database.query("Videos", cols, where, args, null, null, null);
        if (cur != null) {
            if (cur.getCount() == 1) {
                cur.moveToFirst();
                s = cur.getString(0);
            }
            cur.close();
        }
        return s;
    }

    @Override
    public void onCreate() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        lastErrorTime = 0;
        // If the database can't be opened the service carries on with database null, which every
        // query helper checks, but it also releases the player and tells the UI to show an error
        // and close.
        SQLiteOpenHelper helper = MediaDatabaseHelper.getInstance(this);
        try {
            database = helper.getWritableDatabase();
        } catch (Exception e) {
            database = null;
            releaseResources();
            broadcastEvent(getString(R.string._coreEventPlayerError));
            broadcastEvent(getString(R.string._coreEventKillUI));
            e.printStackTrace();
        }
        // The Wi-Fi lock is created once per service instance; releaseResources releases it only
        // when held.
        wifiLock = ((WifiManager) Objects.requireNonNull(getApplicationContext().getSystemService(Context.WIFI_SERVICE)))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, getString(R.string._wifiLock));
        wifiLock.setReferenceCounted(false);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears any notification left by an earlier instance of the service.
        notificationManager.cancelAll();
    }

    @Override
    public void onDestroy() {
        // Shutdown notifies the UI and releases the player, the effects, the receiver and the
        // locks.
        shutdown();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients talk to the service through start intents and the
        // static fields.
        return null;
    }

    /**
     * stopRequested must be cleared before resumePlayback, because resumePlayback won't start the
     * player while it is set.
     */
    private void togglePlayPause() {
        if (mediaPlayer != null)
            if (mediaPlayer.isPlaying()) {
                stopRequested = true;
                pausePlayback();
            } else {
                stopRequested = false;
                resumePlayback();
            }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cleared on every command, so only CONTINUE_MUSIC can carry a seek target; its pos extra
        // defaults to 0.
        if (intent != null) {
            hasResumePoint = false;
            switch (intent.getAction()) {
                case ACTION_PLAY:
                    startPlayback();
                    break;
                case ACTION_CONTINUE_MUSIC:
                    hasResumePoint = true;
                    resumePoint = intent.getIntExtra("pos", 0);
                    startPlayback();
                    break;
                case ACTION_PAUSE:
                    pausePlayback();
                    break;
                case ACTION_PLAYNEXT:
                    if (!playNext())
                        broadcastEvent(getString(R.string._broadcastActionFailedToChangeMedia));
                    break;
                case ACTION_PLAYPREVIOUS:
                    if (!playPrevious())
                        broadcastEvent(getString(R.string._broadcastActionFailedToChangeMedia));
                    break;
                case ACTION_SUICIDE:
                    // stopSelf leads to onDestroy, which performs the full shutdown.
                    this.stopSelf();
                    break;
                case ACTION_BG_PLAY:
                    playInBackground();
                    break;
                case ACTION_RESUME:
                    resumePlayback();
                    break;
                case ACTION_LOCK_WIFI:
                    try {
                        wifiLock.acquire();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case ACTION_SAVE_POSITION:
                    // Writes the last sampled position without resetting it to zero.
                    savePosition(false);
                    break;
                case ACTION_TOGGLE_DSP:
                    applyAudioEffects();
                    break;
                case ACTION_TOGGLE:
                    togglePlayPause();
                    break;
                case ACTION_CLOSE_NOTIFICATION:
                    shutdown();
                    break;
            }
        } else {
            //service restarted by the system
            this.stopSelf();
        }
        // Sticky, so the system may restart the service with a null intent, which the branch above
        // turns into an immediate stop.
        return START_STICKY;
    }

    @Override
    public boolean onError(MediaPlayer mp, final int what, int extra) {
        // Clears the stored position, track choices and subtitle path for the failing video and
        // marks the player unprepared.
        resetSavedPosition();
        //avoid redundant error messages
        if (System.currentTimeMillis() - lastErrorTime > 500)
            broadcastEvent(getString(R.string._coreEventPlayerError));
        lastErrorTime = System.currentTimeMillis();
        // In repeat-one mode the UI is also told to close.
        if (getRepeatMode() == 1)
            broadcastEvent(getString(R.string._coreEventKillUI));
        // Returning false makes MediaPlayer call onCompletion after an error, so the repeat and
        // next-item handling there still runs.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // prepared must be true before restorePlaybackState, which returns early otherwise, and
        // restoring runs before resumePlayback so the seek and track selection happen before the
        // player starts.
        prepared = true;
        broadcastEvent(getString(R.string._coreEventPlayerReady));
        restorePlaybackState();
        resumePlayback();
        broadcastEvent(getString(R.string._coreEventMediaChanged));
        // The play count rises once per successful prepare; a repeat-one restart in onCompletion
        // adds its own increment.
        incrementPlayCount();
    }

    /**
     * The ticker and the notification start even when focus is refused or the player stays paused;
     * startForegroundNotification itself returns early while the player screen is visible.
     */
    private void resumePlayback() {
        startPositionTicker();
        startForegroundNotification();
        try {
            wifiLock.acquire();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (requestAudioFocus()) {
            // With the screen visible and unlocked the player always starts; otherwise it starts
            // only in music mode or with the background-play preference, and only this branch
            // applies a pending music resume point.
            if (mediaPlayer != null && !stopRequested && !mediaPlayer.isPlaying())
                if (AMPlayerUI.activityResumed && !isKeyguardLocked()) {
                    mediaPlayer.start();
                    // preparePlayer left the volume at zero, so the fade brings it up to the
                    // configured level.
                    applyFadeVolume();
                } else if (audioMode || prefs.getBoolean(getString(R.string._prefs_key_bg_play), false)) {
                    mediaPlayer.start();
                    if (hasResumePoint) {
                        mediaPlayer.seekTo(resumePoint);
                        resumePoint = 0;
                        hasResumePoint = false;
                    }
                    applyFadeVolume();
                }
        } else {
            broadcastEvent(getString(R.string._coreEventNoAudioFocus));
        }
        // Both events go out whether or not playback actually started, so the UI and notification
        // reflect the paused state too.
        broadcastEvent(getString(R.string._coreEventMediaChanged));
        startUpdateTask(false);

    }

    private void pausePlayback() {
        // The position is saved from the last tick sample before pausing, so a pause just after a
        // seek stores the value from before the seek.
        savePosition(false);
        if (mediaPlayer != null && mediaPlayer.isPlaying())
            mediaPlayer.pause();
        broadcastEvent(getString(R.string._coreEventMediaChanged));
        startUpdateTask(false);
    }

    private void playInBackground() {
        startPlayback();
        // Same as startPlayback, plus an event reported through the application object with the
        // current URI.
        MyApplication.getInstance().trackEvent(getString(R.string.ga_play_bg), getString(R.string.ga_play_bg), currentUri.toString());
    }

    /**
     * Finds the current video's id and walks the list from queryPlaylist: each pass reads a row's
     * id, moves on, and plays the next row if the id matched. With ids [4,9,2] and current 9, pass
     * 2 reads 9, moves to row 2 and plays id 2; with current 2 the loop stops at pass 3 before
     * reading it, so nothing matches unless repeat mode 2 wraps to row 0.
     */
    private boolean playNext() {
        int repeatMode, vid;
        boolean success = false;
        stopRequested = false;
        if (audioMode)
            return playNextQueued();
        repeatMode = getRepeatMode();
        // The position of the video being left is saved before playUri replaces currentUri.
        savePosition(false);
        stopRequested = false;
        vid = getVideoId(currentUri.toString());
        Cursor cursor = queryPlaylist();
        if (cursor == null) {
            return false;
        }
        if (cursor.getCount() >= 1) {
            int count = cursor.getCount();
            cursor.moveToFirst();
            // In shuffle mode queryPlaylist orders by random(), so the first row is a random pick,
            // which may be the current item. Columns 1 and 2 of a Videos row are used as path and
            // title.
            if (repeatMode == 3) {
                playUri(cursor.getString(1), cursor.getString(2));
                broadcastEvent(getString(R.string._animateShuffle));
                cursor.close();
                return true;
            }
            //check if current position equals vid
            for (int i = 1; i <= count; i++) {
                if (i == count) {
                    break;
                }
                int cvid = cursor.getInt(0);
                cursor.moveToNext();
                if (cvid == vid) {
                    playUri(cursor.getString(1), cursor.getString(2));
                    success = true;
                    break;
                }

            }
            if (!success && repeatMode == 2) {
                cursor.moveToFirst();
                playUri(cursor.getString(1), cursor.getString(2));
                broadcastEvent(getString(R.string._animateRepeat));
                success = true;
            }
        }
        cursor.close();
        // On failure the UI gets the player-ready event so it can leave its loading state without
        // a media change.
        if (!success) {
            broadcastEvent(getString(R.string._coreEventPlayerReady));
        }
        return success;
    }

    /**
     * Walks the Queue table in media_index order, comparing each path exactly with the current
     * URI. Fewer than two rows always fails. The loop never compares the last row, so a current
     * item in the last row, or one not in the queue, is not found, and only repeat mode 2 then
     * wraps to the first row. Shuffle picks any row with Random, the current one included.
     */
    private boolean playNextQueued() {
        int repeatMode = getRepeatMode();
        boolean found = false;
        Cursor cursor = queryQueue();
        if (cursor == null)
            return false;
        int count = cursor.getCount();
        if (count <= 1) {
            cursor.close();
            return false;
        }
        cursor.moveToFirst();
        int iterations = cursor.getCount();
        if (repeatMode == 3) {
            Random shuffle = new Random();
            int index = shuffle.nextInt(iterations);
            cursor.moveToPosition(index);
            playUri(cursor.getString(1), cursor.getString(2));
            broadcastEvent(getString(R.string._animateShuffle));
            cursor.close();
            return true;
        }
        for (int i = 1; i <= iterations; i++) {
            if (i == iterations) {
                break;
            }
            if (cursor.getString(1).equals(currentUri.toString())) {
                found = true;
                cursor.moveToNext();
                playUri(cursor.getString(1), cursor.getString(2));
                break;
            } else {
                cursor.moveToNext();
            }
        }
        if (!found && repeatMode == 2) {
            cursor.moveToFirst();
            playUri(cursor.getString(1), cursor.getString(2));
            broadcastEvent(getString(R.string._animateRepeat));
            found = true;
        }
        cursor.close();
        if (!found) {
            broadcastEvent(getString(R.string._coreEventPlayerReady));
        }
        return found;
    }

    private boolean playPreviousQueued() {
        // The one-click rewind preference defaults to false for music; when on and more than 3500
        // ms have played, the track restarts instead of changing, and the failed-to-change event
        // tells the UI the item stayed the same.
        boolean oneClickRewMusic = prefs.getBoolean(getString(R.string._prefs_key_oneClickRewMusic), false);
        if (oneClickRewMusic && mediaPlayer != null && mediaPlayer.isPlaying() && mediaPlayer.getCurrentPosition() > 3500) {
            mediaPlayer.seekTo(0);
            broadcastEvent(getString(R.string._broadcastActionFailedToChangeMedia));
            return true;
        }
        int repeatMode = getRepeatMode();
        Cursor cursor = queryQueue();
        if (cursor == null)
            return false;
        int count = cursor.getCount();
        if (count <= 1) {
            cursor.close();
            return false;
        }
        // Walks backward from the last row; the loop stops on reaching row 0 without comparing it,
        // so a current item in the first row, or one not in the queue, is not found, and only
        // repeat mode 2 then wraps to the last row.
        cursor.moveToLast();
        int iterations = cursor.getCount();
        if (repeatMode == 3) {
            Random shuffle = new Random();
            int index = shuffle.nextInt(iterations);
            cursor.moveToPosition(index);
            playUri(cursor.getString(1), cursor.getString(2));
            broadcastEvent(getString(R.string._animateShuffle));
            cursor.close();
            return true;
        }
        boolean found = false;
        for (int i = 1; i <= iterations; i++) {
            if (cursor.getPosition() == 0) {
                break;
            }
            if (cursor.getString(1).equals(currentUri.toString())) {
                found = true;
                cursor.moveToPrevious();
                playUri(cursor.getString(1), cursor.getString(2));
                break;
            } else {
                cursor.moveToPrevious();
            }
        }
        if (!found && repeatMode == 2) {
            cursor.moveToLast();
            playUri(cursor.getString(1), cursor.getString(2));
            broadcastEvent(getString(R.string._animateRewind));
            found = true;
        }
        cursor.close();
        if (!found) {
            broadcastEvent(getString(R.string._coreEventPlayerReady));
        }
        return found;
    }

    /**
     * Projects media_index, path and title, so columns 1 and 2 are path and title just as in
     * Videos rows and the same playUri calls work for both.
     */
    private Cursor queryQueue() {
        if (database == null)
            return null;
        String[] projection = new String[]{"media_index", "path", "title",};
        return database.query("Queue", projection, null, null, null, null, "media_index");
    }

    /**
     * Returns the list that the current video belongs to, chosen by the UI's playback mode and
     * positioned on its first row. It returns null with no database or when the current video's
     * lookup fails, and a null cursor also when the video has no row or the mode matches no
     * branch. The caller closes the result.
     */
    private Cursor queryPlaylist() {
        if (database == null)
            return null;
        String selection;
        String sub, order;
        int repeatMode;
        String sortBy;
        Cursor current;
        Cursor cursor = null;
        //find the currently playing vid
        current = queryVideoById(getVideoId(currentUri.toString()));
        if (current == null)
            return null;
        sortBy = prefs.getString(getString(R.string._prefs_key_vdo_sortBy), "date");
        // The preference supplies a column name that goes straight into the ORDER BY text: "date"
        // sorts newest first, "title" case-insensitively ascending, anything else ascending, e.g.
        // "size" gives " ORDER BY size ASC;".
        if (sortBy.equals("date")) sub = " DESC;";
        else if (sortBy.equals("title")) sub = " COLLATE NOCASE ASC";
        else sub = " ASC;";
        order = " ORDER BY " + sortBy + sub;
        repeatMode = getRepeatMode();
        try {
            if (repeatMode == 3) {
                // Shuffle replaces any sort with random order, which playNext and playPrevious
                // rely on for their random pick.
                order = " order by random();";
            }
            if (current.getCount() != 0) {
                current.moveToFirst();
                // Folder mode lists visible videos sharing the current row's bucketpath (column
                // 7); queue mode lists rows with inQ set; home and stream modes split visible rows
                // by isStream; hidden mode lists visibility 1; search matches titles containing
                // the UI's query, with or without hidden rows.
                if (AMPlayerUI.playbackMode.equals(getString(R.string._folder))) {
                    selection = "SELECT * FROM Videos WHERE bucketpath = ? AND visibility = ? " + order;
                    cursor = database.rawQuery(selection, new String[]{current.getString(7), "0"});
                } else if (AMPlayerUI.playbackMode.equals(getString(R.string._queue))) {
                    cursor = database.rawQuery("SELECT * FROM Videos WHERE inQ = ? " + order, new String[]{"1"});
                } else if (AMPlayerUI.playbackMode.equals(getString(R.string._home))) {
                    cursor = database.rawQuery("SELECT * FROM Videos WHERE isStream = ? AND visibility = ? " + order, new String[]{"0", "0"});
                } else if (AMPlayerUI.playbackMode.equals(getString(R.string._stream))) {
                    selection = "SELECT * FROM Videos WHERE isStream = ? AND visibility = ? " + order;
                    cursor = database.rawQuery(selection, new String[]{"1", "0"});
                } else if (AMPlayerUI.playbackMode.equals(getString(R.string._hidden))) {
                    selection = "SELECT * FROM Videos WHERE visibility = ?" + order;
                    cursor = database.rawQuery(selection, new String[]{"1"});
                } else if (AMPlayerUI.playbackMode.equals(getString(R.string._search))) {
                    boolean searchableHidden = prefs.getBoolean(getString(R.string._prefs_key_searchableHidden), false);
                    if (searchableHidden)
                        cursor = database.query("Videos", null, "title LIKE ? AND visibility != ? ", new String[]{"%" + AMPlayerUI.searchQuery + "%", "2"}, null, null, sortBy + sub);
                    else
                        cursor = database.query("Videos", null, "title LIKE ? AND visibility = ? ", new String[]{"%" + AMPlayerUI.searchQuery + "%", "0"}, null, null, sortBy + sub);
                }
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only the lookup cursor for the current video is closed here; the returned list stays
        // open.
        current.close();
        return cursor;
    }

    /**
     * Every core event goes out as one local broadcast action with the event name in an extra, so
     * only receivers in this process see it.
     */
    private void broadcastEvent(String type) {
        Intent intent = new Intent(getString(R.string._broadcasterName));
        intent.putExtra(getString(R.string._eventType), type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * currentUri must change before startPlayback reads it; the title and URI are then copied into
     * the static fields read by the UI and the notification.
     */
    private void playUri(String s, String title) {
        currentUri = Uri.parse(s);
        startPlayback();
        AMPlayerUI.mediaTitle = title;
        currentTitle = title;
        AMPlayerUI.currentMediaUri = s;
    }

    /**
     * Normalises the URI through findVideoPath and then matches the Videos path exactly; column 0
     * is the id, and 0 is returned when there is no database or no row.
     */
    private int getVideoId(String s) {
        Cursor cursor;
        int vid = 0;
        if (database == null)
            return vid;
        s = findVideoPath(s);
        cursor = null;
        try {
            cursor = database.rawQuery("SELECT * FROM Videos WHERE path = ?;", new String[]{s});
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor != null) {
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                vid = cursor.getInt(0);
            }
        }
        if (cursor != null)
            cursor.close();
        return vid;
    }

    /**
     * The returned cursor may hold zero rows, so each caller checks its count before reading.
     */
    private Cursor queryVideoById(int id) {
        if (database == null)
            return null;
        Cursor cursor = null;
        String s1 = String.valueOf(id);
        try {
            cursor = database.rawQuery("SELECT * FROM Videos WHERE id = ?;", new String[]{s1});
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor != null && cursor.getCount() == 0)
            cursor.moveToFirst();
        return cursor;
    }

    /**
     * Matches the exact path in Audios; the projection order makes column 4 the type and column 5
     * the default start point read by the callers. Unlike the other helpers it does not check for
     * a null database.
     */
    private Cursor queryAudio() {
        String[] projection = new String[]{"path", "title", "album_id", "artist", "type", "def_startpoint"};
        String selection = "path = ? ";
        String[] selectionArgs = new String[]{currentUri.toString()};
        return database.query("Audios", projection, selection, selectionArgs, null, null, null);
    }

    /**
     * Returns the given integer column of the current video's row, or -1 when no row exists;
     * restorePlaybackState uses column 12 for the audio track and 13 for the subtitle track.
     */
    private int getVideoColumn(int columnId) {
        Cursor cursor;
        int value = -1;
        cursor = queryVideoById(getVideoId(currentUri.toString()));
        if (cursor != null) {
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                value = cursor.getInt(columnId);
            }
            cursor.close();
        }
        return value;
    }

    private String findVideoPath(String s) {
        String query1;
        Cursor cursor = null;
        if (s.startsWith("file://"))
            s = s.replace("file://", "");
        String toQuery = Uri.parse(s).getLastPathSegment();
        try {
            if (s.toLowerCase().startsWith(getString(R.string._content))) {
                query1 = "SELECT * FROM Videos WHERE media_id =?;";
                cursor = database.rawQuery(query1, new String[]{toQuery});
                if (cursor != null) {
                    if (cursor.getCount() != 0) {
                        cursor.moveToFirst();
                        s = cursor.getString(1);
                    }
                }
            }
            // local
            else {
                query1 = "SELECT * FROM Videos WHERE path LIKE ?;";
                cursor = database.rawQuery(query1, new String[]{"%" + s + "%"});
                if (cursor != null) {
                    if (cursor.getCount() != 0) {
                        cursor.moveToFirst();
                        s = cursor.getString(1);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor != null) {
            cursor.close();
        }
        return s;
    }

    /**
     * Adds a Videos row for a stream with default values and isStream 1, titled by the last path
     * segment without its extension: "clip.mp4" has its dot at index 4, above 2, so the title is
     * "clip"; for "a.b" the dot is at 1 and the whole name is kept. It inserts each time a stream
     * starts, and music mode never inserts.
     */
    private void insertVideoRecord() {
        if (database == null) {
            return;
        }
        if (!audioMode) {
            String title = null;
            String displayName = currentUri.getLastPathSegment();
            if (displayName == null) {
                displayName = currentUri.toString();
            }
            int i = displayName.lastIndexOf(".");
            if (i > 2) {
                String fileExtension = displayName.substring(i);
                displayName = displayName.replace(fileExtension, "");
                title = displayName;
            } else {
                title = displayName;
            }

            ContentValues cv = new ContentValues();
            cv.put("path", currentUri.toString());
            cv.put("title", title);
            cv.put("date", System.currentTimeMillis());
            cv.put("thumbnail", "0");
            cv.put("audio_track", -1);
            cv.put("subtitle_track", -1);
            cv.put("srt_path", "0");
            cv.put("isStream", 1);
            cv.put("duration", 0);
            cv.put("size", 0);
            cv.put("position", 0);
            cv.put("bucketpath", "");
            cv.put("width", 0);
            cv.put("height", 0);
            cv.put("play_count", 0);
            cv.put("last_played", System.currentTimeMillis());
            cv.put("visibility", 0);
            try {
                database.insert("Videos", null, cv);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Previous for videos. The one-click rewind preference defaults to true here: past 3500 ms of
     * playback it restarts the current video, zeroes its saved position and reports that the item
     * did not change.
     */
    private boolean playPrevious() {
        stopRequested = false;
        int repeatMode, vid;
        int message = R.string._broadcastActionFailedToChangeMedia;
        Cursor cursor;
        int count = 0;
        if (audioMode)
            return playPreviousQueued();
        boolean oneClickRewVdo = prefs.getBoolean(getString(R.string._prefs_key_oneClickRewVdo), true);
        if (oneClickRewVdo && mediaPlayer != null && mediaPlayer.isPlaying() && mediaPlayer.getCurrentPosition() > 3500) {
            mediaPlayer.seekTo(0);
            message = R.string._broadcastActionFailedToChangeMedia;
            savePosition(true);
            broadcastEvent(getString(message));
            return true;
        }
        boolean success = false;
        repeatMode = getRepeatMode();
        savePosition(false);
        stopRequested = false;
        vid = getVideoId(currentUri.toString());
        cursor = queryPlaylist();
        if (cursor == null) {
            return false;
        }
        if (cursor.getCount() == 0) {
            cursor.close();
            return false;
        }
        count = cursor.getCount();
        cursor.moveToLast();
        // Moving to the last row of a random ordering picks a random video, which may be the
        // current one.
        if (repeatMode == 3) {
            playUri(cursor.getString(1), cursor.getString(2));
            message = R.string._animateShuffle;
            broadcastEvent(getString(message));
            cursor.close();
            return true;
        }
        //check if current position equals vid
        int i;
        // Walks backward reading each id, then steps back and plays that earlier row on a match.
        // With ids [4,9,2] and current 2, the first pass reads 2, steps to row 1 and plays 9; with
        // current 4 the loop reaches row 0 and stops before reading it, so only repeat mode 2
        // wraps to the last row.
        for (i = 1; i <= count; i++) {
            if (cursor.getPosition() == 0) {
                break;
            }
            int cvid = cursor.getInt(0);
            cursor.moveToPrevious();
            if (cvid == vid) {
                playUri(cursor.getString(1), cursor.getString(2));
                success = true;
                break;
            }
        }
        if (!success && repeatMode == 2) {
            cursor.moveToLast();
            playUri(cursor.getString(1), cursor.getString(2));
            message = R.string._animateRewind;
            broadcastEvent(getString(message));
            success = true;
        }
        cursor.close();
        if (!success) {
            broadcastEvent(getString(R.string._coreEventPlayerReady));
        }
        return success;
    }

    /**
     * Restores per-item state after prepare and is skipped for streams. Music seeks to the row's
     * default start point; video attaches a stored SubRip file, picks a start position and
     * reselects the stored audio and subtitle tracks.
     */
    private void restorePlaybackState() {
        Cursor cursor = null;
        if (!prepared)
            return;
        if (mediaPlayer != null && !streaming) {
            // music
            if (audioMode) {
                cursor = queryAudio();
                if (cursor != null) {
                    if (cursor.getCount() == 1) {
                        cursor.moveToFirst();
                        int p = cursor.getInt(5);
                        try {
                            mediaPlayer.seekTo(p);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                    cursor.close();
                }
            }
            // video
            else {
                String srt_path;
                if ((cursor = queryVideoById(getVideoId(currentUri.toString()))) == null)
                    return;
                if (cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    // set external subtitle if exists
                    srt_path = cursor.getString(14);
                    if (!srt_path.equals("0")) {
                        File file = new File(srt_path);
                        if (file.exists()) {
                            try {
                                mediaPlayer.addTimedTextSource(srt_path, MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Column 24 holds the default start point and column 6 the saved position,
                    // both in milliseconds.
                    int def = cursor.getInt(24);
                    int pos = cursor.getInt(6);
                    //actual restore actions
                    if (prefs.getBoolean(getString(R.string._prefs_key_first_bg_play), false) && !AMPlayerUI.activityResumed) {
                        mediaPlayer.seekTo(pos);
                        prefs.edit().putBoolean(getString(R.string._prefs_key_first_bg_play), false).apply();
                    } else {
                        // A saved position before the default start loses to the default start.
                        // Otherwise, with the screen visible, autoResume "1" seeks always, the
                        // default "2" asks the user only past 5000 ms and more than 5000 ms before
                        // the end, and other values start from the beginning. Example: pos 60000
                        // in a 600000 ms video asks; pos 3000 just plays.
                        if (pos < def) {
                            mediaPlayer.seekTo(def);
                        } else if (prefs.getString(getString(R.string._prefs_key_autoResume), "2").equals("1") && AMPlayerUI.activityResumed) {
                            //# Always
                            mediaPlayer.seekTo(pos);
                        } else if (prefs.getString(getString(R.string._prefs_key_autoResume), "2").equals("2") && AMPlayerUI.activityResumed) {
                            //# ask
                            if (pos > 5000 && (mediaPlayer.getDuration() - pos) > 5000) {
                                //avoid asking for resume twice for the same video
                                if (lastResumedPath.equals(currentUri.toString())) {
                                    mediaPlayer.seekTo(pos);
                                    lastResumedPath = "";
                                } else {
                                    broadcastResumePoint(pos, def);
                                }
                            }
                        }
                    }
                    try {
                        int t = getVideoColumn(12);
                        // The stored audio track is an index into getTrackInfo and is applied only
                        // when the file has more than one audio track.
                        ArrayList<Integer> audio = findTrackIndexes(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO, mediaPlayer.getTrackInfo());
                        if (t != -1 && audio.size() > 1)
                            mediaPlayer.selectTrack(t);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // subtitle track
                    try {
                        int t = getVideoColumn(13);
                        ArrayList<Integer> text = findTrackIndexes(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, mediaPlayer.getTrackInfo());
                        // The stored subtitle index is applied only if it names a timed-text
                        // track, which includes an external file added above, and then the UI is
                        // told subtitles are on.
                        if (t != -1 && text.contains(t)) {
                            mediaPlayer.selectTrack(t);
                            AMPlayerUI.subtitlesEnabled = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                cursor.close();
            }
        }
    }

    /**
     * The receiver is unregistered before registering again so repeated starts don't register it
     * twice; the IllegalArgumentException only means it wasn't registered.
     */
    private void startPlayback() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_PLAY_TOGGLE);
        intentFilter.addAction(ACTION_QUIT);
        intentFilter.addAction(ACTION_NEXT);
        intentFilter.addAction(ACTION_PREVIOUS);
        intentFilter.addAction(ACTION_BECOMING_NOISY);
        intentFilter.addAction(ACTION_HEADSET_PLUGIN);
        try {
            unregisterReceiver(notificationReceiver);
        } catch (IllegalArgumentException e) {
            // not registered yet
        }
        registerReceiver(notificationReceiver, intentFilter);
        // prepared stays false until onPrepared, which blocks position restore and notification
        // refresh meanwhile.
        prepared = false;
        try {
            wifiLock.acquire();
        } catch (Exception e) {
            e.printStackTrace();
        }
        preparePlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        applyAudioEffects();
        // The scheme check lower-cases the URI first, so http, https and any prefix starting with
        // rtm, rtp or rts counts as a stream.
        String tmpPath = currentUri.toString().toLowerCase();
        if (tmpPath.startsWith("http") || tmpPath.startsWith("rtm") || tmpPath.startsWith("rtp") || tmpPath.startsWith("rts")) {
            streaming = true;
            insertVideoRecord();
        } else {
            streaming = false;
        }
        // reset returns the player to the idle state that setDataSource requires, and the zero
        // volume lets the fade start from silence. prepareAsync ends in onPrepared or onError; an
        // exception here is only logged, leaving the player idle and prepared false.
        mediaPlayer.reset();
        mediaPlayer.setVolume(0, 0);
        try {
            mediaPlayer.setDataSource(this, currentUri);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
        MyApplication.getInstance().trackEvent(getString(R.string.ga_action_play), Build.MODEL, currentUri.getLastPathSegment());
    }

    /**
     * Each effect is created once per player with priority 1 on its audio session, and its slot
     * goes back to null after a RuntimeException so the next call tries again. Bass and surround
     * strengths default to 250 of the effects' 0 to 1000 range.
     */
    private void applyAudioEffects() {
        dspEnabled = prefs.getBoolean(getString(R.string._prefs_key_dsp), false);
        if (mediaPlayer != null) {
            short bass, virtual, presetIndex;
            int preset;
            bass = (short) prefs.getInt(getString(R.string._prefs_key_bassboost), 250);
            if (isHeadsetConnected()) {
                virtual = (short) prefs.getInt(getString(R.string._prefs_key_surround_hs), 250);
                preset = prefs.getInt(getString(R.string._prefs_key_eq_preset_hs), 0);
            } else {
                virtual = (short) prefs.getInt(getString(R.string._prefs_key_surround_spk), 250);
                preset = prefs.getInt(getString(R.string._prefs_key_eq_preset_spk), 0);
            }

            presetIndex = (short) preset;
            try {
                if (equalizer == null)
                    equalizer = new Equalizer(1, mediaPlayer.getAudioSessionId());
                if (equalizer != null) {
                    // A stored preset index below the equalizer's preset count picks a built-in
                    // preset; a larger index means custom levels, read per band from a key made of
                    // the band key plus the band number, e.g. the headset band key followed by 0,
                    // 1, 2.
                    if (presetIndex < equalizer.getNumberOfPresets()) {

                        equalizer.usePreset(presetIndex);
                    } else {
                        for (short i = 0; i < equalizer.getNumberOfBands(); i++) {
                            int eqLevel;
                            if (isHeadsetConnected())
                                eqLevel = prefs.getInt(getString(R.string._prefs_key_eq_hs_band) + i, 0);
                            else
                                eqLevel = prefs.getInt(getString(R.string._prefs_key_eq_spk_band) + i, 0);
                            equalizer.setBandLevel(i, (short) eqLevel);
                        }
                    }
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                equalizer = null;
            }

            try {
                if (bassBoost == null)
                    bassBoost = new BassBoost(1, mediaPlayer.getAudioSessionId());
                bassBoost.setStrength(bass);
            } catch (RuntimeException e) {
                e.printStackTrace();
                bassBoost = null;
            }
            try {
                if (virtualizer == null)
                    virtualizer = new Virtualizer(1, mediaPlayer.getAudioSessionId());
                virtualizer.setStrength(virtual);
            } catch (RuntimeException e) {
                e.printStackTrace();
                virtualizer = null;
            }

            // Bass boost is turned on only with DSP enabled and a headset connected, while the
            // virtualizer and equalizer follow the DSP preference alone.
            mediaPlayer.setAuxEffectSendLevel(1.0f);
            if (dspEnabled) {
                if (bassBoost != null)
                    if (isHeadsetConnected())
                        bassBoost.setEnabled(true);
                    else
                        bassBoost.setEnabled(false);
                if (virtualizer != null)
                    virtualizer.setEnabled(true);
                if (equalizer != null)
                    equalizer.setEnabled(true);
            } else {
                if (bassBoost != null)
                    bassBoost.setEnabled(false);
                if (virtualizer != null)
                    virtualizer.setEnabled(false);
                if (equalizer != null)
                    equalizer.setEnabled(false);
            }
        }
    }

    /**
     * Returns positions in the track-info array whose type matches, which are the indexes
     * selectTrack expects.
     */
    private ArrayList<Integer> findTrackIndexes(int type, MediaPlayer.TrackInfo[] info) {
        ArrayList<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < info.length; i++)
            if (info[i].getTrackType() == type)
                indexes.add(i);
        return indexes;
    }

    /**
     * Listeners are registered only when the player is first created; a reused player is reset
     * instead, keeping its listeners and audio session.
     */
    private void preparePlayer() {
        prepared = false;
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnPreparedListener(this);
        } else {
            mediaPlayer.reset();
        }
        mediaPlayer.setVolume(0, 0);
    }

    /**
     * Sends the saved and default start positions so the UI can ask whether to resume; the UI then
     * decides the seek.
     */
    private void broadcastResumePoint(int actual, int def) {
        Intent intent = new Intent(getString(R.string._broadcasterName));
        intent.putExtra(getString(R.string._eventType), getString(R.string._coreEventPlayerAskForResume));
        intent.putExtra(getString(R.string._resumePoint), actual);
        intent.putExtra(getString(R.string._defStart), def);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Asks for permanent focus on the music stream; a refusal makes resumePlayback broadcast the
     * no-focus event instead of starting.
     */
    private boolean requestAudioFocus() {
        return (audioManager.requestAudioFocus(audioListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    }

    /**
     * After a duck only the volume comes back; otherwise music resumes but video stays paused
     * until the user acts.
     */
    public void onFocusGained() {
        if (ducked) {
            restoreVolume();
        } else if (audioMode)
            resumePlayback();
    }

    private void restoreVolume() {
        if (mediaPlayer != null) {
            applyFadeVolume();
            ducked = false;
        }
    }

    /**
     * On a real loss video sets stopRequested so nothing restarts it, while music leaves it clear
     * so a later focus gain can resume through resumePlayback.
     */
    public void onFocusChanged(boolean shouldDuck) {
        if (shouldDuck)
            duckVolume();
        else {
            if (!audioMode)
                stopRequested = true;
            pausePlayback();
        }
    }

    private void duckVolume() {
        if (mediaPlayer != null) {
            // Ducking drops both channels to 2% volume without pausing.
            mediaPlayer.setVolume(0.02f, 0.02f);
            ducked = true;
        }
    }

    /**
     * Music rows are matched by exact path, video rows through findVideoPath; the update runs on a
     * background task.
     */
    private void incrementPlayCount() {
        if (currentUri != null) {
            long currentTime = System.currentTimeMillis();
            if (AMPlayerCore.audioMode) {
                String sql = "UPDATE Audios SET last_played = ?,play_count = play_count+1 WHERE path = ?;";
                String [] selectionArgs =  new String[]{String.valueOf(currentTime), currentUri.toString()};
                executeSql(sql, selectionArgs);
            } else {
                String sql = "UPDATE Videos SET play_count = play_count +1, last_played = ? WHERE path = ?;";
                String [] selectionArgs =  new String[]{String.valueOf(currentTime), findVideoPath(currentUri.toString())};
                executeSql(sql, selectionArgs);
            }
        }
    }

    /**
     * Shown only when not already shown, not stopped and while the player screen is hidden. Each
     * button gets its own broadcast PendingIntent, separated by action although all use request
     * code 0, and tapping the notification reopens the player UI for the current URI and mode. Id
     * 1 matches every later notify and stopForeground call.
     */
    public void startForegroundNotification() {
        if (notificationShown || stopRequested || AMPlayerUI.activityResumed) {
            return;
        }
        notificationViews = new RemoteViews(this.getPackageName(), R.layout.notification_layout);
        // play
        Intent intent = new Intent(ACTION_PLAY_TOGGLE);
        PendingIntent p = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationViews.setOnClickPendingIntent(R.id.noti_play, p);
        // next
        intent = new Intent(ACTION_NEXT);
        p = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationViews.setOnClickPendingIntent(R.id.noti_ff, p);
        // previous
        intent = new Intent(ACTION_PREVIOUS);
        p = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationViews.setOnClickPendingIntent(R.id.noti_rew, p);
        // close
        intent = new Intent(ACTION_QUIT);
        p = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationViews.setOnClickPendingIntent(R.id.noti_close, p);
        buildNotification();
        intent = new Intent(this, AMPlayerUI.class);
        intent.setData(currentUri);
        intent.putExtra(getString(R.string._mode), AMPlayerUI.playbackMode);
        p = PendingIntent.getActivity(this, 0, intent, 0);
        notification.contentIntent = p;
        // start notification
        startForeground(1, notification);
        notificationShown = true;
        startUpdateTask(false);
    }

    /**
     * On API 26 and later a low-importance channel is created, which is a no-op if it already
     * exists, and the compat builder sets the custom views; older versions use the framework
     * builder.
     */
    private void buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "com.briverel.andmovie";
            String channelName = "DX_Player_Service";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(chan);
            //channel id
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            notificationBuilder.setOngoing(true);
            notificationBuilder.setSmallIcon(R.drawable.ic_notification);
            notificationBuilder.setContent(notificationViews);
            notificationBuilder.setWhen(System.currentTimeMillis());
            notificationBuilder.setCategory("service");
            notification = notificationBuilder.build();
        }
        // API < 26 versions of android
        else {
            notification = new Notification.Builder(this).setContent(notificationViews)
                    .setSmallIcon(R.drawable.ic_notification).setWhen(System.currentTimeMillis())
                    .setPriority(Notification.PRIORITY_DEFAULT).build();
        }
        // The flags keep the notification from being swiped away, and public visibility shows it
        // in full on the lock screen.
        notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        notification.visibility = Notification.VISIBILITY_PUBLIC;
    }

    private void applyFadeVolume() {
        // Channel volumes are stored as percentages, default 100, and become 0.0 to 1.0 here.
        float vl = prefs.getInt(getString(R.string._prefs_key_vol_l), 100) / (float) 100.0;
        float vr = prefs.getInt(getString(R.string._prefs_key_vol_r), 100) / (float) 100.0;

        // With fading off the target volume is set at once.
        if (!prefs.getBoolean(getString(R.string._prefs_key_audio_fade), true)) {
            if (mediaPlayer != null)
                mediaPlayer.setVolume(vl, vr);
            return;
        }
        if (volumeFadeTimer != null)
            volumeFadeTimer.cancel();
        if (mediaPlayer != null)
            mediaPlayer.setVolume(0, 0);

        // The fade runs 3000 ms, ticking every 300 ms and adding 0.1 per tick up to the target;
        // onFinish then sets the exact target. Example: a target of 0.5 is reached after five
        // ticks and stays capped until the end.
        volumeFadeTimer = new CountDownTimer(3000, 300) {
            float vol_l = 0;
            float vol_r = 0;

            @Override
            public void onTick(long millisUntilFinished) {
                if (mediaPlayer != null) {
                    vol_l = (float) (vol_l + 0.1);
                    vol_r = (float) (vol_r + 0.1);
                    // cap each channel at its configured volume
                    if (vol_l > vl)
                        vol_l = vl;
                    if (vol_r > vr)
                        vol_r = vr;
                    mediaPlayer.setVolume(vol_l, vol_r);
                }
            }

            @Override
            public void onFinish() {
                if (mediaPlayer != null)
                    mediaPlayer.setVolume(vl, vr);
            }
        }.start();
    }

    /**
     * Two independent limits, finished items and a wall-clock deadline; either pauses playback,
     * clears all sleep state and shows a toast. Because the first check clears sleepUntil, the
     * second cannot fire again in the same call.
     */
    private void checkSleepTimer() {
        if (!sleepTimerActive)
            return;
        if (sleepCount != 0 && playedCount >= sleepCount) {
            pausePlayback();
            playedCount = 0;
            stopRequested = true;
            sleepTimerActive = false;
            sleepUntil = 0;
            sleepCount = 0;
            showToast(getString(R.string.sleepMode));
        }
        if (sleepUntil != 0 && System.currentTimeMillis() >= sleepUntil) {
            pausePlayback();
            playedCount = 0;
            stopRequested = true;
            sleepTimerActive = false;
            sleepUntil = 0;
            sleepCount = 0;
            showToast(getString(R.string.sleepMode));
        }
    }

    /**
     * Runs on the main thread from the update task. It updates the time, toggles the play or pause
     * icon, and fills in the title and thumbnail from the current row, then either reposts the
     * notification or, when forced or when the player screen is visible, removes it from the
     * foreground.
     */
    private void refreshNotification(boolean force) {
        if (!prepared)
            return;
        updateNotification();
        Cursor cursor = null;
        if (audioMode) {
            cursor = queryAudio();
        } else {
            cursor = queryVideoById(getVideoId(currentUri.toString()));
        }
        try {
                if (notificationShown) {
                    // Toggle play/pause button
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        notificationViews.setImageViewResource(R.id.noti_play, R.drawable.ic_pause_circle_outline_white_36dp);
                    } else {
                        notificationViews.setImageViewResource(R.id.noti_play, R.drawable.ic_play_circle_outline_white_36dp);
                    }
                    // Replace notification album art
                    if (cursor != null && cursor.getCount() == 1 && !AMPlayerCore.audioMode) {
                        cursor.moveToFirst();
                        currentTitle = cursor.getString(2);
                        notificationViews.setTextViewText(R.id.noti_title, currentTitle);
                        Bitmap tempBitmap = null;
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 2;
                        tempBitmap = BitmapFactory.decodeFile(cursor.getString(8), options);
                        if (tempBitmap != null)
                            tempBitmap = Bitmap.createScaledBitmap(tempBitmap, Math.round(tempBitmap.getWidth() * 0.5f), Math.round(tempBitmap.getHeight() * 0.5f), false);
                        notificationViews.setImageViewBitmap(R.id.noti_thumb, tempBitmap);
                        // onClick listener for the notification
                        Intent intent = new Intent(this, AMPlayerUI.class);
                        intent.setData(currentUri);
                        intent.putExtra(getString(R.string._mode), AMPlayerUI.playbackMode);
                        PendingIntent p = PendingIntent.getActivity(this, 0, intent, 0);
                        notification.contentIntent = p;
                    } else if (AMPlayerCore.audioMode && cursor != null && cursor.getCount() == 1) {
                        cursor.moveToFirst();
                        currentTitle = cursor.getString(1);
                        notificationViews.setTextViewText(R.id.noti_title, currentTitle);
                        Bitmap tempBitmap = null;
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 2;
                        // music
                        if (cursor.getInt(4) == 1) {
                            mediaType = MediaType.audio;
                            // A timestamp can't equal any real path, so the next video item will
                            // always report its thumbnail.
                            lastThumbPath = "" + System.currentTimeMillis();
                            final long newAlbumID = cursor.getLong(2);
                            if (albumId != newAlbumID) {
                                albumId = newAlbumID;
                                notifyMediaInfo();
                            }
                            try {
                                final Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
                                ParcelFileDescriptor pfd = this.getContentResolver().openFileDescriptor(uri, "r");
                                if (pfd != null) {
                                    FileDescriptor fd = pfd.getFileDescriptor();
                                    tempBitmap = BitmapFactory.decodeFileDescriptor(fd);
                                    pfd.close();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        //video
                        else {
                            mediaType = MediaType.video;
                            albumId = -1;
                            String thumbPath = getThumbnail(cursor.getString(0));
                            options.inSampleSize = 2;
                            tempBitmap = BitmapFactory.decodeFile(thumbPath, options);
                            if (!lastThumbPath.equals(thumbPath)) {
                                lastThumbPath = thumbPath;
                                notifyMediaInfo();
                            }
                        }
                        if (tempBitmap != null)
                            tempBitmap = Bitmap.createScaledBitmap(tempBitmap, Math.round(tempBitmap.getWidth() * 0.5f), Math.round(tempBitmap.getHeight() * 0.5f), false);
                        notificationViews.setImageViewBitmap(R.id.noti_thumb, tempBitmap);
                        Intent intent = new Intent(this, MusicUI.class);
                        PendingIntent p = PendingIntent.getActivity(this, 0, intent, 0);
                        notification.contentIntent = p;
                    } else {
                        currentTitle = getString(R.string.unableToFetchData);
                        if (currentUri != null)
                            currentTitle = currentUri.toString();
                        notificationViews.setTextViewText(R.id.noti_title, currentTitle);
                        notificationViews.setImageViewResource(R.id.noti_thumb, R.drawable.film_strip);
                    }
                    if (!force && !AMPlayerUI.activityResumed) {
                        notificationManager.notify(1, notification);
                    } else {
                        stopForeground(true);
                        notificationShown = false;
                    }
                }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        if (cursor != null)
            cursor.close();
    }

    /**
     * Refreshes only the time text, and only while playing, then reposts the existing
     * notification; the ticker calls this about every five seconds.
     */
    private void updateNotification() {
        if (!prepared)
            return;
        try {
            if (mediaPlayer != null) {
                if (notificationShown && notificationViews != null) {
                    if (mediaPlayer.isPlaying())
                        notificationViews.setTextViewText(R.id.noti_time, formatTime(mediaPlayer.getCurrentPosition()) + " / " + formatTime(mediaPlayer.getDuration()));
                    notificationManager.notify(1, notification);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pads each part to two digits and drops the hours when they are zero: 65000 ms gives "01:05"
     * and 3725000 ms gives "01:02:05". The second padding pass changes nothing, since each value
     * is already at least two digits after the first.
     */
    private String formatTime(int milliSeconds) {
        long sec = milliSeconds / 1000;
        String secStr = Integer.toString((int) (sec % 60));
        String minStr = Integer.toString((int) ((sec % 3600) / 60));
        String hrStr = Integer.toString((int) (sec / 3600));
        for (int i = 0; i < 2; i++) {
            if (secStr.length() < 2) {
                secStr = "0" + secStr;
            }
            if (minStr.length() < 2) {
                minStr = "0" + minStr;
            }
            if (hrStr.length() < 2) {
                hrStr = "0" + hrStr;
            }
        }
        if (sec / 3600 == 0) {
            return minStr + ":" + secStr;
        } else {
            return hrStr + ":" + minStr + ":" + secStr;
        }
    }

    private void abandonFocus() {
        // Gives up the focus taken in requestAudioFocus, so the listener stops receiving changes.
        audioManager.abandonAudioFocus(audioListener);
    }

    /**
     * Clears the saved position, track choices and subtitle path for the current video's row on a
     * background task, and zeroes lastPosition so a later save doesn't write the old value back.
     */
    private void resetSavedPosition() {
        if (database == null && AMPlayerCore.audioMode) {
            return;
        }
        prepared = false;
        ContentValues values = new ContentValues();
        values.put("position", 0);
        values.put("audio_track", -1);
        values.put("subtitle_track", -1);
        values.put("srt_path", 0);
        String s = findVideoPath(currentUri.toString());
        lastPosition = 0;
        try {
            new DatabaseTask(this, "Videos", values, "path =?;", new String[]{s}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showToast(String s) {
        // Shows the message with the app's own toast layout instead of the standard text toast.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.toast_layout, new LinearLayout(this), false);
        TextView message = layout.findViewById(R.id.toast_txt);
        message.setText(s);
        Toast toast = new Toast(this);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Tells the UI to refresh and close, drops the foreground notification and releases resources;
     * the service itself keeps running until stopped.
     */
    private void shutdown() {
        broadcastEvent(getString(R.string._coreEventMediaChanged));
        broadcastEvent(getString(R.string._coreEventKillUI));
        stopForeground(true);
        notificationShown = false;
        releaseResources();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        int repeatMode;
        // With reset, a saved position of 3500 ms or more is written back as 0, so the finished
        // video opens from the start next time.
        savePosition(true);

        // Completions count toward the sleep limit only while the timer is active; a limit reached
        // here pauses playback and sets stopRequested, so the return below ends the chain.
        if (sleepTimerActive) {
            playedCount++;
            checkSleepTimer();
        } else
            playedCount = 0;
        repeatMode = getRepeatMode();
        broadcastEvent(getString(R.string._coreEventplaybackComplete));
        if (stopRequested) {
            return;
        }
        // Repeat-one skips straight to restarting the item. Other modes try the next item; if none
        // is found, only repeat mode 2 falls through to restart the current item, and every other
        // mode shuts down.
        if (repeatMode != 1) {
            if (playNext()) {
                return;
            }
            if (repeatMode != 2) {
                shutdown();
                return;
            }
        }
        mp.seekTo(0);
        mp.start();
        incrementPlayCount();
        broadcastEvent(getString(R.string._animateRewind));
    }

    public enum MediaType {audio, video}

    /**
     * The background step does nothing but return, so the task serves only to run
     * refreshNotification later on the main thread. A cancelled task never reaches onPostExecute,
     * which is how startUpdateTask drops a pending refresh.
     */
    private class NotificationUpdateTask extends AsyncTask<String, Void, String> {
        boolean refresh;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... strings) {
            if (isCancelled()) {
                return null;
            }
            return "Executed";
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(String result) {
            // on the main thread, where the player, the views and the state are used
            refreshNotification(refresh);
        }

        /**
         * refresh is passed on as refreshNotification's force flag.
         */
        private void start(boolean refresh) {
            this.refresh = refresh;
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Only videos are saved, and only when the sampled position is at least 3500 ms; below that
     * nothing is written, so an earlier stored position stays. With reset the stored value and
     * lastPosition become 0.
     */
    private void savePosition(boolean reset) {
        String sql;
        String[] args;
        int pos = lastPosition;
        if (pos >= 3500 && !audioMode) {
            if (reset) {
                pos = 0;
                lastPosition = pos;
            }
            sql = "UPDATE Videos SET position = ? WHERE path = ?;";
            args = new String[]{String.valueOf(pos), findVideoPath(currentUri.toString())};
            executeSql(sql, args);
        }
    }

    private void executeSql(String sql, String[] args) {
        // Runs the statement on the thread-pool executor, so several writes may run at the same
        // time.
        new DatabaseTask(this, sql, args).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The position is saved before lastPosition is zeroed, and in music mode the play queue is
     * emptied. The player is stopped, reset, released and nulled, so the next start builds a fresh
     * player and fresh effects.
     */
    private void releaseResources() {
        sleepTimerActive = false;
        playedCount = 0;
        try {
            unregisterReceiver(notificationReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (AMPlayerCore.audioMode)
            new DatabaseTask(this, "DELETE FROM Queue").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        savePosition(false);
        abandonFocus();
        handler.removeCallbacks(tickRunnable);
        lastPosition = 0;
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (bassBoost != null) {
            bassBoost.release();
            bassBoost = null;
        }
        if (virtualizer != null) {
            virtualizer.release();
            virtualizer = null;
        }
        if (equalizer != null) {
            equalizer.release();
            equalizer = null;
        }
        try {
            if (wifiLock.isHeld())
                wifiLock.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // once a second: sleep timer, notification time and position tracking
    private void startPositionTicker() {
        // Removing the old runnable first keeps a single ticker chain; the first run comes after
        // 10 ms and each run schedules the next one 1000 ms later.
        handler.removeCallbacks(tickRunnable);
        tickRunnable = new Runnable() {
            @Override
            public void run() {
                if (System.currentTimeMillis() - lastTickTime > 5000) {
                    checkSleepTimer();
                    updateNotification();
                    lastTickTime = System.currentTimeMillis();
                }
                // A player found playing while stopRequested is reloaded through restartPlayer;
                // with stopRequested still set, the fresh prepare ends paused.
                if (mediaPlayer != null && mediaPlayer.isPlaying() && stopRequested) {
                    restartPlayer();
                } else {
                    if (mediaPlayer != null && mediaPlayer.isPlaying())
                        lastPosition = mediaPlayer.getCurrentPosition();
                }
                handler.postDelayed(tickRunnable, 1000);
            }
        };
        handler.postDelayed(tickRunnable, 10);
    }

    /**
     * The position is saved first, because reset discards the player's state and startPlayback
     * prepares the current URI again.
     */
    private void restartPlayer() {
        savePosition(false);
        mediaPlayer.reset();
        startPlayback();
    }

    /**
     * Only the newest refresh request survives, since the earlier task is cancelled before it can
     * post.
     */
    private void startUpdateTask(boolean refresh) {
        if (updateTask != null) {
            updateTask.cancel(true);
            updateTask = null;
        }
        updateTask = new NotificationUpdateTask();
        updateTask.start(refresh);
    }
}
