/*
 * Copies the device's audio files from the MediaStore into the app's own database on a background
 * task and rebuilds the folder table from them. scan starts one AudioScanTask when no scan is
 * running and storage write permission is granted, and a static flag on AMPlayerCore marks the
 * scan as running until the task ends. The task reads external storage when it is mounted, then
 * internal storage, and recounts files per folder. With notifyUser set, local broadcasts announce
 * the start and whether any audio was found.
 */
package com.briverel.andmovie;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.briverel.andmovie.activities_and_services.AMPlayerCore;

import java.io.File;

public class AudioScanner {
    private boolean notifyUser;
    private Context context;

    private class AudioScanTask extends AsyncTask<Void, Void, Void> {
        private SQLiteDatabase database;
        private String logTag = "AndMovie_AudioScanner";
        private long minDuration;
        /**
         * Set by any file that passes the existence and duration checks; it picks the broadcast
         * sent at the end.
         */
        private boolean found;

        private AudioScanTask() {
            try {
                // Opened on the thread that calls scan; if this fails, database stays null, doScan
                // does nothing and the scan ends with found false.
                database = MediaDatabaseHelper.getInstance(context).getWritableDatabase();
            } catch (Exception ex) {
                ex.printStackTrace();
                database = null;
            }
        }

        private Cursor queryMedia(Uri media_uri) {
            return context.getContentResolver().query(media_uri,
                    new String[]{MediaStore.Audio.AudioColumns.DATA,
                            MediaStore.Audio.AudioColumns.TITLE,
                            MediaStore.Audio.AudioColumns.ALBUM,
                            MediaStore.Audio.AudioColumns.ARTIST,
                            MediaStore.Audio.AudioColumns.DATE_ADDED,
                            MediaStore.Audio.AudioColumns.DURATION,
                            MediaStore.Audio.AudioColumns.SIZE,
                            MediaStore.Audio.AudioColumns.ALBUM_ID,
                            MediaStore.Audio.AudioColumns._ID}, null, null, null);
        }

        private void insertAudios(Cursor audios) {
            if (audios == null) {
                return;
            }
            // All rows of one cursor go into a single transaction, committed only if the loop
            // finishes; insertAudio catches its own errors, so one bad row does not roll back the
            // rest.
            database.beginTransaction();
            try {
                while (audios.moveToNext()) {
                    insertAudio(audios);
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            audios.close();
        }

        // Existing rows are kept as they are (UNIQUE(path) ON CONFLICT IGNORE): visibility and play counts stay
        private void insertAudio(Cursor audio) {
            try {
                File fAudio = new File(audio.getString(0));
                // Example: with the filter on at its default of 10000 ms, a 7000 ms clip is
                // removed from Audios even if an earlier scan added it.
                if (!fAudio.exists() || audio.getLong(5) < minDuration) {
                    // Deleted, or filtered out as too short
                    database.delete("Audios", "path =?", new String[]{audio.getString(0)});
                    return;
                }
                File parent_path = fAudio.getParentFile();
                // Each kept file re-adds its parent folder to AudioBuckets, which doScan emptied
                // first, so the table is rebuilt from the files kept in this scan.
                database.execSQL("INSERT INTO AudioBuckets (path, title) VALUES (?, ?)",
                        new String[]{parent_path.getAbsolutePath(), parent_path.getName()});
                ContentValues values = new ContentValues();
                values.put("path", audio.getString(0));
                values.put("title", audio.getString(1));
                values.put("album", audio.getString(2));
                values.put("artist", audio.getString(3));
                // DATE_ADDED is in seconds and is stored in milliseconds: 5 becomes 5000.
                values.put("date", audio.getLong(4) * 1000);
                values.put("duration", audio.getLong(5));
                values.put("size", audio.getLong(6));
                values.put("isStream", 0);
                values.put("visibility", 0);
                values.put("bucketpath", parent_path.getAbsolutePath());
                values.put("album_id", audio.getString(7));
                values.put("media_id", audio.getLong(8));
                values.put("last_played", 0);
                values.put("play_count", 0);
                values.put("type", 1);
                values.put("def_startpoint", 0);
                database.insert("Audios", null, values);
                // Set whatever insert returns, so a file already in Audios still counts as found.
                found = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        private void updateBucketCounts() {
            // Drops folders with no row at visibility 0, then sets each remaining folder's
            // file_count to its number of such rows; a folder with three audios, one of them at
            // another visibility, gets 2.
            database.execSQL("DELETE FROM AudioBuckets WHERE path NOT IN " +
                    "(SELECT bucketpath FROM Audios WHERE visibility = 0)");
            database.execSQL("UPDATE AudioBuckets SET file_count = (SELECT COUNT(*) FROM Audios " +
                    "WHERE bucketpath = AudioBuckets.path AND visibility = 0)");
        }

        private void doScan() {
            if (database == null) {
                return;
            }
            Log.i(logTag, "AudioScanner started");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // With the small-audio filter on, which is the default, the threshold preference
            // applies and is 10000 ms unless set; with it off, only files shorter than 2 ms are
            // dropped.
            if (prefs.getBoolean(context.getString(R.string._prefs_key_filterSmallAudio), true))
                minDuration = prefs.getInt(context.getString(R.string._prefs_key_filterThreshold), 10000);
            else
                minDuration = 2;
            try {
                // Buckets are rebuilt from scratch on each scan, while Audios rows are kept and
                // only added or deleted.
                database.delete("AudioBuckets", null, null);
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                    insertAudios(queryMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI));
                insertAudios(queryMedia(MediaStore.Audio.Media.INTERNAL_CONTENT_URI));
                updateBucketCounts();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        private void broadcast(int event) {
            Intent intent = new Intent();
            intent.putExtra(context.getString(R.string._eventType), context.getString(event));
            intent.setAction(context.getString(R.string._broadcasterName));
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (notifyUser)
                broadcast(R.string._broadcastActionScanningAdo);
        }

        @Override
        protected Void doInBackground(Void... params) {
            doScan();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Cleared on the main thread after the scan, so a later scan call can start a new one.
            AMPlayerCore.scanningAudio = false;
            Log.i(logTag, "Audio scanning finished");
            if (notifyUser)
                broadcast(found ? R.string._broadcastActionRefreshed : R.string._broadcastActionNoMedia);
        }
    }

    public AudioScanner(Context context, boolean notifyUser) {
        this.context = context;
        this.notifyUser = notifyUser;
    }

    public void scan() {
        // A scan already in progress makes this call a no-op, with no broadcast.
        if (AMPlayerCore.scanningAudio)
            return;
        boolean has_permission = ContextCompat.checkSelfPermission(context, Manifest.permission.
                WRITE_EXTERNAL_STORAGE) == (PackageManager.PERMISSION_GRANTED);
        // Without the permission nothing runs and no broadcast is sent.
        if (has_permission) {
            AMPlayerCore.scanningAudio = true;
            // The thread pool lets the scan run beside other AsyncTasks instead of waiting behind
            // them on the serial executor.
            new AudioScanTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
