/*
 * Robolectric tests that open the AMPlayerUI activity with a mode and a video URI and check what
 * the AMPlayerCore service does with it: playback and pause, the next and previous playlist for
 * each mode, seeking, the resume prompt, start points, the background notification, subtitle and
 * audio tracks, scale modes and the controls lock. setUp builds a six-video library on disk, scans
 * it into the app database and resets the static state that AMPlayerCore, AMPlayerUI and
 * ShadowTrackPlayer keep between tests. Each test calls play() first, then drives the UI. Between
 * steps it uses settle() or elapse(), which deliver the service starts the activity issued. The
 * app writes the database in the background, so tests poll it through awaitColumn.
 */
package com.briverel.andmovie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.briverel.andmovie.activities_and_services.AMPlayerCore;
import com.briverel.andmovie.activities_and_services.AMPlayerUI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Issue 5, jobs 1-9: the video player screen (AMPlayerUI) driving the AMPlayerCore service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoPlayerTest.ShadowTrackPlayer.class)
public class VideoPlayerTest {

    /** The media engine: Robolectric's player, plus the size and the tracks a real file would report. */
    @Implements(MediaPlayer.class)
    public static class ShadowTrackPlayer extends ShadowMediaPlayer {
        /**
         * Static, so values set before play() apply to whichever player the service creates. setUp
         * puts them back to 640 by 360, and the aspect and orientation tests change them before
         * opening the player.
         */
        static int width, height;
        /**
         * One entry per addTimedTextSource call on this player instance. Each entry adds one
         * timed-text track after the three fixed tracks in getTrackInfo.
         */
        final List<String> timedText = new ArrayList<>();
        /**
         * Stays -1 until the app calls selectTrack. Tests read it through engine().
         */
        int selected = -1;
        /**
         * Or-ed in isPlaying, so once any call comes from a thread other than the main looper's it
         * stays true until a test sets it back to false.
         */
        static boolean offMainThread;

        @Implementation protected boolean isPlaying() {
            offMainThread |= Looper.myLooper() != Looper.getMainLooper();
            return super.isPlaying();
        }

        @Implementation protected int getVideoWidth() { return width; }

        @Implementation protected int getVideoHeight() { return height; }

        @Implementation protected void addTimedTextSource(String path, String mimeType) { timedText.add(path); }

        @Implementation protected void selectTrack(int index) { selected = index; }

        /**
         * Track list with a fixed layout: index 0 is video, indexes 1 and 2 are audio, and
         * timed-text tracks follow from index 3. For example, after one subtitle is added the
         * array has four entries and the subtitle is index 3, which the subtitle test expects
         * selectTrack to receive.
         */
        @Implementation protected MediaPlayer.TrackInfo[] getTrackInfo() {
            List<MediaPlayer.TrackInfo> tracks = new ArrayList<>();
            tracks.add(track(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO));
            tracks.add(track(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO));
            tracks.add(track(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO));
            for (String ignored : timedText) tracks.add(track(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT));
            return tracks.toArray(new MediaPlayer.TrackInfo[0]);
        }

        /**
         * TrackInfo has no public constructor, so it is built by reflection with the track type
         * and an empty MediaFormat.
         */
        private static MediaPlayer.TrackInfo track(int type) {
            return ReflectionHelpers.callConstructor(MediaPlayer.TrackInfo.class,
                    ClassParameter.from(int.class, type), ClassParameter.from(MediaFormat.class, new MediaFormat()));
        }
    }

    private Application app;
    private SQLiteDatabase db;
    private File root;
    private ActivityController<AMPlayerUI> ui;
    /**
     * Stays null until settle() sees the first service start, and becomes null again when the
     * service stops itself.
     */
    private ServiceController<AMPlayerCore> core;
    /**
     * Incremented for each startCommand, so every delivered start gets a new id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Granted up front so the player and the scanner can read the files this setup writes
        // under external storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the device's battery state, which Android always holds as a sticky broadcast
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Clearing the singleton makes getInstance build a new helper for this test's application,
        // instead of reusing one tied to an earlier test.
        ReflectionHelpers.setStaticField(MediaDatabaseHelper.class, "instance", null);
        // These statics outlive a single test in the same JVM, so they are reset to a neutral
        // state before any player starts.
        AMPlayerCore.currentUri = Uri.parse("");
        AMPlayerCore.lastResumedPath = "";
        AMPlayerCore.scanningVideo = false;
        ShadowTrackPlayer.width = 640;
        ShadowTrackPlayer.height = 360;
        db = MediaDatabaseHelper.getInstance(app).getWritableDatabase();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        root = Environment.getExternalStorageDirectory();
        // The videos are registered in the store that FakeMediaStore.install returns, and the
        // scanner reads them from there.
        FakeMediaStore store = FakeMediaStore.install();
        // library order (date DESC): Alpha, Charlie, Bravo, Echo; Delta and Golf are hidden below
        addVideo(store, "Movies/a.mp4", "Alpha", 50);
        addVideo(store, "Movies/b.mp4", "Bravo", 40);
        addVideo(store, "Clips/c.mp4", "Charlie", 45);
        addVideo(store, "Clips/e.mp4", "Echo", 35);
        addVideo(store, "Clips/d.mp4", "Delta", 25);
        addVideo(store, "Clips/g.mp4", "Golf", 15);
        // The scan fills the Videos table off the test thread. The loop polls for up to 250 rounds
        // of 20 ms, about five seconds, until all six rows exist, and the assert fails the test if
        // they do not.
        new MediaScanner(app).scan();
        for (int i = 0; i < 250 && count("SELECT COUNT(*) FROM Videos") < 6; i++) Thread.sleep(20);
        assertEquals(6, count("SELECT COUNT(*) FROM Videos"));
        // Marks the two oldest videos with visibility 1. They are left out of the home order in
        // the setup comment, and the hidden-mode case in the playlist test plays them as its own
        // list.
        db.execSQL("UPDATE Videos SET visibility = 1 WHERE title IN ('Delta', 'Golf')");
    }

    @After
    public void tearDown() {
        // The activity is torn down first so it can issue its final service commands. settle
        // delivers those commands before the service is destroyed. Tests that already called
        // close() left ui null.
        if (ui != null) ui.pause().stop().destroy();
        settle();
        if (core != null) core.destroy();
    }

    /**
     * Creates an empty file, registers a store row with its title, date, folder name and 640 by
     * 360 size, and gives the shadow player a 600000 ms media info for that path so it can prepare
     * it.
     */
    private void addVideo(FakeMediaStore store, String name, String title, long date) throws Exception {
        File file = new File(root, name);
        file.getParentFile().mkdirs();
        file.createNewFile();
        store.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data", file.getPath(), "title", title,
                "_size", 1000L, "datetaken", date, "duration", 600000L, "bucket_display_name",
                file.getParentFile().getName(), "width", 640L, "height", 360L);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    private String path(String name) {
        return new File(root, name).getPath();
    }

    /**
     * Returns the first column of the first row, or -1 when the query yields no row.
     */
    private long count(String sql, String... args) {
        try (Cursor c = db.rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    /** Waits for the app's background database write to give the column the expected value (null: any but "0"). */
    private String awaitColumn(String column, String path, String expected) throws InterruptedException {
        String value = null;
        for (int i = 0; i < 250; i++) {
            try (Cursor c = db.rawQuery("SELECT " + column + " FROM Videos WHERE path = ?", new String[]{path})) {
                value = c.moveToFirst() ? c.getString(0) : null;
            }
            // With a null expected value the loop waits for anything other than "0". If no read
            // matches within the five seconds, the last value read is returned, so the caller's
            // assert shows what the column actually held.
            if (expected == null ? !"0".equals(value) : expected.equals(value)) break;
            Thread.sleep(20);
        }
        return value;
    }

    /** Runs posted work and hands each service start the UI made to AMPlayerCore, as Android would. */
    private void settle() {
        // At most 50 rounds. Each round runs the main looper's ready tasks, then hands over one
        // pending service start. The loop returns as soon as no start is pending.
        for (int n = 0; n < 50; n++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) return;
            // The first pending intent builds and creates the service. Later intents reuse that
            // instance until it stops itself.
            if (core == null) core = Robolectric.buildService(AMPlayerCore.class, intent).create();
            core.withIntent(intent).startCommand(0, ++startId);
            // A service that called stopSelf is destroyed and forgotten, so the next start builds
            // a new one, as Android would.
            if (shadowOf(core.get()).isStoppedBySelf()) {
                core.destroy();
                core = null;
            }
        }
    }

    /**
     * The first settle makes sure pending starts reach the service before the clock moves. idleFor
     * then advances the main looper clock, running delayed tasks and advancing the shadow player's
     * position. The second settle delivers any starts those tasks made. For example, elapse(400)
     * moves playback forward by about 400 ms, as the lock test expects.
     */
    private void elapse(long millis) {
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /** Opens the player as VideoCardAdapter.playVideo does. */
    private AMPlayerUI play(int mode, String path, String query) {
        // Static flags from an earlier player are reset so the new activity starts as a fresh
        // launch.
        AMPlayerCore.stopRequested = false;
        AMPlayerUI.mediaLoaded = true;
        AMPlayerUI.currentMediaUri = "";
        // The mode extra holds the string value of the mode resource, not its id. The query extra
        // is only added when a test passes one, as in the search case.
        Intent intent = new Intent(app, AMPlayerUI.class).setData(Uri.parse(path))
                .putExtra(app.getString(R.string._mode), app.getString(mode));
        if (query != null) intent.putExtra(app.getString(R.string._query), query);
        // setup() takes the activity through create, start and resume, then settle delivers the
        // service starts made along the way.
        ui = Robolectric.buildActivity(AMPlayerUI.class, intent).setup();
        settle();
        return ui.get();
    }

    /**
     * Leaves ui null so tearDown does not run the lifecycle a second time.
     */
    private void close() {
        ui.pause().stop().destroy();
        ui = null;
        settle();
    }

    private String text(AMPlayerUI player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private String str(int id) {
        return app.getString(id);
    }

    /**
     * A down and an up 50 ms apart at height 200. Tests use x 10 for the left half and x 310 for
     * the right half, and two calls in a row make a double tap.
     */
    private void tap(AMPlayerUI player, float x) {
        long now = SystemClock.uptimeMillis();
        player.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 200, 0));
        player.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 200, 0));
        settle();
    }

    /** Opens the player's menu (menu button) and picks the item. */
    private void menu(AMPlayerUI player, int itemId) {
        player.findViewById(R.id.menuButton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The shadow's click listener is called directly with the menu item, so the popup never
        // has to be shown.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        settle();
    }

    /** Taps the row of the latest dialog's list that reads text. */
    private void pick(String text) {
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().equals(text)) {
                // performItemClick needs a row view, so one is built from the adapter for that
                // position.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                settle();
                return;
            }
        }
        // Fails with the missing text when no row matches exactly.
        throw new AssertionError(text + " is not listed");
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        settle();
    }

    private ShadowTrackPlayer engine() {
        // Reads the static player each time, so after the player is rebuilt it returns the new
        // player's shadow.
        return Shadow.extract(AMPlayerCore.mediaPlayer);
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Writes a stream row straight into Videos with isStream 1, visibility 0 and "0" for its
     * thumbnail and srt_path, then gives the URL a 60000 ms media info so the shadow player can
     * prepare it.
     */
    private void addStream(String url, String title, long date) {
        ContentValues values = new ContentValues();
        values.put("path", url);
        values.put("title", title);
        values.put("date", date);
        values.put("thumbnail", "0");
        values.put("srt_path", "0");
        values.put("isStream", 1);
        values.put("visibility", 0);
        db.insert("Videos", null, values);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    // job 1
    @Test
    public void playsTheVideoTogglesPauseAndSavesThePosition() throws Exception {
        AMPlayerUI player = play(R.string._home, path("Movies/a.mp4"), null);
        MediaPlayer mp = AMPlayerCore.mediaPlayer;
        assertTrue(AMPlayerCore.prepared);
        assertTrue(mp.isPlaying());
        assertEquals(path("Movies/a.mp4"), AMPlayerCore.currentUri.toString());
        // Five seconds of playback, so the position saved on pause should be close to 5000 ms. The
        // range allows 3500 to 6000.
        elapse(5000);
        assertEquals("Alpha", text(player, R.id.title_txt));

        player.findViewById(R.id.play).performClick();
        settle();
        assertFalse(mp.isPlaying());
        // The null expected value waits until the position column holds something other than "0".
        int saved = Integer.parseInt(awaitColumn("position", path("Movies/a.mp4"), null));
        assertTrue("saved " + saved, saved >= 3500 && saved <= 6000);

        Thread.sleep(300); // the button ignores a second tap within 250 ms
        player.findViewById(R.id.play).performClick();
        settle();
        assertTrue(mp.isPlaying());
    }

    // job 1: the error the engine reports
    @Test
    public void aVideoTheEngineCannotPlayShowsThePlayerError() {
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(60000, 0);
        // The error fires 1000 ms into playback, so the elapse(2000) below passes it before the
        // toast is checked.
        broken.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path("Clips/g.mp4")), broken);
        play(R.string._hidden, path("Clips/g.mp4"), null);
        elapse(2000);
        View toast = ShadowToast.getLatestToast().getView();
        assertEquals(str(R.string.playerError), ((TextView) toast.findViewById(R.id.toast_txt)).getText().toString());
    }

    // job 2
    @Test
    public void nextAndPreviousFollowThePlaylistOfTheMode() {
        // Only Alpha and Echo are in the queue, so in queue mode the next video after Alpha is
        // Echo.
        db.execSQL("UPDATE Videos SET inQ = 1 WHERE title IN ('Alpha', 'Echo')");
        addStream("http://example.com/one", "One", 60);
        addStream("http://example.com/two", "Two", 55);
        // Worked orders: home is Alpha, Charlie, Bravo, so next after Alpha is Charlie. The Movies
        // folder is Alpha (date 50) then Bravo (date 40). Searching "e" matches Charlie and Echo
        // among the visible titles. The streams are One (60) then Two (55). The hidden list is
        // Delta (25) then Golf (15).
        Object[][] cases = { // mode, query, started on, next (leaving the player empties the queue: first)
                {R.string._queue, null, path("Movies/a.mp4"), "Echo"},
                {R.string._home, null, path("Movies/a.mp4"), "Charlie"},
                {R.string._folder, null, path("Movies/a.mp4"), "Bravo"},
                {R.string._search, "e", path("Clips/c.mp4"), "Echo"},
                {R.string._stream, null, "http://example.com/one", "Two"},
                {R.string._hidden, null, path("Clips/d.mp4"), "Golf"}};
        for (Object[] c : cases) {
            AMPlayerUI player = play((Integer) c[0], (String) c[2], (String) c[1]);
            elapse(1000);
            String first = text(player, R.id.title_txt);
            player.findViewById(R.id.next).performClick();
            elapse(1000);
            // The mode name is the failure message, so a failing assert shows which case broke.
            assertEquals(str((Integer) c[0]), c[3], text(player, R.id.title_txt));
            assertTrue(AMPlayerCore.mediaPlayer.isPlaying());
            player.findViewById(R.id.prev).performClick();
            elapse(1000);
            assertEquals(str((Integer) c[0]), first, text(player, R.id.title_txt));
            // Previous must come back to the exact URI the case started on, not just to a video
            // with the same title.
            assertEquals(c[2], AMPlayerCore.currentUri.toString());
            close();
        }
    }

    // job 2: no next video
    @Test
    public void aFailingChangeHidesLoading() {
        // Echo is last in the home order, so next finds nothing. The loading text shows at once,
        // is hidden after settle, and the URI stays on Echo.
        AMPlayerUI player = play(R.string._home, path("Clips/e.mp4"), null);
        player.findViewById(R.id.next).performClick();
        assertEquals(View.VISIBLE, player.findViewById(R.id.toast).getVisibility());
        assertEquals(str(R.string.loading), text(player, R.id.toast));
        settle();
        assertEquals(View.INVISIBLE, player.findViewById(R.id.toast).getVisibility());
        assertEquals(path("Clips/e.mp4"), AMPlayerCore.currentUri.toString());
    }

    // job 3
    @Test
    public void seeksWithTheBarByDoubleTapAndByLongPress() throws InterruptedException {
        // With this double-tap setting, the test expects each double tap to seek 10 seconds, as
        // the toast text checked below shows.
        prefs().edit().putString(str(R.string._prefs_key_videoDoubleTapAction), "2").commit();
        AMPlayerUI player = play(R.string._home, path("Movies/a.mp4"), null);
        MediaPlayer mp = AMPlayerCore.mediaPlayer;
        SeekBar bar = player.findViewById(R.id.seek);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        // Starting a drag pauses playback. Ending it seeks to the bar's progress, 300000 ms, and
        // plays again.
        drag.onStartTrackingTouch(bar);
        assertFalse(mp.isPlaying());
        bar.setProgress(300000);
        drag.onStopTrackingTouch(bar);
        settle();
        assertTrue(mp.isPlaying());
        assertEquals(300000, mp.getCurrentPosition(), 100);

        tap(player, 10);
        tap(player, 10); // left half
        assertEquals(String.format(str(R.string.minus_x_seconds), 10), text(player, R.id.toast));
        elapse(400);
        // 300000 minus 10000 is 290000, plus the 400 ms elapsed gives 290400. The right double tap
        // then gives 290400 plus 10000 plus 400, which is 300800.
        assertEquals(290400, mp.getCurrentPosition(), 300);
        tap(player, 310);
        tap(player, 310); // right half
        elapse(400);
        assertEquals(300800, mp.getCurrentPosition(), 300);

        Thread.sleep(200); // the player spaces its seeks by the wall clock
        // A long press on next fast-forwards while paused. After 1100 ms the position must be at
        // least 320000, more than 19 seconds past 300800.
        player.findViewById(R.id.next).performLongClick();
        elapse(1100);
        assertFalse(mp.isPlaying());
        assertTrue(mp.getCurrentPosition() >= 320000);
        player.findViewById(R.id.prev).performClick(); // a tap ends the fast forward
        settle();
        assertTrue(mp.isPlaying());
        assertEquals(path("Movies/a.mp4"), AMPlayerCore.currentUri.toString());
        int before = mp.getCurrentPosition();
        Thread.sleep(200); // the player spaces its seeks by the wall clock
        // The long press on previous rewinds in the same way: at least 19000 ms back from the
        // position read just before.
        player.findViewById(R.id.prev).performLongClick();
        elapse(1100);
        assertFalse(mp.isPlaying());
        assertTrue(mp.getCurrentPosition() <= before - 19000);
    }

    // job 4
    @Test
    public void aSavedPositionAsksToResume() {
        // Alpha and Bravo both get a saved position of 20000 and a start point of 8000. With the
        // autoResume value "2" the test expects a prompt before playback begins.
        db.execSQL("UPDATE Videos SET position = 20000, def_startpoint = 8000 WHERE title IN ('Alpha', 'Bravo')");
        prefs().edit().putString(str(R.string._prefs_key_autoResume), "2").commit();
        play(R.string._home, path("Movies/a.mp4"), null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        assertFalse(AMPlayerCore.mediaPlayer.isPlaying());
        // Resume continues from the saved 20000. The box is left unchecked, so the autoResume
        // preference keeps "2".
        click(ask, AlertDialog.BUTTON_POSITIVE); // Resume
        assertTrue(AMPlayerCore.mediaPlayer.isPlaying());
        assertEquals(20000, AMPlayerCore.mediaPlayer.getCurrentPosition(), 100);
        assertEquals("2", prefs().getString(str(R.string._prefs_key_autoResume), ""));
        close();

        play(R.string._home, path("Movies/b.mp4"), null);
        ask = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) shadowOf(ask).getView()).setChecked(true); // use by default
        click(ask, AlertDialog.BUTTON_NEGATIVE); // Start over
        assertTrue(AMPlayerCore.mediaPlayer.isPlaying());
        assertEquals(8000, AMPlayerCore.mediaPlayer.getCurrentPosition(), 100);
        assertEquals("0", prefs().getString(str(R.string._prefs_key_autoResume), ""));
    }

    // job 5
    @Test
    public void setsTheDefaultStartPoint() {
        AMPlayerUI player = play(R.string._home, path("Movies/a.mp4"), null);
        menu(player, R.id.set_starting_point);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) dialog.findViewById(R.id.dialog_seek)).setProgress(12000);
        assertEquals(String.format(str(R.string.alwaysStartFrom), "00:12"),
                ((TextView) dialog.findViewById(R.id.time)).getText().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(12000, count("SELECT def_startpoint FROM Videos WHERE path = ?", path("Movies/a.mp4")));
        close();
        play(R.string._home, path("Movies/a.mp4"), null);
        // Reopening the same video starts at the stored 12000 rather than at zero.
        assertEquals(12000, AMPlayerCore.mediaPlayer.getCurrentPosition(), 100);
        close();
        // a library video opened from elsewhere as a file:// URI
        String uri = "file://" + path("Movies/b.mp4");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(600000, 0));
        player = play(R.string._home, uri, null);
        menu(player, R.id.set_starting_point);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) dialog.findViewById(R.id.dialog_seek)).setProgress(9000);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(9000, count("SELECT def_startpoint FROM Videos WHERE path = ?", path("Movies/b.mp4")));
        close();
        // a file the library does not hold
        String other = "file://" + path("Other/x.mp4");
        // A path under Other/ has no row in Videos, so setting a start point for it ends in the
        // unableToFetchData toast.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(other), new ShadowMediaPlayer.MediaInfo(600000, 0));
        menu(play(R.string._home, other, null), R.id.set_starting_point);
        assertEquals(str(R.string.unableToFetchData),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_txt)).getText().toString());
    }

    // background play: the notification reads the player on the main thread, where the player is used
    @Test
    public void theNotificationUsesThePlayerOnTheMainThread() throws Exception {
        // With background play on, pausing and stopping the activity should leave the video
        // running and show notification id 1.
        prefs().edit().putBoolean(str(R.string._prefs_key_bg_play), true).commit();
        play(R.string._home, path("Movies/a.mp4"), null);
        // Reset only after play(), so only the player calls made during background play are
        // counted.
        ShadowTrackPlayer.offMainThread = false;
        ui.pause().stop();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String title = "";
        // Polls for up to about five seconds. The notification's RemoteViews are inflated into a
        // throwaway FrameLayout to read the title it shows.
        for (int i = 0; i < 250 && !title.equals("Alpha"); i++) {
            Thread.sleep(20);
            settle();
            Notification n = shadowOf(manager).getNotification(1);
            if (n != null)
                title = ((TextView) n.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.noti_title)).getText().toString();
        }
        assertEquals("Alpha", title);
        assertFalse(ShadowTrackPlayer.offMainThread);
    }

    // job 6
    @Test
    public void opensASubtitleFromTheFileBrowserAndPicksOrDisablesIt() throws Exception {
        // The subtitle sits in a subfolder next to a .txt file, to check that the browser lists
        // folders and subtitle files but not other files.
        File srt = new File(root, "Movies/subs/a.srt");
        srt.getParentFile().mkdirs();
        srt.createNewFile();
        new File(root, "Movies/notes.txt").createNewFile();
        AMPlayerUI player = play(R.string._home, path("Movies/a.mp4"), null);
        menu(player, R.id.action_opensrt);
        ListView rows = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals(2, rows.getCount()); // back and subs: videos and notes.txt are not listed
        assertEquals(str(R.string.back), rows.getItemAtPosition(0).toString());
        pick("subs");
        pick("a.srt");
        assertEquals(srt.getPath(), engine().timedText.get(0));
        // The chosen subtitle path is also saved on the video's row, so it can be found again
        // later.
        assertEquals(srt.getPath(), awaitColumn("srt_path", path("Movies/a.mp4"), srt.getPath()));

        // The row labelled track 1 is the first timed-text track. It follows the video track and
        // the two audio tracks, so its index is 3.
        pick(str(R.string.track) + 1); // the track dialog that follows
        assertEquals(3, engine().selected);
        assertEquals("3", awaitColumn("subtitle_track", path("Movies/a.mp4"), "3"));
        menu(player, R.id.action_selectsrt);
        // Disabling stores -1 as the subtitle track.
        pick(str(R.string.disable));
        assertEquals("-1", awaitColumn("subtitle_track", path("Movies/a.mp4"), "-1"));
    }

    // job 7
    @Test
    public void selectsAnAudioTrackAndKeepsIt() throws Exception {
        AMPlayerUI player = play(R.string._home, path("Movies/a.mp4"), null);
        menu(player, R.id.action_audiotrack);
        // Track 2 here means index 2, the second audio track in the shadow's fixed layout.
        pick(str(R.string.track) + 2);
        assertEquals(2, engine().selected);
        assertEquals("2", awaitColumn("audio_track", path("Movies/a.mp4"), "2"));
        close();
        play(R.string._home, path("Movies/a.mp4"), null);
        // engine() reads the new player, so this shows the stored audio track being applied again
        // when the video reopens.
        assertEquals(2, engine().selected);
    }

    // job 8
    @Test
    public void aspectButtonCyclesTheScaleModesPerOrientation() throws Exception {
        ShadowTrackPlayer.width = 640;
        ShadowTrackPlayer.height = 480; // 4:3
        AMPlayerUI player = play(R.string._home, path("Movies/a.mp4"), null);
        View adjust = player.findViewById(R.id.adjust);
        assertSize("fit", 320, 240);
        // Each row is the mode named by the toast, the surface width and height, and the value
        // expected in usrWP after that press. With a 320 by 470 portrait screen and a 4:3 video:
        // fit gives 320 by 240, fit height gives 470 times 4/3, truncated to 626, and stretch
        // fills 320 by 470.
        int[][] portrait = {{R.string.fit_h, 626, 470, 2}, {R.string.fit_w, 320, 240, 3}, {R.string.stretch, 320, 470, 4},
                {R.string.ar4_3, 320, 240, 5}, {R.string.ar16_9, 320, 180, 6}, {R.string.ar100, 640, 480, 7},
                {R.string.crop, 750, 500, 1}, {R.string.fit_screen, 320, 240, 0}};
        for (int[] mode : portrait) {
            adjust.performClick();
            assertEquals(str(mode[0]), text(player, R.id.toast));
            assertSize(str(mode[0]), mode[1], mode[2]);
            assertEquals("" + mode[3], awaitColumn("usrWP", path("Movies/a.mp4"), "" + mode[3]));
        }
        // The ninth press wraps around to the value 2 that followed fit on the first round.
        adjust.performClick(); // fit height, kept for portrait
        assertEquals("2", awaitColumn("usrWP", path("Movies/a.mp4"), "2"));

        // Landscape keeps its choice in usrWL, which is still unset. The same video therefore fits
        // the 470 by 320 screen as 426 by 320, with 320 times 4/3 truncated.
        turn("+land");
        assertTrue(ui.get() == player && !player.isFinishing()); // the player turns without restarting
        assertSize("fit", 426, 320); // nothing kept for landscape yet
        adjust.performClick();
        assertEquals("2", awaitColumn("usrWL", path("Movies/a.mp4"), "2"));
        adjust.performClick();
        // Fit width in landscape: 470 wide, and 470 times 3/4 truncated to 352 high.
        assertSize("fit width", 470, 352);
        assertEquals("3", awaitColumn("usrWL", path("Movies/a.mp4"), "3"));
        turn("+port");
        // Turning back to portrait reapplies the value still kept in usrWP, fit height at 626 by
        // 470.
        assertSize("fit height kept for portrait", 626, 470);
    }

    private void turn(String qualifiers) {
        // Changes the device qualifiers first, then delivers the resulting configuration to the
        // same activity instance, so no restart takes place.
        RuntimeEnvironment.setQualifiers(qualifiers);
        ui.configurationChange(app.getResources().getConfiguration());
        settle();
    }

    private void assertSize(String mode, int width, int height) {
        // Checks the surface's layout params. The mode label appears in the failure message.
        ViewGroup.LayoutParams size = ui.get().findViewById(R.id.surface).getLayoutParams();
        assertEquals(mode, width, size.width);
        assertEquals(mode, height, size.height);
    }

    // job 9
    @Test
    public void orientationFromTheMenuAndTheControlsLock() {
        AMPlayerUI player = play(R.string._home, path("Movies/a.mp4"), null);
        menu(player, R.id.land);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
        // The landscape choice is also saved as orientation preference 1.
        assertEquals(1, prefs().getInt(str(R.string._prefs_key_orientation), 0));
        // Swapping to a 360 by 640 video makes the video-orientation item ask for portrait.
        ShadowTrackPlayer.width = 360;
        ShadowTrackPlayer.height = 640;
        menu(player, R.id.videoOrientation);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());

        player.findViewById(R.id.lock_btn).performClick();
        assertTrue(AMPlayerUI.screenLocked);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, player.getRequestedOrientation());
        assertEquals(View.GONE, player.findViewById(R.id.player_controls).getVisibility());
        int position = AMPlayerCore.mediaPlayer.getCurrentPosition();
        tap(player, 10);
        // While locked, the double tap must not seek. The position should only grow by the 400 ms
        // of playback, within 50 ms.
        tap(player, 10); // no double-tap seek while locked
        elapse(400);
        assertEquals(View.VISIBLE, player.findViewById(R.id.unlock_btn).getVisibility());
        assertFalse(player.findViewById(R.id.seek).isEnabled());
        assertEquals(position + 400, AMPlayerCore.mediaPlayer.getCurrentPosition(), 50);

        // Unlocking brings back the portrait orientation chosen before the lock, hides the unlock
        // button and enables the seek bar and controls again.
        player.findViewById(R.id.unlock_btn).performClick();
        elapse(100);
        assertFalse(AMPlayerUI.screenLocked);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());
        assertEquals(View.GONE, player.findViewById(R.id.unlock_btn).getVisibility());
        assertTrue(player.findViewById(R.id.seek).isEnabled());
        assertEquals(View.VISIBLE, player.findViewById(R.id.player_controls).getVisibility());
    }
}
