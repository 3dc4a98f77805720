/*
 * Copies the device's MediaStore video entries into the app's SQLite database on a background
 * AsyncTask, rebuilds the per-folder bucket records and prunes unused cached thumbnails. scan()
 * checks the shared AMPlayerCore.scanningVideo flag and the write-storage permission, then runs
 * VideoScanTask on the thread pool, and that task clears the flag when it finishes. doScan clears
 * VideoBuckets, queries external video content (when mounted) and internal video content, inserts
 * each existing file into Videos along with its parent folder as a bucket, then recounts buckets
 * and cleans the thumbnail cache. The static scanResult decides in onPostExecute which local
 * broadcast is sent, and a scan built with notifyUser false is followed by an audio scan.
 */
package com.briverel.andmovie;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.briverel.andmovie.activities_and_services.AMPlayerCore;

import java.io.File;

public class MediaScanner {
    /**
     * Static, so all scanner instances share it: 1 means no video was inserted, 0 means at least
     * one was. doScan resets it to 1 and onPostExecute reads it.
     */
    private static int scanResult = 1;
    /**
     * True from the public constructor; false suppresses the scanning and content-changed
     * broadcasts and chains an AudioScanner run after the video scan.
     */
    private boolean notifyUser;
    private Context context;

    /**
     * doInBackground runs doScan off the main thread; onPostExecute then reports the result by
     * local broadcast.
     */
    private class VideoScanTask extends AsyncTask<String, Void, String> {
        private SQLiteDatabase database;
        private MediaDatabaseHelper dbHelper;
        private String logTag;
        private Context context;

        /**
         * The writable database is opened here, on the thread that builds the task; a failure
         * leaves database null, which doScan checks before doing any work.
         */
        private VideoScanTask(Context context) {
            this.context = context;
            dbHelper = MediaDatabaseHelper.getInstance(context);
            try {
                this.database = dbHelper.getWritableDatabase();
            } catch (Exception ex) {
                ex.printStackTrace();
                database = null;
            }
            logTag = "AndMovie_MediaScanner";
        }

        /**************************************************************************************
         * queryMedia - Returns a cursor object to the queried media
         * @param context - The context invoking this method
         * @param media_uri - The media_uri to query
         *                   Possible values - MediaStore.Video.Media.INTERNAL_CONTENT_URI
         *                                     MediaStore.Video.Media.EXTERNAL_CONTENT_URI
         *************************************************************************************
         */
        @SuppressLint("InlinedApi")
        private Cursor queryMedia(Context context, Uri media_uri){
             // Column order matters because insertVideo reads columns by index: 0 DATA, 1 TITLE, 2
             // SIZE, 3 DATE_TAKEN, 4 DURATION, 5 BUCKET_DISPLAY_NAME, 6 _ID, 7 HEIGHT, 8 WIDTH. No
             // selection is given, so every video row at the URI is returned.
             return context.getContentResolver().query(media_uri,
                    new String[]{MediaStore.Video.VideoColumns.DATA,
                            MediaStore.Video.VideoColumns.TITLE,
                            MediaStore.Video.VideoColumns.SIZE,
                            MediaStore.Video.VideoColumns.DATE_TAKEN,
                            MediaStore.Video.VideoColumns.DURATION,
                            MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
                            MediaStore.Video.VideoColumns._ID,
                            MediaStore.Video.VideoColumns.HEIGHT,
                            MediaStore.Video.VideoColumns.WIDTH}, null, null, null);
        }

        /**************************************************************************************
         * updateBucketCounts - Updates the count of video files on each bucket from the
         * Videos table and removes buckets that have no videos with a visibility other than 2.
         ***************************************************************************************
         */
        private void updateBucketCounts() {
            try {
                // Column index 1 of each VideoBuckets row is used as the bucket path, both to
                // match Videos.bucketpath and in the path= delete and update below.
                Cursor buckets = database.query("VideoBuckets", null, null, null,
                        null, null, null);
                if (buckets != null) {
                    // Move cursor to the first element
                    buckets.moveToFirst();
                    // Update the file count for each bucket;
                    for (int i = 0; i < buckets.getCount(); i++) {
                        buckets.moveToPosition(i);
                        // Rows with visibility 2 are excluded from the count. For example, a
                        // folder with three videos, one of them at visibility 2, gets file_count
                        // 2; if all three are at visibility 2, the bucket row is deleted instead.
                        Cursor data_list = database.rawQuery("SELECT * " +
                                        "FROM Videos WHERE bucketpath =? AND visibility != ?;",
                                new String[]{buckets.getString(1),
                                        "2"});
                        if (data_list != null) {
                            data_list.moveToFirst();
                            if((data_list.getCount() == 0)){
                                database.delete("VideoBuckets", "path=?;",
                                        new String[]{buckets.getString(1)});
                            }else{
                                int count = data_list.getCount();
                                // count comes from getCount, so only an int is concatenated into
                                // the SQL; the path itself is bound as a parameter.
                                database.execSQL("UPDATE VideoBuckets SET file_count = " + count +
                                                " WHERE path = ?;",
                                        new String[]{buckets.getString(1)});
                            }
                            data_list.close();
                        }
                    }
                    buckets.close();
                }
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }

        /**************************************************************************************
         * insertVideos - adds the video information into the 'Videos' table of the database
         * @param videos -- The video list to be inserted to the database
         ***************************************************************************************
         */
        private void insertVideos(Cursor videos) {
            // A null cursor or database skips the insert; doScan still closes the cursor itself
            // afterwards.
            if (videos == null || database == null) {
                return;
            }

            try {
                if (videos.getCount() != 0) {
                    videos.moveToFirst();
                    // All rows of this cursor, including the bucket inserts and stale-row deletes
                    // done by insertVideo, run inside one transaction so they commit together.
                    database.beginTransaction();
                    // One compiled statement with 19 placeholders is reused for every row;
                    // insertVideo binds all 19 by position and clears the bindings after each
                    // execute.
                    SQLiteStatement statement = database.compileStatement("INSERT INTO Videos(path," +
                            " title," +
                            " size," +
                            " date," +
                            " duration, " +
                            "position," +
                            " bucketpath," +
                            " thumbnail," +
                            " width," +
                            " height," +
                            " media_id," +
                            " audio_track," +
                            " subtitle_track," +
                            " srt_path," +
                            " play_count," +
                            " last_played," +
                            " isStream," +
                            " visibility," +
                            " def_startpoint) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                    for (int i = 0; i < videos.getCount(); i++) {
                        videos.moveToPosition(i);
                        insertVideo(statement, videos);
                    }
                    database.setTransactionSuccessful();
                    database.endTransaction();
                }
            } catch (SQLException ex) {
                ex.printStackTrace();
            }

            videos.close();

        }

        /**************************************************************************************
         * insertVideo - inserts one video into the 'Videos' table of the database
         * @param sql_statement - The sql statement to be executed on the database
         * @param video -- The video to be inserted to the database
         ***************************************************************************************
         */
        private void insertVideo(SQLiteStatement sql_statement, Cursor video) {
            try {
                // Column 0 (DATA) is the file path; a file missing on disk takes the else branch
                // and has its Videos rows deleted.
                File fVideo = new File(video.getString(0));
                if (fVideo.exists()) {
                    File parent_path = fVideo.getParentFile(); // Get parent of the video
                    // Only insert videos with a duration above 1 ms
                    if (video.getInt(4) > 1) {
                        // The parent folder is offered as a bucket for every inserted video, so a
                        // folder holding five videos gets five insert attempts; insertBucket
                        // catches and prints any SQL error.
                        insertBucket(parent_path.getAbsolutePath(), parent_path.getName());
                        // Fallbacks for missing MediaStore values: the title falls back to the
                        // file name, the size to "0", and the date to the file's lastModified time
                        // in milliseconds. The width comes from column 8 and the height from
                        // column 7, matching the projection order.
                        sql_statement.bindString(1, video.getString(0));
                        sql_statement.bindString(2, video.isNull(1) ? fVideo.getName() : video.getString(1));
                        sql_statement.bindString(3, video.isNull(2) ? "0" : video.getString(2));
                        sql_statement.bindString(4, video.isNull(3) ? String.valueOf(fVideo.lastModified()) : video.getString(3));
                        sql_statement.bindString(5, video.getString(4));
                        sql_statement.bindString(6, "0");
                        sql_statement.bindString(7, parent_path.getAbsolutePath());
                        sql_statement.bindString(8, "0");
                        sql_statement.bindString(9, video.isNull(8) ? "0" : video.getString(8));
                        sql_statement.bindString(10, video.isNull(7) ? "0" : video.getString(7));
                        sql_statement.bindString(11, video.getString(6));
                        // The audio and subtitle tracks start at -1; the srt path, play count,
                        // last played, isStream, visibility and def_startpoint all start at "0".
                        sql_statement.bindString(12, "-1");
                        sql_statement.bindString(13, "-1");
                        sql_statement.bindString(14, "0");
                        sql_statement.bindString(15, "0");
                        sql_statement.bindString(16, "0");
                        sql_statement.bindString(17, "0");
                        sql_statement.bindString(18, "0");
                        sql_statement.bindString(19, "0");
                        sql_statement.execute();
                        sql_statement.clearBindings();
                        // Set the scan result
                        scanResult = 0;
                    }

                } else {
                    // The file has been deleted, so update database to refect this.
                    database.delete("Videos", "path =?",
                            new String[]{video.getString(0)});
                }
            } catch (Exception ex) {
                // Any failure is printed and only this row is skipped, so the loop in insertVideos
                // carries on with the next row.
                ex.printStackTrace();
            }
        }

        /**************************************************************************************
         * insertBucket - Inserts a bucket into the 'VideoBuckets' table
         * @param bucket_path - The path of the bucket
         * @param display_name - The display name of the bucket
         **************************************************************************************
         */
        private void insertBucket(String bucket_path, String display_name) {
            try {
                // A new statement is compiled on each call, so every bucket insert stands alone.
                SQLiteStatement statement = database.compileStatement("INSERT INTO VideoBuckets " +
                        "(path, title) VALUES (?, ?)");
                statement.bindString(1, bucket_path);
                statement.bindString(2, display_name);
                statement.execute();
                statement.clearBindings();
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }

        /**************************************************************************************
         * cleanThumbnails - Deletes the thumbnails that aren't used by any video entry in the
         * database
         **************************************************************************************
         */
        private void cleanThumbnails() {
            // Thumbnails are read from the Thumbnails subfolder of the app's cache directory; with
            // no cache directory the cleanup is skipped.
            ContextWrapper cw = new ContextWrapper(this.context);
            File file_cache = cw.getCacheDir();
            if (file_cache == null) {
                return;
            }
            File file_cover_art = new File(file_cache.toString() + File.separator +
                                            "Thumbnails");

            // Delete all cached thumbnails that aren't used by any video
            if (file_cover_art.exists() && file_cover_art.isDirectory()) {
                String[] children = file_cover_art.list();
                for (String art_name : children) {
                    File file_art = new File(file_cover_art, art_name);
                    String file_path = file_art.getAbsolutePath();
                    Cursor cursor = null;
                    try {
                        // A file is kept only if some Videos row stores exactly this absolute path
                        // in its thumbnail column.
                        cursor = database.rawQuery("SELECT * FROM Videos WHERE thumbnail = ?;",
                                new String[]{file_path});
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // A failed query leaves cursor null, which is handled the same as no match, so
                    // the thumbnail file is deleted.
                    if ((cursor == null || cursor.getCount() == 0) &&
                            file_art.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        file_art.delete();
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }


        /**
         * Runs on the background thread. The steps are: reset state, announce the scan, clear
         * buckets, query both stores, insert, recount buckets, clean thumbnails, close the
         * cursors, and clear the running flag.
         */
        private void doScan() {
            if (database == null) {
               // Clears the flag that scan() set before executing, so a later scan can start.
               // scanResult is not reset on this path, so onPostExecute acts on the previous
               // scan's value.
               AMPlayerCore.scanningVideo = false;
               return;
            }
            // Mark the scan as running
            AMPlayerCore.scanningVideo = true;
            // Reset for this run; only a successful insert in insertVideo changes it to 0.
            scanResult = 1;

            if(notifyUser) {
                // Deliver broadcast action
                Intent intent = new Intent();
                // The event type is carried as an extra under a key from string resources, and the
                // broadcast stays inside the app through LocalBroadcastManager.
                intent.putExtra(context.getString(R.string._eventType),
                        context.getString(R.string._broadcastActionScanningVdo));
                intent.setAction(context.getString(R.string._broadcasterName));
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            Log.i(logTag, "VideoScanner started");
            Cursor external = null;
            // Clear the table
            try{
                    // Only VideoBuckets is emptied. Buckets are rebuilt by insertBucket during the
                    // inserts and pruned by updateBucketCounts, while Videos rows are kept.
                    database.delete("VideoBuckets", null, null);
            }catch (Exception ex){
                ex.printStackTrace();
            }


            // Query external media
            Uri externalUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            Uri internalUri = MediaStore.Video.Media.INTERNAL_CONTENT_URI;
            // External content is queried only when storage is mounted; otherwise external stays
            // null and only internal content is scanned.
            if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                external = queryMedia(context, externalUri);

            // Query internal media
            Cursor internal = queryMedia(context, internalUri);

            // Neither query returned a cursor
            if (external == null && internal == null) {
                // With scanResult 1, onPostExecute sends the no-media broadcast.
                scanResult = 1;
                AMPlayerCore.scanningVideo = false;
                return;
            }
            // The total only decides whether inserts run. For example, 5 external rows and 0
            // internal rows give 5, so both cursors are passed on, and the empty one is skipped
            // inside insertVideos.
            int records = 0;
            if (external != null && external.getCount() >= 1) {
                // Advance the cursor to the first element
                external.moveToFirst();
                records += external.getCount();
                Log.i(logTag, "Scanning external storage");
            }
            if (internal != null && internal.getCount() >= 1) {
                // Advance the cursor to the first element
                internal.moveToFirst();
                records += internal.getCount();
                Log.i(logTag, "Scanning internal storage");
            }
            // When both stores are empty, no inserts or recount happen, so VideoBuckets stays
            // empty after the clear above.
            if (records != 0) {
                // Insert the found videos and refresh the bucket counts
                if (external != null) {
                    insertVideos(external);
                }
                if (internal != null) {
                    insertVideos(internal);
                }
                updateBucketCounts();
            }
            // The thumbnail cleanup runs even when no videos were found.
            cleanThumbnails();
            if (external != null) {
                external.close();
            }
            if (internal != null) {
                internal.close();
            }

            // Mark the scan as finished
            AMPlayerCore.scanningVideo = false;
        }

        @Override
        protected String doInBackground(String... strings) {
            // The returned empty string is only passed to onPostExecute, which doesn't read it.
            doScan();
            return "";
        }

        @Override
        protected void onPostExecute(String args) {
            super.onPostExecute(args);
            // Runs on the main thread. The no-media broadcast is sent whatever notifyUser is,
            // while the content-changed broadcast below needs notifyUser.
            if (scanResult == 1){
                // Deliver broadcast action
                Intent intent = new Intent();
                intent.putExtra(this.context.getString(R.string._eventType),
                        this.context.getString(R.string._broadcastActionNoMedia));
                intent.setAction(this.context.getString(R.string._broadcasterName));
                LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
            }else if(scanResult == 0){
                if(notifyUser) {
                    // Deliver broadcast action
                    Intent intent = new Intent();
                    intent.putExtra(this.context.getString(R.string._eventType),
                            this.context.getString(R.string._broadcastContentChanged));
                    intent.setAction(this.context.getString(R.string._broadcasterName));
                    LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
                }
            }
            Log.i(logTag, "Video scanning finished");
            // A silent video scan chains a silent audio scan, so both stores are refreshed one
            // after the other.
            if(!notifyUser){
                AudioScanner audioScanner = new AudioScanner(this.context, false);
                audioScanner.scan();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Scans started through this constructor send the scanning and content-changed broadcasts.
     */
    public MediaScanner(Context context){
        this.context = context;
        this.notifyUser = true;
    }

    /**
     * Package-private; notifyUser false gives a silent scan that also triggers an audio scan when
     * it finishes.
     */
    MediaScanner(Context context, boolean notifyUser){
        this.context = context;
        this.notifyUser = notifyUser;
    }

    /**
     * scan -- starts a background scan of the device storage for video files, unless a
     * scan is already running or the storage permission is missing.
     */
    public void scan() {
        // Returns at once while another video scan is marked as running.
        if(AMPlayerCore.scanningVideo)
            return;
        // Without WRITE_EXTERNAL_STORAGE nothing runs and no broadcast is sent.
        boolean has_permission = ContextCompat.checkSelfPermission(context, Manifest.permission.
                WRITE_EXTERNAL_STORAGE) == (PackageManager.PERMISSION_GRANTED);
        if(has_permission) {
            try{
                VideoScanTask videoScanner = new VideoScanTask(context);
                // Mark the scan as running before it starts, so that a second call doesn't start another
                AMPlayerCore.scanningVideo = true;
                // Execute the scan on the thread pool
                videoScanner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }catch (Exception ex){
                // Clears the flag set just above when building or starting the task throws, so a
                // later call can try again.
                AMPlayerCore.scanningVideo = false;
                ex.printStackTrace();
            }

        }
    }


}
