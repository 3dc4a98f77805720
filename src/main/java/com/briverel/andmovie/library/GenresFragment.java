/*
 * Loads the MediaStore's genre names and ids in the background and lists them. Tapping a genre
 * opens the track browser filtered by that genre. GenreLoadTask keeps the query cursor in a field
 * during doInBackground. onPostExecute on the main thread reads it into the genres list, closes
 * it, and sets the adapter and click listener.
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

public class GenresFragment extends Fragment {

    Context context;
    final List<MediaItem> genres = new ArrayList<>();
    ListView genresList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.genres,
                container, false);
        genresList = root.findViewById(R.id.genres_list);

        context = getContext();

        GenreLoadTask genreLoadTask = new GenreLoadTask(genresList);
        genreLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return root;

    }


    private class GenreLoadTask extends AsyncTask<Object, Object, Cursor> {
        private ListView listView;
        Cursor cursor;


        private GenreLoadTask(ListView list) {
            listView = list;
        }

        TrackAdapter adapter;

        @Override
        protected void onPostExecute(Cursor result) {

            super.onPostExecute(result);

            // Cleared before refilling, so repeated loads do not stack duplicate genres.
            genres.clear();

            if (cursor != null && cursor.getCount() != 0) {

                for (int i = 0; i < cursor.getCount(); i++) {

                    cursor.moveToPosition(i);
                    //genre name
                    String genre = cursor.getString(0);


                    // The genre's _ID is read as a string and stored with the name, so the click
                    // can pass it on.
                    String id = cursor.getString(1);

                    // Genres with a null or empty name are left out, so list positions may not
                    // match cursor positions.
                    if (genre != null && !genre.isEmpty()) {

                        MediaItem mi = new MediaItem(genre, id);

                        genres.add(mi);

                    }

                }

                cursor.close();

            } else if (cursor != null) {
                cursor.close();
            }

            adapter = new TrackAdapter(context, genres, true);


            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView adapterView, View view,
                                        int i, long l) {

                    Intent browser = new Intent(getActivity(),
                            TrackBrowser.class);
                    browser.putExtra("mode", "genre");
                    // The id goes out as the filter, and the name is sent separately as "title",
                    // presumably for display.
                    browser.putExtra("filter", genres.get(i).getPath());
                    browser.putExtra("title", genres.get(i).getTitle());
                    startActivity(browser);
                }

            });
        }

        @Override
        protected Cursor doInBackground(Object... params) {

            String[] cols = new String[]{

                    MediaStore.Audio.Genres.NAME,
                    BaseColumns._ID,

            };

            // The name and _ID columns are requested, sorted by name ignoring case. Null is
            // returned because onPostExecute reads the cursor field.
            cursor = context.getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, cols, null,

                    null,

                    MediaStore.Audio.Genres.NAME + " COLLATE NOCASE ASC");


            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


        }
    }
}
