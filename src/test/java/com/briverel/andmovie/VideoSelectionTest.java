/*
 * Robolectric tests for searching videos and for the selection bar that a long press on a card
 * opens, plus the static helpers that VideoPropertiesTest imports. reset must run before each
 * test. It clears static state the app keeps in fields, makes AsyncTasks run on the calling thread
 * and installs a fresh fake MediaStore held in store. Tests then create videos with video() and
 * open VideoHome with home(). They reach cards through grid and card, and check results in files,
 * rows counted with rows, toasts and captured intents. Work posted back to the main thread runs
 * only when idle is called, which home, openSearch and press do.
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
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.briverel.andmovie.activities_and_services.AMPlayerCore;
import com.briverel.andmovie.activities_and_services.AMPlayerUI;
import com.briverel.andmovie.activities_and_services.PropertiesViewer;
import com.briverel.andmovie.activities_and_services.VDOSearchActivity;
import com.briverel.andmovie.activities_and_services.VideoHome;
import com.briverel.andmovie.adapters.FileListAdapter;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

/** Issue 4, jobs 8 (search) and 9 (the selection bar from a long press). */
@RunWith(RobolectricTestRunner.class)
public class VideoSelectionTest {

    /**
     * Fake MediaStore of the current test. reset replaces it, and video adds rows to it.
     */
    static FakeMediaStore store;

    /** Fresh app state; AsyncTasks run at once on the calling thread, their results come with the next idle. */
    static void reset() {
        // Dropping the singleton makes the next getInstance call build a new helper instead of
        // returning one made in an earlier test.
        ReflectionHelpers.setStaticField(MediaDatabaseHelper.class, "instance", null);
        // Selection state lives in static fields of both adapters and of SelectionActionBar. Left
        // set, it would start the next test in selection mode with old positions.
        VideoCardAdapter.selectedPositions.clear();
        VideoCardAdapter.selectionMode = false;
        FileListAdapter.selectedPositions.clear();
        FileListAdapter.selectionMode = false;
        ReflectionHelpers.setStaticField(SelectionActionBar.class, "selectionActive", false);
        AMPlayerCore.scanningVideo = false;
        // FileProvider keeps the roots of the first test's storage folders
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Granted so that app code checking this permission before touching files behaves as on a
        // device where the user allowed it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Reported as mounted so paths under Environment.getExternalStorageDirectory are treated
        // as usable storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        store = FakeMediaStore.install();
    }

    /** A video file under external storage, its MediaStore row and a frame for its thumbnail. */
    static String video(String folder, String name, String title, long size, long date) throws IOException {
        // Puts the file at external storage, then folder, then name (for example
        // Movies/beach.mp4), with its row in the external video volume.
        return video(new File(Environment.getExternalStorageDirectory(), folder + "/" + name),
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, title, size, date);
    }

    static String video(File file, Uri volume, String title, long size, long date) throws IOException {
        // Creates the folder on first use. Without it, the FileOutputStream below fails with
        // FileNotFoundException.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes size zero bytes, so the file's length matches its _size column: 2048 gives a
            // 2048-byte file. The int cast limits size to Integer.MAX_VALUE.
            out.write(new byte[(int) size]);
        }
        String path = file.getAbsolutePath();
        // Every video gets a 4000 ms duration and a 320 by 240 size. bucket_display_name is the
        // parent folder's name, such as Movies.
        store.add(volume, "_data", path, "title", title, "_size", size,
                "datetaken", date, "duration", 4000L, "bucket_display_name", file.getParentFile().getName(), "width", 320, "height", 240);
        // Metadata and frames are keyed by this path source. They are found only when a
        // MediaMetadataRetriever is given the same absolute path.
        DataSource source = DataSource.toDataSource(path);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        // The frame is registered at 2,000,000 microseconds, the unit getFrameAtTime takes. That
        // is 2 s into the 4000 ms clip.
        ShadowMediaMetadataRetriever.addFrame(source, 2000000L, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        return path;
    }

    /** VideoHome as the user opens it: the first start scans the MediaStore. */
    static VideoHome home() {
        // setup runs create, start and resume and makes the activity visible. The scan it starts
        // posts results to the paused main looper, and idle delivers them before the grid is read.
        VideoHome home = Robolectric.buildActivity(VideoHome.class).setup().get();
        idle();
        return home;
    }

    static void idle() {
        // Runs every task queued on the paused main looper, including onPostExecute of AsyncTasks
        // whose background work already ran inline.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static RecyclerView grid(Activity activity, int id) {
        RecyclerView grid = activity.findViewById(id);
        // Measuring and laying out by hand at 1080 by 4000 pixels makes RecyclerView create and
        // bind holders for the positions that fit. Without a layout,
        // findViewHolderForAdapterPosition returns null.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 4000);
        return grid;
    }

    static View card(Activity activity, int id, int position) {
        // Throws NullPointerException when the position has no bound holder, for example a
        // position past the adapter's count.
        return grid(activity, id).findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of the latest toast, plain or on the app's toast layout. */
    static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // A toast built on the app's layout keeps its text in toast_txt. A plain toast has no such
        // view, or no view at all, and falls back to ShadowToast's recorded text.
        TextView view = toast.getView() == null ? null : toast.getView().findViewById(R.id.toast_txt);
        return view != null ? view.getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    static SQLiteDatabase db() {
        // Goes through the app's own helper, so tests read and write the same database the
        // activities use.
        return MediaDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase();
    }

    static int rows(String table, String where, String... args) {
        // Counts rows of the table that match where, with each ? filled from args in order. For
        // example, rows("Videos", "path = ?", beach) is 0 once that row is deleted.
        return (int) DatabaseUtils.queryNumEntries(db(), table, where, args);
    }

    /** Long-presses the card; the selection bar shows. */
    static void select(Activity activity, int id, int position) {
        // performLongClick is true only when a long-click listener took the press.
        assertTrue(card(activity, id, position).performLongClick());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.actionViewTop).getVisibility());
    }

    static AlertDialog clickForDialog(Activity activity, int buttonId) {
        // getLatestAlertDialog gives the last dialog shown in this test. If the click shows none,
        // the result is an older dialog or null.
        activity.findViewById(buttonId).performClick();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idles so that work the button posts, such as results of file and database tasks, is done
        // before the caller asserts.
        idle();
    }

    @Before
    public void setUp() {
        reset();
    }

    private VDOSearchActivity openSearch(VideoHome home) {
        home.findViewById(R.id.search_btn).performClick();
        // The started intent is only recorded, not run. Building the activity from it passes the
        // extras VideoHome set.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(VDOSearchActivity.class.getName(), intent.getComponent().getClassName());
        VDOSearchActivity search = Robolectric.buildActivity(VDOSearchActivity.class, intent).setup().get();
        // Lets any work the search screen posts while starting finish before the test reads its
        // grid.
        idle();
        return search;
    }

    // job 8: search

    @Test
    public void searchFiltersByTitleAndPlaysResultInSearchMode() throws IOException {
        String beach = video("Movies", "beach.mp4", "Holiday beach", 2048, 2000);
        video("Movies", "party.mp4", "Birthday party", 1024, 1000);
        VDOSearchActivity search = openSearch(home());
        // Before any text is typed, both videos are listed.
        assertEquals(2, grid(search, R.id.recycler_view).getAdapter().getItemCount());

        ((EditText) search.findViewById(R.id.search_txt)).setText("beach");
        // The result line and the grid change right after setText, with no idle. The text beach
        // matches Holiday beach only, giving 1 result.
        assertEquals("1 result found", text(search, R.id.search_result));
        assertEquals(1, grid(search, R.id.recycler_view).getAdapter().getItemCount());

        card(search, R.id.recycler_view, 0).performClick();
        Intent play = shadowOf(search).getNextStartedActivity();
        assertEquals(AMPlayerUI.class.getName(), play.getComponent().getClassName());
        assertEquals(beach, play.getData().toString());
        // A card tapped in search passes search mode and the typed query to the player.
        assertEquals(search.getString(R.string._search), play.getStringExtra(search.getString(R.string._mode)));
        assertEquals("beach", play.getStringExtra(search.getString(R.string._query)));

        // With the one result selected the counter reads 1/1. The info button then opens
        // PropertiesViewer with a path extra rather than a dialog.
        select(search, R.id.recycler_view, 0);
        assertEquals("1/1", text(search, R.id.act_counter_txt));
        search.findViewById(R.id.act_btn_info).performClick();
        Intent properties = shadowOf(search).getNextStartedActivity();
        assertEquals(PropertiesViewer.class.getName(), properties.getComponent().getClassName());
        assertEquals(beach, properties.getStringExtra("path"));
    }

    @Test
    public void searchWithoutMatchShowsNoMatchAndNoStaleResults() throws IOException {
        video("Movies", "beach.mp4", "Holiday beach", 2048, 2000);
        VDOSearchActivity search = openSearch(home());
        EditText field = search.findViewById(R.id.search_txt);
        field.setText("beach");
        assertEquals(1, grid(search, R.id.recycler_view).getAdapter().getItemCount());
        // The text zebra matches nothing. The grid must drop the earlier beach result and show
        // no_match_found instead.
        field.setText("zebra");
        assertEquals(search.getString(R.string.no_match_found), text(search, R.id.search_result));
        assertEquals(0, grid(search, R.id.recycler_view).getAdapter().getItemCount());
    }

    // job 9: the selection bar

    @Test
    public void selectAllCountsAndPropertiesOfSeveralShowTheirSize() throws IOException {
        video("Movies", "beach.mp4", "Holiday beach", 2048, 2000);
        video("Movies", "party.mp4", "Birthday party", 1024, 1000);
        VideoHome home = home();
        select(home, R.id.my_recycler_view, 0);
        // A long press on the first of two cards counts 1/2, and select all raises the count to
        // 2/2.
        assertEquals("1/2", text(home, R.id.act_counter_txt));
        home.findViewById(R.id.act_btn_selectall).performClick();
        assertEquals("2/2", text(home, R.id.act_counter_txt));
        // With several cards selected, info shows a dialog summing sizes: 2048 + 1024 = 3072
        // bytes, shown as 3.0 KB.
        AlertDialog dialog = clickForDialog(home, R.id.act_btn_info);
        assertEquals("2 file(s) selected\nTotal size: 3.0 KB", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void renameRenamesTheFileAndItsRow() throws IOException {
        String beach = video("Movies", "beach.mp4", "Holiday beach", 2048, 2000);
        VideoHome home = home();
        select(home, R.id.my_recycler_view, 0);
        AlertDialog dialog = clickForDialog(home, R.id.act_btn_rename);
        // The rename dialog's content view is the EditText, prefilled with the file name without
        // its extension.
        EditText name = (EditText) shadowOf(dialog).getView();
        assertEquals("beach", name.getText().toString());
        name.setText("sunset");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // The .mp4 extension is kept, so beach.mp4 becomes sunset.mp4 in the same folder. The
        // row's path and title follow the new name.
        File renamed = new File(new File(beach).getParentFile(), "sunset.mp4");
        assertTrue(renamed.exists());
        assertFalse(new File(beach).exists());
        assertEquals(1, rows("Videos", "path = ? AND title = ?", renamed.getAbsolutePath(), "sunset"));
    }

    @Test
    public void renameOntoAnExistingFileIsRefused() throws IOException {
        String beach = video("Movies", "beach.mp4", "Holiday beach", 2048, 2000);
        String party = video("Movies", "party.mp4", "Birthday party", 1024, 1000);
        VideoHome home = home();
        select(home, R.id.my_recycler_view, 0);
        AlertDialog dialog = clickForDialog(home, R.id.act_btn_rename);
        ((EditText) shadowOf(dialog).getView()).setText("party");
        // The name party would give party.mp4, which exists, so the rename is refused with the
        // fileAlreadyExists toast.
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(home.getString(R.string.fileAlreadyExists), toast());
        assertTrue(new File(beach).exists());
        // The lengths 2048 and 1024 show that neither file was written over the other.
        assertEquals(2048, new File(beach).length());
        assertEquals(1024, new File(party).length());
        assertEquals(1, rows("Videos", "path = ?", beach));
    }

    @Test
    public void editStreamChangesItsLinkAndTitle() throws IOException {
        video("Movies", "beach.mp4", "Holiday beach", 2048, 2000);
        // A stream row is written straight into the app's Videos table, with the link as path and
        // isStream 1, before VideoHome opens.
        ContentValues stream = new ContentValues();
        stream.put("path", "http://example.com/old.m3u8");
        stream.put("title", "Old");
        stream.put("thumbnail", "0");
        stream.put("isStream", 1);
        stream.put("visibility", 0);
        stream.put("bucketpath", "");
        db().insert("Videos", null, stream);
        VideoHome home = home();
        ((ViewGroup) home.findViewById(R.id.folder_view)).findViewWithTag(home.getString(R.string._stream)).performClick();
        // The chip tagged with the _stream string was tapped, so position 0 of the grid is the
        // stream row.
        select(home, R.id.my_recycler_view, 0);
        // For a stream, rename shows a dialog with separate link and title fields, the link
        // prefilled with the current path.
        AlertDialog dialog = clickForDialog(home, R.id.act_btn_rename);
        assertEquals("http://example.com/old.m3u8", ((EditText) dialog.findViewById(R.id.stream_link)).getText().toString());
        ((EditText) dialog.findViewById(R.id.stream_link)).setText("rtsp://example.com/live");
        ((EditText) dialog.findViewById(R.id.stream_title)).setText("News");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // Afterwards one row holds the new link and title, and no row holds the old link.
        assertEquals(1, rows("Videos", "path = ? AND title = ? AND isStream = 1", "rtsp://example.com/live", "News"));
        assertEquals(0, rows("Videos", "path = ?", "http://example.com/old.m3u8"));
    }

    @Test
    public void playQueueStartsThePlayerOrTheBackgroundService() throws IOException {
        String beach = video("Movies", "beach.mp4", "Holiday beach", 2048, 2000);
        String party = video("Movies", "party.mp4", "Birthday party", 1024, 1000);
        VideoHome home = home();
        select(home, R.id.my_recycler_view, 0);
        home.findViewById(R.id.act_btn_selectall).performClick();
        // After select all, the play dialog's positive button without a list choice starts
        // AMPlayerUI in queue mode at the first path. It also marks both rows inQ.
        press(clickForDialog(home, R.id.act_btn_play), AlertDialog.BUTTON_POSITIVE);
        Intent play = shadowOf(home).getNextStartedActivity();
        assertEquals(AMPlayerUI.class.getName(), play.getComponent().getClassName());
        assertEquals(home.getString(R.string._queue), play.getStringExtra(home.getString(R.string._mode)));
        assertEquals(beach, play.getData().toString());
        assertEquals(2, rows("Videos", "inQ = 1"));

        // Position 1 is party.
        select(home, R.id.my_recycler_view, 1);
        AlertDialog dialog = clickForDialog(home, R.id.act_btn_play);
        // clickOnItem(1) picks the dialog's second list entry. The positive button then starts
        // AMPlayerCore with the BG_PLAY action and no activity.
        shadowOf(dialog).clickOnItem(1);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AMPlayerCore.class.getName(), service.getComponent().getClassName());
        assertEquals("com.briverel.andmovie.action.BG_PLAY", service.getAction());
        // The service's static currentUri and AMPlayerUI.playbackMode show what will play and in
        // which mode.
        assertEquals(party, AMPlayerCore.currentUri.toString());
        assertEquals(home.getString(R.string._queue), AMPlayerUI.playbackMode);
        assertEquals(1, rows("Videos", "inQ = 1 AND path = ?", party));
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void shareSendsTheSelectedFilesThroughTheFileProvider() throws IOException {
        video("Movies", "beach.mp4", "Holiday beach", 2048, 2000);
        video("Movies", "party.mp4", "Birthday party", 1024, 1000);
        VideoHome home = home();
        select(home, R.id.my_recycler_view, 0);
        home.findViewById(R.id.act_btn_selectall).performClick();
        home.findViewById(R.id.act_btn_share).performClick();
        // Both selected files go in one ACTION_SEND_MULTIPLE intent, in grid order: beach first,
        // then party.
        Intent send = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertEquals("com.briverel.andmovie.file_provider", uris.get(0).getAuthority());
        assertEquals("beach.mp4", uris.get(0).getLastPathSegment());
        assertEquals("party.mp4", uris.get(1).getLastPathSegment());
        // Sharing also closes the selection bar.
        assertFalse(home.findViewById(R.id.actionViewTop).getVisibility() == View.VISIBLE);
    }

    @Test
    public void deleteRemovesTheFileAndItsRows() throws IOException {
        String beach = video("Movies", "beach.mp4", "Holiday beach", 2048, 2000);
        video("Movies", "party.mp4", "Birthday party", 1024, 1000);
        VideoHome home = home();
        select(home, R.id.my_recycler_view, 0);
        AlertDialog dialog = clickForDialog(home, R.id.act_btn_delete);
        // The confirmation message ends with the full path of the file to delete.
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith(beach));
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File(beach).exists());
        assertEquals(0, rows("Videos", "path = ?", beach));
        // The grid shrinks from 2 cards to 1 without reopening the home screen.
        assertEquals(1, grid(home, R.id.my_recycler_view).getAdapter().getItemCount());
    }

    @Test
    public void addToMusicInsertsAudioRowsOfType2() throws IOException {
        String beach = video("Movies", "beach.mp4", "Holiday beach", 2048, 2000);
        VideoHome home = home();
        select(home, R.id.my_recycler_view, 0);
        press(clickForDialog(home, R.id.act_btn_add_to_music), AlertDialog.BUTTON_POSITIVE);
        // Adding to music copies the video's path and title into the Audios table with type 2. The
        // toast reports how many files were added.
        assertEquals(1, rows("Audios", "path = ? AND title = ? AND type = 2", beach, "Holiday beach"));
        assertEquals("1 file added to music", toast());
    }
}
