/*
 * Runs an About screen whose action views all share one click listener, which tells them apart by
 * reference and calls a helper that starts an intent or shows a dialog. The actions are a Play
 * Store page for rating and sharing, the Facebook app or page, mail choosers for feedback and bug
 * reports, the privacy policy link and a premium info dialog. onCreate binds the views and picks
 * the version label from the showAds preference. onResume attaches a background image through the
 * application singleton and onPause detaches it, so each attach is matched by a detach. The rate,
 * like and share actions also log an analytics event through the same singleton.
 */
package com.briverel.andmovie.activities_and_services;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briverel.andmovie.MyApplication;
import com.briverel.andmovie.R;

public class About extends Activity {
    /**
     * Assigned in onCreate; the shared click listener compares clicked views against these
     * references, so they must be bound before any click can reach it.
     */
    View rateBtn, likeBtn, shareBtn, feedbackBtn, upgradeBtn, reportBtn, policyBtn;
    ImageButton backBtn;
    TextView appLabel;

    private void sendFeedbackEmail() {
        // ACTION_SENDTO with a mailto URI limits the chooser to email apps; only a subject is set,
        // leaving the body empty for the user.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getString(R.string._support_email), null));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string._feedback_subject));
        startActivity(Intent.createChooser(intent, "Send email..."));
    }

    private void showToast(String msg) {
        LayoutInflater inflater = getLayoutInflater();
        // A throwaway LinearLayout parent with attach set to false lets the layout's root params
        // resolve without adding the view to any hierarchy.
        View layout = inflater.inflate(R.layout.toast_layout, new LinearLayout(this), false);

        TextView textView = layout.findViewById(R.id.toast_txt);
        textView.setText(msg);

        Toast toast = new Toast(this);
        toast.setView(layout);
        toast.show();
    }

    /**
     * On API 17 and up getRealSize reports the full display including system bars, while the older
     * getHeight path may exclude them, so the value can differ between OS versions on the same
     * screen.
     */
    private int getScreenHeight() {
        Point size = new Point();
        int screenHeight;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindowManager().getDefaultDisplay().getRealSize(size);
            screenHeight = size.y;
        } else {
            screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        }

        return screenHeight;
    }

    private int getScreenWidth() {
        Point size = new Point();
        int screenWidth;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindowManager().getDefaultDisplay().getRealSize(size);
            screenWidth = size.x;
        } else {
            screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        }

        return screenWidth;
    }

    private void openFacebookPage() {
        // getPackageInfo throws NameNotFoundException when the Facebook app is absent, and the
        // broad catch also covers a failing app intent, so either case falls back to the web page.
        try {
            this.getPackageManager()
                    .getPackageInfo("com.facebook.katana", 0); //Checks if FB is even installed.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string._app_page_fb_id)))); //Tries to make intent with FB's URI
        } catch (Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string._app_page_fb)))); //catches and opens a url to the desired page
        }
        // Logged after whichever branch ran, so the event is recorded whether the app or the
        // browser opened.
        MyApplication.getInstance().trackEvent(getString(R.string.ga_about), getString(R.string.ga_likeBtnHit), "");
    }

    private void rateApp() {
        //set isRated key to true
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The flag is written before the store launch is attempted, so it is set even when no app
        // can open the link; apply() writes in the background.
        sharedPreferences.edit().putBoolean(getString(R.string._prefs_key_isRated), true).apply();

        // Only ActivityNotFoundException is caught here, and the user gets the custom toast
        // instead of a crash.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            showToast(getString(R.string.playstore_not_found));
        }
        MyApplication.getInstance().trackEvent(getString(R.string.ga_about), getString(R.string.ga_rateBtnHit), "");
    }

    private void sendBugReport() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // densityDpi is the bucketed density (e.g. 480), and it is reported below with a ppi
        // label.
        int density = metrics.densityDpi;
        String report = getString(R.string._bug_report_template);
        report += "\n\n\nDevice details:\n OS Release: " + Build.VERSION.RELEASE;
        report += "\n OS API Level: " + Build.VERSION.SDK_INT;
        report += "\n Brand: " + android.os.Build.BRAND;
        report += "\n Manufacturer: " + android.os.Build.MANUFACTURER;
        report += "\n Device: " + Build.DEVICE;
        // Width comes first, so a 1080 by 2340 portrait screen reads "1080*2340 px".
        report += "\n Screen resolution: " + getScreenWidth() + "*" + getScreenHeight() + " px";
        report += "\n Screen density: " + density + " ppi";
        report += "\n Model : " + Build.MODEL + " (" + Build.PRODUCT + ")";
        report += "\n App version : " + getString(R.string._version_code) + "\n\n";

        // Same mailto setup as the feedback mail, but this one also fills EXTRA_TEXT with the
        // assembled device report.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getString(R.string._support_email), null));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string._bug_report_subject));
        intent.putExtra(Intent.EXTRA_TEXT, report);
        startActivity(Intent.createChooser(intent, "Send email..."));
    }

    private void shareApp() {
        // Built from getPackageName(), so the link follows whatever application id is installed.
        String appStoreLink = "https://play.google.com/store/apps/details?id=" + getPackageName();
        String body = getString(R.string.app_share_msg) + appStoreLink;

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.sendTo)));
        MyApplication.getInstance().trackEvent(getString(R.string.ga_about), getString(R.string.ga_shareBtnHit), "");
    }

    private void openPrivacyPolicy() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string._privacy_policy_link))));
    }

    private void showUpgradeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(About.this);
        builder.setTitle(getString(R.string.upgradeToPremium));
        builder.setMessage(getString(R.string.upgradeMsg));

        // The empty listener still gives the dialog an OK button; tapping it dismisses the dialog
        // by default, and setCancelable(true) lets the back key close it too.
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.setCancelable(true);
        builder.show();
}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        rateBtn = findViewById(R.id.rate_btn);
        likeBtn = findViewById(R.id.like_btn);
        shareBtn = findViewById(R.id.share_btn);
        feedbackBtn = findViewById(R.id.feedback_btn);
        backBtn = findViewById(R.id.back_btn);
        appLabel = findViewById(R.id.app_label);
        upgradeBtn = findViewById(R.id.upgrade_btn);
        reportBtn = findViewById(R.id.report_btn);
        policyBtn = findViewById(R.id.policy_btn);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // One listener for the seven action views, dispatching by reference equality; a view
        // matching none of them falls through and nothing happens. The back button has its own
        // listener above.
        View.OnClickListener btnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == rateBtn)
                    rateApp();
                else if (v == likeBtn)
                    openFacebookPage();
                else if (v == shareBtn)
                    shareApp();
                else if (v == feedbackBtn)
                    sendFeedbackEmail();
                else if (v == upgradeBtn)
                    showUpgradeDialog();
                else if (v == reportBtn)
                    sendBugReport();
                else if (v == policyBtn)
                    openPrivacyPolicy();
            }
        };

        rateBtn.setOnClickListener(btnClickListener);
        likeBtn.setOnClickListener(btnClickListener);
        shareBtn.setOnClickListener(btnClickListener);
        feedbackBtn.setOnClickListener(btnClickListener);
        upgradeBtn.setOnClickListener(btnClickListener);
        reportBtn.setOnClickListener(btnClickListener);
        policyBtn.setOnClickListener(btnClickListener);

        TextView version_code = findViewById(R.id.version_code);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // When the key has never been written the default true selects the regular version string;
        // only a stored false shows the pro string.
        boolean showAds = sharedPreferences.getBoolean(getString(R.string._prefs_key_showAds), true);
        version_code.setText(getString(showAds ? R.string._version_code : R.string._version_code_pro));
        // The typeface is loaded from assets on every onCreate; createFromAsset throws if the font
        // file is missing.
        appLabel.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/airstrikeexpand.ttf"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the attach in onResume so the background views are released whenever the
        // screen leaves the foreground.
        MyApplication.getInstance().detachArtworkViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ImageView imageView = findViewById(R.id.bg_img);
        // The view is looked up on each resume and passed as the last argument, with null as the
        // middle one.
        MyApplication.getInstance().attachArtworkViews(this, null, imageView);
    }
}
