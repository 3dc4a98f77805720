/*
 * Robolectric tests of the music library: AudioHome and its pages, TrackBrowser, the app lock,
 * purchases and ads, and shake to skip. Each test starts from reset(), adds songs with song(),
 * which writes a real file and its FakeMediaStore row, then starts AudioHome, whose scan copies
 * those rows into the app database. Scans and loaders run on real background threads, so checks go
 * through waitFor, which polls and pumps the main looper, while column() reads the app database
 * directly. Pages are found by the fragment tags FragmentPagerAdapter gives them, and menus,
 * popups and dialogs are driven through their shadows.
 */
package com.briverel.andmovie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.briverel.andmovie.activities_and_services.AMPlayerCore;
import com.briverel.andmovie.activities_and_services.AudioHome;
import com.briverel.andmovie.activities_and_services.MusicUI;
import com.briverel.andmovie.activities_and_services.TrackBrowser;
import com.briverel.andmovie.adapters.AlbumAdapter;
import com.briverel.andmovie.library.SongListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Supplier;

/**
 * Issue #6, jobs 1-7 and 12-14: AudioHome, its six pages, TrackBrowser, app lock, billing/ads, shake to skip.
 * Its static helpers also serve MusicSearchAndSelectionTest (jobs 8-11).
 */
@RunWith(RobolectricTestRunner.class)
public class MusicLibraryTest {

    /**
     * Static so the helper methods, which another test class also calls, add rows to the provider
     * installed by the last reset.
     */
    static FakeMediaStore store;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws InterruptedException {
        reset();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    // ---- helpers ----

    /** Storage granted and mounted, an empty MediaStore, and nothing left over from an earlier test. */
    static void reset() throws InterruptedException {
        // background tasks of an earlier test must not reach this test's database
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Waits up to 500 times at 10 ms, five seconds, for the AsyncTask pool to have no active
        // task.
        for (int i = 0; i < 500 && pool.getActiveCount() > 0; i++) Thread.sleep(10);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A new provider for each test, so no media rows carry over.
        store = FakeMediaStore.install();
        // singletons (database helper, broadcast manager holding old activities) and statics outlive a test
        ReflectionHelpers.setStaticField(MediaDatabaseHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // AMPlayerCore statics go back to a stopped, unscanned state, and currentUri gets an empty
        // URI rather than null.
        AMPlayerCore.mediaPlayer = null;
        AMPlayerCore.scanningAudio = false;
        AMPlayerCore.prepared = false;
        AMPlayerCore.stopRequested = false;
        AMPlayerCore.sleepTimerActive = false;
        AMPlayerCore.currentTitle = null;
        AMPlayerCore.currentUri = Uri.parse("");
    }

    /** A real file "Folder/Title" under external storage and its MediaStore row (duration, size, date optional). */
    static String song(String name, String artist, String album, long... durationSizeDate) throws Exception {
        // The stored title is the file name less ".mp3", and the folder is the parent path:
        // "Music/Alpha" gives the title Alpha in the folder Music.
        File file = new File(Environment.getExternalStorageDirectory(), name + ".mp3");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Sixteen bytes, matching the default size below.
            out.write(new byte[16]);
        }
        // Exactly three numbers replace the defaults of 200000 ms, 16 bytes and date 10; any other
        // count uses the defaults.
        long[] n = durationSizeDate.length == 3 ? durationSizeDate : new long[]{200000, 16, 10};
        store.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data", file.getAbsolutePath(), "title", file.getName()
                .replace(".mp3", ""), "artist", artist, "album", album, "duration", n[0], "_size", n[1], "date_added", n[2]);
        return file.getAbsolutePath();
    }

    static SQLiteDatabase db() {
        // Calls getInstance each time, so after reset it returns this test's database.
        return MediaDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    /**
     * Returns the first column of every row as strings, in query order; try-with-resources closes
     * the cursor.
     */
    static List<String> column(String sql, String... args) {
        List<String> values = new ArrayList<>();
        try (Cursor c = db().rawQuery(sql, args)) {
            while (c.moveToNext()) values.add(c.getString(0));
        }
        return values;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (background tasks run on real threads) until the value is as expected, and asserts it. */
    static <T> void waitFor(T expected, Supplier<T> actual) throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about ten seconds, pumping the main looper between
        // polls so results posted from background threads are applied. The final assertEquals
        // reports the last value on failure.
        for (int i = 0; i < 1000 && !expected.equals(actual.get()); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(expected, actual.get());
    }

    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // A missing list or adapter gives an empty list rather than an error, so this can be
        // polled before a page exists.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            titles.add(((MediaItem) list.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    static String text(int stringId) {
        return RuntimeEnvironment.getApplication().getString(stringId);
    }

    static String shown(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The class name of the activity a screen started last. */
    static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    static boolean toasted(String text) {
        // Matches only toasts built with the app's custom layout, checking the text in its
        // toast_txt view.
        return ShadowToast.showedCustomToast(text, R.id.toast_txt);
    }

    /** Picks an item of the popup menu just opened. */
    static void pick(int itemId) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().findItem(itemId);
        // Fails if the item is hidden, so an action the menu hides cannot be picked.
        assertTrue(item.isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        idle();
    }

    /** The menu of AudioHome and TrackBrowser: a popup on the menu button. */
    static void menu(Activity activity, int itemId) {
        activity.findViewById(R.id.menu).performClick();
        pick(itemId);
    }

    static void longPress(ListView list, int position) {
        // Calls the listener directly with the child view at that position; a position past the
        // created children passes a null view.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, 0);
    }

    /** A long press on a song (the selection bar opens), then an item of the bar's "more" menu. */
    static void more(Activity activity, ListView list, int position, int itemId) {
        longPress(list, position);
        activity.findViewById(R.id.action_more).performClick();
        pick(itemId);
    }

    /** Answers the latest dialog with its positive button (typing into its text field first if given). */
    static void confirm(String typed) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view is taken to be its text field.
        if (typed != null) ((EditText) shadowOf(dialog).getView()).setText(typed);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** A MediaPlayer playing the file, as the service leaves it in AMPlayerCore.mediaPlayer. */
    static MediaPlayer playing(String path) throws Exception {
        // Registers a 200000 ms duration for the path so the shadow player can prepare and start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(200000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(path);
        player.prepare();
        player.start();
        return player;
    }

    /** The action (less its prefix) of the next service intent started, checked to go to AMPlayerCore. */
    static String serviceAction() {
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AMPlayerCore.class.getName(), service.getComponent().getClassName());
        // The prefix is removed, so an action ending in PLAYNEXT comes back as "PLAYNEXT".
        return service.getAction().replace("com.briverel.andmovie.action.", "");
    }

    private ListView page(AudioHome home, int position, int listId) {
        // FragmentPagerAdapter tags each page "android:switcher:" plus the pager id and the
        // position. The result is null until the page has been created and has a view.
        Fragment f = home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
        return f == null || f.getView() == null ? null : (ListView) f.getView().findViewById(listId);
    }

    private ListView songsPage(AudioHome home) {
        return page(home, 0, R.id.all_songs_list);
    }

    /** Starts AudioHome as Home does and waits until its Songs page lists the given number of songs. */
    private AudioHome home(int songs) throws InterruptedException {
        AudioHome home = Robolectric.buildActivity(AudioHome.class).setup().get();
        // Reads -1 while a scan runs, so a list read mid-scan never matches.
        waitFor(songs, () -> AMPlayerCore.scanningAudio ? -1 : titles(songsPage(home)).size());
        return home;
    }

    /** Taps an entry of a page and returns the TrackBrowser it opens, once it lists the given number of songs. */
    private TrackBrowser open(AudioHome home, ListView list, int position, int songs) throws InterruptedException {
        // Robolectric does not launch the next activity itself, so the started intent is checked
        // and then used to build the TrackBrowser.
        list.performItemClick(null, position, 0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(TrackBrowser.class.getName(), intent.getComponent().getClassName());
        TrackBrowser browser = Robolectric.buildActivity(TrackBrowser.class, intent).setup().get();
        waitFor(songs, () -> titles(browser.findViewById(R.id.songs_list)).size());
        return browser;
    }

    private List<String> listed(TrackBrowser browser) {
        return titles(browser.findViewById(R.id.songs_list));
    }

    // ---- job 1: scanning ----

    @Test
    public void startScansMusicAndRefreshRescansWithBusyBar() throws Exception {
        song("Music/Alpha", "Ann", "First");
        song("Podcasts/Beta", "Bob", "Second");
        AudioHome home = home(2);
        // The scan must store both songs with type 1 and visibility 0.
        assertEquals(List.of("Alpha", "Beta"), column("SELECT title FROM Audios WHERE type = 1 AND visibility = 0 ORDER BY title"));
        // Each folder becomes a bucket holding its file count.
        assertEquals(List.of("Music|1", "Podcasts|1"), column("SELECT title || '|' || file_count FROM AudioBuckets ORDER BY title"));

        song("Music/Gamma", "Ann", "First");
        View busy = home.findViewById(R.id.busybar);
        SQLiteDatabase db = db();
        // beginTransaction takes the database write lock, so the scan's writes wait and
        // scanningAudio and the busy bar can be seen before the scan finishes.
        db.beginTransaction(); // holds the scan back while the bar is looked at
        try {
            menu(home, R.id.refresh);
            assertTrue(AMPlayerCore.scanningAudio);
            assertEquals(View.VISIBLE, busy.getVisibility());
        } finally {
            db.endTransaction();
        }
        waitFor(List.of("Alpha", "Beta", "Gamma"), () -> titles(songsPage(home)));
        assertEquals(View.GONE, busy.getVisibility());
        // Gamma joins Music, raising its count from 1 to 2.
        assertEquals(List.of("Music|2", "Podcasts|1"), column("SELECT title || '|' || file_count FROM AudioBuckets ORDER BY title"));
    }

    @Test
    public void emptyMediaStoreSaysNoMediaOnce() throws Exception {
        AudioHome home = Robolectric.buildActivity(AudioHome.class).setup().get();
        waitFor(true, () -> toasted(text(R.string.noMediaMsg)));
        // A pause after the first toast, followed by a count of exactly one, catches a second
        // no-media message.
        Thread.sleep(200);
        idle();
        assertFalse(AMPlayerCore.scanningAudio);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(View.GONE, home.findViewById(R.id.busybar).getVisibility());
    }

    @Test
    public void shortClipsAreLeftOutWhileTheFilterIsOn() throws Exception {
        // Sets a 5000 ms threshold. The filter flag is left unset, and the first assertion expects
        // the clip to be filtered, so the filter acts as on when unset.
        prefs.edit().putInt(text(R.string._prefs_key_filterThreshold), 5000).apply();
        song("Music/Long", "Ann", "First", 6000, 16, 10);
        song("Music/Clip", "Ann", "First", 3000, 16, 10);
        AudioHome home = home(1);
        assertEquals(List.of("Long"), column("SELECT title FROM Audios"));

        // Turning the filter off and refreshing brings the 3000 ms clip back, sorted by name
        // before Long.
        prefs.edit().putBoolean(text(R.string._prefs_key_filterSmallAudio), false).apply();
        menu(home, R.id.refresh);
        waitFor(List.of("Clip", "Long"), () -> titles(songsPage(home)));
    }

    // ---- job 2: the pager ----

    @Test
    public void sixPagesWithTitlesLastPageRememberedTitleGoesToSongs() throws Exception {
        song("Music/Alpha", "Ann", "First");
        AudioHome home = home(1);
        assertEquals(6, AudioHome.pager.getAdapter().getCount());
        AudioHome.pager.setCurrentItem(3);
        // idleFor lets the page change and its callbacks finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(text(R.string.genres), shown(home, R.id.screen_title));
        // The dots view's private selection field follows the current page.
        assertEquals(3, (int) ReflectionHelpers.getField(home.findViewById(R.id.dots), "selection"));

        // A new AudioHome opens on the page left last, 3, and tapping the title returns to the
        // songs page, 0.
        AudioHome again = home(1);
        assertEquals(3, AudioHome.pager.getCurrentItem());
        again.findViewById(R.id.screen_title).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, AudioHome.pager.getCurrentItem());
        assertEquals(text(R.string.songs), shown(again, R.id.screen_title));
    }

    // ---- job 3: Songs ----

    /** What a list hands the service when a song is played: the statics it reads and a PLAY intent. */
    private void assertPlays(String path, String title) {
        assertEquals("PLAY", serviceAction());
        assertEquals(path, AMPlayerCore.currentUri.toString());
        assertEquals(title, AMPlayerCore.currentTitle);
        assertTrue(AMPlayerCore.audioMode);
        assertFalse(AMPlayerCore.stopRequested);
    }

    @Test
    public void songsFollowTheSortOrderTapPlaysAndQueuesShuffleAllPlaysEverything() throws Exception {
        // The numbers are duration, size and date: alpha 100000/300/20, Bravo 300000/100/10,
        // Charlie 200000/200/30.
        String alpha = song("Music/alpha", "Ann", "X", 100000, 300, 20);
        song("Music/Bravo", "Bob", "X", 300000, 100, 10);
        song("Music/Charlie", "Cid", "X", 200000, 200, 30);
        AudioHome home = home(3);
        int[] sorts = {R.id.sort_date, R.id.sort_size, R.id.sort_length, R.id.sort_name};
        // Expected orders: date newest first (30, 20, 10), size smallest first (100, 200, 300),
        // length shortest first, and name ignoring case, so lowercase alpha comes first.
        String[] orders = {"Charlie alpha Bravo", "Bravo Charlie alpha", "alpha Charlie Bravo", "alpha Bravo Charlie"};
        for (int i = 0; i < sorts.length; i++) {
            menu(home, sorts[i]);
            waitFor(orders[i], () -> String.join(" ", titles(songsPage(home))));
        }

        // After the name sort row 0 is alpha. Playing it sends PLAY, opens MusicUI and queues the
        // whole list in the order shown.
        songsPage(home).performItemClick(null, 0, 0);
        assertPlays(alpha, "alpha");
        assertEquals(MusicUI.class.getName(), started(home));
        waitFor(List.of("alpha", "Bravo", "Charlie"), () -> column("SELECT title FROM Queue ORDER BY media_index"));

        // Emptying the queue first means the wait below sees only what shuffle-all wrote.
        db().execSQL("DELETE FROM Queue");
        menu(home, R.id.action_shuffleall);
        waitFor(3, () -> column("SELECT path FROM Queue").size());
        // The song played is whichever one shuffle put at media_index 1.
        assertPlays(column("SELECT path FROM Queue WHERE media_index = 1").get(0),
                column("SELECT title FROM Queue WHERE media_index = 1").get(0));
    }

    @Test
    public void songsPageShowsAnEmptyListWhenTheDatabaseWillNotOpen() throws Exception {
        // A directory in the place of the database file makes opening it fail.
        RuntimeEnvironment.getApplication().getDatabasePath("AM_Database").mkdirs(); // a folder in the file's place
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SongListFragment()).commitNow();
        ListView list = host.findViewById(R.id.all_songs_list);
        // Reads -1 until the fragment sets an adapter, so the wait needs an adapter with zero
        // rows.
        waitFor(0, () -> list.getAdapter() == null ? -1 : list.getAdapter().getCount());
    }

    // ---- jobs 4-6: Albums, Artists, Genres, Folders, Playlists -> TrackBrowser ----

    @Test
    public void albumOpensItsSongsWithCoverArtistYearAndCount() throws Exception {
        File cover = new File(Environment.getExternalStorageDirectory(), "cover.png");
        try (FileOutputStream out = new FileOutputStream(cover)) {
            // An 8 × 6 image, so the shown cover can be recognised by its width.
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        long albumId = store.add(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, "album", "First", "artist", "Ann",
                "minyear", 1999, "numsongs", 2);
        // The album-art row's _id is the album's id and its _data is the cover file, which
        // openFile serves.
        store.add(Uri.parse("content://media/external/audio/albumart"), "_id", albumId, "_data", cover.getAbsolutePath());
        song("Music/One", "Ann", "First");
        song("Music/Two", "Ann", "First");
        // A third song from another album must not be listed.
        song("Music/Other", "Bob", "Second");
        AudioHome home = home(3);
        ListView albums = page(home, 1, R.id.albums_list);
        waitFor(1, () -> albums.getAdapter() == null ? 0 : albums.getAdapter().getCount());

        TrackBrowser browser = open(home, albums, 0, 2);
        assertEquals(albumId, browser.getIntent().getLongExtra("album_id", -1));
        assertEquals(List.of("One", "Two"), listed(browser));
        assertEquals("First", shown(browser, R.id.title));
        waitFor(String.format(text(R.string.releasedIn), "1999"), () -> shown(browser, R.id.year_txt));
        assertEquals(String.format(text(R.string.by), "Ann"), shown(browser, R.id.artist_txt));
        assertEquals("Tracks: 2", shown(browser, R.id.count_txt));
        ImageView shownCover = browser.findViewById(R.id.main_cover);
        assertEquals(8, ((BitmapDrawable) shownCover.getDrawable()).getBitmap().getWidth());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the device's decoder, which leaves the descriptor to its owner
    public void albumRowsLetTheirCoverFilesGo() throws Exception {
        File cover = new File(Environment.getExternalStorageDirectory(), "cover.png");
        try (FileOutputStream out = new FileOutputStream(cover)) {
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        store.add(Uri.parse("content://media/external/audio/albumart"), "_id", 1, "_data", cover.getAbsolutePath());
        AlbumAdapter adapter = new AlbumAdapter(RuntimeEnvironment.getApplication(), List.of(new MediaItem("First", "1", "Ann", "1999", 1)), 1L);
        // Counts this process's open descriptors before building 40 rows that each load the cover.
        // Fewer than 20 extra descriptors afterwards means the loads give their descriptors back.
        int open = new File("/proc/self/fd").list().length;
        View row = null;
        for (int i = 0; i < 40; i++) row = adapter.getView(0, null, null);
        ImageView icon = row.findViewById(R.id.icon);
        waitFor(8, () -> icon.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() : 0);
        assertTrue(new File("/proc/self/fd").list().length < open + 20);
    }

    @Test
    public void artistGenreAndFolderOpenTheirSongs() throws Exception {
        store.add(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, "artist", "Ann");
        long rock = store.add(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, "name", "Rock");
        String[] paths = {song("Music/One", "Ann", "First"), song("Podcasts/Two", "Bob", "Second"),
                song("Music/Three", "Ann", "Second")};
        for (String path : paths) {
            // Each genre's members live under their own URI and so in their own table.
            store.add(MediaStore.Audio.Genres.Members.getContentUri("external", rock), "_data", path,
                    "title", new File(path).getName().replace(".mp3", ""), "artist", "x", "duration", 200000);
        }
        AudioHome home = home(3);
        // The third song is marked removed after the scan, so no list should show it.
        db().execSQL("UPDATE Audios SET visibility = 1 WHERE path = ?", new String[]{paths[2]}); // removed: left out

        // The first artist has One and Three; with Three removed, only One is listed.
        assertEquals(List.of("One"), listed(open(home, page(home, 2, R.id.artists_list), 0, 1)));
        TrackBrowser genre = open(home, page(home, 3, R.id.genres_list), 0, 2);
        assertEquals("Rock", shown(genre, R.id.title));
        assertEquals(List.of("One", "Two"), listed(genre));
        ListView folders = page(home, 5, R.id.folders_list);
        waitFor(List.of("Music", "Podcasts"), () -> titles(folders));
        // Folders are sorted by name, so index 1 is Podcasts, which holds only Two.
        assertEquals(List.of("Two"), listed(open(home, folders, 1, 1)));
    }

    @Test
    public void playlistsOpenRenameDeleteAndHistoryClears() throws Exception {
        long road = store.add(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "name", "Road");
        store.add(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "name", "Chill");
        String one = song("Music/One", "Ann", "X", 200000, 16, 10);
        song("Music/Two", "Ann", "X", 200000, 16, 20);
        song("Music/Three", "Ann", "X", 200000, 16, 30);
        // Only One is a member of Road; Chill stays empty.
        store.add(MediaStore.Audio.Playlists.Members.getContentUri("external", road), "audio_id", 1, "_data", one,
                "title", "One", "artist", "Ann", "duration", 200000);
        AudioHome home = home(3);
        // Play data is written straight to the database: Two played 9 times and last at 5, Three
        // once and last at 7, while One keeps its defaults.
        db().execSQL("UPDATE Audios SET last_played = 5, play_count = 9 WHERE title = 'Two'");
        db().execSQL("UPDATE Audios SET last_played = 7, play_count = 1 WHERE title = 'Three'");
        ListView lists = page(home, 4, R.id.playlist_list);
        // The three built-in lists come first, then the media-store playlists by name.
        waitFor(List.of(text(R.string.recently_added), text(R.string.recently_played), text(R.string.most_played),
                "Chill", "Road"), () -> titles(lists));

        // Recently added orders by date (30, 20, 10). Most played lists Two (9) before Three (1)
        // and leaves out One.
        assertEquals(List.of("Three", "Two", "One"), listed(open(home, lists, 0, 3)));
        assertEquals(List.of("Two", "Three"), listed(open(home, lists, 2, 2)));
        TrackBrowser played = open(home, lists, 1, 2);
        assertEquals(List.of("Three", "Two"), listed(played));
        // Clearing the list resets last_played and play_count on every song and closes the
        // browser.
        menu(played, R.id.action_clear_list);
        assertTrue(played.isFinishing());
        waitFor(List.of("0|0", "0|0", "0|0"), () -> column("SELECT last_played || '|' || play_count FROM Audios"));
        TrackBrowser roadList = open(home, lists, 4, 1);
        assertEquals("Road", shown(roadList, R.id.title));
        assertEquals(List.of("One"), listed(roadList));

        // Renaming to a name already in use is refused with a toast. A free name is accepted, and
        // the list re-sorts to Chill, Trip.
        longPress(lists, 4);
        pick(R.id.action_rename);
        confirm("Chill");
        assertTrue(toasted(text(R.string.playlist_already_exist)));
        longPress(lists, 4);
        pick(R.id.action_rename);
        confirm("Trip");
        // The page is fetched again each time rather than through the earlier list reference.
        waitFor(List.of("Chill", "Trip"), () -> titles(page(home, 4, R.id.playlist_list)).subList(3, 5));
        longPress(page(home, 4, R.id.playlist_list), 3);
        pick(R.id.action_delete);
        confirm(null);
        // Deleting Chill at index 3 leaves Trip there.
        waitFor(List.of("Trip"), () -> titles(page(home, 4, R.id.playlist_list)).subList(3, 4));
    }

    // ---- job 7: removed songs ----

    @Test
    public void removedSongsAreHiddenListedAndRestored() throws Exception {
        String one = song("Music/One", "Ann", "X");
        song("Music/Two", "Ann", "X");
        AudioHome home = home(2);
        // The long press selects row 0, One, and the bar's more menu removes it once confirmed.
        more(home, songsPage(home), 0, R.id.action_remove);
        confirm(null);
        waitFor(List.of("Two"), () -> titles(songsPage(home)));
        // Removal keeps the row and sets its visibility to 1; restoring sets it back to 0.
        assertEquals(List.of("1"), column("SELECT visibility FROM Audios WHERE path = ?", one));
        assertTrue(toasted(home.getResources().getQuantityString(R.plurals.filesRemoved, 1, 1)));

        menu(home, R.id.show_removed_files);
        TrackBrowser removed = Robolectric.buildActivity(TrackBrowser.class, shadowOf(home).getNextStartedActivity()).setup().get();
        waitFor(List.of("One"), () -> listed(removed));
        assertEquals(text(R.string.removedFiles), shown(removed, R.id.title));
        more(removed, removed.findViewById(R.id.songs_list), 0, R.id.action_restore);
        confirm(null);
        waitFor(List.of(), () -> listed(removed));
        assertEquals(List.of("0"), column("SELECT visibility FROM Audios WHERE path = ?", one));
    }

    // ---- job 12: app lock ----

    private AudioHome unlockWith(String code) {
        AudioHome home = Robolectric.buildActivity(AudioHome.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.enter_security_code), shadowOf(dialog).getMessage().toString());
        ((EditText) dialog.findViewById(R.id.currentPwd)).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return home;
    }

    @Test
    public void musicLockAsksForTheCodeAndAWrongCodeCloses() {
        prefs.edit().putBoolean(text(R.string._prefs_key_lockAppMusic), true).apply();
        // The test expects 1234 to unlock and 0000 to close the screen with a toast, and it stores
        // no code itself.
        assertFalse(unlockWith("1234").isFinishing());
        assertTrue(unlockWith("0000").isFinishing());
        assertTrue(toasted(text(R.string.invalid_security_code)));
    }

    // ---- job 13: billing and ads through the stand-ins ----

    @Test
    public void adFreeStaysUnpaidAndNoAdShowsOnExit() {
        String showAds = text(R.string._prefs_key_showAds);
        // Stored as false first; after setup and an idle it reads true, because the inventory
        // holds no purchase.
        prefs.edit().putBoolean(showAds, false).apply();
        ActivityController<AudioHome> controller = Robolectric.buildActivity(AudioHome.class).setup();
        idle();
        assertTrue(prefs.getBoolean(showAds, false)); // the inventory holds no purchase
        // The remove-ads purchase ends as cancelled.
        menu(controller.get(), R.id.action_remove_ads);
        assertTrue(toasted(text(R.string.purchaseCancelled)));
        // Closing the screen must not record an ad time.
        controller.pause().stop().destroy();
        assertFalse(prefs.contains(text(R.string._lastAdShownTime)));
    }

    // ---- job 14: shake to skip ----

    private void accelerate(SensorManager sensors, float x, float y, float z) {
        // Sends one accelerometer reading, in m/s², to every registered listener.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{x, y, z}).build());
    }

    @Test
    public void aShakeWhilePlayingSkipsToTheNextSong() throws Exception {
        prefs.edit().putBoolean(text(R.string._prefs_key_shake_detection), true).apply();
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // A default accelerometer must exist for the screen to have a sensor to listen to.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // A player that is already playing, as the service leaves it, gives the shake a song to
        // skip.
        AMPlayerCore.mediaPlayer = playing(song("Music/Playing", "Ann", "X"));
        home(1);
        // This reading totals about 9.86 m/s², close to gravity alone, and starts no service. The
        // later reading (30, 30, 30) has a magnitude of √2700 ≈ 52 and sends PLAYNEXT.
        accelerate(sensors, 0, 1, SensorManager.GRAVITY_EARTH); // too gentle
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        accelerate(sensors, 30, 30, 30);
        assertEquals("PLAYNEXT", serviceAction());
    }
}
