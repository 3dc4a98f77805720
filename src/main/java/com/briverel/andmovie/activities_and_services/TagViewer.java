/*
 * Shows the tags of one media file whose path arrives in the intent's "path" extra. A cover and
 * background image are loaded from the album stored for that path, and the text panel lists the
 * tags and size. Metadata is loaded again on every resume, after the system bars are hidden. The
 * share button sends the same file through a FileProvider URI.
 */
package com.briverel.andmovie.activities_and_services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.briverel.andmovie.AlbumArtLoader;
import com.briverel.andmovie.MediaDatabaseHelper;
import com.briverel.andmovie.R;
import com.briverel.andmovie.custom_views.MyTextview;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;

public class TagViewer extends Activity {

    private ImageView coverImage;
    private ImageView bgImage;
    private MyTextview infoText;
    private ImageButton backButton;
    private ImageButton shareButton;

    /**
     * Picks the largest binary unit the value reaches and divides by it, rounding to two decimals;
     * for example, 1536 becomes 1.5 KB, and 5,000,000 becomes 4.77 MB. Only a negative value
     * reaches the last branch, which keeps the number unchanged and adds the Bytes label.
     */
    private String formatSize(double size) {
        String hrSize;

        if (size >= 0.0 && size < 1024.0) {
            hrSize = " B";
        } else if (size >= 1024.0 && size < 1048576.0) {
            size /= 1024.0;
            hrSize = " KB";
        } else if (size >= 1048576.0 && size < 1073741824.0) {
            size /= 1048576.0;
            hrSize = " MB";
        } else if (size >= 1073741824.0 && size < 1099511627776.0) {
            size /= 1073741824.0;
            hrSize = " GB";
        } else if (size >= 1099511627776.0) {
            size /= 1099511627776.0;
            hrSize = " TB";
        } else {
            hrSize = " Bytes";
        }

        // rounded to two decimals
        return Math.round(size * 100.0) / 100.0 + hrSize;
    }

    /**
     * Splits the milliseconds into seconds, minutes and hours, each padded to two digits. For
     * example, 3,723,000 ms gives "01:02:03", and 125,000 ms gives "02:05" because the hour part
     * is dropped.
     */
    private String formatDuration(int ms) {
        long secs = ms / 1000;
        String hours, mins, secs_ = ""+secs%60;
        secs /= 60;
        mins = "" +secs%60;
        secs /= 60;
        hours = "" +secs;

        for (int i=0; i<2; i++) {
            if (secs_.length() < 2)
                secs_ = "0" + secs_;
            if (mins.length() < 2)
                mins = "0" + mins;
            if (hours.length() < 2)
                hours = "0" + hours;
        }

        // After the two divisions, secs holds whole hours, so a zero selects the shorter mm:ss
        // form.
        return secs==0 ? mins + ":" + secs_ : hours + ":" + mins + ":" + secs_;
    }

    private void shareTrack() {
        try {
            // The authority is the package name plus ".file_provider". A missing path extra, or a
            // file outside the provider's configured paths, throws here and is handled below.
            Uri path = FileProvider.getUriForFile(TagViewer.this,
                    this.getApplicationContext()
                            .getPackageName() + ".file_provider", new File(getIntent().getStringExtra("path")));
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("audio/*");
            intent.putExtra(Intent.EXTRA_STREAM, path);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, getString(R.string.sendTo)));
        } catch (Exception e) {
            e.printStackTrace();

            showToast(getString(R.string.invalidPath));
        }
    }

    private void showToast(String msg) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating against a throwaway parent with attachToRoot false keeps the toast layout's
        // root layout parameters.
        View layout = inflater.inflate(R.layout.toast_layout,
                new LinearLayout(this), false);

        // set a message
        TextView txt = layout.findViewById(R.id.toast_txt);
        txt.setText(msg);

        Toast toast = new Toast(this);
        toast.setView(layout);
        toast.show();
    }

    /** Called when the activity is created */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_viewer);
        // The volume keys on this screen adjust media volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        bgImage = findViewById(R.id.bg_img);
        coverImage = findViewById(R.id.cover);
        infoText = findViewById(R.id.info_txt);

        backButton = findViewById(R.id.backButton);
        shareButton = findViewById(R.id.shareButton);

        // One listener serves both buttons and tells them apart by the view that was clicked.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == backButton) {
                    finish();
                } else if (view == shareButton) {
                    shareTrack();
                }
            }
        };

        backButton.setOnClickListener(clickListener);
        shareButton.setOnClickListener(clickListener);
    }

    private void loadMetadata() {

        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();

        String path = getIntent().getStringExtra("path");

        try {
            // A path the retriever cannot open releases it and closes the screen before any
            // database or UI work is done.
            mediaMetadataRetriever.setDataSource(path);
        } catch (RuntimeException e) {
            e.printStackTrace();
            try { mediaMetadataRetriever.release(); } catch (Exception ignored) {}
            showToast(getString(R.string.invalidPath));
            finish();
            return;
        }

        SQLiteOpenHelper dbHelper = MediaDatabaseHelper.getInstance(this);
        SQLiteDatabase db = null;
        try {
            // A database that cannot be opened is ignored, leaving the default album id and size
            // below.
            db = dbHelper.getWritableDatabase();
        } catch (Exception ignored) {
        }
        Cursor cursor = null;
        if (db != null) {
            // Only the first matching row is used.
            cursor = db.query("Audios",
                    new String[]{"album_id", "size"}, "path = ? ",
                    new String[]{path}, null, null, null);
        }

        // These defaults remain when the path has no row: an album id of -1 and a size of 0, which
        // shows as "0.0 B".
        long albumId = -1L;
        double size = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                albumId = cursor.getLong(0);
                size = cursor.getDouble(1);
            }
            cursor.close();
        }

        AlbumArtLoader albumArtLoader = new AlbumArtLoader(getApplicationContext(), coverImage, bgImage, false);
        albumArtLoader.setAlbumId(albumId);
        albumArtLoader.setFadeIn(true);
        // Runs on the thread pool, so art loading does not wait behind other tasks on the serial
        // executor.
        albumArtLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        String metadata;

        try {
            String title = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String album = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String artist = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String track_no = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
            String year = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            String genre = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            String composer = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPOSER);
            String date = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            String duration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (title == null || title.isEmpty()) {
                title = getString(R.string.unknown);
            }
            if (album == null || album.isEmpty()) {
                album = getString(R.string.unknown);
            }
            if (artist == null || artist.isEmpty()) {
                artist = getString(R.string.unknown);
            }
            if (track_no == null || track_no.isEmpty()) {
                track_no = getString(R.string.unknown);
            }
            if (year == null || year.isEmpty()) {
                year = getString(R.string.unknown);
            }
            if (genre == null || genre.isEmpty()) {
                genre = getString(R.string.unknown);
            }
            if (composer == null || composer.isEmpty()) {
                composer = getString(R.string.unknown);
            }
            if (date == null || date.isEmpty()) {
                date = getString(R.string.unknown);
            } else if (date.matches("\\d+")) {
                SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy hh:mm a");
                date = sdf.format(new Date(Long.valueOf(date)));
            }
            if (duration == null || duration.isEmpty()) {
                duration = getString(R.string.unknown);
            } else {
                // A duration that is not a valid int throws here, and the whole panel falls back
                // to the unable-to-fetch message.
                duration = formatDuration(Integer.parseInt(duration));
            }

            metadata = getString(R.string.meta_title) + title;
            metadata += "\n\n" + getString(R.string.meta_album) + album;
            metadata += "\n\n" + getString(R.string.meta_artist) + artist;
            metadata += "\n\n" + getString(R.string.meta_track_no) + track_no;
            metadata += "\n\n" + getString(R.string.meta_year) + year;
            metadata += "\n\n" + getString(R.string.meta_composer) + composer;
            metadata += "\n\n" + getString(R.string.meta_genre) + genre;
            metadata += "\n\n" + getString(R.string.meta_date) + date;
            metadata += "\n\n" + getString(R.string.meta_duration) + duration;
            metadata += "\n\n" + getString(R.string.meta_size) + formatSize(size);
            metadata += "\n\n" + getString(R.string.meta_path) + path;
        } catch (Exception e) {
            metadata = getString(R.string.unableToFetchData);
        }
        // Released on both paths, after every tag has been read.
        try { mediaMetadataRetriever.release(); } catch (Exception ignored) {}

        infoText.setText(metadata);
    }

    @Override
    protected void onResume() {
        super.onResume();

        final View decorView = getWindow().getDecorView();
        // Hide the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Hides the navigation and status bars in immersive mode on KitKat and later. This is
            // applied again on each resume, since the flags can be cleared while the activity is
            // in the background.
            final int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }
        // Loaded on each resume rather than in onCreate, so returning to the screen reads the file
        // again.
        loadMetadata();
    }
}
