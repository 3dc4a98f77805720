/*
 * Shows the video library as a horizontal strip of folder rows above a grid of video cards,
 * reading both from the SQLite tables "Videos" and "VideoBuckets". refreshFolderList rebuilds the
 * strip (All videos, Streams, one row per bucket, and optionally Hidden), and openFolder loads the
 * chosen folder or mode into the grid through queryVideos. The static currentFolder records what
 * the grid shows, and highlightSelectedFolder marks it in the strip. A local broadcast receiver,
 * registered in onResume and removed in onPause, rebuilds both after scans or content changes.
 * Hidden files sit behind a security code with a timed unlock window, and banner, interstitial and
 * in-app-purchase code reads and writes the showAds preference.
 */
package com.briverel.andmovie.activities_and_services;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.briverel.andmovie.MediaDatabaseHelper;
import com.briverel.andmovie.MediaScanner;
import com.briverel.andmovie.MyApplication;
import com.briverel.andmovie.R;
import com.briverel.andmovie.SelectionActionBar;
import com.briverel.andmovie.adapters.VideoCardAdapter;
import com.briverel.andmovie.billing.BillingHelper;
import com.briverel.andmovie.billing.BillingResult;
import com.briverel.andmovie.billing.Inventory;
import com.briverel.andmovie.billing.Purchase;

import java.io.File;

public class VideoHome extends Activity {

    /**
     * Assigned only in onCreate's storage-permission branch, so openFolder and showHomeOrEmpty
     * check it for null before touching it.
     */
    private RecyclerView recyclerView;
    private ImageButton menuButton, refreshButton;
    private HorizontalScrollView folderScroller;
    private AdView bannerAd;
    /**
     * Created and loaded in setupInterstitialAd and shown by showInterstitialAd just before the
     * activity finishes from the back key.
     */
    InterstitialAd interstitialAd;
    //an adapter to get data from cursor and display in RecyclerView
    private VideoCardAdapter videoAdapter;
    //layout manager
    public static GridLayoutManager gridLayoutManager;
    /**
     * Built in onCreate over the folder strip, action bar and ad container; isSelectionActive is
     * consulted so folder views are not re-shown and stale selections are cleared whenever the
     * grid's data is replaced.
     */
    public SelectionActionBar viewToggler;
    private TextView titleText;
    /**
     * Static preference handle and its editor, both assigned in onCreate before any other method
     * reads or writes settings such as sort order, showAds, launch count or the stored security
     * code.
     */
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor prefsEditor;
    /**
     * Set to true in onResume and back to false in onPause, so it reflects whether this screen is
     * currently resumed.
     */
    public static boolean inForeground;
    //folder or mode currently shown in the grid
    public static String currentFolder;
    /**
     * Holds the folder rows; each row carries a tag equal to a bucket path or one of the mode keys
     * (_home, _stream, _hidden), which highlightSelectedFolder compares against currentFolder.
     */
    private LinearLayout folderView;
    /**
     * Wraps the banner; hidden outright when a matching ad-free purchase is found or when starting
     * the purchase flow throws.
     */
    LinearLayout adContainer;
    private RelativeLayout actionBar;
    //instance of DB
    private SQLiteDatabase database;
    /**
     * lastAuthTime is stamped by checkPassword on a correct code and unlockDuration is chosen in
     * onResume; while now minus lastAuthTime is below unlockDuration the hidden folder opens
     * without a prompt, e.g. a code entered 4 minutes ago with a 10-minute window skips the
     * dialog.
     */
    private long lastAuthTime, unlockDuration;
    /**
     * Reset to false at the start of each authenticate call and set to true only when the unlock
     * window is still open.
     */
    private boolean authenticated;
    //when a content broadcast is received, the folder list and the grid are updated for the current folder

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        // Branches on the event-type extra of each local broadcast sent under the app's
        // broadcaster action name.
        public void onReceive(Context context, Intent intent) {
            String eventType = "";
            try {
                // A broadcast with no extras or no event-type key throws here; the catch leaves
                // eventType empty, so none of the branches below matches and the broadcast is
                // ignored.
                eventType = intent.getExtras().get(getString(R.string._eventType)).toString();
            } catch (Exception ignored) {
            }
            // Scan finished with results: stop the spinner, drop any selection made on the old
            // cursor, rebuild the strip and reload the same folder so new or removed files appear.
            if (eventType.equals(getString(R.string._broadcastActionRefreshed))) {
                stopRefreshAnimation();
                if (viewToggler.isSelectionActive())
                    viewToggler.clearSelection();
                refreshFolderList();
                openFolder(currentFolder);
            } else if (eventType.equals(getString(R.string._broadcastActionNoMedia))) {
                stopRefreshAnimation();
                if (viewToggler.isSelectionActive())
                    viewToggler.clearSelection();
                showToast(getString(R.string.noMediaMsg));
                showFolderViews();
            } else if (eventType.equals(getString(R.string._broadcastActionScanningVdo))) {
                startRefreshAnimation();
            } else if (eventType.equals(getString(R.string._broadcastContentChanged))) {
                viewToggler.reloadData();
                if (viewToggler.isSelectionActive())
                    viewToggler.clearSelection();
                refreshFolderList();
                openFolder(currentFolder);
                stopRefreshAnimation();
            }
        }
    };
    /**
     * Created in onCreate and attached to the first banner in onResume and to each replacement
     * built by reloadBannerAd, so visibility rules stay the same across configuration changes.
     */
    private AdListener adListener;
    BillingHelper billingHelper;
    /**
     * Built in setupBilling and passed to launchPurchaseFlow by removeAds.
     */
    BillingHelper.PurchaseFinishedListener purchaseListener;

    /**
     * Marks the row whose tag equals currentFolder, sets the title text for the current mode or
     * folder, and scrolls the strip toward that row.
     */
    private void highlightSelectedFolder() {
        //return immediately if folderView is empty
        if (folderView.getChildCount() == 0)
            return;
        //reset all other folders except current folder to default
        for (int i = 0; i < folderView.getChildCount(); i++) {
            View folder = folderView.getChildAt(i);
            // Every row built by refreshFolderList and buildHomeFolderList gets a tag, so toString
            // here matches the path or mode key stored with setTag.
            String childTag = folder.getTag().toString();
            ImageView thumbnail = (ImageView) folder.findViewById(R.id.folder_thumbnail);
            //if the folder is the selected one
            if (childTag.equals(currentFolder)) {
                // The selected row's thumbnail is brightened by 1.5 per color channel while other
                // rows are dimmed to 0.2, so the current folder stands out even before the
                // background color is read.
                setDimmed(thumbnail, 1.5f);
                //colorize the selected folder
                folder.setBackgroundColor(ContextCompat.getColor(this, R.color.app_main_color));
                //else if the folder doesn't match, set the default background and image tint
            } else {
                folder.setBackgroundColor(ContextCompat.getColor(this, R.color.silver));
                setDimmed(thumbnail, 0.2f);
            }
        }
        //point title to selected folder and scroll to show it
        if (currentFolder.equals(getString(R.string._home))) {
            titleText.setText(getString(R.string.all_videos));
            folderScroller.fullScroll(View.FOCUS_LEFT);
        } else if (currentFolder.equals(getString(R.string._stream))) {
            titleText.setText(getString(R.string.streams));
            folderScroller.fullScroll(View.FOCUS_LEFT);
        } else if (currentFolder.equals(getString(R.string._hidden))) {
            titleText.setText(getString(R.string.hidden_files));
            // The hidden row is appended after all bucket rows, so the strip scrolls fully right
            // to show it.
            folderScroller.fullScroll(View.FOCUS_RIGHT);
        } else if(currentFolder.equals(getString(R.string._removed))){
            titleText.setText(getString(R.string.removedFiles));
        }else {
            // Any other value is a bucket path, so only its last segment is shown, e.g.
            // "/storage/emulated/0/Movies" gives "Movies".
            File folderName = new File(currentFolder);
            titleText.setText(folderName.getName());
        }
    }

    /**
     * Builds the overflow menu anchored to the given view, pre-checks the active sort order and
     * hidden-files toggle, and hides entries that have nothing to act on before showing it.
     */
    private void showSortMenu(View anchor) {
        PopupMenu popupMenu = new PopupMenu(anchor.getContext(), anchor);
        popupMenu.getMenuInflater().inflate(R.menu.vdo_home, popupMenu.getMenu());
        //decide which option to select
        MenuItem date, size, length, name, hidden, removed, removeAds;
        date = popupMenu.getMenu().findItem(R.id.sort_date);
        size = popupMenu.getMenu().findItem(R.id.sort_size);
        length = popupMenu.getMenu().findItem(R.id.sort_length);
        name = popupMenu.getMenu().findItem(R.id.sort_name);
        hidden = popupMenu.getMenu().findItem(R.id.show_hidden_files);
        removed = popupMenu.getMenu().findItem(R.id.show_removed_files);
        removeAds = popupMenu.getMenu().findItem(R.id.action_remove_ads);
        // The stored strings are the same ones queryVideos uses as ORDER BY columns; with no saved
        // value the menu reflects "date".
        switch (prefs.getString(getString(R.string._prefs_key_vdo_sortBy), "date")) {
            case "date":
                date.setChecked(true);
                break;
            case "size":
                size.setChecked(true);
                break;
            case "duration":
                length.setChecked(true);
                break;
            case "title":
                name.setChecked(true);
                break;
        }
        if (prefs.getBoolean(getString(R.string._prefs_key_showHiddenFiles), false))
            hidden.setChecked(true);
        else
            hidden.setChecked(false);
        //see if the user has removed ads
        final boolean userHasLevel1 = prefs.getBoolean(getString(R.string._prefs_key_showAds), true);
        if (!userHasLevel1)
            removeAds.setVisible(false);
        //if there are not hidden files, don't show the 'hidden' option
        int itemCount = 0;
        Cursor cursor = null;
        try {
            // The "0,1" limit fetches at most one row, so the count is 0 or 1 and only tells
            // whether any video with visibility 1 (hidden) exists; with none the hidden toggle is
            // not offered.
            cursor = database.query("Videos", null, "visibility =? ",
                    new String[]{String.valueOf(1)}, null, null, null, "0,1");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor != null && cursor.getCount() > 0) {
            itemCount = cursor.getCount();
        }
        if (cursor != null)
            cursor.close();
        if(itemCount==0)
            hidden.setVisible(false);
        cursor = null;
        //check if there are any removed files
        try {
            // Same one-row existence test for visibility 3, which queryVideos treats as the
            // removed list; the removed entry is shown only when such a row exists.
            cursor = database.query("Videos", null, "visibility =? ",
                    new String[]{String.valueOf(3)}, null, null, null, "0,1");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor != null && cursor.getCount() > 0) {
            removed.setVisible(true);
        } else
            removed.setVisible(false);
        if (cursor != null)
            cursor.close();
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Captures the folder shown when the item is clicked, so each sort choice reloads
                // that same folder with the new order.
                String targetFolder = currentFolder;
                int id = item.getItemId();
                if (id == R.id.sort_date) {
                    // The sort key is written before openFolder runs, because queryVideos reads
                    // the sort preference each time it builds its cursor.
                    prefsEditor.putString(getString(R.string._prefs_key_vdo_sortBy), "date").commit();
                    openFolder(targetFolder);
                } else if (id == R.id.sort_size) {
                    prefsEditor.putString(getString(R.string._prefs_key_vdo_sortBy), "size").commit();
                    openFolder(targetFolder);
                } else if (id == R.id.sort_length) {
                    prefsEditor.putString(getString(R.string._prefs_key_vdo_sortBy), "duration").commit();
                    openFolder(targetFolder);
                } else if (id == R.id.sort_name) {
                    prefsEditor.putString(getString(R.string._prefs_key_vdo_sortBy), "title").commit();
                    openFolder(targetFolder);
                } else if (id == R.id.action_settings) {
                    Intent intent = new Intent(VideoHome.this, Settings.class);
                    startActivity(intent);
                } else if (id == R.id.about) {
                    Intent intent = new Intent(VideoHome.this, About.class);
                    startActivity(intent);
                } else if (id == R.id.show_hidden_files) {
                    toggleHiddenFiles();
                } else if (id == R.id.action_remove_ads) {
                    removeAds();
                } else if (id == R.id.show_removed_files) {
                    openFolder(getString(R.string._removed));
                }else if(id==R.id.action_stream){
                    showStreamDialog();
                }
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * Scales the red, green and blue channels of the image by the multiplier and keeps alpha at 1,
     * e.g. 0.2 turns a channel value of 200 into 40.
     */
    private void setDimmed(ImageView imageView, float multiplier) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setScale(multiplier, multiplier, multiplier, 1);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        imageView.setColorFilter(filter);
    }

    /**
     * Validates a typed stream link, stores it as a stream row in "Videos", broadcasts a content
     * change and opens the player on it.
     */
    private void addStream(String uri, String title) {
        //remove whitespace
        uri = uri.trim();
        //if title not present, use URI as title
        if (title.equals(""))
            title = uri;
        //make sure URI format is valid
        if (!uri.startsWith("http") && !uri.startsWith("rtm") && !uri.startsWith("rtp")
                && !uri.startsWith("rts")) {
            showToast(getString(R.string.invalidLink));
            return;
        }
        // isStream 1 with visibility 0 is exactly what queryVideos selects for the stream mode, so
        // the new link shows up under Streams; the other columns are filled with zero or
        // placeholder values because a link has no file metadata.
        ContentValues values = new ContentValues();
        values.put("path", uri);
        values.put("title", title);
        values.put("date", System.currentTimeMillis());
        values.put("thumbnail", "0");
        values.put("audio_track", -1);
        values.put("subtitle_track", -1);
        values.put("srt_path", "0");
        values.put("isStream", 1);
        values.put("duration", 0);
        values.put("size", 0);
        values.put("position", 0);
        values.put("width", 0);
        values.put("height", 0);
        values.put("bucketpath", "");
        values.put("play_count", 0);
        values.put("last_played", 0);
        values.put("visibility", 0);
        values.put("def_startpoint", 0);
        // An insert failure is only logged; the player is still started on the URI below.
        try {
            database.insert("Videos", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The player is told it runs in stream mode and receives the link as its data URI.
        Intent intent = new Intent(this, AMPlayerUI.class);
        intent.putExtra(getString(R.string._mode), getString(R.string._stream));
        intent.setData(Uri.parse(uri));
        AMPlayerUI.currentMediaUri = "";
        //notify adapter of change
        Intent update = new Intent();
        update.putExtra(getString(R.string._eventType), getString(R.string._broadcastContentChanged));
        update.setAction(getString(R.string._broadcasterName));
        LocalBroadcastManager.getInstance(VideoHome.this).sendBroadcast(update);
        startActivity(intent);
        MyApplication.getInstance().trackEvent(getString(R.string.ga_home_act), getString(R.string.ga_stream_opened), "");
    }

    /**
     * Compares the input with the stored security code, falling back to a built-in default when
     * none is saved; a match stamps lastAuthTime and opens the unlock window, a mismatch shows a
     * toast.
     */
    private boolean checkPassword(String input) {
        if (prefs.getString(getString(R.string._prefs_key_password), "1234").equals(input)) {
            lastAuthTime = System.currentTimeMillis();
            return true;
        } else {
            showToast(getString(R.string.invalid_security_code));
            return false;
        }
    }

    private void startRefreshAnimation() {
        // Loads the infinite rotation animation each call; stopRefreshAnimation clears it from the
        // same button.
        Animation rotation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.infinite_rotate);
        refreshButton.startAnimation(rotation);
    }

    /**
     * Sets currentFolder to the given path or mode and loads its videos into the grid; an empty
     * result sends the user to All videos or hides the grid.
     */
    private void openFolder(String path) {
        if (recyclerView != null)
            recyclerView.setVisibility(View.VISIBLE);
        // Assigned before any check so highlightSelectedFolder, the receiver and the sort menu all
        // see the requested folder, even if it then turns out to be empty.
        currentFolder = path;
        //only regular folders can be empty, so we exclude these names
        if (!path.equals(getString(R.string._home)) && !currentFolder.equals(getString(R.string._stream))
                && !currentFolder.equals(getString(R.string._hidden)) && !currentFolder.equals(getString(R.string._removed))) {
            Cursor ifEmpty = null;
            try {
                ifEmpty = database.query("Videos", null, "bucketpath =? ",
                        new String[]{currentFolder}, null, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A bucket with no video rows at all is deleted from "VideoBuckets", the strip is
            // rebuilt without it and the grid falls back via showHomeOrEmpty.
            if (ifEmpty == null || ifEmpty.getCount() == 0) {
                try {
                    database.delete("VideoBuckets", "path=?;", new String[]{currentFolder});
                } catch (Exception e) {
                    e.printStackTrace();
                }
                showToast(getString(R.string.empty_folder));
                refreshFolderList();
                showHomeOrEmpty();
                if(ifEmpty !=null)
                    ifEmpty.close();
                return;
            }
            ifEmpty.close();
        } else {
            getDefaultCount();
        }
        // On success the cursor is handed to the adapter with swapCursor and not closed here; it
        // is closed here only on the empty path.
        Cursor folderContent = queryVideos(currentFolder);
        //if content is not empty
        if (folderContent != null && folderContent.getCount() > 0) {
            //direct the data to the adapter
            if (videoAdapter != null)
                videoAdapter.swapCursor(folderContent);
            if (recyclerView != null)
                recyclerView.scrollToPosition(0);
            //update mode before interacting
            if (path.equals(getString(R.string._home)))
                videoAdapter.setBrowseMode(getString(R.string._home), "");
            else if (path.equals(getString(R.string._stream)))
                videoAdapter.setBrowseMode(getString(R.string._stream), "");
            else if (path.equals(getString(R.string._hidden)))
                videoAdapter.setBrowseMode(getString(R.string._hidden), "");
            else if (path.equals(getString(R.string._removed)))
                videoAdapter.setBrowseMode(getString(R.string._removed), "");
            else
                videoAdapter.setBrowseMode(getString(R.string._folder), "");
            highlightSelectedFolder();
        } else {
            if (folderContent != null)
                folderContent.close();
            showToast(getString(R.string.empty_folder));
            refreshFolderList();
            showHomeOrEmpty();
        }
    }

    /**
     * Inflates the custom toast layout and shows the message in it with the default duration.
     */
    private void showToast(String message) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.toast_layout, new LinearLayout(this), false);
        TextView toastText = (TextView) layout.findViewById(R.id.toast_txt);
        toastText.setText(message);
        Toast toast = new Toast(this);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Guards the whole screen when the app-lock preference is on: inside the unlock window it
     * returns true at once; otherwise it shows a code dialog whose buttons act later, so the
     * returned value covers only the in-window case.
     */
    private boolean authenticate() {
        authenticated = false;
        //if the unlock period has passed, ask password
        if (System.currentTimeMillis() - lastAuthTime < unlockDuration)
            authenticated = true;
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(VideoHome.this);
            builder.setTitle(getString(R.string.authentication));
            builder.setMessage(getString(R.string.enter_security_code));
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.password_dialog, new LinearLayout(this), false);
            final EditText passwordField = (EditText) layout.findViewById(R.id.currentPwd);
            passwordField.setVisibility(View.VISIBLE);
            // Until the hide-warning preference has been set, the field shows a hint telling the
            // user what the default code is.
            if(!prefs.getBoolean(getString(R.string._prefs_key_hideWarningShown), false))
            passwordField.setHint(getString(R.string.defaultSecurityCodeIs));
            builder.setView(layout);
            // A correct code only stamps lastAuthTime through checkPassword; a wrong code closes
            // the activity, so the screen stays usable only after the right code.
            builder.setPositiveButton(getString(R.string.done), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String pwd = passwordField.getText().toString();
                    if (checkPassword(pwd))
                        ;
                    else
                        finish();
                }
            });
            // Cancelling the app-lock prompt closes the activity as well.
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            final AlertDialog dialog = builder.create();
            // Pressing the keyboard action follows the same rule as Done, then dismisses the
            // dialog itself, since this path does not go through a dialog button.
            passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    String pwd = v.getText().toString();
                    if (checkPassword(pwd))
                        ;
                    else
                        finish();
                    dialog.dismiss();
                    return true;
                }
            });
            // Back and outside taps cannot dismiss the prompt, so the only ways out are a code
            // check or Cancel.
            dialog.setCancelable(false);
            builder.setCancelable(false);
            dialog.show();
        }
        MyApplication.getInstance().trackEvent(getString(R.string.ga_home_act), getString(R.string.ga_auth), String.valueOf(authenticated));
        return authenticated;
    }

    private int getDefaultCount() {
        return 0;
    }

    /**
     * Supplies the public key string that setupBilling hands to BillingHelper.
     */
    private String getBillingKey() {
        return "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    }

    /**
     * Hides the folder strip and the action bar to give the grid the full height; showFolderViews
     * reverses it.
     */
    private void hideFolderViews() {
        folderView.setVisibility(View.GONE);
        actionBar.setVisibility(View.GONE);
    }

    /**
     * Creates the interstitial with its unit id from resources and loads it only when showAds is
     * still true, so users who removed ads never fetch one.
     */
    private void setupInterstitialAd() {
        //create the interstitial ad
        interstitialAd = new InterstitialAd(this);
        //use your own interstitial ad ID from AdMob dashboard
        interstitialAd.setAdUnitId(getString(R.string._fullScreenAD_unitID));
        AdRequest interstitialAdRequest = new AdRequest.Builder().build();
        final boolean showAds = prefs.getBoolean(getString(R.string._prefs_key_showAds), true);
        if (showAds)
            interstitialAd.loadAd(interstitialAdRequest);
    }

    /**
     * Fallback strip used when All videos is empty: it adds a Streams row and opens it when there
     * are streams, otherwise sets the title to the app name, then adds a Hidden row when hidden
     * videos exist, regardless of the show-hidden preference.
     */
    private void buildHomeFolderList() {
        folderView.removeAllViews();
        showFolderViews();
        Cursor fileCount = queryVideos(getString(R.string._stream));
        if (fileCount != null && fileCount.getCount() != 0)
            fileCount.moveToFirst();
        //inflate a new row for "stream" folder
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View folderRow = inflater.inflate(R.layout.folder_row, new LinearLayout(this), false);
        TextView folderName = (TextView) folderRow.findViewById(R.id.folder_title);
        ImageView folderThumbnail = (ImageView) folderRow.findViewById(R.id.folder_thumbnail);
        TextView folderSize = (TextView) folderRow.findViewById(R.id.file_count);
        folderName.setText(getResources().getString(R.string.streams));
        if (fileCount != null)
            folderSize.setText(fileCount.getCount() + "");
        folderThumbnail.setImageResource(R.drawable.cloud);
        folderRow.setTag(getString(R.string._stream));
        folderRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFolder(getString(R.string._stream));
            }
        });
        // The stream row is added and opened only when the stream query returned rows; an empty or
        // failed query leaves the strip without it.
        if (fileCount != null && fileCount.getCount() != 0) {
            folderView.addView(folderRow);
            openFolder(getString(R.string._stream));
        } else
            titleText.setText(getString(R.string._app_name));
        //don't leak cursor out of scope
        if (fileCount != null) {
            fileCount.close();
            fileCount = null;
        }
        //add the hidden files folder
        fileCount = queryVideos(getString(R.string._hidden));
        if (fileCount != null && fileCount.getCount() != 0)
            fileCount.moveToFirst();
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.folder_row, new LinearLayout(this), false);
        TextView title = (TextView) row.findViewById(R.id.folder_title);
        ImageView thumbnail = (ImageView) row.findViewById(R.id.folder_thumbnail);
        TextView count = (TextView) row.findViewById(R.id.file_count);
        title.setText(getResources().getString(R.string.hidden_files));
        //add file count for this folder to the folder row
        if (fileCount != null) {
            count.setText(fileCount.getCount() + "");
        }
        thumbnail.setImageResource(R.drawable.hidden);
        //add folder path as the folder tag for future navigation
        row.setTag(getString(R.string._hidden));
        //handle folder clicks
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //open the folder if authentication is successful
                openHiddenFolder();
            }
        });
        //if the folder is not empty, list it
        if (fileCount != null && fileCount.getCount() != 0) {
            folderView.addView(row);
        }
        if (fileCount != null) {
            fileCount.close();
            fileCount = null;
        }
    }

    /**
     * Back key handling, tried in order: clear an active selection, re-show hidden folder views,
     * offer ad removal, ask for a rating, else show an interstitial and finish.
     */
    private void handleBack() {
        if (viewToggler.isSelectionActive())
            viewToggler.clearSelection();
        else if (folderView.getVisibility() == View.GONE)
            showFolderViews();
            //see if the user has ads
        else if (prefs.getBoolean(getString(R.string._prefs_key_showAds), true) &&
                prefs.getInt(getString(R.string._prefs_key_launchCount), 0) > 50 &&
                !prefs.getBoolean(getString(R.string._prefs_key_adsReminderShown), false)) {
            showRemoveAdsDialog();
        } else if (prefs.getInt(getString(R.string._prefs_key_launchCount), 0) > 100 &&
                !prefs.getBoolean(getString(R.string._prefs_key_isRated), false)) {
            showRateDialog();
        } else {
            showInterstitialAd();
            finish();
        }
    }

    /**
     * Opens All videos when it has rows, otherwise leaves currentFolder as it was and makes the
     * grid invisible, keeping the space it takes.
     */
    private void showHomeOrEmpty() {
        Cursor folderContent = queryVideos(getString(R.string._home));
        if (folderContent != null && folderContent.getCount() != 0)
            openFolder(getString(R.string._home));
        else {
            if (recyclerView != null)
                recyclerView.setVisibility(View.INVISIBLE);
        }
        if (folderContent != null)
            folderContent.close();
    }

    /**
     * Rate opens the store page and records the app as rated; No records it as rated and finishes;
     * Later resets the launch count to 0 and finishes, so the prompt returns only after the count
     * passes 100 again.
     */
    private void showRateDialog() {
        //rate this app
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.loveApp));
        alert.setMessage(getString(R.string.rateMsg));
        alert.setPositiveButton(getString(R.string.rate), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                //go to app listing
                try {
                    prefsEditor.putBoolean(getString(R.string._prefs_key_isRated), true).apply();
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                } catch (ActivityNotFoundException e) {
                    showToast(getString(R.string.playstore_not_found));
                }
                //notify tracker
                MyApplication.getInstance().trackEvent(getString(R.string.ga_home_act), getString(R.string.ga_rate_now), "");
            }
        });
        alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                prefsEditor.putBoolean(getString(R.string._prefs_key_isRated), true).apply();
                //notify tracker
                MyApplication.getInstance().trackEvent(getString(R.string.ga_home_act), getString(R.string.ga_never_rate), "");
                finish();
            }
        });
        alert.setNeutralButton(getString(R.string.later), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                prefsEditor.putInt(getString(R.string._prefs_key_launchCount), 0).apply();
                //notify tracker
                MyApplication.getInstance().trackEvent(getString(R.string.ga_home_act), getString(R.string.ga_rate_later), "");
                finish();
            }
        });
        alert.show();
        MyApplication.getInstance().trackEvent(getString(R.string.ga_home_act), getString(R.string.ga_rate_msg_shown), "");
    }

    /**
     * Replaces the banner after a configuration change: the old view is taken out of its current
     * parent and destroyed, and a new smart banner with the same view id is added to that parent
     * and loaded.
     */
    private void reloadBannerAd() {
        //replace the banner with a new instance after a configuration change
        LinearLayout adContainer = (LinearLayout) bannerAd.getParent();
        adContainer.removeView(bannerAd);
        bannerAd.destroy();

        AdView newAdView = new AdView(this);

        newAdView.setAdSize(AdSize.SMART_BANNER);
        newAdView.setAdUnitId(getString(R.string._playerAdUnitID));
        newAdView.setId(R.id.adView);
        newAdView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        adContainer.addView(newAdView);

        AdRequest request = new AdRequest.Builder().build();
        bannerAd = newAdView;
        // The new banner starts hidden; adListener shows it on load only if showAds is still true
        // and keeps it hidden when loading fails.
        bannerAd.setVisibility(View.GONE);
        bannerAd.setAdListener(adListener);
        bannerAd.loadAd(request);
    }

    /**
     * Offers the ad-free purchase; Yes and No both mark the prompt as shown, while Later sets the
     * launch count to 1 so the prompt can come back once the count passes 50 again.
     */
    private void showRemoveAdsDialog() {
        final AlertDialog.Builder adDialog = new AlertDialog.Builder(this);
        adDialog.setTitle(getString(R.string.removeAds));
        adDialog.setMessage(getString(R.string.removeAdsMsg));
        adDialog.setPositiveButton(getString(R.string.action_removeAds), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //mark as shown
                prefsEditor.putBoolean(getString(R.string._prefs_key_adsReminderShown), true).apply();
                //start purchase procedure
                removeAds();
            }
        });
        adDialog.setNegativeButton(getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //mark as shown
                prefsEditor.putBoolean(getString(R.string._prefs_key_adsReminderShown), true).apply();
            }
        });
        adDialog.setNeutralButton(getString(R.string.later), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                prefsEditor.putInt(getString(R.string._prefs_key_launchCount), 1).apply();
            }
        });
        adDialog.show();
    }

    /**
     * Picks 3 columns in landscape and 2 in portrait, then raises that to the screen width in
     * inches when larger; e.g. 1080 px over an xdpi of 420 gives 2, keeping 2, while 2560 px over
     * 320 gives 8 columns.
     */
    private void updateGridColumns() {
        //decide number of columns per available screen size
        int columns;
        //get orientation
        int orientation = getResources().getConfiguration().orientation;
        columns = orientation == Configuration.ORIENTATION_LANDSCAPE ? 3 : 2;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int xDpi = (int) metrics.xdpi;
        //use the bigger result
        columns = Math.max(columns, (int) ((double) metrics.widthPixels / xDpi));
        gridLayoutManager.setSpanCount(columns);
    }

    /**
     * Starts the billing helper and, once setup succeeds, queries owned items so showAds reflects
     * whether the ad-free item is owned; it also builds the listener that handles a new purchase.
     */
    private void setupBilling() {
        String base64EncodedPublicKey = getBillingKey();
        billingHelper = new BillingHelper(this, base64EncodedPublicKey);
        // Start setup.
        billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                if (!result.isSuccess()) {
                    Log.d("DXP HOME", "Problem setting up In-app Billing: " + result);
                } else {
                    billingHelper.queryInventoryAsync(true, new BillingHelper.InventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(BillingResult result, Inventory inv) {
                            // A failed inventory query returns without touching showAds, so the
                            // last stored value stays in effect.
                            if(result.isFailure()) // Oh noes, there was a problem.
                                return;
                            // Ownership counts only when the ad-free SKU is present and its
                            // developer payload equals the one removeAds sends; otherwise showAds
                            // is written back to true.
                            boolean cloudBackup =inv.hasPurchase("dx_player_ad_free")&& inv.getPurchase("dx_player_ad_free")
                                    .getDeveloperPayload().equals("the_future_is_awesome");
                            if (cloudBackup) {
                                prefsEditor.putBoolean(getString(R.string._prefs_key_showAds), false).apply();
                                adContainer.setVisibility(View.GONE);
                            }else
                                prefsEditor.putBoolean(getString(R.string._prefs_key_showAds), true).apply();
                        }
                    });
                }
            }
        });

        purchaseListener = new BillingHelper.PurchaseFinishedListener() {
            @Override
            public void onPurchaseFinished(BillingResult result, Purchase purchase) {
                // if we were disposed of in the meantime, quit.
                if (billingHelper == null) return;
                // A failed or cancelled flow only shows a toast and records the event; no
                // preference changes.
                if (result.isFailure()) {
                    showToast(getString(R.string.purchaseCancelled));
                    MyApplication.getInstance().trackEvent(getString(R.string.ga_billing), getString(R.string.ga_purchase_cancelled), "");
                    return;
                } else if (purchase.getSku().equals("dx_player_ad_free")) {
                    // bought
                    if (!purchase.getDeveloperPayload().equals("the_future_is_awesome"))
                        return;
                    showToast(getString(R.string.thanksForUpgrade));
                    // update UI
                    prefsEditor.putBoolean(getString(R.string._prefs_key_showAds), false).apply();
                    adContainer.setVisibility(View.GONE);
                    MyApplication.getInstance().trackEvent(getString(R.string.ga_billing), getString(R.string.ga_purchaseOK), "");
                }
            }
        };
    }

    /**
     * Rebuilds the folder strip from "VideoBuckets" sorted by title ignoring case, adding All
     * videos, Streams, one row per bucket and optionally Hidden, then highlights currentFolder and
     * shows the strip.
     */
    private void refreshFolderList() {
        String[] bucketProjection = {"path", "title", "file_count"};
        Cursor folders = null;
        try {
            folders = database.query("VideoBuckets", bucketProjection, null, null,
                    null, null, "title COLLATE NOCASE ASC");
        } catch (Exception e) {
            e.printStackTrace();
        }
        folderView.removeAllViews();
        //if there are no videos buckets found
        if (folders == null || folders.getCount() == 0) {
            scanMedia();
            showToast(getString(R.string.scanning_for_videos));
        }
        //add home folder
        Cursor fileCount = queryVideos(getString(R.string._home));
        // When All videos is empty or its query fails, both cursors are closed and the reduced
        // strip from buildHomeFolderList replaces the rest of this method.
        if (fileCount != null && fileCount.getCount() != 0) {
            fileCount.moveToFirst();
        } else {
            if (folders != null)
                folders.close();
            if (fileCount != null)
                fileCount.close();
            buildHomeFolderList();
            return;
        }
        //inflate a new row for "All videos" folder
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View folderRow = inflater.inflate(R.layout.folder_row, new LinearLayout(this), false);
        TextView folderName = (TextView) folderRow.findViewById(R.id.folder_title);
        ImageView folderThumbnail = (ImageView) folderRow.findViewById(R.id.folder_thumbnail);
        TextView folderSize = (TextView) folderRow.findViewById(R.id.file_count);
        folderName.setText(getResources().getString(R.string.all_videos));
        folderSize.setText(String.valueOf(fileCount.getCount()));
        folderThumbnail.setImageResource(R.drawable.home);
        // The cursor was needed only for its row count, so it is closed as soon as the count label
        // is set.
        fileCount.close();
        //add folder path as the folder tag for future navigation
        folderRow.setTag(getString(R.string._home));
        //handle folder clicks
        folderRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFolder(getString(R.string._home));
            }
        });
        folderView.addView(folderRow);
        //add streams folder
        fileCount = queryVideos(getString(R.string._stream));
        if (fileCount != null && fileCount.getCount() != 0)
            fileCount.moveToFirst();
        //inflate a new row for "stream" folder
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        folderRow = inflater.inflate(R.layout.folder_row, new LinearLayout(this), false);
        folderName = (TextView) folderRow.findViewById(R.id.folder_title);
        folderThumbnail = (ImageView) folderRow.findViewById(R.id.folder_thumbnail);
        folderSize = (TextView) folderRow.findViewById(R.id.file_count);
        folderName.setText(getResources().getString(R.string.streams));
        if (fileCount != null)
            folderSize.setText(String.valueOf(fileCount.getCount()));
        folderThumbnail.setImageResource(R.drawable.cloud);
        //add folder path as the folder tag for future navigation
        folderRow.setTag(getString(R.string._stream));
        //handle folder clicks
        folderRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFolder(getString(R.string._stream));
            }
        });
        //if the folder is not empty, list it
        if (fileCount != null && fileCount.getCount() != 0)
            folderView.addView(folderRow);
        //don't leak cursor out of scope
        if (fileCount != null) {
            fileCount.close();
            fileCount = null;
        }
        // Column positions 0, 1 and 2 follow the bucketProjection order: path, title and
        // file_count.
        if (folders != null && folders.getCount() > 0) {
            // loop
            for (int i = 0; i < folders.getCount(); i++) {
                folders.moveToPosition(i);
                inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View row = inflater.inflate(R.layout.folder_row, new LinearLayout(this), false);
                TextView title = (TextView) row.findViewById(R.id.folder_title);
                ImageView thumbnail = (ImageView) row.findViewById(R.id.folder_thumbnail);
                TextView count = (TextView) row.findViewById(R.id.file_count);
                final String bucketPath = folders.getString(0);
                title.setText(folders.getString(1));
                count.setText(folders.getString(2));
                //load the thumbnail on a background thread
                try {
                    // Each row's thumbnail loads on the shared thread pool, so rows are added at
                    // once with a placeholder and their images fill in as each task finishes.
                    new ThumbnailLoader(thumbnail, folders.getString(0)).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //add folder path as the folder tag for future navigation
                row.setTag(bucketPath);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openFolder(bucketPath);
                    }
                });
                folderView.addView(row);
            }
            folders.close();
        }
        //if hidden files are set to be visible,
        if (prefs.getBoolean(getString(R.string._prefs_key_showHiddenFiles), false)) {
            fileCount = queryVideos(getString(R.string._hidden));
            if (fileCount != null && fileCount.getCount() != 0)
                fileCount.moveToFirst();
            inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View row = inflater.inflate(R.layout.folder_row, new LinearLayout(this), false);
            TextView title = (TextView) row.findViewById(R.id.folder_title);
            ImageView thumbnail = (ImageView) row.findViewById(R.id.folder_thumbnail);
            TextView count = (TextView) row.findViewById(R.id.file_count);
            title.setText(getResources().getString(R.string.hidden_files));
            //add file count for this folder to the folder row
            if (fileCount != null)
                count.setText(fileCount.getCount() + "");
            thumbnail.setImageResource(R.drawable.hidden);
            //add folder path as the folder tag for future navigation
            row.setTag(getString(R.string._hidden));
            //handle folder clicks
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //open the folder if authentication is successful
                    openHiddenFolder();
                }
            });
            //if the folder is not empty, list it
            if (fileCount != null && fileCount.getCount() != 0) {
                folderView.addView(row);
            }
            if (fileCount != null) {
                fileCount.close();
                fileCount = null;
            }
        }

        // Highlighting runs after all rows are added, since it walks the strip's children to find
        // the row tagged with currentFolder.
        highlightSelectedFolder();
        showFolderViews();
    }

    /**
     * Shows the interstitial only when it exists, ads are still enabled and it has finished
     * loading, and records the time it was shown.
     */
    private void showInterstitialAd() {
        //show only for non-paid users
        if (interstitialAd == null)
            return;
        else if (!prefs.getBoolean(getString(R.string._prefs_key_showAds), true)) {
            return;
        } else if (interstitialAd.isLoaded()) {
            interstitialAd.show();
            //set last ad showing time
            prefsEditor.putLong(getString(R.string._lastAdShownTime), System.currentTimeMillis()).apply();
        }
    }

    /**
     * Opens the hidden list straight away inside the unlock window; otherwise asks for the code,
     * and unlike authenticate a wrong code or Cancel just leaves the current folder shown.
     */
    private void openHiddenFolder() {
        //if still within the unlock period
        if (System.currentTimeMillis() - lastAuthTime < unlockDuration)
            openFolder(getString(R.string._hidden));
        else {
            //ask PIN to unlock
            AlertDialog.Builder builder = new AlertDialog.Builder(VideoHome.this);
            builder.setTitle(getString(R.string.authentication));
            builder.setMessage(getString(R.string.enter_security_code));
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.password_dialog, new LinearLayout(this), false);
            final EditText passwordField = (EditText) layout.findViewById(R.id.currentPwd);
            passwordField.setVisibility(View.VISIBLE);
            builder.setView(layout);
            builder.setPositiveButton(getString(R.string.done), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String pwd = passwordField.getText().toString();
                    if (checkPassword(pwd))
                        openFolder(getString(R.string._hidden));
                }
            });
            builder.setNegativeButton(getString(R.string.cancel), null);
            final AlertDialog dialog = builder.create();
            passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    String pwd = v.getText().toString();
                    if (checkPassword(pwd))
                        openFolder(getString(R.string._hidden));
                    dialog.dismiss();
                    return true;
                }
            });
            dialog.show();
        }
        MyApplication.getInstance().trackEvent(getString(R.string.ga_home_act), getString(R.string.ga_openHidden), "");
    }

    /**
     * Collects a link and optional title from a dialog and passes both to addStream, which trims,
     * validates and stores them.
     */
    private void showStreamDialog() {
        final AlertDialog.Builder adBuilder = new AlertDialog.Builder(this);
        final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View viewInflated = inflater.inflate(R.layout.stream_dialog, new LinearLayout(this), false);
        final EditText streamUri = (EditText) viewInflated.findViewById(R.id.stream_link);
        final EditText streamTitle = (EditText) viewInflated.findViewById(R.id.stream_title);
        adBuilder.setView(viewInflated);
        adBuilder.setTitle(getString(R.string.network_stream));
        adBuilder.setMessage(getString(R.string.stream_msg));
        adBuilder.setPositiveButton(getString(R.string.stream), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String uri = streamUri.getText().toString();
                String title = streamTitle.getText().toString();
                addStream(uri, title);
            }
        });
        adBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        adBuilder.show();
    }

    /**
     * Re-shows the folder strip and action bar only when no selection is active, so they do not
     * cover the selection bar.
     */
    private void showFolderViews() {
        if (!viewToggler.isSelectionActive()) {
            folderView.setVisibility(View.VISIBLE);
            actionBar.setVisibility(View.VISIBLE);
        }
    }

    private void stopRefreshAnimation() {
        refreshButton.clearAnimation();
    }

    /**
     * Flips the show-hidden preference and rebuilds the strip; turning it on also asks to open the
     * hidden list, while turning it off moves the grid to All videos if the hidden list was
     * showing.
     */
    private void toggleHiddenFiles() {
        boolean areHiddenFilesVisible = prefs.getBoolean(getString(R.string._prefs_key_showHiddenFiles), false);
        boolean showHidden = !areHiddenFilesVisible;
        prefsEditor.putBoolean(getString(R.string._prefs_key_showHiddenFiles), showHidden).apply();
        refreshFolderList();
        if (showHidden) {
            openHiddenFolder();
        } else {
            //user wants to dismiss, so we use home grid instead
            if (currentFolder.equals(getString(R.string._hidden)))
                openFolder(currentFolder = getString(R.string._home));
        }
    }

    /**
     * Creates a MediaScanner with the application context and calls scan; the refresh button and
     * an empty bucket table both lead here.
     */
    private void scanMedia() {
        MediaScanner mediaScanner = new MediaScanner(getApplicationContext());
        mediaScanner.scan();
    }

    /**
     * Sends TOGGLE when AMPlayerCore already has a media player and PLAY otherwise, so one headset
     * press either pauses or resumes or starts playback.
     */
    private void toggleMusicService() {
        Intent musicService = new Intent(this, AMPlayerCore.class);
        String action = AMPlayerCore.mediaPlayer != null ? "com.briverel.andmovie.action.TOGGLE" : "com.briverel.andmovie.action.PLAY";
        musicService.setAction(action);
        startService(musicService);
    }

    /**
     * Launches the ad-free purchase with the same payload the listeners check; if starting the
     * flow throws, the error text is shown in a toast and the ad container is hidden.
     */
    private void removeAds() {
        try {
            billingHelper.launchPurchaseFlow(this, "dx_player_ad_free", 1539,
                    purchaseListener, "the_future_is_awesome");
        } catch (Exception e) {
            e.printStackTrace();
            showToast(e.getLocalizedMessage());
            adContainer.setVisibility(View.GONE);
        }
    }

    //returns a cursor over the videos of the given folder or mode, sorted per the user's setting
    public Cursor queryVideos(String mode) {
        Cursor result = null;
        // The ORDER BY text is the stored key plus a direction: "date DESC" puts newest first,
        // "title COLLATE NOCASE ASC" sorts names ignoring case, and size or duration sort
        // ascending.
        String sortBy = prefs.getString(getString(R.string._prefs_key_vdo_sortBy), "date");
        String ascDesc;
        if (sortBy.equals("date"))
            ascDesc = " DESC";
        else if (sortBy.equals("title"))
            ascDesc = " COLLATE NOCASE ASC";
        else
            ascDesc = " ASC";
        String[] videoProjection = {"path", "title", "size",
                "duration", "thumbnail", "isStream", "visibility"};
        try {
            // Mode keys map to filters: home is isStream 0 with visibility 0, stream is isStream 1
            // with visibility 0, hidden is visibility 1, removed is visibility 3, and any other
            // string is taken as a bucket path with visibility 0. A query error is logged and null
            // is returned.
            if (mode.equals(getString(R.string._home)))
                result = database.query("Videos", videoProjection,
                        "isStream = ? AND visibility = ? ", new String[]{"0", "0"}, null, null, sortBy + ascDesc);

            else if (mode.equals(getString(R.string._stream))) {
                result = database.query("Videos", videoProjection,
                        "isStream = ? AND visibility = ? ", new String[]{"1", "0"}, null, null, sortBy + ascDesc);
            } else if (mode.equals(getString(R.string._hidden))) {
                result = database.query("Videos", videoProjection, "visibility = ?",
                        new String[]{"1"}, null, null, sortBy + ascDesc);
            } else if (mode.equals(getString(R.string._removed))) {
                result = database.query("Videos", videoProjection, "visibility = ?",
                        new String[]{"3"}, null, null, sortBy + ascDesc);
            } else
                result = database.query("Videos", videoProjection,
                        "bucketpath = ? AND visibility = ? ", new String[]{mode, "0"}, null, null, sortBy + ascDesc);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The billing helper gets first chance at every activity result, so the purchase flow started
     * in removeAds can complete; only results it does not claim reach the default handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Runs on rotation without recreating the activity: the column count is recomputed and the
     * banner is rebuilt for the new width.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        //update grid view column count
        updateGridColumns();
        //reload the banner ad for the new configuration
        reloadBannerAd();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Loads preferences, views, ads and the selection bar, then either sends the user to Home when
     * storage permission is missing or sets up the grid and builds the folder strip, and finally
     * starts billing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefsEditor = prefs.edit();
        setContentView(R.layout.activity_video_home);
        actionBar = (RelativeLayout) findViewById(R.id.action_bar);
        folderView = (LinearLayout) findViewById(R.id.folder_view);
        adContainer = (LinearLayout) findViewById(R.id.adContainer);
        bannerAd = (AdView) findViewById(R.id.adView);
        // Shared by every banner instance: failed loads hide the banner, and successful loads show
        // it only while showAds is true.
        adListener = new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                bannerAd.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                //show only for non-paid users
                int setting = prefs.getBoolean(getString(R.string._prefs_key_showAds), true) ?
                        View.VISIBLE : View.GONE;
                bannerAd.setVisibility(setting);
            }
        };
        setupInterstitialAd();
        // The selection bar is created before the permission check because the adapter below and
        // the receiver both need it.
        viewToggler = new SelectionActionBar(this, new View[]{folderView, actionBar, adContainer},
                findViewById(R.id.parent));
        //let volume buttons control music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        //set home folder as initial folder
        currentFolder = getString(R.string._home);
        database = MediaDatabaseHelper.getInstance(getApplicationContext()).getReadableDatabase();
        final ImageButton musicButton = (ImageButton) findViewById(R.id.musicBtn);
        menuButton = (ImageButton) findViewById(R.id.menuButton);
        ImageButton searchButton = (ImageButton) findViewById(R.id.search_btn);
        refreshButton = (ImageButton) findViewById(R.id.refresh_btn);
        titleText = (TextView) findViewById(R.id.title_txt);
        folderScroller = (HorizontalScrollView) findViewById(R.id.folder_scroller);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VideoHome.this, VDOSearchActivity.class);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanMedia();
            }
        });
        musicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VideoHome.this, AudioHome.class);
                startActivity(intent);
            }
        });
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSortMenu(v);
            }
        });
        // !---FIRST RUN CHECK---!
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Without storage write permission the activity hands over to Home, shows the
            // first-run message and finishes; the early return also skips setupBilling.
            Intent intent = new Intent(this, Home.class);
            startActivity(intent);
            //notify
            showToast(getString(R.string.first_run_msg));
            //end
            finish();
            return;
        } else {
            // !---CHECK FILES---!
            recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            recyclerView.setHasFixedSize(false);
            // use a grid layout manager instance
            gridLayoutManager = new GridLayoutManager(this, 2);
            recyclerView.setLayoutManager(gridLayoutManager);
            // specify an adapter
            videoAdapter = new VideoCardAdapter(null, getApplicationContext(), viewToggler);
            recyclerView.setAdapter(videoAdapter);
            // The first touch on a non-empty grid hides the folder strip and action bar; returning
            // false lets the grid still scroll and handle the touch.
            recyclerView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (videoAdapter.getItemCount() != 0) {
                        hideFolderViews();
                    }
                    return false;
                }
            });
            // Builds the strip for the first time, which in turn opens All videos or Streams when
            // they have rows.
            refreshFolderList();
        }
        setupBilling();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The show-hidden preference is reset so the Hidden row is not listed on the next launch
        // until the user turns it on again.
        bannerAd.destroy();
        prefsEditor.putBoolean(getString(R.string._prefs_key_showHiddenFiles), false).apply();
    }

    /**
     * Back, search and volume keys are consumed here; volume keys change the music stream with the
     * system volume UI shown.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            Intent search = new Intent(this, VDOSearchActivity.class);
            startActivity(search);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            try {
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            try {
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK && prefs.getBoolean(getString(R.string._prefs_key_respondToHeadsetHook), true)) {
            toggleMusicService();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The hardware menu key first re-shows the folder views so the sort menu has its anchor
        // button on screen.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            showFolderViews();
            showSortMenu(menuButton);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        //unregister receiver while not in foreground
        LocalBroadcastManager.getInstance(VideoHome.this).unregisterReceiver(refreshReceiver);
        inForeground = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The refresh spinner is resynced from AMPlayerCore's scanning flag, since scan broadcasts
        // sent while paused were missed.
        inForeground = true;
        if (AMPlayerCore.scanningVideo)
            startRefreshAnimation();
        else
            stopRefreshAnimation();
        //get the lock time
        int setting = Integer.parseInt(prefs.getString(getString(R.string._prefs_key_stayUnlockedTime), "1"));
        // Preference values 0 to 3 map to 5, 10, 30 and 60 minutes; e.g. "2" gives 1800000 ms. Any
        // other value keeps the previous duration, which is 0 on first resume, so every unlock
        // check then fails and asks for the code.
        if (setting == 0) unlockDuration = 300000;  //5 minutes
        else if (setting == 1) unlockDuration = 600000; //10 minutes
        else if (setting == 2) unlockDuration = 1800000;    //30 minutes
        else if (setting == 3) unlockDuration = 3600000;    //1 hour
        // When app lock is on, the prompt appears on each resume once the unlock window has run
        // out.
        if (prefs.getBoolean(getString(R.string._prefs_key_lockAppVdo), false))
            authenticate();
        LocalBroadcastManager.getInstance(VideoHome.this)
                .registerReceiver(refreshReceiver, new IntentFilter(getString(R.string._broadcasterName)));
        //update the grid column count for the current screen
        updateGridColumns();
        viewToggler.reloadData();
        //if a list of hidden files is showing when pause/screen-off happens, re-open to get timer updated
        if (currentFolder.equals(getString(R.string._hidden))) {
            // Showing the hidden list again goes through home first and then the unlock check, so
            // returning after the window expired asks for the code before hidden files are shown.
            openFolder(getString(R.string._home));
            openHiddenFolder();
        }
        AdRequest request = new AdRequest.Builder().build();
        // A banner request is made on every resume, and the shared listener decides whether it
        // becomes visible.
        bannerAd.loadAd(request);
        bannerAd.setAdListener(adListener);
    }

    /**
     * Loads one folder row's thumbnail off the main thread, starting from the film-strip
     * placeholder and swapping in the decoded image when one is found.
     */
    private class ThumbnailLoader extends AsyncTask<String, Void, Bitmap> {
        private ImageView imageView;
        private String bucketPath;
        private ThumbnailLoader(ImageView view, String path) {
            imageView = view;
            bucketPath = path;
        }
        /**
         * Reads the thumbnail path of the most recent visible video in the bucket (date
         * descending) and decodes that file at reduced size; returns null when the bucket has no
         * visible video, the query fails or the path is the "0" marker.
         */
        private Bitmap loadThumbnail(String bucketPath) {
            final String OFF = "0";
            Cursor cursor = null;
            String path = "";
            Bitmap result = null;
            try {
                cursor = database.query("Videos", new String[]{"thumbnail"},
                        "bucketpath =? AND visibility =? ", new String[]{bucketPath, "0"},
                        null, null, "date DESC", null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                path = cursor.getString(0);
                cursor.close();
                // "0" is the value stored when a video has no thumbnail file, as addStream also
                // writes, so no decode is tried.
                if (path.equals(OFF))
                    return result;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inSampleSize 2 halves both dimensions, so a 1920x1080 thumbnail decodes to
                // 960x540 with a quarter of the pixels.
                options.inSampleSize = 2; // shrink it down otherwise we will use stupid amounts of memory
                result = BitmapFactory.decodeFile(path, options);
            }
            return result;
        }
        @Override
        protected Bitmap doInBackground(String... params) {
            return loadThumbnail(bucketPath);
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the background load, so every row shows the
            // film-strip image while its thumbnail decodes.
            imageView.setImageDrawable(ContextCompat.getDrawable(VideoHome.this, R.drawable.film_strip));
        }
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // A null result leaves the placeholder in place, covering buckets without a usable
            // thumbnail.
            if(bitmap!=null)
            imageView.setImageBitmap(bitmap);
        }
    }
}
