/*
 * Robolectric tests for the properties screen opened from the selection bar, and for playing a
 * video by tapping its card in the home grid. Each test creates files and MediaStore rows with
 * video(), then opens VideoHome with home(), which scans them and idles the main looper. Actions
 * are driven by clicks on real views. Results are checked through started intents, toasts, files
 * on disk and rows of the app's Videos table. An intent caught from one activity is used to build
 * the next, so its extras reach that activity as the app sent them.
 */
package com.briverel.andmovie;

import static com.briverel.andmovie.VideoSelectionTest.card;
import static com.briverel.andmovie.VideoSelectionTest.clickForDialog;
import static com.briverel.andmovie.VideoSelectionTest.grid;
import static com.briverel.andmovie.VideoSelectionTest.home;
import static com.briverel.andmovie.VideoSelectionTest.press;
import static com.briverel.andmovie.VideoSelectionTest.rows;
import static com.briverel.andmovie.VideoSelectionTest.select;
import static com.briverel.andmovie.VideoSelectionTest.text;
import static com.briverel.andmovie.VideoSelectionTest.toast;
import static com.briverel.andmovie.VideoSelectionTest.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;

import com.briverel.andmovie.activities_and_services.AMPlayerUI;
import com.briverel.andmovie.activities_and_services.PropertiesViewer;
import com.briverel.andmovie.activities_and_services.VideoHome;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

/** Issue 4, jobs 10 (PropertiesViewer) and 11 (play from a card). */
@RunWith(RobolectricTestRunner.class)
public class VideoPropertiesTest {

    @Before
    public void setUp() {
        // Uses the same reset as VideoSelectionTest, which clears the app's static selection state
        // and installs a fresh fake MediaStore.
        VideoSelectionTest.reset();
    }

    /** Long-press on the first card, then the properties button of the selection bar. */
    private static PropertiesViewer properties(VideoHome home) {
        select(home, R.id.my_recycler_view, 0);
        // With exactly one card selected, the info button starts PropertiesViewer. The caught
        // intent then carries its extras into the viewer built below.
        home.findViewById(R.id.act_btn_info).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(PropertiesViewer.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PropertiesViewer.class, intent).setup().get();
    }

    // job 10: PropertiesViewer

    @Test
    public void propertiesShowTheVideosDetails() throws IOException {
        String beach = video("Movies", "beach.mp4", "Holiday beach", 2048, 2000);
        String details = text(properties(home()), R.id.prop_details);
        // Each check ends with a newline, so the whole value on that line must match. 2048 bytes
        // show as 2.0 KB, and the 4000 ms duration shows as 00:04. The details string is passed as
        // the failure message so a mismatch prints it.
        assertTrue(details, details.contains("Title: Holiday beach\n"));
        assertTrue(details, details.contains("Path: " + beach + "\n"));
        assertTrue(details, details.contains("Size: 2.0 KB\n"));
        assertTrue(details, details.contains("Width: 320 pixels\n"));
        assertTrue(details, details.contains("Height: 240 pixels\n"));
        assertTrue(details, details.contains("Duration: 00:04\n"));
    }

    @Test
    public void shareSendsTheVideoThroughTheFileProvider() throws IOException {
        video("Movies", "beach.mp4", "Holiday beach", 2048, 2000);
        PropertiesViewer viewer = properties(home());
        viewer.findViewById(R.id.shareButton).performClick();
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        // The share button wraps an ACTION_SEND in a chooser. Its stream Uri must use the app's
        // FileProvider authority and end in the file's name.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.briverel.andmovie.file_provider", uri.getAuthority());
        assertEquals("beach.mp4", uri.getLastPathSegment());
    }

    @Test
    public void shareOfAFileOutsideTheSharedFoldersSaysInvalidPath() throws IOException {
        // The file lies in the app's cache folder and its row is in the internal video volume. The
        // test expects this path to be refused with the invalidPath toast and no started activity.
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clips/intro.mp4");
        video(cached, MediaStore.Video.Media.INTERNAL_CONTENT_URI, "Intro", 2048, 2000);
        PropertiesViewer viewer = properties(home());
        viewer.findViewById(R.id.shareButton).performClick();
        assertEquals(viewer.getString(R.string.invalidPath), toast());
        assertNull(shadowOf(viewer).getNextStartedActivity());
    }

    @Test
    public void deleteRemovesTheFileAndItsRowAndCloses() throws IOException {
        String beach = video("Movies", "beach.mp4", "Holiday beach", 2048, 2000);
        PropertiesViewer viewer = properties(home());
        // Delete asks for confirmation first. Pressing the positive button removes the file and
        // its row, finishes the viewer and sets AMPlayerUI.finishRequested.
        AlertDialog dialog = clickForDialog(viewer, R.id.deleteButton);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File(beach).exists());
        assertEquals(0, rows("Videos", "path = ?", beach));
        assertTrue(viewer.isFinishing());
        assertTrue(AMPlayerUI.finishRequested);
    }

    // job 11: play from a card

    @Test
    public void aCardStartsThePlayerWithItsPathAndTheBrowseMode() throws IOException {
        String beach = video("Movies", "beach.mp4", "Holiday beach", 2048, 2000);
        String clip = video("Clips", "clip.mp4", "Clip", 1024, 1000);
        VideoHome home = home();
        // Tapping a card in the unfiltered home grid sends its path as the intent data and _home
        // as the mode extra.
        card(home, R.id.my_recycler_view, 0).performClick();
        Intent play = shadowOf(home).getNextStartedActivity();
        assertEquals(AMPlayerUI.class.getName(), play.getComponent().getClassName());
        assertEquals(beach, play.getData().toString());
        assertEquals(home.getString(R.string._home), play.getStringExtra(home.getString(R.string._mode)));

        ((ViewGroup) home.findViewById(R.id.folder_view)).findViewWithTag(new File(clip).getParent()).performClick();
        // The chip just tapped is tagged with the absolute path of the Clips folder, so the grid
        // now shows only that folder. Position 0 is therefore clip, and the mode becomes _folder.
        card(home, R.id.my_recycler_view, 0).performClick();
        play = shadowOf(home).getNextStartedActivity();
        assertEquals(clip, play.getData().toString());
        assertEquals(home.getString(R.string._folder), play.getStringExtra(home.getString(R.string._mode)));
    }

    @Test
    public void aCardWhoseFileIsGoneSaysFileNotFoundAndDropsTheRow() throws IOException {
        String beach = video("Movies", "beach.mp4", "Holiday beach", 2048, 2000);
        video("Movies", "party.mp4", "Birthday party", 1024, 1000);
        VideoHome home = home();
        // The file is removed after the scan has run, so its row still exists when the card is
        // tapped.
        assertTrue(new File(beach).delete());
        card(home, R.id.my_recycler_view, 0).performClick();
        assertEquals(home.getString(R.string.fileNotFound), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
        // The row of the missing file is dropped, and the grid falls from 2 cards to 1 without
        // reopening the screen.
        assertEquals(0, rows("Videos", "path = ?", beach));
        assertEquals(1, grid(home, R.id.my_recycler_view).getAdapter().getItemCount());
    }
}
