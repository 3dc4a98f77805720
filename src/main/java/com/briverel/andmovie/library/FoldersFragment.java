/*
 * Shows the audio folders stored in the app's own SQLite database and opens the track browser for
 * the tapped folder. onCreateView gets a readable database from the shared MediaDatabaseHelper,
 * then starts FolderLoadTask. That task queries the AudioBuckets table off the main thread and
 * keeps the cursor in a field. onPostExecute turns each row into a MediaItem, closes the cursor,
 * and installs the adapter and listeners.
 */
package com.briverel.andmovie.library;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.briverel.andmovie.R;
import com.briverel.andmovie.activities_and_services.TrackBrowser;
import com.briverel.andmovie.MediaDatabaseHelper;
import com.briverel.andmovie.MediaItem;
import com.briverel.andmovie.adapters.TrackAdapter;

import java.util.ArrayList;
import java.util.List;

public class FoldersFragment extends Fragment {

    Context context;
    final List<MediaItem> folders = new ArrayList<>();
    ListView foldersList;
    MediaDatabaseHelper databaseHelper;
    SQLiteDatabase database;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.folders,
                container, false);
        foldersList = root.findViewById(R.id.folders_list);

        databaseHelper = MediaDatabaseHelper.getInstance(context = getContext());
        // If opening the database throws, the field is set to null instead of propagating the
        // error; doInBackground then skips the query and the list shows up empty.
        try {
            database = databaseHelper.getReadableDatabase();
        } catch (Exception e) {
            database = null;
        }
        FolderLoadTask folderLoadTask = new FolderLoadTask(foldersList);
        folderLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return root;
    }


    private class FolderLoadTask extends AsyncTask<Object, Object, Cursor> {
        private ListView listView;
        Cursor cursor;


        private FolderLoadTask(ListView list) {
            listView = list;
        }

        TrackAdapter adapter;

        @Override
        protected void onPostExecute(Cursor result) {

            super.onPostExecute(result);

            folders.clear();

            // A null cursor (no database) or an empty table skips the loop but still sets an empty
            // adapter.
            if (cursor != null && cursor.getCount() != 0) {

                for (int i = 0; i < cursor.getCount(); i++) {

                    cursor.moveToPosition(i);

                    // The projection order is path then title, so index 1 is the displayed title
                    // and index 0 is the folder path.
                    String folderName = cursor.getString(1);
                    MediaItem mi = new MediaItem(folderName,
                            cursor.getString(0));
                    folders.add(mi);
                }

                cursor.close();

            } else if (cursor != null) {
                cursor.close();
            }

            adapter = new TrackAdapter(context, folders, true);


            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView adapterView, View view,
                                        int i, long l) {

                    Intent browser = new Intent(getActivity(),
                            TrackBrowser.class);
                    browser.putExtra("mode", "folder");
                    // The folder's path, read back through getPath, becomes the filter for mode
                    // "folder".
                    browser.putExtra("filter", folders.get(i).getPath());
                    startActivity(browser);
                }

            });

            // Returning true consumes the long press, so it triggers nothing else and the item
            // click is not fired for that press.
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                    return true;
                }
            });
        }

        @Override
        protected Cursor doInBackground(Object... params) {

            if (database == null) return null;
            // Every row of AudioBuckets is read, with no selection, sorted by title ignoring case.
            // The cursor is handed to onPostExecute through the field, not the return value.
            cursor = database.query(
                    "AudioBuckets",
                    new String[]{"path", "title"},
                    null,
                    null,
                    null, null,
                    "title COLLATE NOCASE ASC"
            );


            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
    }
}
