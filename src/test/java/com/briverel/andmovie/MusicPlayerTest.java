/*
 * Robolectric tests that drive the AMPlayerCore music service through play, queue walking, repeat
 * modes, the sleep timer, notification buttons, cover art, closing, audio focus and headset keys.
 * Each test starts from setUp: it resets the player statics, installs a fake MediaStore, writes
 * three tracks, runs the app's scan, and queues them as Alpha, Beta, Gamma. A local broadcast
 * receiver collects the event type of every core broadcast into events. Because the service and
 * the tests share state only through AMPlayerCore statics, play sets those statics before starting
 * the service. The await helper then polls the main looper until background work has landed.
 */
package com.briverel.andmovie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.briverel.andmovie.activities_and_services.AMPlayerCore;
import com.briverel.andmovie.activities_and_services.AMPlayerUI;
import com.briverel.andmovie.activities_and_services.MusicUI;
import com.briverel.andmovie.activities_and_services.NowPlaying;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Tests are not isolated by the framework alone: AMPlayerCore keeps its state in statics, so
 * resetPlayer runs both before and after each test.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {

    /**
     * Only PLAY is kept as a constant; the other service actions are written inline at each call.
     */
    static final String PLAY = "com.briverel.andmovie.action.PLAY";
    /**
     * The same length is given to ShadowMediaPlayer and to the MediaStore duration column, and
     * playToTheEnd subtracts the current position from it to reach the end of a track.
     */
    static final int TRACK_MS = 60000;

    private Application app;
    private FakeMediaStore store;
    /**
     * Event types in arrival order, kept for the whole test; assertions only use contains, so the
     * order and any duplicates are not checked.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * File paths returned by track, used both as the player's URI string and as the key for Audios
     * lookups.
     */
    private String alpha, beta, gamma;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        store = setUpLibrary(app);
        // Registered before the scan and the first play, so events broadcast during setUp are
        // recorded as well.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getStringExtra(app.getString(R.string._eventType)));
            }
        }, new IntentFilter(app.getString(R.string._broadcasterName)));
        // Alpha and Gamma share album 1 and Beta is on album 2, so moving from Alpha to Beta
        // changes the album; the artwork test relies on that.
        alpha = track(store, "Alpha", 1);
        beta = track(store, "Beta", 2);
        gamma = track(store, "Gamma", 1);
        // Queue order by title is Alpha, Beta, Gamma, which is the order the next, previous and
        // end-of-track assertions walk.
        scanAndQueue(app);
    }

    // ---- shared with MusicScreensTest: the library as the app fills it, and the player as the app starts it ----

    /** Fresh app state (the app keeps it in statics), storage granted and mounted, and a MediaStore. */
    static FakeMediaStore setUpLibrary(Application app) throws Exception {
        // Granted and mounted so the test can create files under the external storage directory.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Clearing the singleton makes the next getInstance build a database for this test's
        // application instead of reusing the previous test's one.
        java.lang.reflect.Field helper = MediaDatabaseHelper.class.getDeclaredField("instance");
        helper.setAccessible(true);
        helper.set(null, null);
        // FileProvider keeps the roots of the first test's storage folder
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // The player statics are reset before the fake store is installed, so nothing left running
        // from an earlier test sees the new library.
        resetPlayer();
        return FakeMediaStore.install();
    }

    /** The player's statics as a fresh start of the app has them (they outlive a test). */
    @After
    public void tearDown() {
        resetPlayer();
    }

    /**
     * Also called from setUp through setUpLibrary, so a test starts clean even if a previous one
     * failed before tearDown.
     */
    static void resetPlayer() {
        // Released before the reference is dropped, so a player left by a failed test does not
        // keep running.
        if (AMPlayerCore.mediaPlayer != null)
            AMPlayerCore.mediaPlayer.release();
        AMPlayerCore.mediaPlayer = null;
        AMPlayerCore.audioMode = false;
        // An empty URI rather than null, because awaitPlaying calls currentUri.toString() without
        // a null check.
        AMPlayerCore.currentUri = Uri.parse("");
        AMPlayerCore.prepared = false;
        AMPlayerCore.stopRequested = false;
        AMPlayerCore.notificationShown = false;
        AMPlayerCore.sleepTimerActive = false;
        AMPlayerCore.sleepCount = 0;
        AMPlayerCore.sleepUntil = 0;
        AMPlayerCore.playedCount = 0;
        AMPlayerCore.albumId = 0;
        AMPlayerCore.equalizer = null;
        AMPlayerCore.bassBoost = null;
        AMPlayerCore.virtualizer = null;
        AMPlayerUI.activityResumed = false;
    }

    /** A music file on the external storage, known to the MediaStore and to the player. */
    static String track(FakeMediaStore store, String title, long albumId) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Music");
        dir.mkdirs();
        File file = new File(dir, title + ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The bytes are only there so the file exists; playback duration comes from the media
            // info registered below for this path.
            out.write(new byte[64]);
        }
        // Duration 60000 ms and a preparation delay of 0, so prepare completes as soon as the
        // looper runs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        // Only album_id differs in kind between tracks; date_added, size and artist are the same
        // for all three.
        store.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data", file.getPath(), "title", title, "album", "Album" + albumId,
                "artist", "Artist", "date_added", 1000L, "duration", (long) TRACK_MS, "_size", 2048L, "album_id", albumId);
        return file.getPath();
    }

    /** An album cover in the MediaStore (content://media/external/audio/albumart/<id>), as a PNG of the given width. */
    static void albumArt(FakeMediaStore store, int width) throws Exception {
        // The width is in the file name, so the two covers of the artwork test do not overwrite
        // each other.
        File file = new File(Environment.getExternalStorageDirectory(), "art" + width + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A square image whose width alone identifies the cover; bitmapWidth reads it back.
            Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        store.add(Uri.parse("content://media/external/audio/albumart"), "_data", file.getPath());
    }

    static int bitmapWidth(ImageView view) {
        Drawable d = view.getDrawable();
        // Returns -1 when there is no bitmap yet, so an await condition stays false instead of
        // throwing while the image loads.
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
    }

    /** Runs the main looper until the condition holds (background tasks of the app run on real threads). */
    static void await(Callable<Boolean> condition) throws Exception {
        // At most 300 rounds with a 20 ms sleep, roughly six seconds of real time plus idling,
        // before the test fails.
        for (int i = 0; i < 300; i++) {
            // Idling first runs the main-looper tasks that background threads have posted, so
            // their results are visible to the check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** The library scan as the app runs it, then the whole library in the queue, sorted by title. */
    static void scanAndQueue(Application app) throws Exception {
        new AudioScanner(app, false).scan();
        // The scan finishes on another thread; the queue is built only after the flag drops, so
        // all three tracks are in Audios.
        await(() -> !AMPlayerCore.scanningAudio);
        new MediaQueueManager(app, "songs", "", null, false).enqueueSilently();
        // Exactly three rows are expected, one per track written in setUp.
        await(() -> count(app, "Queue") == 3);
    }

    static int count(Context app, String table) {
        // Counts every row of the table with no selection.
        Cursor c = MediaDatabaseHelper.getInstance(app).getWritableDatabase().query(table, null, null, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** Plays a queued track as the music screens do: the statics, then the PLAY action. */
    static ServiceController<AMPlayerCore> play(Application app, String path, String title) throws Exception {
        // The intent below carries only the action, so the track reaches the service solely
        // through these statics, which must be set first.
        AMPlayerCore.audioMode = true;
        AMPlayerCore.stopRequested = false;
        AMPlayerCore.currentUri = Uri.parse(path);
        AMPlayerCore.currentTitle = title;
        Intent intent = new Intent(app, AMPlayerCore.class).setAction(PLAY);
        // The first command uses start id 1; later actions from action and deliver use 2.
        ServiceController<AMPlayerCore> service = Robolectric.buildService(AMPlayerCore.class, intent).create().startCommand(0, 1);
        awaitPlaying(path);
        return service;
    }

    static void awaitPlaying(String path) throws Exception {
        // The short-circuit keeps isPlaying from being called until the URI matches and the
        // prepared flag is set.
        await(() -> AMPlayerCore.currentUri.toString().equals(path) && AMPlayerCore.prepared
                && AMPlayerCore.mediaPlayer.isPlaying());
    }

    /** Hands the actions the screens sent with startService to the running service. */
    static void deliver(Application app, ServiceController<AMPlayerCore> service) {
        Intent intent;
        // Robolectric only records startService calls, so every recorded intent is drained in
        // order and passed to the running service by hand.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.withIntent(intent).startCommand(0, 2);
        }
    }

    private void action(ServiceController<AMPlayerCore> service, String action) {
        // Sends the action as a start command straight to the service, without going through
        // startService.
        service.withIntent(new Intent(app, AMPlayerCore.class).setAction(action)).startCommand(0, 2);
    }

    private void playToTheEnd() {
        // Advances the looper clock by the remaining time. For example, at a position of 1500 ms
        // it idles 58500 ms, so the completion callback fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS - AMPlayerCore.mediaPlayer.getCurrentPosition()));
    }

    private Notification notification() {
        // Id 1 is the id the service's notification is looked up under; the result is null when
        // none is posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    private View notificationView() {
        // Inflates the RemoteViews into a throwaway parent so its text and click listeners can be
        // read and triggered.
        return notification().contentView.apply(app, new FrameLayout(app));
    }

    private long column(String column, String path) {
        Cursor c = MediaDatabaseHelper.getInstance(app).getWritableDatabase().query("Audios", new String[]{column},
                "path = ?", new String[]{path}, null, null, null);
        // The moveToFirst result is not checked, so callers must ask only for paths that have an
        // Audios row.
        c.moveToFirst();
        long value = c.getLong(0);
        c.close();
        return value;
    }

    // ---- 1. play ----
    @Test
    public void playPreparesPlaysCountsAndNotifies() throws Exception {
        ServiceController<AMPlayerCore> service = play(app, alpha, "Alpha");
        assertTrue(events.contains(app.getString(R.string._coreEventMediaChanged)));
        // Play count and last-played time are written asynchronously, hence the await rather than
        // a direct assertion.
        await(() -> column("play_count", alpha) == 1 && column("last_played", alpha) > 0);
        await(() -> notification() != null
                && "Alpha".equals(((TextView) notificationView().findViewById(R.id.noti_title)).getText().toString()));
        assertTrue((notification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
        View view = notificationView();
        // Each of the four notification buttons must be wired to a click handler.
        for (int id : new int[]{R.id.noti_play, R.id.noti_ff, R.id.noti_rew, R.id.noti_close})
            assertTrue(view.findViewById(id).hasOnClickListeners());

        // a track the player fails on after a second: the error is reported and the next track plays
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0);
        // Overrides Beta's media info from setUp: playback reports an unknown error 1000 ms in.
        broken.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(beta), broken);
        action(service, "com.briverel.andmovie.action.PLAYNEXT");
        awaitPlaying(beta);
        // Two seconds of playback pass the scheduled error, after which the service must report it
        // and move on to Gamma.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        awaitPlaying(gamma);
        assertTrue(events.contains(app.getString(R.string._coreEventPlayerError)));
    }

    // ---- 2. queue ----
    @Test
    public void nextPreviousAndTheEndOfATrackWalkTheQueue() throws Exception {
        ServiceController<AMPlayerCore> service = play(app, alpha, "Alpha");
        // Alpha to Beta and back, following title order in the queue.
        action(service, "com.briverel.andmovie.action.PLAYNEXT");
        awaitPlaying(beta);
        action(service, "com.briverel.andmovie.action.PLAYPREVIOUS");
        awaitPlaying(alpha);
        // A natural end of Alpha advances to Beta and updates the title static too.
        playToTheEnd();
        awaitPlaying(beta);
        assertEquals("Beta", AMPlayerCore.currentTitle);

        // one-click rewind: "previous" after 3.5 s restarts the track
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string._prefs_key_oneClickRewMusic), true).commit();
        // Five seconds of playback puts Beta past the 3.5 s mark. Previous must therefore restart
        // Beta rather than go back to Alpha, and the position under 1000 ms shows the restart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        action(service, "com.briverel.andmovie.action.PLAYPREVIOUS");
        assertEquals(beta, AMPlayerCore.currentUri.toString());
        assertTrue(AMPlayerCore.mediaPlayer.getCurrentPosition() < 1000);
    }

    // ---- 3. repeat ----
    @Test
    public void repeatButtonCyclesAndTheServiceFollowsIt() throws Exception {
        // Gamma is last in the queue, so the end of the track shows how each repeat mode treats
        // the queue's end.
        ServiceController<AMPlayerCore> service = play(app, gamma, "Gamma");
        MusicUI ui = Robolectric.buildActivity(MusicUI.class).setup().get();
        String key = app.getString(R.string._prefs_key_repeat_music);
        View repeat = ui.findViewById(R.id.repeat_btn);

        // Each click advances the stored mode by one, from 0 through 3 and back to 0. Mode 1
        // replays Gamma itself, shown by a second play count.
        repeat.performClick();
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt(key, 0));
        playToTheEnd();
        awaitPlaying(gamma);
        await(() -> column("play_count", gamma) == 2);

        // Mode 2 wraps from the last track to the first, Alpha.
        repeat.performClick();
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt(key, 0));
        playToTheEnd();
        awaitPlaying(alpha);

        // In mode 3 the test only checks that some track plays and that the shuffle animation
        // event was broadcast, not which track.
        repeat.performClick();
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app).getInt(key, 0));
        playToTheEnd();
        await(() -> AMPlayerCore.prepared && AMPlayerCore.mediaPlayer.isPlaying());
        assertTrue(events.contains(app.getString(R.string._animateShuffle)));

        // Mode 0: the URI is set before PLAY because the service reads it from the static, and
        // ending the last track with no repeat releases the player.
        repeat.performClick();
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt(key, 0));
        AMPlayerCore.currentUri = Uri.parse(gamma);
        action(service, PLAY);
        awaitPlaying(gamma);
        playToTheEnd();
        assertNull(AMPlayerCore.mediaPlayer);
    }

    // ---- 4. sleep timer ----
    @Test
    public void sleepTimerPausesAfterTracksOrAtTheTime() throws Exception {
        ServiceController<AMPlayerCore> service = play(app, alpha, "Alpha");
        // A count of one pauses playback at the end of the current track instead of advancing,
        // then clears the timer flags.
        AMPlayerCore.sleepTimerActive = true;
        AMPlayerCore.sleepCount = 1;
        playToTheEnd();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AMPlayerCore.mediaPlayer.isPlaying());
        assertEquals(alpha, AMPlayerCore.currentUri.toString());
        assertFalse(AMPlayerCore.sleepTimerActive);
        assertEquals(0, AMPlayerCore.sleepCount);
        assertEquals(app.getString(R.string.sleepMode),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_txt)).getText().toString());

        // The pause keeps the player, so toggling resumes the same track.
        action(service, "com.briverel.andmovie.action.TOGGLE");
        assertTrue(AMPlayerCore.mediaPlayer.isPlaying());
        AMPlayerCore.sleepTimerActive = true;
        // The timed mode compares against the wall clock, so sleepUntil is set from
        // System.currentTimeMillis and real time has to pass.
        AMPlayerCore.sleepUntil = System.currentTimeMillis() + 1000;
        Thread.sleep(5500); // the service looks at the (wall) clock every 5 s
        // Idling afterwards runs what the service posted to the main looper once the wall-clock
        // time had passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(AMPlayerCore.mediaPlayer.isPlaying());
        assertFalse(AMPlayerCore.sleepTimerActive);
        assertEquals(0, AMPlayerCore.sleepUntil);
    }

    // ---- 5. notification ----
    @Test
    public void notificationButtonsActOnTheServiceAndItOpensMusicUI() throws Exception {
        ServiceController<AMPlayerCore> service = play(app, alpha, "Alpha");
        // The content intent must open MusicUI; it is awaited because the notification is built
        // after playback starts.
        await(() -> notification() != null && notification().contentIntent != null
                && MusicUI.class.getName().equals(shadowOf(notification().contentIntent).getSavedIntent().getComponent().getClassName()));

        // The play button toggles: a first click pauses and a second resumes, each after the
        // looper runs the click's work.
        notificationView().findViewById(R.id.noti_play).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AMPlayerCore.mediaPlayer.isPlaying());
        notificationView().findViewById(R.id.noti_play).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AMPlayerCore.mediaPlayer.isPlaying());

        // Forward and rewind step through the queue: Alpha, Beta, Gamma, then back to Beta.
        notificationView().findViewById(R.id.noti_ff).performClick();
        awaitPlaying(beta);
        notificationView().findViewById(R.id.noti_ff).performClick();
        awaitPlaying(gamma);
        notificationView().findViewById(R.id.noti_rew).performClick();
        awaitPlaying(beta);

        // Close releases and clears the player.
        notificationView().findViewById(R.id.noti_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(AMPlayerCore.mediaPlayer);
    }

    // ---- 10. artwork ----
    @Test
    public void attachedScreensShowTheCoverAndFollowTheNextTrack() throws Exception {
        // Covers of width 10 and 20; the widths seen in the views tell which one is shown.
        albumArt(store, 10);
        albumArt(store, 20);
        ServiceController<AMPlayerCore> service = play(app, alpha, "Alpha");
        NowPlaying screen = Robolectric.buildActivity(NowPlaying.class).setup().get();
        ImageView cover = screen.findViewById(R.id.cover_small);
        ImageView background = screen.findViewById(R.id.bg_img);
        // The small cover and the background must both show the current track's cover.
        await(() -> bitmapWidth(cover) == 10 && bitmapWidth(background) == 10);

        action(service, "com.briverel.andmovie.action.PLAYNEXT");
        awaitPlaying(beta);
        // After the track changes, the already-open screen updates both images without being
        // recreated.
        await(() -> bitmapWidth(cover) == 20 && bitmapWidth(background) == 20);
    }

    // ---- 11. close ----
    @Test
    public void longPressOnPlayClosesEverything() throws Exception {
        ServiceController<AMPlayerCore> service = play(app, alpha, "Alpha");
        await(() -> notification() != null);
        NowPlaying screen = Robolectric.buildActivity(NowPlaying.class).setup().get();
        // The long click sends its request with startService, so deliver must hand it to the
        // service before the effects are checked.
        screen.findViewById(R.id.play).performLongClick();
        deliver(app, service);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(AMPlayerCore.mediaPlayer);
        // Closing removes the player, cancels the notification and finishes the screen. The queue
        // is emptied asynchronously, hence the await.
        assertNull(notification());
        assertTrue(screen.isFinishing());
        await(() -> count(app, "Queue") == 0);
    }

    // ---- 12. focus, noisy, headset button ----
    @Test
    public void focusLossAndUnpluggingPauseTheHeadsetButtonToggles() throws Exception {
        ServiceController<AMPlayerCore> service = play(app, alpha, "Alpha");
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The listener is taken from the service's own focus request, so these calls reach the
        // service directly.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(AMPlayerCore.mediaPlayer.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(AMPlayerCore.mediaPlayer.isPlaying());

        // The noisy broadcast pauses playback; the focus gain earlier had resumed it.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AMPlayerCore.mediaPlayer.isPlaying());

        NowPlaying screen = Robolectric.buildActivity(NowPlaying.class).setup().get();
        // The headset hook key on the screen is turned into a startService request, which deliver
        // passes on so playback resumes.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        deliver(app, service);
        assertTrue(AMPlayerCore.mediaPlayer.isPlaying());
    }
}
