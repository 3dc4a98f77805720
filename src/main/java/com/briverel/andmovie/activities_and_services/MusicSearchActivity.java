/*
 * Provides a live search over the audio library. Each edit of the search box cancels the running
 * query and starts a new background one. That query matches the text against title, artist and
 * album of rows in the Audios table whose visibility is "0". Results refill a shared song list
 * shown through a track adapter, with a colored count line. Tapping a result sets the player
 * core's static fields, starts playback through the player service and hands the search to a queue
 * manager; long presses switch into multi-selection handled by a selection bar. A remote panel
 * sends transport actions to the same service and is kept in sync by a local broadcast receiver
 * registered only between onResume and onPause, where the database handle is also opened.
 */
package com.briverel.andmovie.activities_and_services;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.briverel.andmovie.MediaDatabaseHelper;
import com.briverel.andmovie.MediaItem;
import com.briverel.andmovie.MediaQueueManager;
import com.briverel.andmovie.MusicSelectionBar;
import com.briverel.andmovie.MyApplication;
import com.briverel.andmovie.R;
import com.briverel.andmovie.adapters.TrackAdapter;
import com.briverel.andmovie.custom_views.MyTextview;

import java.util.ArrayList;
import java.util.List;

public class MusicSearchActivity extends Activity {

    private ImageView coverSmall;
    private MyTextview trackTitle;
    private ImageView backgroundImage;
    private RelativeLayout remotePanel;
    private ImageButton rewindButton;
    private ImageButton playButton;
    private ImageButton forwardButton;
    private ImageButton backButton;
    private ImageButton clearButton;
    private EditText searchInput;
    private TextView resultText;
    private ListView songsList;

    /**
     * List handed to the adapter; cleared and refilled on the main thread by each finished search,
     * and read by the item listeners at click time.
     */
    List<MediaItem> songs = new ArrayList<>();
    private TrackAdapter songAdapter;

    private MediaDatabaseHelper databaseHelper;
    /**
     * Opened in onResume; while it is null a search returns no cursor and shows the no-match
     * state.
     */
    private SQLiteDatabase database;

    /**
     * Current search text, set on each edit and read by the background query and the queue
     * manager. Because it is static it outlives an instance, so onCreate resets it to empty.
     */
    public static String searchQuery;
    /**
     * Only the newest task matters; refreshSearchResults cancels the previous one before replacing
     * it.
     */
    private SongSearchTask searchTask;
    private MusicSelectionBar selectionController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_search);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        searchQuery = "";

        backgroundImage = (ImageView) findViewById(R.id.bg_img);
        remotePanel = (RelativeLayout) findViewById(R.id.remote);
        rewindButton = (ImageButton) findViewById(R.id.rew);
        playButton = (ImageButton) findViewById(R.id.play);
        forwardButton = (ImageButton) findViewById(R.id.ff);
        coverSmall = (ImageView) findViewById(R.id.cover_small);
        trackTitle = (MyTextview) findViewById(R.id.track_title);

        backButton = (ImageButton) findViewById(R.id.backButton);
        clearButton = (ImageButton) findViewById(R.id.searchClear);
        searchInput = (EditText) findViewById(R.id.search_txt);
        resultText = (TextView) findViewById(R.id.search_result);

        songsList = (ListView) findViewById(R.id.songs_list);

        // Created but not started, so no search runs until the first text change, which cancels
        // and replaces this instance.
        searchTask = new SongSearchTask(songsList, MusicSearchActivity.this);

        // One listener shared by six controls, dispatching on view identity. The transport buttons
        // send action strings to the player service, and the remote panel opens the full player
        // screen.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == backButton) {
                    finish();
                }
                else if (v == clearButton) {
                    searchInput.setText(null);
                }
                else if (v == rewindButton) {
                    Intent intent = new Intent(MusicSearchActivity.this, AMPlayerCore.class);
                    intent.setAction("com.briverel.andmovie.action.PLAYPREVIOUS");
                    startService(intent);
                }
                else if (v == playButton) {
                    Intent intent = new Intent(MusicSearchActivity.this, AMPlayerCore.class);
                    intent.setAction("com.briverel.andmovie.action.TOGGLE");
                    startService(intent);
                }
                else if (v == forwardButton) {
                    Intent intent = new Intent(MusicSearchActivity.this, AMPlayerCore.class);
                    intent.setAction("com.briverel.andmovie.action.PLAYNEXT");
                    startService(intent);
                }
                else if (v == remotePanel) {
                    Intent intent = new Intent(MusicSearchActivity.this, MusicUI.class);
                    startActivity(intent);
                }
            }
        };

        View[] allActivityContentViews = {findViewById(R.id.top_panel)};
        View actionBar = findViewById(R.id.action_bar);
        // Hands the top panel, action bar and song list to the selection bar, whose active flag
        // the back key and the list listeners read.
        selectionController = new MusicSelectionBar(this, allActivityContentViews, actionBar, songsList, "search", "");

        backButton.setOnClickListener(clickListener);
        clearButton.setOnClickListener(clickListener);
        rewindButton.setOnClickListener(clickListener);
        playButton.setOnClickListener(clickListener);
        forwardButton.setOnClickListener(clickListener);
        remotePanel.setOnClickListener(clickListener);

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every keystroke, so each typed character restarts the query with the
                // full current text.
                searchQuery = s.toString();
                refreshSearchResults();
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        // Forces the soft keyboard visible only when the search box actually took focus.
        if (searchInput.requestFocus())
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // A long press on play sends the close-notification action instead of toggling. Returning
        // true keeps the normal click from also firing.
        playButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent iClosePlayer = new Intent(MusicSearchActivity.this, AMPlayerCore.class);
                iClosePlayer.setAction("com.briverel.andmovie.action.CLOSE_NOTIFICATION");
                startService(iClosePlayer);
                return true;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back first leaves selection mode, and only a back press outside that mode closes the
        // screen.
        if (selectionController.active)
            selectionController.exitSelectionMode();
        else
            super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
            // Defaults to true, so the headset button controls playback unless turned off; the key
            // event still reaches the superclass either way.
            boolean respondToHeadsetHook = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string._prefs_key_respondToHeadsetHook), true);
            if (respondToHeadsetHook) {
                togglePlayerService();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sends TOGGLE when a media player already exists and PLAY otherwise, so a headset press can
     * also start playback when nothing is loaded.
     */
    private void togglePlayerService() {
        Intent intent = new Intent(MusicSearchActivity.this, AMPlayerCore.class);
        intent.setAction(AMPlayerCore.mediaPlayer != null? "com.briverel.andmovie.action.TOGGLE" : "com.briverel.andmovie.action.PLAY");
        startService(intent);
    }

    /**
     * Flips one row's selection and refreshes the counter, then leaves selection mode once no row
     * is selected; e.g. selecting row 3 and tapping it again ends the mode.
     */
    private void toggleSongSelection(int position) {
        songAdapter.toggleSelection(position);
        selectionController.updateCounter();

        if (songAdapter.isSelectionEmpty())
            selectionController.exitSelectionMode();
    }

    /**
     * Runs the query off the main thread, then rebuilds the list, count line and row listeners on
     * the main thread when it finishes.
     */
    private class SongSearchTask extends AsyncTask<Object, Object, Cursor> {
        private ListView listView;
        Context context;

        private SongSearchTask(ListView listView, Context ctx) {
            this.listView = listView;
            context = ctx;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The adapter is made once, on the first search, and only cleared by later ones.
            if (songAdapter == null) {
                Drawable icon = ContextCompat.getDrawable(context, R.drawable.ic_music_note_white_24dp);
                songAdapter = new TrackAdapter(context, songs, false, icon);
            }
            else {
                songAdapter.clearTracks();
            }
        }

        @Override
        protected Cursor doInBackground(final Object... arg) {
            // A cancelled task's null goes to onCancelled; a null from the missing database
            // reaches onPostExecute and shows the no-match state.
            if (database == null || isCancelled())
                return null;

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Maps the stored sort choice: "date" gives newest first, and "title" gives
            // case-insensitive alphabetical order. Any other stored string, including the default,
            // is used unchanged as the ORDER BY clause.
            String sortBy = preferences.getString(getString(R.string._prefs_key_ado_sortBy), "title COLLATE NOCASE ASC");
            String orderBy;
            if (sortBy.equals("date"))
                orderBy = "date DESC";
            else if (sortBy.equals("title"))
                orderBy = "title COLLATE NOCASE ASC";
            else
                orderBy = sortBy;

            // The text is wrapped in % wildcards and bound as arguments, so typing "love" matches
            // any title, artist or album containing it. An empty query gives "%%", which lists
            // every visible row with a non-null title, artist or album.
            return database.query("Audios",
                    new String[] {"path", "title", "artist", "duration", "media_id"},
                    "(title LIKE ? OR artist LIKE ? OR album LIKE ? ) AND visibility =? ",
                    new String[] {"%" + searchQuery + "%", "%" + searchQuery + "%", "%" + searchQuery + "%", "0"},
                    null, null, orderBy);
        }

        @Override
        protected void onCancelled(Cursor cursor) {
            if (cursor != null)
                cursor.close();
        }

        @Override
        protected void onPostExecute(final Cursor cursor) {
            super.onPostExecute(cursor);

            songs.clear();

            // An empty or missing result sends a refresh-required event through the local
            // broadcaster instead of filling the list.
            if (cursor == null || cursor.getCount() == 0) {
                final Intent i = new Intent();
                i.putExtra(context.getString(R.string._eventType), context.getString(R.string._broadcastActionRefreshRequired));
                i.setAction(context.getString(R.string._broadcasterName));
                LocalBroadcastManager.getInstance(context).sendBroadcast(i);
            } else {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);

                    // Column indexes follow the projection, so values are passed as title (1),
                    // path (0), artist (2), duration (3) and media id (4).
                    MediaItem item = new MediaItem(cursor.getString(1), cursor.getString(0), cursor.getString(2), cursor.getString(3), cursor.getLong(4));
                    songs.add(item);
                }
                songAdapter.notifyDataSetChanged();
            }

            if (cursor == null) {
                resultText.setText(getString(R.string.no_match_found));
                resultText.setTextColor(ContextCompat.getColor(context, R.color.red));
            } else {
                if (cursor.getCount() > 0) {
                    // The count is prefixed to a resource suffix, the singular one only for
                    // exactly one match; e.g. 3 matches shows 3 followed by the plural text.
                    if (cursor.getCount() == 1)
                        resultText.setText(cursor.getCount() + getString(R.string._result_found));
                    else
                        resultText.setText(cursor.getCount() + getString(R.string.__results_found));

                    resultText.setTextColor(ContextCompat.getColor(context, R.color.green));
                } else {
                    resultText.setText(getString(R.string.no_match_found));
                    resultText.setTextColor(ContextCompat.getColor(context, R.color.red));
                }

                // Closed once rows are copied into MediaItem objects, so nothing keeps the cursor.
                cursor.close();
            }

            // Adapter and listeners are reattached after each search; the listeners index the
            // songs list at click time.
            songsList.setAdapter(songAdapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    if (!selectionController.active) {
                        // The chosen track's path and title travel through static player-core
                        // fields, set before the PLAY action is sent.
                        AMPlayerCore.audioMode = true;
                        AMPlayerCore.stopRequested = false;
                        AMPlayerCore.currentUri = Uri.parse(songs.get(position).getPath());
                        AMPlayerCore.currentTitle = songs.get(position).getTitle();

                        Intent intent = new Intent(SongSearchTask.this.context, AMPlayerCore.class);
                        intent.setAction("com.briverel.andmovie.action.PLAY");
                        SongSearchTask.this.context.startService(intent);

                        // startService only queues the start, so a null player here means no
                        // playback session existed yet, and the full player screen is opened.
                        if (AMPlayerCore.mediaPlayer == null) {
                            Intent i = new Intent(SongSearchTask.this.context, MusicUI.class);
                            startActivity(i);
                        }

                        // Passes the "search" scope and the current query to the queue manager
                        // after playback has been requested.
                        MediaQueueManager manager = new MediaQueueManager(context, "search", searchQuery, null, false);
                        manager.enqueueSilently();
                    }
                    else {
                        toggleSongSelection(position);
                    }
                }
            });

            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // A long press enters selection mode if needed and then selects the row;
                    // returning true stops the regular click from running too.
                    if (!selectionController.active)
                        selectionController.enterSelectionMode();

                    toggleSongSelection(position);
                    return true;
                }
            });
        }
    }

    private void refreshSearchResults() {
        // Cancels with interruption so an outdated query cannot overwrite the newer results.
        if (searchTask != null) {
            searchTask.cancel(true);
            searchTask = null;
        }

        searchTask = new SongSearchTask(songsList, MusicSearchActivity.this);
        searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // An empty query clears the count line at once; the task started above still runs and
        // writes the count when it completes.
        if (searchQuery.equals(""))
            resultText.setText("");
    }

    /**
     * Content-changed events rerun the search and media-changed events refresh the remote panel;
     * other event types do nothing.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String eventType = intent.getStringExtra(getString(R.string._eventType));

            if (eventType.equals(getString(R.string._broadcastContentChanged)))
                refreshSearchResults();
            else if (eventType.equals(getString(R.string._coreEventMediaChanged)))
                updatePlayerState();
        }
    };


    /**
     * Playing shows the pause icon and the panel, and a requested stop with a prepared player
     * shows the play icon and the panel. No player hides the panel, while any other state only
     * switches to the play icon and keeps the current visibility.
     */
    private void updatePlayerState() {
        if (AMPlayerCore.mediaPlayer != null && AMPlayerCore.mediaPlayer.isPlaying()) {
            playButton.setImageResource(R.drawable.ic_pause_circle_outline_white_36dp);
            remotePanel.setVisibility(View.VISIBLE);
        } else {
            if (AMPlayerCore.stopRequested && AMPlayerCore.mediaPlayer != null && AMPlayerCore.prepared) {
                playButton.setImageResource(R.drawable.ic_play_circle_outline_white_36dp);
                remotePanel.setVisibility(View.VISIBLE);
            }
            else if (AMPlayerCore.mediaPlayer == null)
                remotePanel.setVisibility(View.GONE);
            else
                playButton.setImageResource(R.drawable.ic_play_circle_outline_white_36dp);
        }

        trackTitle.setText(AMPlayerCore.currentTitle);
        trackTitle.setSelected(true);//enables the marquee effect when the text is wider than the textview
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Attached here and detached in onPause, so only the visible screen gets cover art
        // updates.
        MyApplication.getInstance().attachArtworkViews(this, coverSmall, backgroundImage);

        IntentFilter mStatusIntentFilter = new IntentFilter(getString(R.string._broadcasterName));
        // Registered only while resumed, so broadcasts sent while paused are missed; the
        // updatePlayerState call below brings the panel up to date.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, mStatusIntentFilter);

        databaseHelper = MediaDatabaseHelper.getInstance(this);
        // Fetched from the shared helper on each resume and kept for the searches that follow.
        database = databaseHelper.getReadableDatabase();

        updatePlayerState();
    }

    @Override
    protected void onPause() {
        super.onPause();

        MyApplication.getInstance().detachArtworkViews();

        // Pairs with the registration in onResume, so no event reaches this screen while it is
        // paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }
}
