/*
 * Robolectric tests that drive the settings screens the way a user does. They open the screens
 * from both library menus, read preference defaults and summaries, pick list entries through their
 * dialogs, and tick check boxes that open follow-up dialogs. They then check what was written to
 * the default shared preferences and which events went out on the local broadcast channel. setUp
 * prepares the application context and the preference store that every helper uses. Most helpers
 * idle the main looper after each action, so that dialogs, change listeners and broadcasts posted
 * by a click have run before the next assertion reads their effects.
 */
package com.briverel.andmovie;

import static com.briverel.andmovie.MusicLibraryTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.briverel.andmovie.activities_and_services.AudioHome;
import com.briverel.andmovie.activities_and_services.Home;
import com.briverel.andmovie.activities_and_services.Settings;
import com.briverel.andmovie.activities_and_services.SettingsAudio;
import com.briverel.andmovie.activities_and_services.SettingsGen;
import com.briverel.andmovie.activities_and_services.SettingsVideo;
import com.briverel.andmovie.activities_and_services.VideoHome;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Application context, used to resolve the string resources that hold preference keys,
     * broadcast names and expected texts.
     */
    private Context app;
    /**
     * The same default preference store the settings screens write to. Tests can seed values here
     * before an activity starts and read back what a choice saved.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The permission is granted before each test, so any code of these screens that checks
        // write access to external storage finds it granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Runs every task queued on the main looper. Without it, a dialog opened by a click or a
     * listener posted by a preference change would not yet have run when the next line looks for
     * its result.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Preference keys and broadcast names are string resources, so the tests resolve them through
     * the context instead of repeating literals.
     */
    private String key(int id) {
        return app.getString(id);
    }

    /** Opens the real preference screen of a settings activity and returns the preference under the key. */
    @SuppressWarnings("unchecked")
    private <T extends Preference> T preference(Activity activity, int keyId) {
        // Idling first executes the pending fragment transaction that adds the preference screen;
        // before that, findFragmentById can return null.
        idle();
        // The settings activity is expected to host its PreferenceFragment in the content view.
        // Anything else there makes this cast throw ClassCastException.
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        // The unchecked cast lets each caller pick the preference type it expects. A wrong type
        // only fails at the caller's assignment, and an unknown key yields null.
        return (T) fragment.findPreference(key(keyId));
    }

    /** Picks a list entry as the user does: a tap on the preference opens its dialog, a tap on the entry closes it. */
    private static void choose(ListPreference list, String value) {
        list.performClick(null);
        idle();
        // findIndexOfValue maps a stored value such as "3" to the position of its entry in the
        // dialog list. The click therefore picks the entry the user would see for that value.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(list.findIndexOfValue(value));
        // The second idle lets the preference's change listener, and any broadcast it sends, run
        // before the caller asserts.
        idle();
    }

    private static void check(CheckBoxPreference box, boolean on) {
        // A click happens only when the state differs, so check is idempotent: asking for a state
        // the box already has opens no dialog. filterDialogWith relies on this by unticking and
        // then ticking, so the tick is always a real change.
        if (box.isChecked() != on) box.performClick(null);
        idle();
    }

    /** Collects the event types broadcast by the app. */
    private List<String> listen() {
        // The list keeps filling as broadcasts arrive after listen has returned. A test reads it
        // later to see every event sent since registration.
        final List<String> events = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast carries its type in an extra whose key is a string resource. A
                // broadcast without that extra adds null.
                events.add(intent.getStringExtra(key(R.string._eventType)));
            }
        }, new IntentFilter(key(R.string._broadcasterName)));
        return events;
    }

    private static String started(Activity activity) {
        // getNextStartedActivity removes the intent it returns from Robolectric's record.
        // Consecutive calls therefore see successive starts, and an empty record gives null, which
        // makes getComponent throw.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * The two library screens give their menu button different ids, hence the parameter. The item
     * click goes straight to the listener Robolectric recorded for the popup.
     */
    private void openSettingsFromMenu(Activity home, int menuButton) {
        home.findViewById(menuButton).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_settings));
        assertEquals(Settings.class.getName(), started(home));
    }

    // Job 1
    @Test
    public void settingsFromBothLibrariesOpenTheThreeScreens() {
        // The library screens are built against the test media store, so they do not reach a real
        // one.
        FakeMediaStore.install();
        openSettingsFromMenu(Robolectric.buildActivity(VideoHome.class).setup().get(), R.id.menuButton);
        openSettingsFromMenu(Robolectric.buildActivity(AudioHome.class).setup().get(), R.id.menu);

        // started only reads the recorded intent and launches nothing, so the Settings screen is
        // built here on its own.
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        assertEquals(app.getString(R.string.settings_video), shown(settings, R.id.videoSettings));
        assertEquals(app.getString(R.string.settings_audio), shown(settings, R.id.audioSettings));
        assertEquals(app.getString(R.string.settings_general), shown(settings, R.id.generalSettings));
        // Each click is read back at once with started, so each of the three checks sees its own
        // intent in order.
        settings.findViewById(R.id.videoSettings).performClick();
        assertEquals(SettingsVideo.class.getName(), started(settings));
        settings.findViewById(R.id.audioSettings).performClick();
        assertEquals(SettingsAudio.class.getName(), started(settings));
        settings.findViewById(R.id.generalSettings).performClick();
        assertEquals(SettingsGen.class.getName(), started(settings));
    }

    // Job 2
    @Test
    public void generalSettingsShowDefaultsAndBroadcastChanges() {
        // The auto-redirect value "1" is seeded before the screen is created. This shows that the
        // screen reflects a stored value rather than its default (redirect.getValue() is "1").
        prefs.edit().putString(key(R.string._prefs_key_auto_redirect), "1").commit();
        // The receiver is registered before the screen is built, so no broadcast sent by the later
        // change can be missed.
        List<String> events = listen();
        SettingsGen gen = Robolectric.buildActivity(SettingsGen.class).setup().get();

        ListPreference unlocked = preference(gen, R.string._prefs_key_stayUnlockedTime);
        // These defaults hold only while the store has no value for those keys. The test writes
        // only the auto-redirect key beforehand.
        assertEquals("10 minutes", unlocked.getSummary());
        assertFalse(this.<CheckBoxPreference>preference(gen, R.string._prefs_key_lockAppVdo).isChecked());
        assertFalse(this.<CheckBoxPreference>preference(gen, R.string._prefs_key_lockAppMusic).isChecked());
        assertEquals("1234", this.<EditTextPreference>preference(gen, R.string._prefs_key_password).getText());
        assertTrue(this.<CheckBoxPreference>preference(gen, R.string._prefs_key_respondToHeadsetHook).isChecked());
        assertTrue(this.<CheckBoxPreference>preference(gen, R.string._prefs_key_headphoneCanPause).isChecked());

        // Choosing value "3" must turn the summary into its entry text "1 hour", store "3" as a
        // string and broadcast the preference-changed event.
        choose(unlocked, "3");
        assertEquals("1 hour", unlocked.getSummary());
        assertEquals("3", prefs.getString(key(R.string._prefs_key_stayUnlockedTime), ""));
        assertTrue(events.contains(key(R.string._broadcastActionPrefChanged)));

        ListPreference redirect = preference(gen, R.string._prefs_key_auto_redirect);
        assertEquals("1", redirect.getValue());
        // With auto-redirect switched to "0", a freshly started Home must stay open and start no
        // other activity.
        choose(redirect, "0");
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        assertFalse(home.isFinishing());
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }

    private SettingsAudio openAudioSettings() throws InterruptedException {
        SettingsAudio audio = Robolectric.buildActivity(SettingsAudio.class).setup().get();
        // Idling before the pause runs the screen's posted setup work, so the waiting period
        // begins after it.
        idle();
        Thread.sleep(250); // the screen ignores the changes of its first 200 ms (its own defaults)
        return audio;
    }

    /**
     * Opens the filter-threshold dialog by ticking the small-audio filter, types input into its
     * box and confirms. The dialog is returned so a caller can inspect it further.
     */
    private AlertDialog filterDialogWith(SettingsAudio audio, String input) {
        CheckBoxPreference filter = preference(audio, R.string._prefs_key_filterSmallAudio);
        check(filter, false);
        check(filter, true);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.box)).setText(input);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    // Job 3
    @Test
    public void audioSettingsAskForShakeSensitivityAndFilterThreshold() throws Exception {
        SettingsAudio audio = openAudioSettings();
        ListPreference swipe = preference(audio, R.string._prefs_key_swipe_action);
        // Default summary of the swipe action. Value "0" then shows the entry "Do nothing".
        assertEquals("Change track", swipe.getSummary());
        choose(swipe, "0");
        assertEquals("Do nothing", swipe.getSummary());

        // Ticking shake detection opens a dialog with a seek bar; its positive button saves the
        // sensitivity.
        check(preference(audio, R.string._prefs_key_shake_detection), true);
        AlertDialog shake = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shake.isShowing());
        ((SeekBar) shake.findViewById(R.id.seek)).setProgress(5);
        shake.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // For bar position 5 the stored sensitivity must be 7, so the screen saves a value derived
        // from the bar position, not the raw progress. The default 10 only comes back if nothing
        // was saved.
        assertEquals(7, prefs.getInt(key(R.string._prefs_key_shake_sensitivity), 10));

        filterDialogWith(audio, "30000");
        // A numeric entry is saved as an int: "30000" reads back as 30000.
        assertEquals(30000, prefs.getInt(key(R.string._prefs_key_filterThreshold), 10000));
    }

    @Test
    public void filterThresholdIgnoresANonNumber() throws Exception {
        filterDialogWith(openAudioSettings(), "abc");
        // With "abc" typed, the read still gives the default 10000: either nothing was saved or
        // the saved value equals it.
        assertEquals(10000, prefs.getInt(key(R.string._prefs_key_filterThreshold), 10000));
    }

    // Job 4
    @Test
    public void videoSettingsClearThumbnailsAndFollowChoices() throws Exception {
        // A thumbnail file in the cache's Thumbnails folder, plus a Videos row pointing at it,
        // gives the cache clearing something to delete.
        File thumb = new File(app.getCacheDir(), "Thumbnails/123");
        thumb.getParentFile().mkdirs();
        assertTrue(thumb.createNewFile());
        ContentValues row = new ContentValues();
        row.put("path", "/sdcard/Movies/clip.mp4");
        row.put("thumbnail", thumb.getAbsolutePath());
        // The row goes straight into the app's library through the shared database helper.
        MediaDatabaseHelper.getInstance(app).getWritableDatabase().insert("Videos", null, row);

        SettingsVideo video = Robolectric.buildActivity(SettingsVideo.class).setup().get();
        // Switching thumbnail quality to "2" must show the clearing toast and, shortly after,
        // delete the cached thumbnail.
        choose(preference(video, R.string._prefs_key_thumbQuality), "2");
        assertTrue(ShadowToast.showedCustomToast(key(R.string.clearingCache), R.id.toast_txt));
        // The file is not yet gone when choose returns. The loop polls up to 100 times at 20 ms
        // (about 2 s), idling the looper each round, and stops as soon as the file has
        // disappeared.
        for (int i = 0; i < 100 && thumb.exists(); i++) { Thread.sleep(20); idle(); }
        assertFalse(thumb.exists());

        ListPreference osd = preference(video, R.string._prefs_key_osd_delay);
        choose(osd, "5000");
        // Value "5000" shows as "5 seconds". The title action defaults to "Properties", and value
        // "2" shows "Edit title".
        assertEquals("5 seconds", osd.getSummary());
        ListPreference title = preference(video, R.string._prefs_key_titleClickAction);
        assertEquals("Properties", title.getSummary());
        choose(title, "2");
        assertEquals("Edit title", title.getSummary());

        CheckBoxPreference reset = preference(video, R.string._prefs_key_reset_volume);
        // Ticking the volume reset opens a level dialog. Unlike the shake dialog, the level is
        // saved as the bar moves, with no button press, and the summary becomes the resetTo text
        // followed by the level.
        check(reset, true);
        AlertDialog level = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(level.isShowing());
        SeekBar seek = findSeekBar(level);
        seek.setProgress(6);
        idle();
        assertEquals(6, prefs.getInt(key(R.string._prefs_key_vol_reset_level), 0));
        assertEquals(key(R.string.resetTo) + 6, reset.getSummary());
    }

    /**
     * The level bar is searched for among the direct children of the dialog's custom view only. A
     * bar nested one level deeper is not found, and the helper then throws.
     */
    private static SeekBar findSeekBar(AlertDialog dialog) {
        // The cast assumes the view set on the dialog is a ViewGroup.
        android.view.ViewGroup layout = (android.view.ViewGroup) shadowOf(dialog).getView();
        for (int i = 0; i < layout.getChildCount(); i++)
            if (layout.getChildAt(i) instanceof SeekBar) return (SeekBar) layout.getChildAt(i);
        throw new AssertionError("no level bar");
    }
}
