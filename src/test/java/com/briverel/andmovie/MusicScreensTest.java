/*
 * Robolectric tests for four music screens: MusicUI, NowPlaying, FXUI and TagViewer. They run
 * against a fake media library that setUp fills with three tracks and a 10-pixel cover, then scans
 * into the play queue. Helpers come from MusicPlayerTest: play starts the AMPlayerCore service on
 * a track, deliver hands the intents a screen started to that service, and await and awaitPlaying
 * poll until a condition holds. Each test builds its screens, clicks or touches their views, and
 * checks AMPlayerCore's static player and effects, the preferences, the MediaStore or the next
 * started activity. tearDown resets the static player so playback from one test does not reach the
 * next.
 */
package com.briverel.andmovie;

import static com.briverel.andmovie.MusicPlayerTest.albumArt;
import static com.briverel.andmovie.MusicPlayerTest.await;
import static com.briverel.andmovie.MusicPlayerTest.awaitPlaying;
import static com.briverel.andmovie.MusicPlayerTest.bitmapWidth;
import static com.briverel.andmovie.MusicPlayerTest.count;
import static com.briverel.andmovie.MusicPlayerTest.deliver;
import static com.briverel.andmovie.MusicPlayerTest.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.briverel.andmovie.activities_and_services.AMPlayerCore;
import com.briverel.andmovie.activities_and_services.FXUI;
import com.briverel.andmovie.activities_and_services.MusicUI;
import com.briverel.andmovie.activities_and_services.NowPlaying;
import com.briverel.andmovie.activities_and_services.TagViewer;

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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MusicScreensTest {

    private Application app;
    private FakeMediaStore store;
    private SharedPreferences prefs;
    /**
     * File paths of the three tracks, added in this order; the ff, rew and list-position checks
     * rely on the queue holding them as Alpha, Beta, Gamma.
     */
    private String alpha, beta, gamma;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // setUpLibrary returns the fake store that albumArt and track write into.
        store = MusicPlayerTest.setUpLibrary(app);
        albumArt(store, 10);
        alpha = MusicPlayerTest.track(store, "Alpha", 1);
        beta = MusicPlayerTest.track(store, "Beta", 1);
        gamma = MusicPlayerTest.track(store, "Gamma", 1);
        // The scan runs after all three tracks exist, so the queue holds three entries; the
        // NowPlaying test waits for exactly that count.
        MusicPlayerTest.scanAndQueue(app);
    }

    @After
    public void tearDown() {
        // Only the FXUI test sets this property, and clearing it here returns later tests to
        // Robolectric's default spinner behaviour.
        System.clearProperty("robolectric.useRealSpinnerSelection");
        // AMPlayerCore keeps its media player and effects in static fields, so they would
        // otherwise outlive the test.
        MusicPlayerTest.resetPlayer();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String nextActivity() {
        // getNextStartedActivity removes the intent it returns, so consecutive calls see
        // consecutive launches; if nothing was started, this throws a NullPointerException on the
        // null intent.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * A down event and an up event at the same point and time, which gives a tap without movement;
     * the views under test act on where it lands.
     */
    private void touch(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    // ---- 6. MusicUI ----
    @Test
    public void musicUIShowsTheTrackAndDrivesThePlayer() throws Exception {
        ServiceController<AMPlayerCore> service = play(app, alpha, "Alpha");
        ActivityController<MusicUI> screen = Robolectric.buildActivity(MusicUI.class).setup();
        MusicUI ui = screen.get();
        assertEquals("Alpha", text(ui.getWindow().getDecorView(), R.id.track_title));
        ImageView cover = ui.findViewById(R.id.cover);
        // The cover loads off the main thread, so the test waits for the 10-pixel bitmap that
        // albumArt put in the store.
        await(() -> bitmapWidth(cover) == 10);

        // ff only sends an intent, and nothing changes until deliver hands it to the service; with
        // Alpha playing, next is Beta.
        ui.findViewById(R.id.ff).performClick();
        deliver(app, service);
        awaitPlaying(beta);
        assertEquals("Beta", text(ui.getWindow().getDecorView(), R.id.track_title));
        // play toggles, so with Beta playing this click pauses it.
        ui.findViewById(R.id.play).performClick();
        deliver(app, service);
        assertFalse(AMPlayerCore.mediaPlayer.isPlaying());
        // rew from Beta goes back to Alpha, the previous queue entry.
        ui.findViewById(R.id.rew).performClick();
        deliver(app, service);
        awaitPlaying(alpha);

        ui.findViewById(R.id.playlist_btn).performClick();
        // Each nextActivity call consumes one launch, so the FXUI check below sees the second
        // intent rather than this one again.
        assertEquals(NowPlaying.class.getName(), nextActivity());
        ui.findViewById(R.id.dsp_btn).performClick();
        assertEquals(FXUI.class.getName(), nextActivity());

        // the player closed from the queue on top: back on MusicUI, it goes too
        screen.pause();
        // A long press on NowPlaying's play button closes the player once its intent is delivered;
        // MusicUI is only paused at that point, and it has to notice the change when it resumes.
        Robolectric.buildActivity(NowPlaying.class).setup().get().findViewById(R.id.play).performLongClick();
        deliver(app, service);
        screen.resume();
        assertTrue(ui.isFinishing());
    }

    // ---- 7. NowPlaying ----
    private void itemMenu(ListView list, int position, int item) {
        // Calls the long-click listener directly, with the position also passed as the id; that
        // listener shows a PopupMenu, and the item is clicked through the shadow of the most
        // recently shown menu.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    private AlertDialog awaitDialog() throws Exception {
        // The wait covers both a dialog existing and it showing, because a dialog can be built
        // before it appears.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Resetting forgets this dialog, so the next awaitDialog cannot return it again and has to
        // wait for a new one.
        ShadowAlertDialog.reset();
        return dialog;
    }

    private int playlistMembers(long playlist) {
        // Counts the rows under the playlist's members URI, one per track added to it.
        Cursor c = app.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlist),
                new String[]{"audio_id"}, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void nowPlayingListsPlaysEditsAndSavesTheQueue() throws Exception {
        ServiceController<AMPlayerCore> service = play(app, alpha, "Alpha");
        NowPlaying screen = Robolectric.buildActivity(NowPlaying.class).setup().get();
        ListView list = screen.findViewById(R.id.songs_list);
        // The adapter is filled asynchronously; three items means the whole queue has loaded.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertEquals("Gamma", ((MediaItem) list.getAdapter().getItem(2)).getTitle());
        // Lays out the child rows so that getChildAt in itemMenu returns a view.
        shadowOf(list).populateItems();

        // Position 1 is Beta, so the service has to switch to it.
        shadowOf(list).performItemClick(1);
        deliver(app, service);
        awaitPlaying(beta);

        itemMenu(list, 2, R.id.info_tags);
        Intent tags = shadowOf(app).getNextStartedActivity();
        assertEquals(TagViewer.class.getName(), tags.getComponent().getClassName());
        assertEquals(gamma, tags.getStringExtra("path"));
        itemMenu(list, 2, R.id.share);
        // Share starts a chooser, and the actual SEND intent is wrapped inside it as EXTRA_INTENT.
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.briverel.andmovie.file_provider", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        itemMenu(list, 2, R.id.delete);
        awaitDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the confirm button before the checks start polling.
        shadowOf(Looper.getMainLooper()).idle();
        // Deleting Gamma removes the file, its Audios row and its list entry, which leaves 2 of
        // each.
        await(() -> !new File(gamma).exists() && count(app, "Audios") == 2 && list.getAdapter().getCount() == 2);
        // Remove takes only the queue entry at position 0: the queue and the list drop to 1, and
        // no file is touched.
        itemMenu(list, 0, R.id.remove);
        await(() -> list.getAdapter().getCount() == 1 && count(app, "Queue") == 1);

        // save: as a new playlist, then into the existing one
        screen.findViewById(R.id.save_list_btn).performClick();
        // Item 0 of the save dialog leads to a second dialog whose view is a text field for the
        // new playlist's name.
        shadowOf(awaitDialog()).clickOnItem(0);
        AlertDialog create = awaitDialog();
        ((EditText) shadowOf(create).getView()).setText("Mix");
        create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The new playlist is looked up as id 1, the first playlist in the store; it holds the
        // queue's single remaining track.
        await(() -> playlistMembers(1) == 1);
        screen.findViewById(R.id.save_list_btn).performClick();
        AlertDialog chooser = awaitDialog();
        // Index 1 because index 0 is taken by the create-new entry.
        assertEquals("Mix", shadowOf(chooser).getAdapter().getItem(1));
        shadowOf(chooser).clickOnItem(1);
        // Saving into Mix again adds the queue's one entry a second time, which gives 2 members.
        await(() -> playlistMembers(1) == 2);
        // The projection is an SQL aggregate, so a single row carries every play_order value
        // joined by commas.
        try (Cursor order = app.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", 1),
                new String[]{"group_concat(play_order)"}, null, null, null)) {
            assertTrue(order.moveToFirst());
            assertEquals("0,1", order.getString(0)); // the queue's order, slot after slot
        }
    }

    // ---- 8. FXUI ----
    @Test
    public void fxuiAppliesAndKeepsTheEffectsPerOutput() throws Exception {
        // a spinner as on a device: a selection fires its listener after layout, and only when it changes
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // With no player running, FXUI finishes as soon as it is set up.
        assertTrue(Robolectric.buildActivity(FXUI.class).setup().get().isFinishing());

        ServiceController<AMPlayerCore> service = play(app, alpha, "Alpha");
        // Gives the equalizer a level range of -1500 to 1500; the drag below expects the top of a
        // band to reach this maximum.
        AMPlayerCore.equalizer.setParameter(new int[]{Equalizer.PARAM_LEVEL_RANGE}, new short[]{-1500, 1500});
        FXUI fx = Robolectric.buildActivity(FXUI.class).setup().get();
        fx.findViewById(R.id.toggle).performClick();
        deliver(app, service);
        shadowOf(Looper.getMainLooper()).idle();
        // The toggle stores the DSP switch in preferences and, once delivered, enables the
        // equalizer.
        assertTrue(prefs.getBoolean(app.getString(R.string._prefs_key_dsp), false));
        assertTrue(AMPlayerCore.equalizer.getEnabled());
        ViewGroup bands = fx.findViewById(R.id.eq_container);
        // One child per band, and a positive width on each shows the layout has run.
        assertEquals(AMPlayerCore.equalizer.getNumberOfBands(), bands.getChildCount());
        for (int i = 0; i < bands.getChildCount(); i++)
            assertTrue(bands.getChildAt(i).getWidth() > 0);

        // the first band dragged to the top: the user preset (this equalizer has none of its own), kept for the speaker
        View band = ((ViewGroup) bands.getChildAt(0)).findViewById(R.id.band);
        // y = 0 is the top edge of the band view, which maps to the highest level.
        touch(band, 1, 0);
        short max = AMPlayerCore.equalizer.getBandLevelRange()[1];
        assertEquals(max, AMPlayerCore.equalizer.getBandLevel((short) 0));
        // The speaker's band key has the band index appended, here "0".
        assertEquals(max, prefs.getInt(app.getString(R.string._prefs_key_eq_spk_band) + 0, 0));
        assertEquals("User", ((Spinner) fx.findViewById(R.id.presetSpinner)).getSelectedItem());

        // the top of a SeekCircle is half way
        View surround = fx.findViewById(R.id.surroundSeek);
        touch(surround, surround.getWidth() / 2f, 0);
        // 500 is half of the virtualizer's 0 to 1000 strength range, matching a touch at the top
        // of the circle.
        assertEquals(500, AMPlayerCore.virtualizer.getRoundedStrength());
        assertEquals(500, prefs.getInt(app.getString(R.string._prefs_key_surround_spk), 0));
        View left = fx.findViewById(R.id.vol_l_Seek);
        touch(left, left.getWidth() / 2f, 0);
        // A touch at the same spot sets the left volume to half; the preference stores it as the
        // percentage 50, with 100 as the default.
        assertEquals(0.5f, shadowOf(AMPlayerCore.mediaPlayer).getLeftVolume(), 0.001);
        assertEquals(50, prefs.getInt(app.getString(R.string._prefs_key_vol_l), 100));

        // headphones plugged in: their own settings, and the bass
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        // The plug broadcast switches every effect to the headphone settings: band 0 drops back to
        // 0 and the virtualizer gets 250 rather than the speaker's 500.
        app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, AMPlayerCore.equalizer.getBandLevel((short) 0));
        assertEquals(250, AMPlayerCore.virtualizer.getRoundedStrength());
        View bass = fx.findViewById(R.id.bassSeek);
        assertTrue(bass.isEnabled());
        touch(bass, bass.getWidth() / 2f, 0);
        // Bass boost uses the same 0 to 1000 scale, so the top of its circle gives 500, which is
        // stored under the bass-boost key.
        assertEquals(500, AMPlayerCore.bassBoost.getRoundedStrength());
        assertEquals(500, prefs.getInt(app.getString(R.string._prefs_key_bassboost), 0));
    }

    // ---- 9. TagViewer ----
    @Test
    public void tagViewerShowsTagsSizeDurationCoverAndShares() throws Exception {
        // The metadata is keyed to this path's DataSource, so the shadow retriever returns it only
        // when TagViewer opens alpha.
        DataSource source = DataSource.toDataSource(alpha);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Alpha");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "20080101T000000.000Z");
        // 61000 ms is 61 seconds, which the viewer prints as minutes and seconds, "01:01".
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "61000");
        TagViewer viewer = Robolectric.buildActivity(TagViewer.class, new Intent(app, TagViewer.class).putExtra("path", alpha))
                .setup().get();
        String info = text(viewer.getWindow().getDecorView(), R.id.info_txt);
        assertTrue(info, info.contains(app.getString(R.string.meta_title) + "Alpha"));
        assertTrue(info, info.contains(app.getString(R.string.meta_artist) + "Artist"));
        assertTrue(info, info.contains(app.getString(R.string.meta_date) + "20080101T000000.000Z"));
        assertTrue(info, info.contains(app.getString(R.string.meta_duration) + "01:01"));
        assertTrue(info, info.contains(app.getString(R.string.meta_size) + "2.0 KB"));
        ImageView cover = viewer.findViewById(R.id.cover);
        await(() -> bitmapWidth(cover) == 10);

        viewer.findViewById(R.id.shareButton).performClick();
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.briverel.andmovie.file_provider", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        // a file the retriever cannot open
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(beta), new IllegalArgumentException());
        TagViewer broken = Robolectric.buildActivity(TagViewer.class, new Intent(app, TagViewer.class).putExtra("path", beta))
                .setup().get();
        assertTrue(broken.isFinishing());
        assertEquals(app.getString(R.string.invalidPath),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_txt)).getText().toString());
        // a file it cannot read (a broken one), and a file not in the library yet
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(gamma), new RuntimeException("setDataSource failed"));
        assertTrue(Robolectric.buildActivity(TagViewer.class, new Intent(app, TagViewer.class).putExtra("path", gamma))
                .setup().get().isFinishing());
        // This file is neither created nor added to the library, and the viewer still opens and
        // shows its path.
        String fresh = new File(new File(alpha).getParent(), "Fresh.mp3").getPath();
        TagViewer unlisted = Robolectric.buildActivity(TagViewer.class, new Intent(app, TagViewer.class).putExtra("path", fresh))
                .setup().get();
        info = text(unlisted.getWindow().getDecorView(), R.id.info_txt);
        assertTrue(info, info.contains(app.getString(R.string.meta_path) + fresh));
    }
}
