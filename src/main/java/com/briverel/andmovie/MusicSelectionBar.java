/*
 * Drives a contextual action bar for selecting several audio tracks in a ListView whose adapter is
 * a TrackAdapter. enterSelectionMode swaps the bar in for the other views, wires its buttons and
 * sends a local broadcast. Each action reads the current selection from the adapter and, in most
 * cases, then calls exitSelectionMode, which sends the end broadcast, restores the views and
 * clears the selection. Actions can play or queue tracks through static fields on AMPlayerCore and
 * a PLAY intent, edit MediaStore playlists or the app's Audios table in background AsyncTasks that
 * show a spinner and finish with a toast, delete or share files, set a ringtone, or open tag
 * details. listType and listKey decide which popup entries appear and which playlist loses
 * members.
 */
package com.briverel.andmovie;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.briverel.andmovie.activities_and_services.AMPlayerCore;
import com.briverel.andmovie.activities_and_services.TagViewer;
import com.briverel.andmovie.adapters.TrackAdapter;

import java.io.File;
import java.util.ArrayList;

public class MusicSelectionBar {

    /**
     * These are bound from barView on each enterSelectionMode call and stay null until the first
     * one; the click listeners compare views against them by reference.
     */
    private ImageButton backButton, playButton, addToPlaylistButton, deleteButton, moreButton, selectButton;
    private Context context;
    /**
     * These views are hidden while the bar is shown and made visible again on exit; the array may
     * be null, and then both mode switches skip it.
     */
    private View [] otherViews;
    private View barView;
    private ListView listView;
    /**
     * showPopupMenu compares listType with "removed" and "playlist", and both it and listKey are
     * passed to MediaQueueManager; for a playlist list, listKey is also the playlist id whose
     * members are removed.
     */
    private String listType;
    private String listKey;
    /**
     * This is bound only in enterSelectionMode, so updateCounter needs that call to have run
     * first.
     */
    private TextView counterText;
    /**
     * enterSelectionMode sets this to true and exitSelectionMode sets it to false.
     */
    public boolean active;


    /**
     * The constructor only stores the references; no view lookups or listeners happen until
     * enterSelectionMode.
     */
    public MusicSelectionBar(Context context, View [] otherViews, View barView, ListView listView, String listType, String listKey){
        this.context =context;
        this.otherViews = otherViews;
        this.barView = barView;
        this.listView = listView;
        this.listType = listType;
        this.listKey = listKey;
    }

    /**
     * The target is written into AMPlayerCore's static fields, with audioMode set and
     * stopRequested cleared, before the PLAY intent is sent, so the fields are already set when
     * the service is started.
     */
    private void playFile(String listPath) {
        AMPlayerCore.audioMode = true;
        AMPlayerCore.stopRequested = false;
        AMPlayerCore.currentUri = Uri.parse(listPath);
        Intent myIntent = new Intent(context, AMPlayerCore.class);
        myIntent.setAction("com.briverel.andmovie.action.PLAY");
        context.startService(myIntent);
    }

    /**
     * The task captures choosenFiles when addMembers starts it, which happens before
     * exitSelectionMode clears the adapter's selection.
     */
    private void addToPlaylist(String playlistId, String playlistName, ArrayList<Long> choosenFiles){
        PlaylistUpdateTask playlistUpdateTask = new PlaylistUpdateTask();
        playlistUpdateTask.addMembers(playlistId, playlistName, choosenFiles);
        exitSelectionMode();
    }

    private void createPlaylistAndAdd(String playlistName, ArrayList<Long> choosenFiles) {
        // A blank name is replaced by the digits of the current time in milliseconds, so the
        // insert always gets a non-empty name.
        if (playlistName.isEmpty()) playlistName = System.currentTimeMillis() + "";
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, playlistName);
        values.put(MediaStore.Audio.Playlists.DATE_MODIFIED, System.currentTimeMillis());
        // The insert returns the new playlist's content URI, and its last path segment is the id
        // handed to the member task; if it returns null, no members are added and selection mode
        // stays on.
        Uri newPlaylistUri = contentResolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        if (newPlaylistUri != null) {
            String playlistId = newPlaylistUri.getLastPathSegment();
            PlaylistUpdateTask playlistUpdateTask = new PlaylistUpdateTask();
            playlistUpdateTask.addMembers(playlistId, playlistName, choosenFiles);
            exitSelectionMode();
        }
        // The home-refresh flag is written whether or not the insert succeeded.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(context.getString(R.string._prefs_key_audioHomeRefreshRequired), true);
        editor.apply();
    }

    private void showCreatePlaylistDialog(final ArrayList<Long> choosenFiles) {
        final EditText playListNameText;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(context.getString(R.string.create_playlist));
        dialogBuilder.setMessage(context.getString(R.string.playlist_name));
        playListNameText = new EditText(context);
        dialogBuilder.setView(playListNameText);

        // Collect existing playlist names so duplicates can be rejected
        String[] proj = new String[] {
                MediaStore.Audio.Playlists.NAME,
                MediaStore.Audio.Playlists._ID };
        ContentResolver mResolver = context.getContentResolver();
        // Existing names are read once, while the dialog is built; the NOCASE sort orders them but
        // has no effect on the later duplicate check.
        Cursor cs = mResolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                proj, null, null, "name COLLATE NOCASE ASC");
        final ArrayList<String> plNames = new ArrayList<>();
        if(cs !=null) {
            int i = 0;
            cs.moveToFirst();
            while (i < cs.getCount()) {
                cs.moveToPosition(i);
                plNames.add(cs.getString(0));
                i++;
            }
            cs.close();
        }

        dialogBuilder.setPositiveButton(context.getString(R.string.create_playlist), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String plName = playListNameText.getText().toString();
                // contains compares strings exactly, so the check is case-sensitive; a duplicate
                // only shows a toast, the dialog closes and nothing is created.
                if (plNames.contains(plName)){
                    showToast(context.getString(R.string.playlist_already_exist));
                }else {
                    createPlaylistAndAdd(plName, choosenFiles);
                }
            }
        });
        dialogBuilder.setNegativeButton(context.getString(R.string.cancel), null);
        dialogBuilder.show();
    }

    /**
     * The toast view is inflated from toast_layout without attaching it; the LinearLayout only
     * supplies layout parameters. The view is then shown through Toast.setView.
     */
    private void showToast(String msgStr) {
        LinearLayout vgr = new LinearLayout(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View vr = inflater.inflate(R.layout.toast_layout, vgr, false);
        TextView txt = vr.findViewById(R.id.toast_txt);
        txt.setText(msgStr);
        Toast toast = new Toast(context);
        toast.setView(vr);
        toast.show();
    }

    private void showAddToPlaylistDialog() {

        // Selected ids are used rather than paths, because playlist member rows are keyed by
        // AUDIO_ID.
        final TrackAdapter trackAdapter = (TrackAdapter) listView.getAdapter();
        final ArrayList<Long> choosenFiles = trackAdapter.getSelectedIds();

        if (choosenFiles.size()==0){
            showToast(context.getString(R.string.nothing_selected));
            return;
        }
        String[] proj = new String[] {
                MediaStore.Audio.Playlists.NAME,
                MediaStore.Audio.Playlists._ID };
        ContentResolver mResolver = context.getContentResolver();
        Cursor cs = mResolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                proj, null, null, "name COLLATE NOCASE ASC");
        int tot = 0;
        if(cs !=null) tot = cs.getCount();
        // tot sizes playlistIds and is forced to at least 1, so the array is never zero-length;
        // with no playlists there is a one-slot array that stays empty, because only the create
        // row is listed.
        tot = tot!=0 ? cs.getCount():1;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(context.getString(R.string.addToPlaylist));
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.select_dialog_item);

        final String [] playlistIds = new String[tot];
        // Row 0 is always the create entry, so adapter row n corresponds to cursor position n-1
        // and to playlistIds[n-1].
        arrayAdapter.add(context.getString(R.string.create_new_playlist));
        if(cs !=null){
            int i = 0;
            while (i < cs.getCount()) {
                cs.moveToPosition(i);
                arrayAdapter.add(cs.getString(0));
                playlistIds[i] = cs.getString(1);
                i++;
            }
            cs.close();
        }
        dialogBuilder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (which == 0){
                    showCreatePlaylistDialog(choosenFiles);
                }else{
                    // which is decremented to index playlistIds and then incremented back to read
                    // the adapter label; for example, tapping row 3 gives playlistIds[2] and
                    // getItem(3), the id and name from the same cursor row.
                    addToPlaylist(playlistIds[--which], arrayAdapter.getItem(++which), choosenFiles);
                }
            }
        });
        dialogBuilder.show();
    }

    /**
     * The selected paths are queued with a visible message, and playback of the first path starts
     * only when there is no player or it is not prepared.
     */
    private void appendToQueue(){
        TrackAdapter trackAdapter =(TrackAdapter) listView.getAdapter();
        ArrayList<String> choosenFiles = trackAdapter.getSelectedPaths();
        MediaQueueManager queueManager = new MediaQueueManager(context, listType, listKey,
                choosenFiles, false);
        queueManager.enqueueWithMessage();

        if (AMPlayerCore.mediaPlayer ==null || !AMPlayerCore.prepared){
            AMPlayerCore.audioMode = true;
            AMPlayerCore.stopRequested = false;
            AMPlayerCore.currentUri = Uri.parse(choosenFiles.get(0));
            // The title is the last path segment of the first selected path, for example the file
            // name of a plain file path.
            AMPlayerCore.currentTitle = Uri.parse(choosenFiles.get(0)).getLastPathSegment();
            Intent myIntent = new Intent(context, AMPlayerCore.class);
            myIntent.setAction("com.briverel.andmovie.action.PLAY");
            context.startService(myIntent);
        }
        exitSelectionMode();
    }

    /**
     * This sends the content-changed event type on the app's local broadcaster action; both
     * background tasks call it from onPostExecute so that listening screens can reload.
     */
    private void notifyContentChanged(){
        Intent intent = new Intent();
        intent.putExtra(context.getString(R.string._eventType), context.getString(R.string._broadcastContentChanged));
        intent.setAction(context.getString(R.string._broadcasterName));
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void confirmDelete(){
        final TrackAdapter trackAdapter =(TrackAdapter) listView.getAdapter();
        final ArrayList<String> choosenFiles = trackAdapter.getSelectedPaths();

        if (choosenFiles.size()==0){
            showToast(context.getString(R.string.nothing_selected));
            return;
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(context.getString(R.string.delete_dialog_title));

        // A single file shows its full path in the message; several files show only the count, for
        // example 4 files gives the multi-file prefix, then 4, then the files_selected suffix.
        if (choosenFiles.size() == 1){
            dialogBuilder.setMessage(context.getString(R.string.singleFileDeleteConfMsg) +
                    choosenFiles.get(0));

        }else {
            dialogBuilder.setMessage(context.getString(R.string.multiFileDeleteConfMsg) +
                    choosenFiles.size() + context.getString(R.string.files_selected));
        }

        dialogBuilder.setPositiveButton(context.getString(R.string.delete), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
                String [] targets = new String [choosenFiles.size()];
                // The paths are copied into a String array, the form that DeleteFilesTask takes.
                for (int i=0; i< choosenFiles.size();i++) targets[i] = choosenFiles.get(i);
                DeleteFilesTask deleteFilesTask = new DeleteFilesTask(targets, context);
                deleteFilesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // Selection mode ends as soon as the task is queued, without waiting for the
                // deletion to finish.
                exitSelectionMode();
            }
        });
        dialogBuilder.setNegativeButton(context.getString(R.string.cancel), null);
        dialogBuilder.show();
    }

    private void playSelected() {
        final TrackAdapter trackAdapter = (TrackAdapter) listView.getAdapter();
        final ArrayList<String> files = trackAdapter.getSelectedPaths();

        // A null or empty selection only shows a toast and keeps selection mode on.
        if ((files == null)||(files.size()<1)){ showToast(context.getString(R.string.nothing_selected)); return;}

        // The first path starts playing at once, and then the whole selection, including that
        // first path, is queued silently.
        playFile(files.get(0));
        MediaQueueManager queueManager = new MediaQueueManager(context, listType, listKey, files,
                false);
        queueManager.enqueueSilently();
        exitSelectionMode();
    }

    /**
     * Sets the visibility column of the Audios table for each selected path: remove true writes
     * "1" (removed from the library), remove false writes "0" (restored). No file on disk is
     * touched.
     */
    private class VisibilityUpdateTask extends AsyncTask<String,Void, String> {
        ArrayList<String> selectedPaths;
        int updatedCount = 0;
        boolean remove;
        private ProgressDialog progressBarDialog;

        private VisibilityUpdateTask(boolean remove){
            this.remove = remove;
        }

        @Override
        protected void onPreExecute(){
            TrackAdapter trackAdapter = (TrackAdapter) listView.getAdapter();
            // The selection is read here because executeOnExecutor runs onPreExecute synchronously
            // on the calling thread. The paths are therefore captured before the caller's
            // exitSelectionMode clears the selection.
            selectedPaths = trackAdapter.getSelectedPaths();
            super.onPreExecute();
            progressBarDialog= new ProgressDialog(context);
            progressBarDialog.setMessage(context.getString(R.string.processing));
            progressBarDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressBarDialog.setCancelable(false);
            progressBarDialog.show();
        }
        @Override
        protected String doInBackground(String... params) {
            SQLiteOpenHelper helper = MediaDatabaseHelper.getInstance(context);
            String setValue = remove ? "1":"0";
            SQLiteDatabase db = null;

            try {
                // A failure to open the database is swallowed; db stays null, and the task returns
                // null without updating anything.
                db =  helper.getWritableDatabase();
            } catch (Exception ignored) {}

            if ((db != null) && (selectedPaths != null)) {
                // The code runs one UPDATE per path. updatedCount counts statements run, not rows
                // matched, so a path missing from the table still counts.
                for (int i = 0; i < selectedPaths.size(); i++) {
                    db.execSQL("UPDATE Audios SET visibility =?  WHERE path = ?;", new String[]{setValue,
                            selectedPaths.get(i)});
                    updatedCount++;
                }
            } else {
                return null;
            }
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // onPostExecute still notifies and shows a toast when doInBackground returned null,
            // and then it reports a count of 0.
            if (progressBarDialog.isShowing()){
                progressBarDialog.dismiss();
            }
            notifyContentChanged();
            String msgStr;
            if (remove){
                // The count is passed both as the plural quantity and as the format argument, for
                // example 3 paths gives the "other" form with 3 filled in.
                msgStr = context.getResources().getQuantityString(R.plurals.filesRemoved, updatedCount, updatedCount);
            }else{
                msgStr = context.getResources().getQuantityString(R.plurals.filesRestored, updatedCount, updatedCount);
            }
            showToast(msgStr);
        }

        @Override
        protected void onProgressUpdate(Void...i) {}
    }

    /**
     * Adds or removes MediaStore playlist members for a list of audio ids. Start it through
     * addMembers or removeMembers, which fill the fields and execute the task; an AsyncTask
     * instance can run only once, so a fresh task is built for each operation.
     */
    private class PlaylistUpdateTask extends AsyncTask<String,Void, String> {
        String playlistId, playlistName ;
        private ArrayList<Long> audioIds;
        private ProgressDialog progressBarDialog;
        boolean adding;
        /**
         * This counts members that failed on insert plus ids equal to -1; it is reset at the start
         * of doInBackground.
         */
        private int failCount;

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            progressBarDialog= new ProgressDialog(context);
            progressBarDialog.setMessage(context.getString(R.string.processing));
            progressBarDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressBarDialog.setCancelable(false);
            progressBarDialog.show();
        }

        /**
         * Deletes the rows with this audio id from the playlist's member table on the external
         * volume. Exceptions are printed and do not add to failCount.
         */
        private void deleteMember(ContentResolver resolver, int id, long playlistId) {
            try{
                Uri membersUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
                resolver.delete(membersUri, MediaStore.Audio.Playlists.Members.AUDIO_ID + "=?",
                        new String[]{String.valueOf(id)});
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        private void insertMember(ContentResolver resolver,int audioId,long playlistId) {
            try{
                // Current member count is used as the base for the play order
                final String[] cols = new String[]{"count(*)"};
                final Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
                final Cursor cursor = resolver.query(uri, cols, null, null, null);
                // A null count cursor returns early, and that member is not counted as a failure.
                if (cursor == null) { return; }
                cursor.moveToFirst();
                // The new row's PLAY_ORDER equals the member count before the insert; for example,
                // with 5 members the track gets order 5, and the next iteration sees a count of 6.
                final int base = cursor.getInt(0);
                cursor.close();
                final ContentValues values = new ContentValues();
                values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base);
                values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audioId);
                resolver.insert(uri, values);
            }catch (Exception e){
                e.printStackTrace();
                failCount++;
            }
        }

        @Override
        protected String doInBackground(String... params) {
            failCount  = 0;
            ContentResolver resolver = context.getContentResolver();
            for (int i =0;i<audioIds.size();i++){
                long audioId = audioIds.get(i).longValue();
                if (adding){
                    // The long id is narrowed to int, and playlistId is parsed with Long.valueOf
                    // on each iteration; a non-numeric playlistId throws NumberFormatException
                    // here, outside the per-member try blocks.
                    insertMember(resolver, (int) audioId, Long.valueOf(playlistId));
                }else{
                    deleteMember(resolver, (int) audioId, Long.valueOf(playlistId));
                }
                // An id of -1 adds one failure, on top of any failure already counted by
                // insertMember for the same id.
                if (audioId == -1L) failCount++;
            }
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            if (progressBarDialog.isShowing()){
                progressBarDialog.dismiss();
            }
            String msgStr;
            if (adding) {
                // The added count is the total minus the failures, passed as the quantity and
                // again after the playlist name; for example, 6 ids with 1 failure report 5 and
                // then also show the fill-error toast.
                msgStr = context.getResources().getQuantityString(R.plurals.addedToPlaylist,
                        audioIds.size() - failCount, playlistName, audioIds.size() - failCount);
                showToast(msgStr);
                if (failCount > 0) showToast(context.getString(R.string.videoPlaylistFillError));
            }else {
                // Removal reports the full id count, because deleteMember does not record
                // failures.
                msgStr = context.getResources().getQuantityString(R.plurals.removedFromPlaylist,
                        audioIds.size(), audioIds.size());
                showToast(msgStr);
            }
            notifyContentChanged();
        }

        /**
         * This stores the target and the ids, marks the task as an insert, and starts it on the
         * thread pool; callers use it before exitSelectionMode so that the id list is already
         * captured.
         */
        public void addMembers(String playlistId, String playlistName, ArrayList<Long> audioIds) {
            this.playlistId = playlistId;
            this.audioIds = audioIds;
            this.playlistName = playlistName;
            this.adding = true;
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        @Override
        protected void onProgressUpdate(Void...i) {}

        /**
         * playlistName is stored here, but the removal message uses only the count, so callers
         * pass null.
         */
        public void removeMembers(String playlistId, String playlistName, ArrayList<Long> audioIds) {
            this.playlistId = playlistId;
            this.audioIds = audioIds;
            this.playlistName = playlistName;
            this.adding = false;
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void confirmRemoveFromLibrary(){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(context.getString(R.string.removeFromDXP));
        dialogBuilder.setMessage(context.getString(R.string.removeFromListMsg));
        dialogBuilder.setPositiveButton(context.getString(R.string.remove), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The task constructor captures nothing; onPreExecute, which runs inside
                // executeOnExecutor, reads the selection before exitSelectionMode on the next line
                // clears it.
                VisibilityUpdateTask visibiltyUpdateTask = new VisibilityUpdateTask(true);
                visibiltyUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                exitSelectionMode();
            }
        });
        dialogBuilder.setNegativeButton(context.getString(R.string.cancel), null);
        dialogBuilder.show();
    }

    private void confirmRemoveFromPlaylist(){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(context.getString(R.string.removeFromPlaylist));
        dialogBuilder.setMessage(context.getString(R.string.removeFromPlaylistMsg));
        dialogBuilder.setPositiveButton(context.getString(R.string.remove), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TrackAdapter trackAdapter = (TrackAdapter) listView.getAdapter();
                // listKey is used as the playlist id; showPopupMenu offers this action only when
                // listType is "playlist" and listKey is not one of the three dx_ keys.
                ArrayList<Long> idsToRemove = trackAdapter.getSelectedIds();
                PlaylistUpdateTask playlistUpdateTask = new PlaylistUpdateTask();
                playlistUpdateTask.removeMembers(listKey, null, idsToRemove);
                exitSelectionMode();
            }
        });
        dialogBuilder.setNegativeButton(context.getString(R.string.cancel), null);
        dialogBuilder.show();
    }

    private void confirmRestore() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(context.getString(R.string.restoreToList));
        dialogBuilder.setMessage(context.getString(R.string.restoreFileConfirmation));
        dialogBuilder.setPositiveButton(context.getString(R.string.restore), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // remove false makes the task write visibility "0", putting the selected tracks
                // back into the library lists.
                VisibilityUpdateTask visibiltyUpdateTask = new VisibilityUpdateTask(false);
                visibiltyUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                exitSelectionMode();
            }
        });
        dialogBuilder.setNegativeButton(context.getString(R.string.cancel), null);
        dialogBuilder.show();
    }

    private void setAsRingtone() {
        final TrackAdapter trackAdapter = (TrackAdapter) listView.getAdapter();
        // The paths are fetched before the dialog opens, because exitSelectionMode runs as soon as
        // the dialog is shown, before the user answers. Only the first path is used, which is why
        // showPopupMenu offers this action only for a single selection.
        final ArrayList<String> choosenFiles = trackAdapter.getSelectedPaths();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(context.getString(R.string.setAsRing));
        dialogBuilder.setMessage(context.getString(R.string.setAsRingMsg));
        dialogBuilder.setPositiveButton(context.getString(R.string.set), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SetRingtoneTask ringtoneTask = new SetRingtoneTask(choosenFiles.get(0), context);
                ringtoneTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        dialogBuilder.setNegativeButton(context.getString(R.string.cancel), null);
        dialogBuilder.show();
        exitSelectionMode();
    }

    private void shareSelected() {
        int mediaCount;
        int i;
        Uri uri;
        final ArrayList<Uri> uris = new ArrayList<>();
        TrackAdapter trackAdapter =(TrackAdapter) listView.getAdapter();
        final ArrayList<String> choosenFiles = trackAdapter.getSelectedPaths();
        String mimeType;

        if ((choosenFiles == null)||(choosenFiles.size()<1)){
            showToast(context.getString(R.string.nothing_selected));
            return;
        }

        mediaCount = choosenFiles.size();

        uris.clear();
        for (i = 0; i < mediaCount; i++) {
            // Each path becomes a content URI from the FileProvider whose authority is the package
            // name plus ".file_provider"; that authority must match a provider declared in the
            // manifest, or getUriForFile throws.
            uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".file_provider",
                    new File(choosenFiles.get(i)));

            uris.add(uri);
        }

        // A single file goes through a chooser with ACTION_SEND; several files use
        // ACTION_SEND_MULTIPLE with the URI list and start directly. Both grant read permission on
        // the URIs and declare audio/mp3 whatever the file type.
        if (mediaCount == 1) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            mimeType = "audio/mp3";
            shareIntent.setType(mimeType);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.sendTo)));
        } else {
            Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.sendTo));
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            mimeType = "audio/mp3";
            shareIntent.setType(mimeType);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(shareIntent);
        }
        exitSelectionMode();
    }

    private void showPopupMenu() {
        TrackAdapter trackAdapter = (TrackAdapter) listView.getAdapter();
        ArrayList<String> choosenFiles = trackAdapter.getSelectedPaths();
        // An empty selection shows a toast instead of opening the menu.
        if (choosenFiles.size()==0){
            showToast(context.getString(R.string.nothing_selected));
            return;
        }
        final PopupMenu popup = new PopupMenu(moreButton.getContext(), moreButton);
        popup.getMenuInflater().inflate(R.menu.actionview_music_menu, popup.getMenu());

        MenuItem infoItem;
        infoItem = popup.getMenu().findItem(R.id.action_info);
        MenuItem appendItem = popup.getMenu().findItem(R.id.action_append);
        MenuItem ringtoneItem = popup.getMenu().findItem(R.id.action_ringtone_set);
        MenuItem removeItem = popup.getMenu().findItem(R.id.action_remove);
        MenuItem restoreItem = popup.getMenu().findItem(R.id.action_restore);
        MenuItem removeFromPlaylistItem = popup.getMenu().findItem(R.id.action_remove_from_playlist);

        // Info and ringtone act only on the first path, so they are made visible only when exactly
        // one track is selected.
        if (choosenFiles.size() == 1){
            infoItem.setVisible(true);
            ringtoneItem.setVisible(true);
        }

        // In the removed list, restore takes the place of append and remove; in a playlist list,
        // remove-from-playlist appears unless listKey is dx_recently_added, dx_recently_played or
        // dx_most_played.
        if (listType.equals("removed")){
            restoreItem.setVisible(true);
            appendItem.setVisible(false);
            removeItem.setVisible(false);
        }else if (listType.equals("playlist") &&
          !listKey.equals("dx_recently_added") &&
          !listKey.equals("dx_recently_played") &&
          !listKey.equals("dx_most_played")){
            removeFromPlaylistItem.setVisible(true);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                int itemId = item.getItemId();
                if (itemId == R.id.action_append) { appendToQueue(); }
                else if (itemId == R.id.action_remove_from_playlist) { confirmRemoveFromPlaylist(); }
                else if (itemId == R.id.action_info) { showTagInfo(); }
                else if (itemId == R.id.action_ringtone_set) { setAsRingtone(); }
                else if (itemId == R.id.action_remove) { confirmRemoveFromLibrary(); }
                else if (itemId == R.id.action_restore) { confirmRestore(); }
                else if (itemId == R.id.action_share) { shareSelected(); }
                // The listener returns true for every item, which marks the click as handled even
                // for ids not matched above.
                return true;
            }
        });
        popup.show();
    }

    private void showTagInfo(){
        TrackAdapter trackAdapter = (TrackAdapter) listView.getAdapter();
        ArrayList<String> choosenFiles = trackAdapter.getSelectedPaths();
        Intent viewTagDetailsIntent = new Intent(context, TagViewer.class);
        // TagViewer receives the first selected path in the "path" extra; the menu shows this item
        // only for a single selection.
        viewTagDetailsIntent.putExtra("path", choosenFiles.get(0));
        context.startActivity(viewTagDetailsIntent);
        exitSelectionMode();
    }

    private void toggleSelectAll() {
        TrackAdapter trackAdapter =(TrackAdapter) listView.getAdapter();

        // The adapter decides whether to select or clear all rows; the counter is refreshed
        // afterward so it reflects the new state.
        trackAdapter.toggleSelectAll();
        updateCounter();
    }

    /**
     * Sends the end broadcast, shows the other views again, hides the bar and clears the adapter's
     * selection. Actions read their selection before calling this, because the clear would
     * otherwise leave them nothing to act on.
     */
    public void exitSelectionMode() {
        Intent intent = new Intent();
        intent.putExtra(context.getString(R.string._eventType), context.getString(R.string._broadcastMusicActionDestroyed));
        intent.setAction(context.getString(R.string._broadcasterName));
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        active = false;
        if (otherViews!=null) {
            for (View v : otherViews){
                v.setVisibility(View.VISIBLE);
            }
        }
        barView.setVisibility(View.GONE);

        TrackAdapter adapter = (TrackAdapter) listView.getAdapter();
        adapter.clearSelection();
    }

    public void enterSelectionMode(){
        Intent intent = new Intent();
        // The start broadcast is sent before any view changes, mirroring exitSelectionMode's end
        // broadcast.
        intent.putExtra(context.getString(R.string._eventType), context.getString(R.string._broadcastMusicActionStarted));
        intent.setAction(context.getString(R.string._broadcasterName));
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        active = true;
        if (otherViews!=null) {
            for (View v : otherViews){
                v.setVisibility(View.GONE);
            }
        }
        barView.setVisibility(View.VISIBLE);

        // Buttons are looked up and listeners attached on every entry, replacing the earlier ones,
        // so barView must contain all six button ids and the counter text id.
        backButton = barView.findViewById(R.id.action_back);

        playButton = barView.findViewById(R.id.action_play);
        addToPlaylistButton = barView.findViewById(R.id.action_addToPlaylist);
        deleteButton =barView.findViewById(R.id.action_delete);
        moreButton = barView.findViewById(R.id.action_more);
        selectButton = barView.findViewById(R.id.action_select);
        counterText = barView.findViewById(R.id.act_counter_txt);

        // One listener handles every button by comparing the clicked view with the stored
        // references.
        View.OnClickListener toolBarListener = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (v == backButton){
                    exitSelectionMode();
                }else if (v == selectButton){
                    toggleSelectAll();
                }else if (v == deleteButton){
                    confirmDelete();
                }else if (v == playButton){
                    playSelected();
                }else if (v == addToPlaylistButton){
                    showAddToPlaylistDialog();
                }else if (v == moreButton) {
                    showPopupMenu();
                }
            }
        };

        backButton.setOnClickListener(toolBarListener);
        playButton.setOnClickListener(toolBarListener);
        addToPlaylistButton.setOnClickListener(toolBarListener);
        deleteButton.setOnClickListener(toolBarListener);
        moreButton.setOnClickListener(toolBarListener);
        selectButton.setOnClickListener(toolBarListener);

        // A long press shows the button's label as a toast and returns true so no click follows;
        // five buttons get this listener, and moreButton does not.
        View.OnLongClickListener tLongClickListener = new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View view) {
                if (view==backButton){
                    showToast( context.getString(R.string.back));
                }else if(view==selectButton){
                    showToast( context.getString(R.string.select_deselect_all));
                }else if(view==playButton){
                    showToast( context.getString(R.string.play_selected));
                }else if(view==addToPlaylistButton){
                    showToast( context.getString(R.string.addToPlaylist));
                }else if(view==deleteButton){
                    showToast( context.getString(R.string.delete));
                }
                return true;
            }
        };

        backButton.setOnLongClickListener(tLongClickListener);
        selectButton.setOnLongClickListener(tLongClickListener);
        playButton.setOnLongClickListener(tLongClickListener);
        addToPlaylistButton.setOnLongClickListener(tLongClickListener);
        deleteButton.setOnLongClickListener(tLongClickListener);
    }

    /**
     * Shows the number selected over the adapter's total row count, for example 3 selected of 20
     * rows gives "3 / 20".
     */
    public void updateCounter(){
        TrackAdapter trackAdapter =(TrackAdapter) listView.getAdapter();
        int selected = trackAdapter.getSelectedCount();
        int count = trackAdapter.getCount();
        counterText.setText(selected + " / " + count);
    }
  }
