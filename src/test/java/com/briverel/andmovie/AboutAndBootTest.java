/*
 * Robolectric tests of the About screen's buttons and of the media scan that runs on boot. The
 * About tests tap each button through tap(), which unwraps a chooser so the share and mail intents
 * can be checked directly. They then rebuild the screen with ads turned off to check the other
 * version text. The boot tests put one video and one song into FakeMediaStore, broadcast
 * BOOT_COMPLETED, and poll the app database with count() until the song's row appears or about
 * three seconds pass.
 */
package com.briverel.andmovie;

import static com.briverel.andmovie.MusicLibraryTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.briverel.andmovie.activities_and_services.About;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AboutAndBootTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** The intent a tap on the button starts; a chooser gives the intent it offers. */
    private static Intent tap(About about, int button) {
        // Expects each tap to have started an activity. A chooser carries the intent it offers in
        // EXTRA_INTENT.
        about.findViewById(button).performClick();
        Intent started = shadowOf(about).getNextStartedActivity();
        return Intent.ACTION_CHOOSER.equals(started.getAction())
                ? (Intent) started.getParcelableExtra(Intent.EXTRA_INTENT) : started;
    }

    // Job 5
    @Test
    public void aboutButtonsOpenLinksMailsAndUpgradeMessage() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        // With no showAds preference stored, the screen shows the normal version code.
        assertEquals(app.getString(R.string._version_code), ((TextView) about.findViewById(R.id.version_code)).getText().toString());
        String store = "https://play.google.com/store/apps/details?id=" + app.getPackageName();
        int[] buttons = {R.id.like_btn, R.id.feedback_btn, R.id.report_btn, R.id.policy_btn};
        int[] labels = {R.string.like_us, R.string.send_feedback, R.string.report_bug, R.string.privacy_policy};
        // Each of the four buttons must show its label string.
        for (int i = 0; i < buttons.length; i++)
            assertEquals(app.getString(labels[i]), shown(about, buttons[i]));

        Intent rate = tap(about, R.id.rate_btn);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(store, rate.getDataString());
        // The rate tap also records, in the isRated preference, that the user rated.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string._prefs_key_isRated), false));

        assertEquals(app.getString(R.string._app_page_fb), tap(about, R.id.like_btn).getDataString());
        Intent share = tap(about, R.id.share_btn);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text must end with the store link built above.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(store));

        Intent feedback = tap(about, R.id.feedback_btn);
        // The data's scheme-specific part must be the support address. Feedback and bug reports
        // differ in subject, and the report also adds the API level to its text.
        assertEquals(app.getString(R.string._support_email), feedback.getData().getSchemeSpecificPart());
        assertEquals(app.getString(R.string._feedback_subject), feedback.getStringExtra(Intent.EXTRA_SUBJECT));
        Intent report = tap(about, R.id.report_btn);
        assertEquals(app.getString(R.string._support_email), report.getData().getSchemeSpecificPart());
        assertEquals(app.getString(R.string._bug_report_subject), report.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(report.getStringExtra(Intent.EXTRA_TEXT).contains("OS API Level: "));

        assertEquals(app.getString(R.string._privacy_policy_link), tap(about, R.id.policy_btn).getDataString());

        // The upgrade button opens a dialog rather than an activity.
        about.findViewById(R.id.upgrade_btn).performClick();
        AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(upgrade.isShowing());
        assertEquals(app.getString(R.string.upgradeMsg), shadowOf(upgrade).getMessage().toString());

        // With ads switched off, a newly built About screen shows the pro version code.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string._prefs_key_showAds), false).commit();
        About pro = Robolectric.buildActivity(About.class).setup().get();
        assertEquals(app.getString(R.string._version_code_pro), ((TextView) pro.findViewById(R.id.version_code)).getText().toString());
    }

    @Test
    public void rateWithoutAStoreSaysSo() {
        // With activity checking on, a start with no matching activity throws, so the rate tap has
        // to fall back to its toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        About about = Robolectric.buildActivity(About.class).setup().get();
        about.findViewById(R.id.rate_btn).performClick();
        assertTrue(ShadowToast.showedCustomToast(app.getString(R.string.playstore_not_found), R.id.toast_txt));
    }

    private static long count(SQLiteDatabase db, String table, String path) {
        // Counts rows in the app's own database with this path, not rows in the media store.
        Cursor c = db.query(table, null, "path = ?", new String[]{path}, null, null, null);
        long n = c.getCount();
        c.close();
        return n;
    }

    private static File mediaFile(String name) throws Exception {
        // Creates an empty file so the path in its store row exists on disk.
        File file = new File(Environment.getExternalStorageDirectory(), "Boot/" + name);
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    /** The system announces BOOT_COMPLETED (mediaListener takes it) and waits until its scans have run. */
    private List<String> boot(SQLiteDatabase db, String audioPath) throws Exception {
        // Storage is reported as mounted before the broadcast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final List<String> events = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Collects the event type of each local broadcast the app sends while the scans
                // run.
                events.add(intent.getStringExtra(context.getString(R.string._eventType)));
            }
        }, new IntentFilter(app.getString(R.string._broadcasterName)));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); // to the receivers of the manifest
        // Polls up to 150 times at 20 ms, about three seconds, and pumps the main looper so posted
        // work runs. The loop ends early once the song has a row.
        for (int i = 0; i < 150 && count(db, "Audios", audioPath) == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle lets work posted after the last poll run before the events are read.
        shadowOf(Looper.getMainLooper()).idle();
        return events;
    }

    // Job 6
    @Test
    public void bootScansVideosThenMusicSilently() throws Exception {
        // Storage permission is granted here; the next test leaves it out.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FakeMediaStore store = FakeMediaStore.install();
        String video = mediaFile("boot.mp4").getAbsolutePath();
        String song = mediaFile("boot.mp3").getAbsolutePath();
        store.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data", video, "title", "boot", "_size", 10L,
                "datetaken", 1L, "duration", 5000L, "bucket_display_name", "Boot", "height", 480L, "width", 640L);
        store.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data", song, "title", "song", "album", "a",
                "artist", "b", "date_added", 1L, "duration", 60000L, "_size", 10L, "album_id", 3L);
        SQLiteDatabase db = MediaDatabaseHelper.getInstance(app).getReadableDatabase();

        List<String> events = boot(db, song);
        // Both scans ran, and no event reached the local receiver.
        assertEquals(1, count(db, "Videos", video));
        assertEquals(1, count(db, "Audios", song));
        assertTrue(events.toString(), events.isEmpty());
    }

    @Test
    public void bootWithoutPermissionScansNothing() throws Exception {
        FakeMediaStore store = FakeMediaStore.install();
        String song = mediaFile("denied.mp3").getAbsolutePath();
        store.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data", song, "title", "song", "album", "a",
                "artist", "b", "date_added", 1L, "duration", 60000L, "_size", 10L, "album_id", 3L);
        SQLiteDatabase db = MediaDatabaseHelper.getInstance(app).getReadableDatabase();

        // Without the grant, boot() waits the full three seconds and no row appears.
        boot(db, song);
        assertEquals(0, count(db, "Audios", song));
    }
}
