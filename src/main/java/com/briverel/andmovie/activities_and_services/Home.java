/*
 * Serves as the launcher screen that routes the user to either the video or the audio section. On
 * creation it may close itself as a duplicate launcher instance, or jump straight to a remembered
 * section when storage permission is already granted and a redirect choice is stored. Otherwise it
 * shows a what's-new dialog after a version change and wires two buttons that open a section once
 * storage permission is held. When the checkbox is ticked, the chosen section is stored as the
 * redirect target. Permission requests go through a helper that uses a stored flag to tell a first
 * request from a permanent denial, and each resume bumps a launch counter kept in default shared
 * preferences.
 */
package com.briverel.andmovie.activities_and_services;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.briverel.andmovie.R;

public class Home extends AppCompatActivity {

    private LinearLayout videoButton;
    private LinearLayout audioButton;
    /**
     * When checked at the moment a section button is pressed, the choice becomes the stored
     * auto-redirect target and this screen finishes instead of staying behind the section.
     */
    private AppCompatCheckBox autoRedirectCheckBox;

    /**
     * Asks for storage access only when either permission is missing, and chooses one of three
     * paths. It shows an explanatory dialog before the system prompt when Android says a rationale
     * should be shown. It shows a dialog leading to the app details settings when the flag stored
     * below says a request was made before. Otherwise it shows the system prompt directly.
     */
    private void requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(Home.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);
                builder.setTitle(getString(R.string.needStoragePermission));
                builder.setMessage(getString(R.string.permissionDialogMsg));
                builder.setPositiveButton(getString(R.string.grant), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Request code 100 tags the system permission prompt, the same code used
                        // by the direct request further down.
                        ActivityCompat.requestPermissions(Home.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS}, 100);
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                // Not cancelable, so the dialog closes only through one of its two buttons, never
                // by back or an outside touch.
                builder.setCancelable(false);
                builder.show();
            } else if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, false)) {
                //already requested before and no rationale is to be shown: send the user to the app settings

                AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);
                builder.setTitle(getString(R.string.needStoragePermission));
                builder.setMessage(getString(R.string.permissionDialogMsg));
                builder.setPositiveButton(getString(R.string.grant), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Opens this package's details page in system settings, where the user can
                        // grant the permission by hand once the system prompt no longer appears.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivityForResult(intent, 101);
                        Toast.makeText(Home.this.getBaseContext(), getString(R.string.grantPermissionMsg), Toast.LENGTH_LONG).show();
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.setCancelable(false);
                builder.show();
            } else {
                //system dialog not yet shown
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS}, 100);
            }
            // Set after every branch, including the first direct request, under a key named after
            // the permission itself. The next call with no rationale shown then goes to the
            // settings branch instead of repeating a prompt the system would not show.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
            editor.apply();
        }
    }

    /**
     * Counts resumes of this screen in the stored launch count, which starts at 0 when absent and
     * wraps back to 0 after reaching 100000; e.g. 99999 becomes 100000, and the next call stores
     * 0.
     */
    private void incrementLaunchCount() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int currentLaunchCount = prefs.getInt(getString(R.string._prefs_key_launchCount), 0);

        if (currentLaunchCount < 100000)
            currentLaunchCount++;
        else
            currentLaunchCount = 0;

        prefs.edit().putInt(getString(R.string._prefs_key_launchCount), currentLaunchCount).apply();
    }

    /**
     * Shows the what's-new text whenever the installed version code differs from the last stored
     * one, which is 0 when nothing was stored. The stored code is updated only from the positive
     * button, so dismissing the dialog any other way lets it appear again the next time this
     * screen is created.
     */
    private void showWhatsNewDialog() {
        int currentVersionCode;
        try {
            currentVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Without the version code there is nothing to compare, so no dialog is shown.
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int recognizedVersionCode = prefs.getInt(getString(R.string._prefs_key_last_known_version), 0);

        // Final copy so the anonymous button listener can capture the version code.
        final int versionCode = currentVersionCode;
        if (recognizedVersionCode != currentVersionCode)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.whats_new));
            builder.setMessage(getString(R.string.whats_new_content));
            builder.setPositiveButton(getString(R.string.enjoy), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PreferenceManager.getDefaultSharedPreferences(Home.this)
                            .edit()
                            .putInt(getString(R.string._prefs_key_last_known_version), versionCode)
                            .apply();
                }
            });
            builder.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //a launcher start of an instance that is not the task root: the task already exists, so close this one
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            finish();
            return;
        }

        Intent intent;
        if (ContextCompat.checkSelfPermission(Home.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // The redirect applies only with storage permission already granted; without it the
            // screen falls through to the buttons, which trigger the permission request. Stored
            // "1" opens video, "2" opens audio, and the default "0" or any other value shows this
            // screen.
            String redirectToPageId = PreferenceManager.getDefaultSharedPreferences(Home.this).getString(getString(R.string._prefs_key_auto_redirect), "0");
            if (redirectToPageId.equals("1")) {//video
                intent = new Intent(this, VideoHome.class);
                startActivity(intent);
                // Finishing right after starting the target means back from that section does not
                // return to this screen.
                finish();
                return;
            }else if (redirectToPageId.equals("2")) {//audio
                intent = new Intent(this, AudioHome.class);
                startActivity(intent);
                finish();
                return;
            }
        }

        showWhatsNewDialog();
        // Hardware volume keys adjust media volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_home);

        audioButton = (LinearLayout) findViewById(R.id.ado_btn);
        videoButton = (LinearLayout) findViewById(R.id.vdo_btn);
        autoRedirectCheckBox = (AppCompatCheckBox) findViewById(R.id.checkbox);

        // Each button re-checks storage permission at press time, since it may have changed after
        // creation; without the permission the press only starts the request flow and opens
        // nothing.
        audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ContextCompat.checkSelfPermission(Home.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(Home.this, AudioHome.class);
                    startActivity(intent);
                    if (autoRedirectCheckBox.isChecked()) {
                        // Stores "2", the value onCreate maps to the audio section, so later
                        // launches with permission granted skip this screen.
                        PreferenceManager.getDefaultSharedPreferences(Home.this)
                                .edit()
                                .putString(getString(R.string._prefs_key_auto_redirect), "2")
                                .apply();
                        finish();
                    }
                } else {
                    requestStoragePermission();
                }
            }
        });

        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(Home.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(Home.this, VideoHome.class);
                    startActivity(intent);
                    if (autoRedirectCheckBox.isChecked()) {
                        // Stores "1", the value onCreate maps to the video section.
                        PreferenceManager.getDefaultSharedPreferences(Home.this)
                                .edit()
                                .putString(getString(R.string._prefs_key_auto_redirect), "1")
                                .apply();
                        finish();
                    }
                } else {
                    requestStoragePermission();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including returns from other activities, so the count tracks
        // resumes of this screen rather than only cold starts.
        incrementLaunchCount();
    }
}
