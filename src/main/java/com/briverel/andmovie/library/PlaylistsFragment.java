/*
 * Lists playlists with three built-in entries first (recently added, recently played, most
 * played), followed by the MediaStore's own playlists, and lets the user open, rename or delete
 * them. PlaylistLoadTask clears the list in onPreExecute. doInBackground queries playlists into a
 * field and appends the three built-ins. onPostExecute then appends the queried rows and wires the
 * click handlers. Because the built-ins always sit at positions 0 to 2, the click and long-click
 * handlers treat those positions specially. Rename and delete change the MediaStore and then send
 * a local broadcast marking content as changed.
 */
package com.briverel.andmovie.library;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.briverel.andmovie.R;
import com.briverel.andmovie.activities_and_services.TrackBrowser;
import com.briverel.andmovie.MediaItem;
import com.briverel.andmovie.adapters.TrackAdapter;

import java.util.ArrayList;
import java.util.List;

public class PlaylistsFragment extends Fragment {

    Context context;
    final List<MediaItem> playlists = new ArrayList<>();
    ListView playlistsList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.playlist,
                container, false);
        playlistsList = root.findViewById(R.id.playlist_list);

        context = getContext();

        PlaylistLoadTask playlistLoadTask = new PlaylistLoadTask(playlistsList);
        playlistLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return root;

    }


    private class PlaylistLoadTask extends AsyncTask<Object, Object, Cursor> {
        private ListView listView;
        Cursor cursor;


        private PlaylistLoadTask(ListView list) {
            listView = list;
        }

        TrackAdapter adapter;

        /**
         * Shows a popup on the long-pressed row. The name and id are captured as finals so the
         * menu actions can use them later.
         */
        private void showPlaylistMenu(View v, final String nm, final String id) {
            PopupMenu pop = new PopupMenu(v.getContext(), v);
            pop.getMenuInflater().inflate(R.menu.playlist_menu,
                    pop.getMenu());
            pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {

                    int itemId = menuItem.getItemId();
                    if (itemId == R.id.action_delete) {
                        confirmDelete(nm, id);
                    } else if (itemId == R.id.action_rename) {
                        showRenameDialog(nm, id);
                    }

                    // Returns true for any item, so the click counts as handled even when neither
                    // delete nor rename matched.
                    return true;
                }
            });
            pop.show();

        }

        /**
         * Builds a toast from the custom toast_layout. A throwaway LinearLayout is given as parent
         * only so layout params resolve; the view is not attached to it.
         */
        private void showToast(String str) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.toast_layout,
                    new LinearLayout(context), false);

            TextView text = layout.findViewById(R.id.toast_txt);
            text.setText(str);


            Toast toast = new Toast(context);
            toast.setView(layout);
            toast.show();

        }

        /**
         * Asks for confirmation before deleting the playlist named nm. The message string is
         * formatted with that name.
         */
        private void confirmDelete(final String nm, final String id) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    context);

            builder.setTitle(context.getString(R.string.deletePlaylist));
            builder.setMessage(String.format(context.getString(R.string.deletePlaylistMsg), nm));

            builder.setPositiveButton(context.getString(R.string.delete),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {


                            // The id goes in as a bound argument to "_id=?", so only the row with
                            // that id is deleted.
                            String where = MediaStore.Audio.Playlists._ID + "=?";

                            String[] whereVal = {id};

                            context.getContentResolver().delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, where,
                                    whereVal);

                            // After deleting, a local broadcast marks content as changed. This
                            // fragment does not reload its own list here.
                            Intent intent = new Intent();
                            intent.putExtra(context.getString(R.string._eventType),
                                    context.getString(R.string._broadcastContentChanged));
                            intent.setAction(context.getString(R.string._broadcasterName));
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);


                        }
                    });

            builder.setNegativeButton(context.getString(R.string.cancel), null);
            builder.show();

        }

        /**
         * The rename dialog's text field starts filled with the current name, so confirming
         * unchanged just repeats the existing name.
         */
        private void showRenameDialog(final String nm, final String id) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    context);

            builder.setTitle(context.getString(R.string.renamePlaylist));
            builder.setMessage(context.getString(R.string.playlist_name));

            final EditText input = new EditText(context);
            input.setText(nm);
            builder.setView(input);


            builder.setPositiveButton(context.getString(R.string.rename),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            String[] cols = new String[]{

                                    MediaStore.Audio.Playlists.NAME,
                                    BaseColumns._ID,

                            };

                            Cursor cursor = context.getContentResolver().query(
                                    MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                                    cols,
                                    null,

                                    null,

                                    MediaStore.Audio.Playlists.NAME + " COLLATE NOCASE ASC");

                            // Gathers every existing playlist name so the new name can be checked
                            // against them.
                            ArrayList<String> playlists = new ArrayList<>();
                            if (cursor != null) {
                                cursor.moveToFirst();

                                for (int i = 0; i < cursor.getCount(); i++) {

                                    cursor.moveToPosition(i);
                                    //title
                                    playlists.add(cursor.getString(0));
                                }

                                cursor.close();
                            }

                            // The check is exact and case-sensitive. With "Gym" and "Road"
                            // existing, renaming to "Road" or keeping "Gym" shows the toast, but
                            // "road" goes through.
                            if (!playlists.contains(input.getText().toString())) {

                                // dosent exist.. process
                                ContentValues contentValues = new ContentValues(1);

                                contentValues.put(MediaStore.Audio.Playlists.NAME, input.getText().toString());


                                // The NAME column is updated for the row whose _ID equals id, and
                                // a change broadcast is then sent.
                                context.getContentResolver().update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, contentValues,
                                        MediaStore.Audio.Playlists._ID + "=" + id, null);


                                Intent intent = new Intent();
                                intent.putExtra(context.getString(R.string._eventType),
                                        context.getString(R.string._broadcastContentChanged));
                                intent.setAction(context.getString(R.string._broadcasterName));
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);


                            } else {

                                showToast(PlaylistsFragment.this.context.getString(R.string.playlist_already_exist));

                            }

                        }
                    });

            builder.setNegativeButton(context.getString(R.string.cancel), null);
            builder.show();

        }

        @Override
        protected void onPostExecute(Cursor result) {

            super.onPostExecute(result);


            // No clear happens here: onPreExecute already emptied the list and doInBackground
            // added the three built-ins, so queried playlists land from position 3 onward.
            if (cursor != null && cursor.getCount() != 0) {

                for (int i = 0; i < cursor.getCount(); i++) {

                    cursor.moveToPosition(i);
                    //title
                    String nm = cursor.getString(0);
                    final String id = cursor.getString(1);

                    MediaItem mi = new MediaItem(nm,
                            id);
                    playlists.add(mi);
                }

                cursor.close();

            } else if (cursor != null) {
                cursor.close();
            }

            // The adapter is built even when the cursor is null or empty, and then holds only the
            // three built-in entries.
            adapter = new TrackAdapter(context, playlists, true);
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView adapterView, View view,
                                        int i, long l) {

                    Intent browser = new Intent(getActivity(),
                            TrackBrowser.class);
                    browser.putExtra("mode", "playlist");
                    // Positions 0 to 2 are the built-ins added in doInBackground, so each gets its
                    // fixed filter key. Any other position sends the playlist's path value and its
                    // name.
                    if (i == 0) // recently added

                        browser.putExtra("filter",
                                "dx_recently_added");
                    else if (i == 1) // recently played

                        browser.putExtra("filter",
                                "dx_recently_played");
                    else if (i == 2) // most played

                        browser.putExtra("filter",
                                "dx_most_played");


                    else {

                        browser.putExtra("filter", playlists.get(i).getPath());
                        browser.putExtra("playlist_name", playlists.get(i).getTitle());

                    }

                    startActivity(browser);
                }

            });

            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Only real playlists, from position 3 on, get the rename and delete menu.
                    // Built-in rows ignore the long press but still consume it by returning true.
                    if (i >= 3) { // not recently added / played / most played

                        showPlaylistMenu(view, playlists.get(i).getTitle(), playlists.get(i).getPath());
                    }
                    return true;
                }
            });
        }

        @Override
        protected Cursor doInBackground(Object... params) {

            String[] cols = new String[]{

                    MediaStore.Audio.Playlists.NAME,
                    BaseColumns._ID,

            };

            // Query of all playlists, sorted by name ignoring case. The cursor is kept in the
            // field for onPostExecute.
            cursor = context.getContentResolver().query(
                    MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                    cols,
                    null,

                    null,

                    MediaStore.Audio.Playlists.NAME + " COLLATE NOCASE ASC");

            // The three built-ins are added here, after onPreExecute's clear and before
            // onPostExecute appends real playlists, which fixes them at positions 0, 1 and 2.
            String nm = context
                    .getString(R.string.recently_added);
            MediaItem mi = new MediaItem(nm, "dx_recently_added");
            playlists.add(mi);

            nm = context
                    .getString(R.string.recently_played);
            mi = new MediaItem(nm, "dx_recently_played");
            playlists.add(mi);

            nm = context
                    .getString(R.string.most_played);
            mi = new MediaItem(nm, "dx_most_played");
            playlists.add(mi);


            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cleared on the main thread before the background work runs, so each load starts from
            // an empty list.
            playlists.clear();

        }
    }
}
