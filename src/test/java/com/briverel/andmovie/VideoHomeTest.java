/*
 * End-to-end Robolectric tests of the video library home screen. They cover scanning a fake
 * MediaStore into the app's SQLite library, the folder strip and card grid, sorting, network
 * streams, hiding and removing videos, the app lock, the ad banner and the exit prompts. setUp
 * resets state that is static and outlives a test (the library tables, the adapter's selection and
 * the action bar's selection flag) and installs a fresh fake store. The helpers create real files
 * whose metadata and frames come from the shadowed retriever, drive the UI through clicks, menus
 * and dialogs, and read results from the views, the Videos table, the toasts and started intents.
 * Scans run in the background, so tests wait with waitFor, which idles the main looper between
 * polls.
 */
package com.briverel.andmovie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.briverel.andmovie.activities_and_services.AMPlayerCore;
import com.briverel.andmovie.activities_and_services.AMPlayerUI;
import com.briverel.andmovie.activities_and_services.VideoHome;
import com.briverel.andmovie.adapters.VideoCardAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class VideoHomeTest {

    /**
     * Fake media store installed fresh in setUp; video() adds rows to it.
     */
    private FakeMediaStore store;
    /**
     * The app's writable library database, taken from the shared helper. count and stream use it
     * directly, and the upgrade test reassigns it.
     */
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        waitFor(() -> !AMPlayerCore.scanningVideo); // a scan left running elsewhere
        // the DB helper and the selection state are static and outlive a test: start empty, nothing selected
        db = MediaDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        for (String table : new String[]{"Videos", "VideoBuckets", "Audios", "AudioBuckets", "Queue"})
            db.delete(table, null, null);
        VideoCardAdapter.selectedPositions.clear();
        VideoCardAdapter.selectionMode = false;
        // selectionActive is a private static field, so it is reset through reflection; otherwise
        // a selection left active by an earlier test could carry over.
        java.lang.reflect.Field active = SelectionActionBar.class.getDeclaredField("selectionActive");
        active.setAccessible(true);
        active.set(null, false);
        store = FakeMediaStore.install();
        // External storage is reported as mounted, since the test videos are written there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    // ---- helpers ----

    /** A real file under external storage, listed in the MediaStore, with a frame for its thumbnail. */
    private String video(String folder, String name, long size, long durationMs, long date) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), folder + "/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The file only needs to exist. Its metadata and frame come from the shadowed
            // MediaMetadataRetriever, keyed by path.
            out.write(new byte[16]);
        }
        frame(file.getAbsolutePath(), durationMs);
        // Metadata is also registered for the dot-prefixed name, which a hidden video is renamed
        // to (the hide test checks ".a.mp4"). The file can therefore still be read after hiding.
        frame(new File(file.getParentFile(), "." + name).getAbsolutePath(), durationMs);
        // The title drops ".mp4", so "a.mp4" shows as card "a". Size, date taken and duration are
        // what the sort tests order by, and the bucket name becomes the folder row.
        store.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.VideoColumns.DATA, file.getAbsolutePath(),
                MediaStore.Video.VideoColumns.TITLE, name.replaceFirst("\\.mp4$", ""),
                MediaStore.Video.VideoColumns.SIZE, size, MediaStore.Video.VideoColumns.DATE_TAKEN, date,
                MediaStore.Video.VideoColumns.DURATION, durationMs, MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME, folder,
                MediaStore.Video.VideoColumns.HEIGHT, 240, MediaStore.Video.VideoColumns.WIDTH, 320);
        return file.getAbsolutePath();
    }

    /**
     * Registers 320x240, the duration and one 32x24 frame at the middle of the video. addFrame
     * takes microseconds, so 5000 ms gives 5000 * 1000 / 2 = 2,500,000.
     */
    private static void frame(String path, long durationMs) {
        DataSource source = DataSource.toDataSource(path);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        ShadowMediaMetadataRetriever.addFrame(source, durationMs * 1000 / 2, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
    }

    /**
     * Inserts a stream row straight into Videos without any scan: isStream 1, visibility 0, an
     * empty bucket path and the thumbnail "0".
     */
    private void stream(String link, String title) {
        ContentValues values = new ContentValues();
        values.put("path", link);
        values.put("title", title);
        values.put("thumbnail", "0");
        values.put("isStream", 1);
        values.put("visibility", 0);
        values.put("bucketpath", "");
        db.insert("Videos", null, values);
    }

    /**
     * Polls every 10 ms for up to 10 s, idling the main looper before each check so that results
     * posted from background work reach the views. The condition is always tested before the
     * deadline is, and a timeout throws AssertionError.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(10);
        }
    }

    /**
     * Builds the screen through create, start, resume and visible, then waits for the scan it
     * starts to finish. The extra idle delivers UI updates posted as the scan ended.
     */
    private VideoHome start() throws InterruptedException {
        VideoHome home = Robolectric.buildActivity(VideoHome.class).setup().get();
        waitFor(() -> !AMPlayerCore.scanningVideo);
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /**
     * Only toasts built with the app's custom layout (a view holding toast_txt) are collected.
     * Robolectric keeps every toast shown in the test, so the list only grows.
     */
    private static List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            TextView text = toast.getView() == null ? null : toast.getView().findViewById(R.id.toast_txt);
            if (text != null) texts.add(text.getText().toString());
        }
        return texts;
    }

    private static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Opens the menu with the menu button and clicks the item. */
    private static void menu(VideoHome home, int itemId) {
        home.findViewById(R.id.menuButton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The item must be visible before it is clicked, so a test fails if the menu hides it in
        // that state.
        assertTrue(popup.getMenu().findItem(itemId).isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the popup and reads the item's visibility without clicking anything.
     */
    private static boolean menuShows(VideoHome home, int itemId) {
        home.findViewById(R.id.menuButton).performClick();
        return ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(itemId).isVisible();
    }

    /** Folder strip: title -> count, in order. */
    private static Map<String, String> folders(VideoHome home) {
        // Map equality ignores order, so a test that checks the strip order compares the keys as a
        // list.
        Map<String, String> rows = new LinkedHashMap<>();
        ViewGroup strip = home.findViewById(R.id.folder_view);
        for (int i = 0; i < strip.getChildCount(); i++) {
            View row = strip.getChildAt(i);
            rows.put(((TextView) row.findViewById(R.id.folder_title)).getText().toString(),
                    ((TextView) row.findViewById(R.id.file_count)).getText().toString());
        }
        return rows;
    }

    /**
     * Matches the exact row title and idles after the click; throws if no row has that title.
     */
    private static void tapFolder(VideoHome home, String title) {
        ViewGroup strip = home.findViewById(R.id.folder_view);
        for (int i = 0; i < strip.getChildCount(); i++) {
            View row = strip.getChildAt(i);
            if (((TextView) row.findViewById(R.id.folder_title)).getText().toString().equals(title)) {
                row.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no folder row " + title);
    }

    /**
     * Measuring and laying out the grid at a fixed 1000x4000 px binds holders for the cards that
     * fit. A card outside that area has no holder, and cards would then throw
     * NullPointerException.
     */
    private static RecyclerView grid(VideoHome home) {
        RecyclerView grid = home.findViewById(R.id.my_recycler_view);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1000, 4000);
        return grid;
    }

    /** Titles of the cards the grid shows, in order. */
    private static List<String> cards(VideoHome home) {
        RecyclerView grid = grid(home);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(i);
            titles.add(((TextView) holder.itemView.findViewById(R.id.title_txt)).getText().toString());
        }
        return titles;
    }

    private static void longPressCard(VideoHome home, int position) {
        // A long press starts a selection, after which the action bar buttons act on the pressed
        // card.
        grid(home).findViewHolderForAdapterPosition(position).itemView.performLongClick();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Clicks a button of the latest alert dialog, then idles so its handler's posted work runs.
     */
    private static void press(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Types into the code field and confirms. "1234" is the default password the settings test
     * asserts, and the tests expect it to be accepted.
     */
    private static void enterCode(String code) {
        ((EditText) dialog().findViewById(R.id.currentPwd)).setText(code);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    private int count(String selection) {
        // The selection is appended as raw SQL, so string values in it carry their own quotes, as
        // the tests' conditions do.
        Cursor c = db.rawQuery("SELECT * FROM Videos WHERE " + selection, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private static String title(VideoHome home) {
        return ((TextView) home.findViewById(R.id.title_txt)).getText().toString();
    }

    // ---- 1. scan ----

    @Test
    public void scanFillsLibraryFoldersAndGrid() throws Exception {
        // The test store starts empty, so this first scan has no videos to find.
        VideoHome home = start(); // empty MediaStore: the first scan finds nothing
        // The no-media toast marks the end of the empty scan.
        waitFor(() -> toasts().contains(s(R.string.noMediaMsg)));
        assertTrue(cards(home).isEmpty());

        // Three videos in two folders. Dates 3, 2 and 1 make the newest-first order a, b, c.
        video("Movies", "a.mp4", 3000, 5000, 3);
        video("Movies", "b.mp4", 2000, 6000, 2);
        video("Clips", "c.mp4", 1000, 7000, 1);
        // Refresh starts a rescan that picks up the rows added to the store after the first scan.
        home.findViewById(R.id.refresh_btn).performClick();
        // The strip shows "All videos" plus one row per folder, hence 3 rows.
        waitFor(() -> folders(home).size() == 3);

        assertEquals(3, count("isStream = 0 AND visibility = 0"));
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("All videos", "3");
        expected.put("Clips", "1");
        expected.put("Movies", "2");
        assertEquals(expected, folders(home));
        assertEquals(Arrays.asList("a", "b", "c"), cards(home));
        // VideoBuckets holds one row per folder with its file count. Ordered by title, "Clips"
        // comes first with 1 file.
        Cursor buckets = db.rawQuery("SELECT title, file_count FROM VideoBuckets ORDER BY title", null);
        assertEquals(2, buckets.getCount());
        buckets.moveToFirst();
        assertEquals("Clips", buckets.getString(0));
        assertEquals(1, buckets.getInt(1));
        buckets.close();
    }

    @Test
    public void scanKeepsAVideoWithoutDateTitleSizeOrFrameSize() throws Exception {
        video("Movies", "a.mp4", 1000, 5000, 1);
        ContentValues unknown = new ContentValues();
        for (String column : new String[]{"datetaken", "title", "_size", "width", "height"})
            unknown.putNull(column);
        // A null selection applies the update to every row, so the one video loses its date,
        // title, size and frame size. Its card then shows the file name "a.mp4".
        store.update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, unknown, null, null);
        VideoHome home = start();
        waitFor(() -> cards(home).size() == 1);
        assertEquals(Arrays.asList("a.mp4"), cards(home));
    }

    @Test
    public void upgradeRestoresHiddenVideosAndSaysSoWithoutADialog() throws Exception {
        String a = video("Movies", "a.mp4", 1000, 5000, 1);
        File hidden = new File(new File(a).getParentFile(), ".a.mp4");
        // After the rename only the hidden file is on disk, as it would be for a video hidden
        // earlier.
        assertTrue(new File(a).renameTo(hidden));
        // the library of an older version, in this test's data folder, holding the hidden video
        Object kept = ReflectionHelpers.getStaticField(MediaDatabaseHelper.class, "instance");
        // Clearing the singleton makes the next getInstance open the file again. SQLiteOpenHelper
        // then compares its version with the stored 30.
        ReflectionHelpers.setStaticField(MediaDatabaseHelper.class, "instance", null);
        SQLiteDatabase old = RuntimeEnvironment.getApplication().openOrCreateDatabase("AM_Database", 0, null);
        old.execSQL("CREATE TABLE IF NOT EXISTS Videos (path text, visibility INTEGER)");
        old.execSQL("INSERT INTO Videos (path, visibility) VALUES (?, 1)", new Object[]{hidden.getAbsolutePath()});
        old.setVersion(30);
        old.close();
        try {
            // Opening the database runs the upgrade. It is expected to rename the hidden file
            // back, mark every row visible and report this with a toast.
            db = MediaDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
            assertTrue(new File(a).exists());
            assertEquals(0, count("visibility = 1"));
            assertEquals(null, ShadowAlertDialog.getLatestAlertDialog()); // no activity: a dialog has no window
            assertTrue(toasts().contains(s(R.string.hideAgainMsg)));
        } finally { // the other tests keep the library of the first one
            MediaDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).close();
            ReflectionHelpers.setStaticField(MediaDatabaseHelper.class, "instance", kept);
        }
    }

    // ---- 2. browse ----

    @Test
    public void tappingFolderRowsShowsTheirVideos() throws Exception {
        video("Movies", "a.mp4", 3000, 5000, 3);
        video("Movies", "b.mp4", 2000, 6000, 2);
        video("Clips", "c.mp4", 1000, 7000, 1);
        // The stream row adds a "Streams" row. The expected order is "All videos", "Streams", then
        // the folders by name.
        stream("http://example.com/live", "Live");
        VideoHome home = start();
        waitFor(() -> folders(home).size() == 4);
        assertEquals(Arrays.asList("All videos", "Streams", "Clips", "Movies"), new ArrayList<>(folders(home).keySet()));

        // Tapping a folder filters the cards, sets the header to the folder name and sets the
        // static browseMode to the folder mode string.
        tapFolder(home, "Clips");
        assertEquals(Arrays.asList("c"), cards(home));
        assertEquals("Clips", title(home));
        assertEquals(s(R.string._folder), VideoCardAdapter.browseMode);

        tapFolder(home, "Streams");
        assertEquals(Arrays.asList("Live"), cards(home));
        assertEquals(s(R.string._stream), VideoCardAdapter.browseMode);

        tapFolder(home, "All videos");
        assertEquals(Arrays.asList("a", "b", "c"), cards(home));
        assertEquals(s(R.string._home), VideoCardAdapter.browseMode);
    }

    @Test
    public void onlyStreamsAndNoLocalVideoOpensTheStreams() throws Exception {
        // With only a stream and no local video, the screen opens the streams view directly and
        // stays open.
        stream("rtsp://example.com/cam", "Cam");
        VideoHome home = start();
        assertEquals(Arrays.asList("Cam"), cards(home));
        assertEquals(s(R.string.streams), title(home));
        assertEquals(s(R.string._stream), VideoCardAdapter.browseMode);
        assertFalse(home.isFinishing());
    }

    // ---- 3. sort ----

    @Test
    public void menuSortsByDateSizeLengthAndName() throws Exception {
        // Sizes b 1000, c 3000, a 2000; lengths b 9000, c 8000, a 7000; dates b 2, c 3, a 1. Size
        // order b, a, c and length order a, c, b are both ascending, while date order c, b, a is
        // newest first.
        video("Movies", "b.mp4", 1000, 9000, 2);
        video("Movies", "c.mp4", 3000, 8000, 3);
        video("Movies", "a.mp4", 2000, 7000, 1);
        VideoHome home = start();
        waitFor(() -> cards(home).size() == 3);
        assertEquals(Arrays.asList("c", "b", "a"), cards(home)); // default: newest first

        menu(home, R.id.sort_size);
        assertEquals(Arrays.asList("b", "a", "c"), cards(home));
        menu(home, R.id.sort_length);
        assertEquals(Arrays.asList("a", "c", "b"), cards(home));
        menu(home, R.id.sort_name);
        assertEquals(Arrays.asList("a", "b", "c"), cards(home));
        menu(home, R.id.sort_date);
        assertEquals(Arrays.asList("c", "b", "a"), cards(home));
        // The chosen sort is saved, so after sort_date the stored value is "date".
        assertEquals("date", PreferenceManager.getDefaultSharedPreferences(home)
                .getString(s(R.string._prefs_key_vdo_sortBy), ""));
    }

    // ---- 4. network stream ----

    @Test
    public void addingAStreamStoresItAndPlaysIt() throws Exception {
        video("Movies", "a.mp4", 1000, 5000, 1);
        VideoHome home = start();

        menu(home, R.id.action_stream);
        ((EditText) dialog().findViewById(R.id.stream_link)).setText(" rtmp://example.com/live ");
        ((EditText) dialog().findViewById(R.id.stream_title)).setText("Live");
        press(AlertDialog.BUTTON_POSITIVE);

        assertEquals(1, count("isStream = 1 AND path = 'rtmp://example.com/live' AND title = 'Live'"));
        // Saving the stream also starts the player with the link as its data and the stream mode
        // extra. The strip's Streams row counts it.
        Intent play = shadowOf(home).getNextStartedActivity();
        assertEquals(AMPlayerUI.class.getName(), play.getComponent().getClassName());
        assertEquals("rtmp://example.com/live", play.getDataString());
        assertEquals(s(R.string._stream), play.getStringExtra(s(R.string._mode)));
        assertEquals("1", folders(home).get("Streams"));
    }

    @Test
    public void aStreamLinkOfAnotherKindIsRefused() throws Exception {
        VideoHome home = start();
        menu(home, R.id.action_stream);
        ((EditText) dialog().findViewById(R.id.stream_link)).setText("ftp://example.com/a.mp4");
        press(AlertDialog.BUTTON_POSITIVE);

        assertTrue(toasts().contains(s(R.string.invalidLink)));
        assertEquals(0, count("isStream = 1"));
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }

    // ---- 5. hidden videos ----

    @Test
    public void hideOpenWithTheCodeAndUnhide() throws Exception {
        String a = video("Movies", "a.mp4", 1000, 5000, 2);
        video("Movies", "b.mp4", 1000, 5000, 1);
        VideoHome home = start();
        waitFor(() -> cards(home).size() == 2);

        // Card 0 is "a", because its date 2 is newer than b's 1.
        longPressCard(home, 0);
        home.findViewById(R.id.act_btn_visibility).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        String hidden = new File(new File(a).getParentFile(), ".a.mp4").getAbsolutePath();
        // Hiding renames the file with a leading dot, marks its row visibility 1 under the new
        // path and removes the card.
        waitFor(() -> count("visibility = 1") == 1 && cards(home).size() == 1);
        assertTrue(new File(hidden).exists());
        assertFalse(new File(a).exists());
        assertEquals(1, count("visibility = 1 AND path = '" + hidden + "'"));

        menu(home, R.id.show_hidden_files);
        // A wrong code gives the invalid-code toast and leaves the grid unchanged.
        enterCode("0000");
        assertTrue(toasts().contains(s(R.string.invalid_security_code)));
        assertEquals(Arrays.asList("b"), cards(home));

        // The strip has a row for hidden files. Tapping it asks for the code again, and "1234"
        // opens the hidden view.
        tapFolder(home, s(R.string.hidden_files));
        enterCode("1234");
        assertEquals(s(R.string.hidden_files), title(home));
        assertEquals(Arrays.asList("a"), cards(home));

        longPressCard(home, 0);
        home.findViewById(R.id.act_btn_visibility).performClick();
        // In the hidden view the same button offers un-hiding, in a dialog titled un_hide_file.
        assertEquals(s(R.string.un_hide_file), shadowOf(dialog()).getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        // Un-hiding sets both rows back to visibility 0 and restores the original file name.
        waitFor(() -> count("visibility = 0") == 2);
        assertTrue(new File(a).exists());
        assertFalse(new File(hidden).exists());
    }

    // ---- 6. removed videos ----

    @Test
    public void removeFromListShowRemovedAndRestore() throws Exception {
        video("Movies", "a.mp4", 1000, 5000, 2);
        video("Movies", "b.mp4", 1000, 5000, 1);
        VideoHome home = start();
        waitFor(() -> cards(home).size() == 2);
        // The removed-files item stays hidden while no video is removed.
        assertFalse(menuShows(home, R.id.show_removed_files));

        longPressCard(home, 0);
        home.findViewById(R.id.act_btn_removeFromList).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        // Removing keeps the file on disk but marks its row visibility 3 and drops its card.
        waitFor(() -> count("visibility = 3") == 1 && cards(home).size() == 1);
        assertEquals(Arrays.asList("b"), cards(home));

        menu(home, R.id.show_removed_files);
        assertEquals(s(R.string.removedFiles), title(home));
        assertEquals(Arrays.asList("a"), cards(home));

        longPressCard(home, 0);
        home.findViewById(R.id.act_btn_removeFromList).performClick();
        // In the removed view the same button restores the video, and the menu item hides again
        // once nothing is removed.
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> count("visibility = 0") == 2);
        assertFalse(menuShows(home, R.id.show_removed_files));
    }

    // ---- 7. app lock ----

    @Test
    public void appLockAsksTheCodeOnResume() throws Exception {
        // The lock is enabled before the screen starts, so the code dialog appears as it resumes.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(s(R.string._prefs_key_lockAppVdo), true).commit();
        VideoHome home = start();
        assertEquals(s(R.string.enter_security_code), shadowOf(dialog()).getMessage().toString());
        enterCode("1234");
        assertFalse(home.isFinishing());

        // A second screen given a wrong code shows the invalid-code toast and finishes.
        VideoHome other = start();
        enterCode("4321");
        assertTrue(toasts().contains(s(R.string.invalid_security_code)));
        assertTrue(other.isFinishing());
    }

    // ---- 12. ads and billing ----

    @Test
    public void bannerIsHiddenAndRemoveAdsEndsUnpaid() throws Exception {
        VideoHome home = start();
        assertEquals(View.GONE, home.findViewById(R.id.adView).getVisibility());

        // The remove-ads purchase ends cancelled: ads stay on and the item remains in the menu.
        menu(home, R.id.action_remove_ads);
        assertTrue(toasts().contains(s(R.string.purchaseCancelled)));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(home).getBoolean(s(R.string._prefs_key_showAds), false));
        assertTrue(menuShows(home, R.id.action_remove_ads));
    }

    // ---- 13. exit prompts ----

    @Test
    public void backShowsRemoveAdsReminderThenRateDialog() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(s(R.string._prefs_key_launchCount), 101).commit();
        VideoHome home = start();
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(home);

        // onKeyDown is called directly. The first back shows the remove-ads reminder, and
        // declining it records that the reminder was shown.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(s(R.string.removeAds), shadowOf(dialog()).getTitle().toString());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(prefs.getBoolean(s(R.string._prefs_key_adsReminderShown), false));

        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The second back shows the rating dialog. Accepting it marks the app rated and opens a
        // VIEW intent whose data ends with the package name.
        assertEquals(s(R.string.loveApp), shadowOf(dialog()).getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean(s(R.string._prefs_key_isRated), false));
        Intent rate = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertTrue(rate.getDataString().endsWith(home.getPackageName()));

        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // With both prompts done, the third back finishes the screen.
        assertTrue(home.isFinishing());
    }
}
