/*
 * Robolectric tests that drive the video player screen (AMPlayerUI) together with its playback
 * service (AMPlayerCore), checking repeat modes, the effects panel, the playlist, title and menu
 * actions, background play, notification controls, streams and swipe gestures. setUp prepares the
 * environment and resets the static fields through which the screen and the service share state.
 * Helpers create video files with media store rows and MediaPlayer data sources, scan them into
 * the app's database, and launch the player. Intents the app starts for the service are not run by
 * the system here, so deliver() hands each one to a single ServiceController and idles the main
 * looper; tests then check the service's static fields, preferences and database rows.
 */
package com.briverel.andmovie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.briverel.andmovie.activities_and_services.AMPlayerCore;
import com.briverel.andmovie.activities_and_services.AMPlayerUI;
import com.briverel.andmovie.activities_and_services.PropertiesViewer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** Issue #5, jobs 10-17: the video player screen (AMPlayerUI) with its service (AMPlayerCore). */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerServiceTest {

    /**
     * The test application, used as the context for preferences, services, broadcasts and system
     * services.
     */
    private Application app;
    private SharedPreferences prefs;
    private FakeMediaStore store;
    /**
     * Null until deliver() sees the first service intent; from then on every intent goes to this
     * one service instance.
     */
    private ServiceController<AMPlayerCore> core;
    private ActivityController<AMPlayerUI> ui;
    /**
     * Counts delivered start commands so each gets its own id; JUnit makes a new test instance per
     * method, so each test starts from 0.
     */
    private int startId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Lets the app's checks for external storage permission pass, since the videos are real
        // files under external storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        store = FakeMediaStore.install();
        // Marks external storage as mounted for code that checks its state before using it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A sticky broadcast, so a receiver registered for battery changes gets this reading at
        // once: level 80 of scale 100, that is 80 percent.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Because of this, rows written by the app's database tasks exist by the time scan()
        // counts them after one idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the app's database tasks run in place
        // statics survive from one test to the next in the same sandbox
        ReflectionHelpers.setStaticField(MediaDatabaseHelper.class, "instance", null);
        // Clears the broadcast manager singleton so receivers registered by a previous test's
        // screen or service do not receive this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Resets the static flags the screen and the service read, so no test inherits a player, a
        // prepared or stop state, or a mode left by the test before.
        AMPlayerCore.mediaPlayer = null;
        AMPlayerCore.prepared = false;
        AMPlayerCore.stopRequested = false;
        AMPlayerCore.audioMode = false;
        AMPlayerCore.notificationShown = false;
        AMPlayerCore.scanningVideo = false;
        AMPlayerCore.lastResumedPath = "";
        AMPlayerUI.screenLocked = false;
        AMPlayerUI.finishRequested = false;
        AMPlayerUI.resumeOnReturn = false;
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(false);
    }

    @After
    public void tearDown() {
        // Closes the screen before the service, each only if the test created it.
        if (ui != null) ui.pause().stop().destroy();
        if (core != null) core.destroy();
    }

    // ---- helpers ----

    /** A real video file under external storage, a MediaStore row for it, and its MediaPlayer data source. */
    private String video(String folder, String name, long date) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        // Every video is an .mp4 named after its title, inside a folder that becomes its bucket
        // name.
        File file = new File(dir, name + ".mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Sixteen zero bytes, so the file exists and its length matches the row's _size of 16.
            out.write(new byte[16]);
        }
        String path = file.getAbsolutePath();
        // datetaken sets the list order (newest first), and the duration of 20000 ms matches the
        // MediaInfo below, so a video ends after 20 s of looper time, which is what playFor(20000)
        // relies on.
        store.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data", path, "title", name, "_size", 16L,
                "datetaken", date, "duration", 20000L, "bucket_display_name", folder, "width", 640L, "height", 360L);
        // MediaInfo takes the duration and a preparation delay; a delay of 0 lets the shadow
        // player finish preparing without waiting, so play() can assert it is already playing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(20000, 0));
        // Tests compare this absolute path with AMPlayerCore.currentUri.toString(), which works
        // because play() passes it through Uri.parse unchanged.
        return path;
    }

    /**
     * Goes through the app's own helper; setUp clears its static instance, so the first call in
     * each test builds a new one.
     */
    private SQLiteDatabase db() {
        return MediaDatabaseHelper.getInstance(app).getWritableDatabase();
    }

    /**
     * Returns the number of rows the query yields, with args bound to its ? placeholders in order;
     * the cursor is closed before returning.
     */
    private int count(String sql, String... args) {
        Cursor c = db().rawQuery(sql, args);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** Scans the MediaStore as the app does and waits for the rows. */
    private void scan(int videos) {
        // Idling runs the work the scan posts to the main looper; the assertion then checks that
        // every added video became one row of Videos.
        new MediaScanner(app).scan();
        idle();
        assertEquals(videos, count("SELECT * FROM Videos"));
    }

    private void idle() {
        // Runs every task due now on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands every service intent the app started to AMPlayerCore, as the system would. */
    private void deliver() {
        Intent intent;
        // Drains the shadow application's queue of started services, including intents started
        // while earlier ones were handled.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The first intent builds and creates the service; later intents reuse it, as the
            // system keeps one running service.
            if (core == null) core = Robolectric.buildService(AMPlayerCore.class, intent).create();
            // Flags 0 and a fresh start id for each command, as onStartCommand receives them from
            // the system.
            core.withIntent(intent).startCommand(0, ++startId);
            // Lets work posted by the command run; any service intent it starts is picked up by
            // the next turn of the loop.
            idle();
        }
    }

    /** Opens the player as VideoCardAdapter does and lets the service prepare and start the video. */
    private AMPlayerUI play(String path, String mode) {
        // The path becomes the intent's data Uri, and the play mode travels under the key held in
        // R.string._mode.
        Intent intent = new Intent(app, AMPlayerUI.class).setData(Uri.parse(path))
                .putExtra(app.getString(R.string._mode), mode);
        AMPlayerUI.currentMediaUri = "";
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // the screen has already sent its intents to the service.
        ui = Robolectric.buildActivity(AMPlayerUI.class, intent).setup();
        deliver();
        // Holds at once because the media info has no preparation delay.
        assertTrue(AMPlayerCore.mediaPlayer.isPlaying());
        return ui.get();
    }

    /** Lets the video play on for the given time, serving what the screen sends to the service. */
    private void playFor(long ms) {
        // Moves the main looper's clock forward by ms, running every callback scheduled in that
        // span, including the shadow player's completion once its duration is reached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        // Then hands the service whatever the screen or the service started during that time.
        deliver();
    }

    private void swipe(Activity activity, float x, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        // Three events at the same time t: a down at fromY, then a move and an up at toY, all at
        // the same x.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(t, t, action, x, action == MotionEvent.ACTION_DOWN ? fromY : toY, 0);
            activity.dispatchTouchEvent(event);
            event.recycle();
        }
        // Runs work the gesture posted, such as showing the volume or brightness overlay.
        idle();
    }

    /** Opens the player's menu and picks an item. */
    private void menu(AMPlayerUI player, int item) {
        // Clicking the button shows the popup; the item is then picked by calling its click
        // listener directly with the menu item.
        player.findViewById(R.id.menuButton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        idle();
    }

    /** Clicks a button of the notification, as the system sends its broadcast. */
    private void click(View panel, int id) {
        // On a view built from the notification's RemoteViews, a click fires the pending intent
        // bound to it; idling and delivering then carry the request through to the service.
        panel.findViewById(id).performClick();
        idle();
        deliver();
    }

    private ShadowNotificationManager notificationManager() {
        // The shadow keeps posted notifications by id, so tests can read the one with id 1.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private String text(Object parent, int id) {
        // parent is either an activity or a view; both search their own hierarchy for the id.
        View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /** The text of the app's last toast (its own layout with R.id.toast_txt). */
    private String lastToast() {
        // Reads the latest toast's custom view, so it fails if the last toast has no such view.
        return text(ShadowToast.getLatestToast().getView(), R.id.toast_txt);
    }

    /** A user's drag of a slider to the given value. */
    private void drag(SeekBar bar, int progress) {
        // The start and stop tracking calls around setProgress give the listener the same pair a
        // finger drag does; the progress change itself is reported with fromUser false, since it
        // comes from code.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
    }

    private void touch(View view, int action, float y) {
        // The event sits at the horizontal centre of the view, at the given y in the view's own
        // coordinates, with times of 0.
        MotionEvent event = MotionEvent.obtain(0, 0, action, view.getWidth() / 2f, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Robolectric's Spinner tells its listener at once; a device does so later, at its next layout. */
    private void deferSelection(final Spinner spinner) {
        // Keeps the screen's listener and wraps it, so a selection is posted to the spinner's
        // handler and only reaches the screen at the next idle; onNothingSelected is dropped.
        final AdapterView.OnItemSelectedListener listener = spinner.getOnItemSelectedListener();
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                spinner.post(() -> listener.onItemSelected(parent, view, position, id));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void layout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // Measures and lays out the whole window at 800 by 480, so views that take touches have a
        // real size before a test touches them.
        decor.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 800, 480);
    }

    /** How often the service's tick waits in the main looper. */
    private int ticks() {
        // Reads the service's private tick runnable, then walks the main looper's pending message
        // list through its private mMessages and next fields, counting messages whose callback is
        // that runnable.
        Object tick = ReflectionHelpers.getField(core.get(), "tickRunnable");
        int n = 0;
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next"))
            if (m.getCallback() == tick) n++;
        return n;
    }

    private String home() {
        // The mode string for videos opened from the home list.
        return app.getString(R.string._home);
    }

    // ---- 10. repeat modes and the end of a video ----

    @Test
    public void repeatButtonCyclesAndTheServiceFollowsItAtTheEnd() throws Exception {
        // first is newer (2000 against 1000), so in the list sorted newest first it comes before
        // last.
        String first = video("Movies", "first", 2000);
        String last = video("Movies", "last", 1000);
        scan(2);
        AMPlayerUI player = play(last, home());
        String key = app.getString(R.string._prefs_key_repeat);
        // Starting from the default, each click moves repeat one step, 0 to 1 to 2 to 3 and back
        // to 0; the default of -1 in the read makes an unwritten key fail.
        int[] cycle = {1, 2, 3, 0};
        for (int mode : cycle) {
            player.findViewById(R.id.repeat_btn).performClick();
            assertEquals(mode, prefs.getInt(key, -1));
        }
        // repeat one: the same video starts over
        prefs.edit().putInt(key, 1).commit();
        // 20000 ms is the video's full duration, so it ends once inside this call.
        playFor(20000);
        assertEquals(last, AMPlayerCore.currentUri.toString());
        assertTrue(AMPlayerCore.mediaPlayer.isPlaying());
        // repeat all: after the last video of the list (sorted by date, newest first) the first one
        prefs.edit().putInt(key, 2).commit();
        // Under repeat all, last is at the end of the list, so completion wraps to index 0, which
        // is first.
        playFor(20000);
        assertEquals(first, AMPlayerCore.currentUri.toString());
        assertTrue(AMPlayerCore.mediaPlayer.isPlaying());
        // off: at the end of the list the service stops and the player closes
        prefs.edit().putInt(key, 0).commit();
        // first (index 0) ends and the service moves on to last (index 1); with repeat off, the
        // end of last has no next video, so the second playFor closes the screen.
        playFor(20000);
        assertEquals(last, AMPlayerCore.currentUri.toString());
        playFor(20000);
        assertTrue(player.isFinishing());
    }

    // ---- 11. effects panel ----

    @Test
    public void effectsPanelSwitchesEffectsAndKeepsThemPerOutput() throws Exception {
        String path = video("Movies", "clip", 1000);
        scan(1);
        AMPlayerUI player = play(path, home());
        // the device's equalizer: bands from -15 to +15 dB
        AMPlayerCore.equalizer.setParameter(Equalizer.PARAM_LEVEL_RANGE, AudioEffect.concatArrays(
                AudioEffect.shortToByteArray((short) -1500), AudioEffect.shortToByteArray((short) 1500)));
        player.findViewById(R.id.dsp_btn).performClick();
        Switch toggle = player.findViewById(R.id.toggle);
        assertFalse(toggle.isChecked());
        // The screen passes the switch to the service as an intent, which deliver() then runs.
        toggle.performClick();
        deliver();
        assertTrue(prefs.getBoolean(app.getString(R.string._prefs_key_dsp), false));
        assertTrue(AMPlayerCore.equalizer.getEnabled());
        assertTrue(AMPlayerCore.virtualizer.getEnabled());

        // speaker: surround and volumes are kept for the speaker, bass needs a headset
        drag(player.findViewById(R.id.surroundSeek), 600);
        assertEquals(600, prefs.getInt(app.getString(R.string._prefs_key_surround_spk), -1));
        assertEquals(600, AMPlayerCore.virtualizer.getRoundedStrength());
        assertFalse(player.findViewById(R.id.subSeek).isEnabled());
        // Moving only the left channel still writes the right one at 100.
        drag(player.findViewById(R.id.vol_seek_l), 40);
        assertEquals(40, prefs.getInt(app.getString(R.string._prefs_key_vol_l), -1));
        assertEquals(100, prefs.getInt(app.getString(R.string._prefs_key_vol_r), -1));

        // an equalizer band dragged to the top: +15 dB, kept as the speaker's user preset
        layout(player);
        View band = ((ViewGroup) player.findViewById(R.id.eq_container)).getChildAt(0).findViewById(R.id.band);
        deferSelection(player.findViewById(R.id.presetSpinner));
        // A touch at y 0 is the top of the band, the highest level in the range, 1500 millibels.
        touch(band, MotionEvent.ACTION_DOWN, 0);
        touch(band, MotionEvent.ACTION_UP, 0);
        // Runs the deferred spinner selection posted while the band was set.
        idle();
        assertEquals(1500, AMPlayerCore.equalizer.getBandLevel((short) 0));
        // The saved preset index equals the device's preset count, one past its last preset, the
        // slot used for the user's own levels.
        assertEquals(AMPlayerCore.equalizer.getNumberOfPresets(),
                prefs.getInt(app.getString(R.string._prefs_key_eq_preset_spk), -1));
        // Band levels are saved under the band key with the band index appended: band 0 holds
        // 1500, and band 1 was written as 0.
        assertEquals(1500, prefs.getInt(app.getString(R.string._prefs_key_eq_spk_band) + 0, 0));
        assertEquals(0, prefs.getInt(app.getString(R.string._prefs_key_eq_spk_band) + 1, -1));

        // a headset is plugged in: the panel reloads for it, its own surround, and bass
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG));
        idle();
        assertTrue(AMPlayerCore.bassBoost.getEnabled());
        assertTrue(player.findViewById(R.id.subSeek).isEnabled());
        // With a headset, surround goes to its own key while the speaker's 600 stays, and bass is
        // saved and applied.
        drag(player.findViewById(R.id.surroundSeek), 300);
        drag(player.findViewById(R.id.subSeek), 700);
        assertEquals(300, prefs.getInt(app.getString(R.string._prefs_key_surround_hs), -1));
        assertEquals(600, prefs.getInt(app.getString(R.string._prefs_key_surround_spk), -1));
        assertEquals(700, prefs.getInt(app.getString(R.string._prefs_key_bassboost), -1));
        assertEquals(700, AMPlayerCore.bassBoost.getRoundedStrength());

        // off again
        ((Switch) player.findViewById(R.id.toggle)).performClick();
        deliver();
        assertFalse(AMPlayerCore.equalizer.getEnabled());
        assertFalse(player.findViewById(R.id.surroundSeek).isEnabled());
    }

    // ---- 12. playlist overlay ----

    @Test
    public void playlistOverlayListsTheModesVideosAndPlaysTheTappedOne() throws Exception {
        // Dates 3000, 2000 and 1000 put newest, middle and oldest in that order in the list.
        video("Movies", "newest", 3000);
        String middle = video("Movies", "middle", 2000);
        String oldest = video("Movies", "oldest", 1000);
        scan(3);
        AMPlayerUI player = play(middle, home());
        player.findViewById(R.id.playlist_btn).performClick();
        ListView list = player.findViewById(R.id.playListView);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("newest", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        assertEquals("oldest", ((TextView) list.getAdapter().getView(2, null, list)).getText().toString());
        // Position 2 with id 2 is the third row, oldest.
        list.performItemClick(null, 2, 2);
        deliver();
        assertEquals(oldest, AMPlayerCore.currentUri.toString());
        assertTrue(AMPlayerCore.mediaPlayer.isPlaying());
        // After a second of playback the screen shows the new video's title.
        playFor(1000);
        assertEquals("oldest", text(player, R.id.title_txt));
    }

    @Test
    public void playlistOfFewerThanTwoVideosIsEmpty() throws Exception {
        // In folder mode only videos of the played video's bucket count: Clips holds one video, so
        // the playlist has fewer than two and is not shown.
        String alone = video("Clips", "alone", 1000);
        video("Movies", "elsewhere", 2000);
        scan(2);
        AMPlayerUI player = play(alone, app.getString(R.string._folder));
        player.findViewById(R.id.playlist_btn).performClick();
        assertEquals(View.GONE, player.findViewById(R.id.playListView).getVisibility());
        assertEquals(app.getString(R.string.empty_playlist), lastToast());
    }

    // ---- 13. title-tap actions and menu ----

    @Test
    public void titleTapActionsAndMenuActOnTheVideo() throws Exception {
        String path = video("Movies", "clip", 1000);
        scan(1);
        AMPlayerUI player = play(path, home());
        View title = player.findViewById(R.id.title_txt);
        String action = app.getString(R.string._prefs_key_titleClickAction);
        // properties (the default)
        title.performClick();
        Intent properties = shadowOf(player).getNextStartedActivity();
        assertEquals(PropertiesViewer.class.getName(), properties.getComponent().getClassName());
        assertEquals(path, properties.getStringExtra("path"));
        // share through the FileProvider
        prefs.edit().putString(action, "0").commit();
        title.performClick();
        Intent send = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content Uri from the app's FileProvider, ending in the file's name.
        assertEquals(app.getPackageName() + ".file_provider", shared.getAuthority());
        assertEquals("clip.mp4", shared.getLastPathSegment());
        // web search for the title
        prefs.edit().putString(action, "3").commit();
        title.performClick();
        Intent search = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        assertEquals("clip", search.getStringExtra("query"));
        // edit the title
        prefs.edit().putString(action, "2").commit();
        title.performClick();
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(edit).getView()).setText("Holiday");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, count("SELECT * FROM Videos WHERE title = ?", "Holiday"));
        // add to the music library (menu)
        menu(player, R.id.action_addToMusic);
        assertEquals(1, count("SELECT * FROM Audios WHERE path = ? AND type = 2", path));
        // delete (menu): the file and its rows go, the player closes
        menu(player, R.id.action_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(player.isFinishing());
        assertFalse(new File(path).exists());
        assertEquals(0, count("SELECT * FROM Videos WHERE path = ?", path));
        assertEquals(0, count("SELECT * FROM Audios WHERE path = ?", path));
    }

    // ---- 14. background play ----

    @Test
    public void leavingWithBackgroundPlayKeepsTheVideoPlaying() throws Exception {
        String path = video("Movies", "clip", 1000);
        scan(1);
        AMPlayerUI player = play(path, home());
        // The menu item turns on the background play preference, which the screen checks when it
        // stops.
        menu(player, R.id.action_bgplay);
        assertTrue(prefs.getBoolean(app.getString(R.string._prefs_key_bg_play), false));
        // Five seconds of playback, so a position of at least 4000 ms shows the video kept its
        // place rather than restarting.
        playFor(5000);
        ui.pause().stop();
        deliver();
        assertEquals(path, AMPlayerCore.currentUri.toString());
        assertTrue(AMPlayerCore.mediaPlayer.isPlaying());
        assertTrue(AMPlayerCore.mediaPlayer.getCurrentPosition() >= 4000);
        // Background play posts the service's notification under id 1.
        assertNotNull(notificationManager().getNotification(1));
    }

    @Test
    public void leavingWithoutBackgroundPlayContinuesTheInterruptedMusic() throws Exception {
        String video = video("Movies", "clip", 1000);
        scan(1);
        // No file is written for the song; only its data source is registered, lasting 60000 ms.
        String song = new File(Environment.getExternalStorageDirectory(), "song.mp3").getAbsolutePath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // music plays, started as the music screens start it
        AMPlayerCore.audioMode = true;
        AMPlayerCore.currentUri = Uri.parse(song);
        app.startService(new Intent(app, AMPlayerCore.class).setAction("com.briverel.andmovie.action.PLAY"));
        deliver();
        playFor(10000);
        play(video, home());
        // Opening the video takes the service out of audio mode.
        assertFalse(AMPlayerCore.audioMode);
        ui.pause().stop();
        deliver();
        // On leaving without background play, the service returns to the song, still at or past
        // the 10 s it had played.
        assertTrue(AMPlayerCore.audioMode);
        assertEquals(song, AMPlayerCore.currentUri.toString());
        assertTrue(AMPlayerCore.mediaPlayer.isPlaying());
        assertTrue(AMPlayerCore.mediaPlayer.getCurrentPosition() >= 10000);
    }

    // ---- 15. notification controls ----

    @Test
    public void notificationControlsTheVideoAndOpensThePlayer() throws Exception {
        String first = video("Movies", "first", 2000);
        String second = video("Movies", "second", 1000);
        scan(2);
        // Background play is on before the video starts, so stopping the screen leaves the service
        // running with its notification.
        prefs.edit().putBoolean(app.getString(R.string._prefs_key_bg_play), true).commit();
        play(first, home());
        ui.pause().stop();
        deliver();
        Notification notification = notificationManager().getNotification(1);
        // Inflates the notification's RemoteViews into real views, so its buttons can be clicked.
        View panel = notification.contentView.apply(app, new FrameLayout(app));
        assertEquals("first", text(panel, R.id.noti_title));
        // The play button toggles: the first click pauses, the second resumes.
        click(panel, R.id.noti_play);
        assertFalse(AMPlayerCore.mediaPlayer.isPlaying());
        click(panel, R.id.noti_play);
        assertTrue(AMPlayerCore.mediaPlayer.isPlaying());
        // Fast forward moves to the next video in list order, second; rewind goes back to first.
        click(panel, R.id.noti_ff);
        assertEquals(second, AMPlayerCore.currentUri.toString());
        assertTrue(AMPlayerCore.mediaPlayer.isPlaying());
        click(panel, R.id.noti_rew);
        assertEquals(first, AMPlayerCore.currentUri.toString());
        // each resume and track change above restarted the once-a-second tick: it still runs once
        playFor(2000);
        // Counts pending posts of the tick runnable; more than one would mean the tick was posted
        // again without its old post being removed.
        assertEquals(1, ticks());
        // a tap opens the player on the current video, in the mode it was started with
        Intent open = shadowOf(notificationManager().getNotification(1).contentIntent).getSavedIntent();
        assertEquals(AMPlayerUI.class.getName(), open.getComponent().getClassName());
        assertEquals(first, open.getData().toString());
        assertEquals(home(), open.getStringExtra(app.getString(R.string._mode)));
        // Close releases the player, leaves the foreground and releases the Wi-Fi lock.
        click(panel, R.id.noti_close);
        assertNull(AMPlayerCore.mediaPlayer);
        assertTrue(shadowOf(core.get()).isForegroundStopped());
        assertFalse(((WifiManager.WifiLock) ReflectionHelpers.getField(core.get(), "wifiLock")).isHeld());
    }

    // ---- 16. network stream ----

    @Test
    public void networkStreamPlaysAndIsStoredAsAStream() {
        String url = "http://example.com/live/news.mp4";
        // Registered as a data source, so the shadow player can prepare the URL like a local file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        AMPlayerUI player = play(url, app.getString(R.string._stream));
        assertTrue(AMPlayerCore.streaming);
        // The stream is stored with isStream set and the title news, the name part of news.mp4.
        assertEquals(1, count("SELECT * FROM Videos WHERE path = ? AND isStream = 1 AND title = ?", url, "news"));
        playFor(1000);
        // The title view shows the whole URL for a stream, not the stored title.
        assertEquals(url, text(player, R.id.title_txt));
    }

    // ---- 17. volume and brightness swipes ----

    @Test
    public void swipesChangeVolumeAndBrightnessWithTheirOverlay() throws Exception {
        String path = video("Movies", "clip", 1000);
        scan(1);
        AMPlayerUI player = play(path, home());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Starts from volume 5, so one step up gives 6.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        Point screen = new Point();
        player.getWindowManager().getDefaultDisplay().getRealSize(screen);
        // right half, upwards: louder
        swipe(player, screen.x * 3 / 4f, screen.y * 0.8f, screen.y * 0.6f);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(View.VISIBLE, player.findViewById(R.id.vol_ui).getVisibility());
        // left half, downwards: darker
        swipe(player, screen.x / 4f, screen.y * 0.2f, screen.y * 0.4f);
        float brightness = player.getWindow().getAttributes().screenBrightness;
        assertEquals(0.95f, brightness, 0.001f);
        assertEquals(brightness, prefs.getFloat(app.getString(R.string._prefs_key_brightness), 0), 0.001f);
        assertEquals(View.VISIBLE, player.findViewById(R.id.brightness_ui).getVisibility());
    }
}
