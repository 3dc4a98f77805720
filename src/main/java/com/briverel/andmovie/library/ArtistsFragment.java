/*
 * Loads artist names from the MediaStore in the background and shows them in a list. Tapping an
 * artist opens the track browser filtered by that artist. ArtistLoadTask's doInBackground stores
 * the query cursor in a field. onPostExecute reads that field on the main thread, builds the
 * artists list, closes the cursor, and installs the adapter and click handler.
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
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.briverel.andmovie.R;
import com.briverel.andmovie.activities_and_services.TrackBrowser;
import com.briverel.andmovie.MediaItem;
import com.briverel.andmovie.adapters.TrackAdapter;

import java.util.ArrayList;
import java.util.List;

public class ArtistsFragment extends Fragment {

    Context context;
    final List<MediaItem> artists = new ArrayList<>();
    ListView artistsList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.artists,
                container, false);
        artistsList = root.findViewById(R.id.artists_list);

        context = getContext();

        ArtistLoadTask artistLoadTask = new ArtistLoadTask(artistsList);
        artistLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return root;

    }


    private class ArtistLoadTask extends AsyncTask<Object, Object, Cursor> {
        private ListView listView;
        Cursor cursor;


        private ArtistLoadTask(ListView list) {
            listView = list;
        }

        TrackAdapter adapter;

        @Override
        protected void onPostExecute(Cursor result) {

            super.onPostExecute(result);

            // Cleared first so a repeated load replaces the list rather than appending to it.
            artists.clear();

            if (cursor != null && cursor.getCount() != 0) {

                for (int i = 0; i < cursor.getCount(); i++) {

                    cursor.moveToPosition(i);
                    //artist name
                    String artist = cursor.getString(0);


                    // Artists with a null or empty name are skipped. The list can therefore be
                    // shorter than the cursor, and click positions refer to this list.
                    if (artist != null && !artist.isEmpty()) {

                        // The artist name is passed as both constructor arguments, so the item's
                        // title and the filter value sent on click come from the same string.
                        MediaItem mi = new MediaItem(artist, artist);
                        artists.add(mi);
                    }
                }

                cursor.close();

            } else if (cursor != null) {
                cursor.close();
            }

            adapter = new TrackAdapter(context, artists, true);


            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView adapterView, View view,
                                        int i, long l) {

                    Intent browser = new Intent(getActivity(),
                            TrackBrowser.class);
                    browser.putExtra("mode", "artist");
                    // The value from getPath is sent as the filter, together with mode "artist".
                    browser.putExtra("filter", artists.get(i).getPath());
                    startActivity(browser);
                }

            });
        }

        @Override
        protected Cursor doInBackground(Object... params) {

            String[] cols = new String[]{

                    MediaStore.Audio.Artists.ARTIST,
                    BaseColumns._ID,

            };

            // Only the name and _ID columns are requested, sorted ignoring case. The cursor goes
            // into the field, and null is returned, because onPostExecute reads the field.
            cursor = context.getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, cols, null,

                    null,

                    MediaStore.Audio.Artists.ARTIST + " COLLATE NOCASE ASC");


            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


        }
    }
}
