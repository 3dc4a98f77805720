/*
 * Lists the device's audio albums from the MediaStore and opens a track browser for the tapped
 * album. onCreateView inflates the layout and starts AlbumLoadTask. doInBackground runs the album
 * query and keeps the cursor in the task's cursor field. onPostExecute then runs on the main
 * thread, fills the albums list from that cursor, closes it, and attaches the adapter and click
 * listener. The click handler indexes into the same albums list, so adapter rows and list
 * positions stay in step.
 */
package com.briverel.andmovie.library;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.briverel.andmovie.R;
import com.briverel.andmovie.activities_and_services.TrackBrowser;
import com.briverel.andmovie.MediaItem;
import com.briverel.andmovie.adapters.AlbumAdapter;

import java.util.ArrayList;
import java.util.List;

public class AlbumsFragment extends Fragment {

    Context context;
    final List<MediaItem> albums = new ArrayList<>();
    ListView albumsList;
    /**
     * Static, so every instance of this fragment shares one visible row range, refreshed on each
     * scroll event and scroll-state change.
     */
    public static int firstVisible, lastVisible;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.albums,
                container, false);
        albumsList = root.findViewById(R.id.albums_list);

        context = getContext();

        AlbumLoadTask albumLoadTask = new AlbumLoadTask(albumsList);
        // The thread pool executor is used instead of the default serial one, so this load does
        // not queue behind other AsyncTasks.
        albumLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        albumsList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView listView, int state) {
                firstVisible = listView.getFirstVisiblePosition();
                lastVisible = listView.getLastVisiblePosition();


            }

            @Override
            public void onScroll(AbsListView listView, int i, int i1, int i2) {
                firstVisible = listView.getFirstVisiblePosition();
                lastVisible = listView.getLastVisiblePosition();

            }
        });
        return root;

    }


    private class AlbumLoadTask extends AsyncTask<Object, Object, Cursor> {
        private ListView listView;
        Cursor cursor;

        private List titles = new ArrayList();

        private AlbumLoadTask(ListView list) {
            listView = list;
        }

        AlbumAdapter adapter;

        @Override
        protected void onPostExecute(Cursor result) {

            super.onPostExecute(result);

            // Both lists are cleared before refilling, so a repeated run replaces rows instead of
            // duplicating them.
            albums.clear();
            titles.clear();

            // Reads the cursor field set in doInBackground, because the result parameter is always
            // null. A null or empty cursor skips the loop, and an empty adapter is still set.
            if (cursor != null && cursor.getCount() != 0) {

                for (int i = 0; i < cursor.getCount(); i++) {

                    cursor.moveToPosition(i);
                    //album name
                    String album = cursor.getString(0);
                    String year = cursor.getString(2);

                    // A missing first year becomes an empty string, so a row whose minyear is null
                    // gives year "".
                    if (year == null || year.isEmpty()) {

                        year = "";

                    }
                    // Rows with a null or empty album name are dropped, so positions in albums
                    // need not match cursor positions.
                    if (album != null && !album.isEmpty()) {

                        MediaItem mi = new MediaItem(album,
                                cursor.getString(3), cursor.getString(1),
                                year, cursor.getLong(3));
                        // 0 = "album" = album title
                        // 1 = "artist" = artist name
                        // 2 = "minyear" = first year
                        // 3 = "_id" = album id
                        albums.add(mi);
                        titles.add(cursor.getString(3));
                    }
                }

                cursor.close();

            } else if (cursor != null) {
                cursor.close();
            }

            adapter = new AlbumAdapter(context, albums, 1L);

            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView adapterView, View view,
                                        int i, long l) {

                    Intent browser = new Intent(getActivity(),
                            TrackBrowser.class);
                    browser.putExtra("mode", "album");
                    browser.putExtra("filter", albums.get(i).getTitle());
                    browser.putExtra("album_id", albums.get(i).getId());
                    startActivity(browser);
                }

            });

        }

        @Override
        protected Cursor doInBackground(Object... params) {

            titles.clear();
            String[] cols = new String[]{

                    MediaStore.Audio.Albums.ALBUM,
                    MediaStore.Audio.Albums.ARTIST,
                    MediaStore.Audio.Albums.FIRST_YEAR,
                    BaseColumns._ID,

            };

            // Sorted by album name ignoring case, so "alpha", "Beta" and "gamma" come out in that
            // order.
            cursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, cols, null,

                    null,

                    MediaStore.Audio.Albums.ALBUM + " COLLATE NOCASE ASC");


            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


        }
    }
}
