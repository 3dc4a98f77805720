/*
 * Robolectric tests of the start screen that chooses between the video and music libraries. They
 * check that both choices show, that a remembered choice redirects on the next start, and that a
 * choice without storage permission leads to a permission request. They also check that the
 * what's-new dialog appears only until it is dismissed.
 */
package com.briverel.andmovie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import com.briverel.andmovie.activities_and_services.Home;
import com.briverel.andmovie.activities_and_services.VideoHome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private Home start() {
        return Robolectric.buildActivity(Home.class).setup().get();
    }

    @Test
    public void showsBothChoices() {
        Home home = start();
        assertEquals(View.VISIBLE, home.findViewById(R.id.vdo_btn).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.ado_btn).getVisibility());
    }

    @Test
    public void rememberedChoiceOpensTheLibraryNextTime() {
        // With storage granted, the video button leads straight to the library instead of to a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Home home = start();
        ((CheckBox) home.findViewById(R.id.checkbox)).setChecked(true);
        home.findViewById(R.id.vdo_btn).performClick();
        assertEquals(VideoHome.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // The ticked checkbox saves the choice as "1"; "0" is only the default read back when
        // nothing was saved.
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(home).getString(home.getString(R.string._prefs_key_auto_redirect), "0"));
        assertTrue(home.isFinishing());

        // A second start reads the saved choice, opens the video library without a tap, and
        // finishes.
        Home again = start();
        assertEquals(VideoHome.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void choosingWithoutPermissionAsksForIt() {
        Home home = start();
        home.findViewById(R.id.ado_btn).performClick();
        // Robolectric records a permission request as a started activity with this action, and the
        // first permission requested must be storage.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(home).getNextStartedActivity().getAction());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void choosingWithoutStoragePermissionAsksForItThoughSettingsMayBeWritten() {
        // Settings permission alone must not count as storage permission; the same checks as above
        // follow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        choosingWithoutPermissionAsksForIt();
    }

    @Test
    public void whatsNewShowsOncePerVersion() {
        start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Resetting clears the latest-dialog record, so only a dialog from the second start can be
        // found.
        ShadowDialog.reset();
        start();
        Dialog later = ShadowDialog.getLatestDialog();
        // Passes if the second start shows no dialog, or one that is not showing.
        assertFalse(later != null && later.isShowing());
    }
}
