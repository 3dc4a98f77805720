/*
 * Robolectric tests for music search, TrackBrowser's selection bar and per-item actions, the sleep
 * timer dialog and the mini player strip. They use the fake media store, the app database and the
 * helpers statically imported from MusicLibraryTest. setUp resets that shared state. songs writes
 * files and waits for the app's scan to catch up, and browser opens TrackBrowser and waits until
 * its list shows the expected count. Tests then act through views, menus and dialogs, and check
 * the Queue and Audios tables, playlist members in the store, AMPlayerCore's static fields, toasts
 * and the next started service or activity.
 */
package com.briverel.andmovie;

import static com.briverel.andmovie.MusicLibraryTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.briverel.andmovie.activities_and_services.AMPlayerCore;
import com.briverel.andmovie.activities_and_services.AudioHome;
import com.briverel.andmovie.activities_and_services.MusicSearchActivity;
import com.briverel.andmovie.activities_and_services.MusicUI;
import com.briverel.andmovie.activities_and_services.TagViewer;
import com.briverel.andmovie.activities_and_services.TrackBrowser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Issue #6, jobs 8-11: music search, the music selection bar, the sleep timer and the mini player strip. */
@RunWith(RobolectricTestRunner.class)
public class MusicSearchAndSelectionTest {

    private Application app;
    private String music;

    @Before
    public void setUp() throws InterruptedException {
        // The store, the database and AMPlayerCore are static and shared, so they are cleared
        // before each test.
        MusicLibraryTest.reset();
        app = RuntimeEnvironment.getApplication();
        // The absolute path of the Music folder, used as the filter in TrackBrowser's "folder"
        // mode.
        music = new File(Environment.getExternalStorageDirectory(), "Music").getAbsolutePath();
    }

    /** Songs in the Music folder, then the MediaStore scanned as the app scans (silently, as after a video scan). */
    private List<String> songs(String... titles) throws Exception {
        List<String> paths = new ArrayList<>();
        // Each file goes under Music/ with the same two other arguments, so titles are the only
        // difference between them.
        for (String title : titles) paths.add(song("Music/" + title, "Ann", "X"));
        // The cursor is opened before the scan so its count gives the number of rows in the store
        // that the app's table has to reach.
        Cursor all = store.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        new AudioScanner(app, false).scan();
        // While a scan is running the supplier returns -1, which never matches, so a partly filled
        // Audios table cannot end the wait early.
        waitFor(all.getCount(), () -> AMPlayerCore.scanningAudio ? -1 : column("SELECT path FROM Audios").size());
        all.close();
        return paths;
    }

    /** TrackBrowser on a list of songs (the Music folder, or a playlist), once it shows them. */
    private TrackBrowser browser(String mode, String filter, int songs) throws InterruptedException {
        // mode selects the source and filter names it: a folder path in "folder" mode, a playlist
        // id in "playlist" mode.
        Intent intent = new Intent(app, TrackBrowser.class).putExtra("mode", mode).putExtra("filter", filter);
        TrackBrowser browser = Robolectric.buildActivity(TrackBrowser.class, intent).setup().get();
        waitFor(songs, () -> titles(list(browser)).size());
        return browser;
    }

    private ListView list(Activity activity) {
        return activity.findViewById(R.id.songs_list);
    }

    private List<String> queue() {
        // media_index is the queue slot, so this lists titles in playing order.
        return column("SELECT title FROM Queue ORDER BY media_index");
    }

    // ---- job 8: music search ----

    @Test
    public void searchFiltersByTitleArtistOrAlbumAndPlaysAResultWithTheResultsQueued() throws Exception {
        String sunrise = song("Music/Sunrise", "Ann", "Morning");
        song("Music/nightfall", "Sunny", "Evening");
        song("Music/Rain", "Bob", "Sun Tracks");
        // "Sunrise" matches by title, "nightfall" by artist and "Rain" by the third argument;
        // "Wind" matches nothing. songs scans all four files.
        songs("Wind");
        // "name" picked in the sort menu: the results in the queue's order, whatever the case
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(text(R.string._prefs_key_ado_sortBy), "title").commit();
        MusicSearchActivity search = Robolectric.buildActivity(MusicSearchActivity.class).setup().get();
        TextView result = search.findViewById(R.id.search_result);
        EditText input = search.findViewById(R.id.search_txt);

        input.setText("zzz");
        waitFor(text(R.string.no_match_found), () -> result.getText().toString());
        assertEquals(ContextCompat.getColor(app, R.color.red), result.getCurrentTextColor());
        input.setText("sun");
        // The count comes before the suffix string: three matches give "3" followed by that
        // suffix.
        waitFor("3" + text(R.string.__results_found), () -> result.getText().toString());
        assertEquals(ContextCompat.getColor(app, R.color.green), result.getCurrentTextColor());
        // A case-sensitive sort would put "nightfall" after "Sunrise", because lowercase letters
        // sort after uppercase ones.
        assertEquals(List.of("nightfall", "Rain", "Sunrise"), titles(list(search)));

        // Position 2 is Sunrise; the whole result list becomes the queue, and MusicUI opens.
        list(search).performItemClick(null, 2, 0);
        assertEquals("PLAY", serviceAction());
        assertEquals(sunrise, AMPlayerCore.currentUri.toString());
        assertEquals("Sunrise", AMPlayerCore.currentTitle);
        assertEquals(MusicUI.class.getName(), started(search));
        waitFor(List.of("nightfall", "Rain", "Sunrise"), this::queue);
    }

    // ---- job 9: the music selection bar ----

    @Test
    public void selectAllCountsAndPlaysTheSelection() throws Exception {
        // songs returns the paths in argument order, so get(0) is One; the browser lists the
        // titles sorted as One, Three, Two.
        String one = songs("One", "Two", "Three").get(0);
        TrackBrowser browser = browser("folder", music, 3);
        // A long press starts the selection with that row, so the counter reads 1 of 3.
        longPress(list(browser), 1);
        assertEquals(View.VISIBLE, browser.findViewById(R.id.action_bar).getVisibility());
        assertEquals("1 / 3", shown(browser, R.id.act_counter_txt));
        // action_select toggles between selecting all rows and selecting none.
        browser.findViewById(R.id.action_select).performClick();
        assertEquals("3 / 3", shown(browser, R.id.act_counter_txt));
        browser.findViewById(R.id.action_select).performClick();
        assertEquals("0 / 3", shown(browser, R.id.act_counter_txt));
        // With nothing selected, play only shows a toast and starts no service.
        browser.findViewById(R.id.action_play).performClick();
        assertTrue(toasted(text(R.string.nothing_selected)));
        assertNull(shadowOf(app).getNextStartedService());

        browser.findViewById(R.id.action_select).performClick();
        // Playing the full selection starts at its first row, One, queues the rows in list order
        // and hides the bar.
        browser.findViewById(R.id.action_play).performClick();
        assertEquals("PLAY", serviceAction());
        assertEquals(one, AMPlayerCore.currentUri.toString());
        assertEquals(View.GONE, browser.findViewById(R.id.action_bar).getVisibility());
        waitFor(List.of("One", "Three", "Two"), this::queue);
    }

    private List<String> members(long playlist) {
        // Sorted by audio_id so the comparison does not depend on insertion order.
        return memberColumn(playlist, "audio_id", "audio_id");
    }

    private List<String> playOrder(long playlist) {
        // Sorted by _id so the play_order values follow the order the rows were added in.
        return memberColumn(playlist, "play_order", "_id");
    }

    private List<String> memberColumn(long playlist, String column, String order) {
        List<String> values = new ArrayList<>();
        try (Cursor c = store.query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlist),
                new String[]{column}, null, null, order)) {
            while (c.moveToNext()) values.add(c.getString(0));
        }
        return values;
    }

    @Test
    public void addsTheSelectionToAnExistingOrANewPlaylist() throws Exception {
        // add returns the new playlist's id.
        long road = store.add(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "name", "Road");
        songs("One", "Two");
        TrackBrowser browser = browser("folder", music, 2);
        longPress(list(browser), 0);
        browser.findViewById(R.id.action_addToPlaylist).performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.create_new_playlist), shadowOf(choice).getAdapter().getItem(0));
        assertEquals("Road", shadowOf(choice).getAdapter().getItem(1));
        // Index 1 is Road, since index 0 is the create-new entry checked just above.
        shadowOf(choice).clickOnItem(1);
        String added = app.getResources().getQuantityString(R.plurals.addedToPlaylist, 1, "Road", 1);
        waitFor(true, () -> toasted(added));
        assertEquals(List.of("1"), members(road));
        assertEquals(List.of("0"), playOrder(road)); // the next slot of the list
        waitFor(2, () -> titles(list(browser)).size()); // the change reloads the list

        longPress(list(browser), 1);
        browser.findViewById(R.id.action_addToPlaylist).performClick();
        // Item 0 creates a new playlist; confirm enters the name "Trip" and accepts.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        confirm("Trip");
        // The new playlist's id is unknown to the test, so it is looked up by name.
        Cursor trip = store.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "name = 'Trip'", null, null);
        assertTrue(trip.moveToFirst());
        waitFor(List.of("2"), () -> members(trip.getLong(0)));
        // A new playlist starts its slots at 0.
        assertEquals(List.of("0"), playOrder(trip.getLong(0)));
        trip.close();
    }

    @Test
    public void removesTheSelectionFromAPlaylist() throws Exception {
        long road = store.add(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "name", "Road");
        List<String> paths = songs("One", "Two");
        Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external", road);
        // ids as text: the host's columns have no type, and the app removes "audio_id=?" with a text argument
        store.add(members, "audio_id", "1", "_data", paths.get(0), "title", "One", "duration", 200000);
        store.add(members, "audio_id", "2", "_data", paths.get(1), "title", "Two", "duration", 200000);
        // In playlist mode the filter is the playlist id as text.
        TrackBrowser browser = browser("playlist", String.valueOf(road), 2);
        // Opens row 0's menu, which is One, and picks remove from playlist; only that member row
        // goes.
        more(browser, list(browser), 0, R.id.action_remove_from_playlist);
        confirm(null);
        waitFor(List.of("Two"), () -> titles(list(browser)));
        assertEquals(List.of("2"), members(road));
    }

    @Test
    public void aReloadedListDropsTheSelection() throws Exception {
        songs("One", "Two");
        TrackBrowser browser = browser("folder", music, 2);
        longPress(list(browser), 1);
        // Row 1, which is Two, is the one selected above; hiding it and broadcasting a content
        // change makes the browser reload.
        db().execSQL("UPDATE Audios SET visibility = 1 WHERE title = 'Two'"); // removed on another screen
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(text(R.string._broadcasterName))
                .putExtra(text(R.string._eventType), text(R.string._broadcastContentChanged)));
        waitFor(List.of("One"), () -> titles(list(browser)));
        // After the reload nothing is selected, so play falls into the nothing-selected toast.
        browser.findViewById(R.id.action_play).performClick();
        assertTrue(toasted(text(R.string.nothing_selected)));
    }

    @Test
    public void deletesTheSelectedFiles() throws Exception {
        String one = songs("One", "Two").get(0);
        TrackBrowser browser = browser("folder", music, 2);
        longPress(list(browser), 0);
        browser.findViewById(R.id.action_delete).performClick();
        // For one selected file the message is the confirmation text followed by its path.
        assertEquals(text(R.string.singleFileDeleteConfMsg) + one, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        confirm(null);
        waitFor(List.of("Two"), () -> titles(list(browser)));
        assertFalse(new File(one).exists());
        assertEquals(List.of("Two"), column("SELECT title FROM Audios"));
    }

    @Test
    public void appendsTheSelectionAfterTheCurrentTrack() throws Exception {
        String one = songs("One", "Two", "Three").get(0);
        TrackBrowser browser = browser("folder", music, 3);
        list(browser).performItemClick(null, 0, 0); // plays One, the queue is the list
        waitFor(List.of("One", "Three", "Two"), this::queue);
        // A fake player on One, marked prepared, makes One the current track for the append.
        AMPlayerCore.mediaPlayer = playing(one);
        AMPlayerCore.prepared = true;
        // Cleared so the final check only sees services started by the append.
        shadowOf(app).clearStartedServices();

        // Position 2 is Two. The append puts it right after the current One and drops its old
        // slot, so the queue stays at three entries: One, Two, Three.
        more(browser, list(browser), 2, R.id.action_append);
        String added = app.getResources().getQuantityString(R.plurals.addedToQueue, 1, 1);
        waitFor(true, () -> toasted(added));
        assertEquals(List.of("One", "Two", "Three"), queue());
        assertNull(shadowOf(app).getNextStartedService()); // the current track plays on
    }

    @Test
    public void showsTagsSetsARingtoneAndShares() throws Exception {
        String one = songs("One", "Two").get(0);
        TrackBrowser browser = browser("folder", music, 2);
        more(browser, list(browser), 0, R.id.action_info);
        // peek leaves the intent in place, so started can still consume it and check its class.
        Intent tags = shadowOf(browser).peekNextStartedActivity();
        assertEquals(TagViewer.class.getName(), started(browser));
        assertEquals(one, tags.getStringExtra("path"));

        more(browser, list(browser), 0, R.id.action_share);
        Intent send = shadowOf(browser).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.briverel.andmovie.file_provider", shared.getAuthority());
        assertTrue(shared.getPath().endsWith("/One.mp3"));

        // The ringtone action copies the file into Ringtones, inserts a row marked is_ringtone = 1
        // and makes it the default ringtone.
        more(browser, list(browser), 0, R.id.action_ringtone_set);
        confirm(null);
        waitFor(true, () -> toasted(text(R.string.done)));
        File copy = new File(Environment.getExternalStorageDirectory(), "Ringtones/One.mp3");
        assertTrue(copy.exists());
        try (Cursor row = store.query(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE),
                new String[]{"_data"}, "is_ringtone = 1", null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(copy.getAbsolutePath(), row.getString(0));
        }

        // set again from the copy in Ringtones itself: the file stays whole
        ShadowToast.reset();
        // The source and the target are the same file here.
        new SetRingtoneTask(copy.getAbsolutePath(), app).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        waitFor(true, () -> toasted(text(R.string.done)));
        // The copy keeps its full length after being set from itself.
        assertEquals(16, copy.length());

        // the MediaStore takes no row: the user is told, the ringtone stays
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // From here on the media authority resolves to RefusingStore, so the task's insert gets
        // null back.
        Robolectric.setupContentProvider(RefusingStore.class, "media")
                .query(MediaStore.Audio.Media.getContentUriForPath(one), new String[]{"_data"}, null, null, null).close();
        new SetRingtoneTask(one, app).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        waitFor(true, () -> toasted(text(R.string.operationFailed)));
        // A failed insert leaves the previous default ringtone in place.
        assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    /**
     * A fake store that rejects every insert by returning null, used to drive the ringtone task's
     * failure path.
     */
    public static class RefusingStore extends FakeMediaStore {
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }
    }

    // ---- job 10: sleep timer ----

    /** Opens AudioHome's sleep timer from its menu. */
    private AlertDialog timer(Activity home) {
        MusicLibraryTest.menu(home, R.id.timer);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String said(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void sleepTimerSetsTheServiceConditionsAndTurnsOff() throws Exception {
        AudioHome home = Robolectric.buildActivity(AudioHome.class).setup().get();
        AlertDialog dialog = timer(home);
        // Enabling with neither a time nor a track count set shows a toast and leaves the timer
        // off.
        assertEquals(text(R.string.timerOff), said(dialog, R.id.status));
        dialog.findViewById(R.id.enableBtn).performClick();
        assertTrue(toasted(text(R.string.timerFalseCondition)));
        assertFalse(AMPlayerCore.sleepTimerActive);

        // Set to a nonzero value so the test can see that enabling resets it to 0.
        AMPlayerCore.playedCount = 3;
        ((SeekBar) dialog.findViewById(R.id.time_seek)).setProgress(30);
        ((SeekBar) dialog.findViewById(R.id.track_seek)).setProgress(5);
        long now = System.currentTimeMillis();
        dialog.findViewById(R.id.enableBtn).performClick();
        assertTrue(AMPlayerCore.sleepTimerActive);
        assertEquals(5, AMPlayerCore.sleepCount);
        assertEquals(0, AMPlayerCore.playedCount);
        // 30 minutes is 30 × 60000 = 1,800,000 ms after the click, with 5 seconds allowed for the
        // time between reading the clock and clicking.
        assertTrue(Math.abs(AMPlayerCore.sleepUntil - now - 30 * 60000) < 5000);
        assertEquals(text(R.string.timerOn), said(dialog, R.id.status));
        dialog.findViewById(R.id.cancelBtn).performClick();

        AlertDialog again = timer(home);
        // On reopening, the dialog shows the stored 30 minutes, and the same button now turns the
        // timer off.
        assertEquals(app.getResources().getQuantityString(R.plurals.sleepAfterX_Time, 30, 30), said(again, R.id.sleepTimeTxt));
        again.findViewById(R.id.enableBtn).performClick();
        assertFalse(AMPlayerCore.sleepTimerActive);
        assertEquals(text(R.string.timerOff), said(again, R.id.status));
    }

    // ---- job 11: the mini player strip ----

    @Test
    public void miniPlayerStripReachesTheServiceOnEveryScreen() throws Exception {
        // A fake playing player and a title are enough for each screen's strip to show "One".
        AMPlayerCore.mediaPlayer = playing(songs("One").get(0));
        AMPlayerCore.currentTitle = "One";
        Activity[] screens = {Robolectric.buildActivity(AudioHome.class).setup().get(), browser("folder", music, 1),
                Robolectric.buildActivity(MusicSearchActivity.class).setup().get()};
        for (Activity screen : screens) {
            assertEquals(View.VISIBLE, screen.findViewById(R.id.remote).getVisibility());
            assertEquals("One", shown(screen, R.id.track_title));
            // Cleared per screen so serviceAction returns exactly this screen's four intents, in
            // the order they were sent.
            shadowOf(app).clearStartedServices();
            screen.findViewById(R.id.rew).performClick();
            screen.findViewById(R.id.play).performClick();
            screen.findViewById(R.id.ff).performClick();
            screen.findViewById(R.id.play).performLongClick();
            // The expected order matches the clicks: rew, play, ff, then the long press on play.
            for (String action : new String[]{"PLAYPREVIOUS", "TOGGLE", "PLAYNEXT", "CLOSE_NOTIFICATION"}) {
                assertEquals(action, serviceAction());
            }
            // Tapping the strip itself opens MusicUI.
            screen.findViewById(R.id.remote).performClick();
            assertEquals(MusicUI.class.getName(), started(screen));
        }
    }
}
