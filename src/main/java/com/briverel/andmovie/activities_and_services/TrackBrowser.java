/*
 * Shows a list of audio tracks picked by a mode and a filter from the launching intent, and
 * controls playback by sending action-only intents to the AMPlayerCore service. loadFromIntent
 * sets mode, filter and title. SongListTask then queries the local Audios table or MediaStore on a
 * pool thread and fills the shared tracks list behind the TrackAdapter on the UI thread. A tap
 * plays a track and queues the list, or toggles a selection while the MusicSelectionBar is active.
 * onResume and onPause pair up the broadcast receiver, artwork views and optional shake listener,
 * and album mode loads the cover and album details through AlbumInfoTask.
 */
package com.briverel.andmovie.activities_and_services;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.briverel.andmovie.DatabaseTask;
import com.briverel.andmovie.MediaDatabaseHelper;
import com.briverel.andmovie.MediaItem;
import com.briverel.andmovie.MediaQueueManager;
import com.briverel.andmovie.MusicSelectionBar;
import com.briverel.andmovie.MyApplication;
import com.briverel.andmovie.R;
import com.briverel.andmovie.adapters.TrackAdapter;
import com.briverel.andmovie.custom_views.MyTextview;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;

/**
 * Most state lives in fields written by onCreate and loadFromIntent and read by the inner tasks
 * and listeners. Only the doInBackground bodies run off the UI thread, and they read mode, filter,
 * db and context.
 */
public class TrackBrowser extends FragmentActivity
{

    private MyTextview titleText;
    private RelativeLayout remoteLayout;
    private ListView songsList;
    /**
     * Backing list for trackAdapter. SongListTask.onPreExecute empties it and onPostExecute
     * refills it. Click positions index it directly, so its order must match the adapter rows.
     */
    List<MediaItem> tracks = new ArrayList<>();
    /**
     * List key from the intent: a value matched in SQL for album, artist and folder, a numeric
     * MediaStore id for genres and user playlists, or a dx_ name for the built-in playlists.
     */
    public String filter = "";
    private ImageButton backButton, menuButton, rewButton, playButton, ffButton;
    private MyTextview trackTitleText;
    MediaDatabaseHelper dbHelper;
    SQLiteDatabase db;
    Context context;
    private TrackAdapter trackAdapter;
    /**
     * Picks which query SongListTask runs. not_set remains when the intent's mode matches no case,
     * and doInBackground then builds no cursor, so the list stays empty.
     */
    public enum ListMode
    {
        songs,
        album,
        artist,
        genre,
        playlist,
        folder,
        not_set,
        removed
    }

    private TrackBrowser.ListMode mode = TrackBrowser.ListMode.not_set;
    private SharedPreferences prefs;
    private ImageView bgImage, coverSmall, mainCover;
    private RelativeLayout albumInfo;
    private MyTextview artistText, countText, yearText;
    private MusicSelectionBar controller;

    private SensorManager sensorManager;
    /**
     * Shake detection state: currentAccel and previousAccel are successive acceleration
     * magnitudes, and shakeAccel is a decaying sum of their differences.
     */
    private float shakeAccel, currentAccel, previousAccel;
    /**
     * Time of the last shake-triggered skip, compared against the 750 ms window below.
     */
    private long lastShakeTime = 0;
    /**
     * Read from preferences in registerShakeSensor (default 10), in the same units as the
     * acceleration magnitude.
     */
    private int shakeThreshold;
    private final SensorEventListener shakeListener = new SensorEventListener()
    {
        @Override
        public void onSensorChanged(SensorEvent event)
        {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            previousAccel = currentAccel;
            // Length of the acceleration vector. At rest gravity alone gives about 9.81, so only
            // changes in this value signal a shake.
            currentAccel = (float) Math.sqrt(x * x + y * y + z * z);

            float delta = currentAccel - previousAccel;
            // Each reading keeps 90% of the running sum and adds the newest change, so steady
            // motion decays toward zero while a sudden jump spikes it. Example: at rest shakeAccel
            // is near 0; a reading rising from 9.8 to 22.0 gives a delta of 12.2, and shakeAccel
            // becomes 12.2, above the default threshold of 10.
            shakeAccel = shakeAccel * 0.9f + delta;

            if (shakeAccel > shakeThreshold)
            {
                // prevent rapid retriggering
                if (System.currentTimeMillis() - lastShakeTime <= 750) return;
                // A skip happens only while something is playing. lastShakeTime changes only after
                // a skip, so shakes while paused neither skip nor extend the window.
                if (AMPlayerCore.mediaPlayer != null && AMPlayerCore.mediaPlayer.isPlaying())
                {
                    Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    // A 25 ms vibration confirms that the shake was recognised.
                    v.vibrate(25);
                    Intent intent = new Intent(TrackBrowser.this, AMPlayerCore.class);
                    intent.setAction("com.briverel.andmovie.action.PLAYNEXT");
                    startService(intent);
                    lastShakeTime = System.currentTimeMillis();
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // prefs must be set before any key, menu or shake handler can run, because all of them
        // read it.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.activity_track_brower);
        // Hardware volume keys adjust the music stream while this screen has focus.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        backButton = findViewById(R.id.back);
        menuButton = findViewById(R.id.menu);
        titleText = findViewById(R.id.title);
        remoteLayout = findViewById(R.id.remote);
        rewButton = findViewById(R.id.rew);
        playButton = findViewById(R.id.play);
        ffButton = findViewById(R.id.ff);
        trackTitleText = findViewById(R.id.track_title);
        songsList = findViewById(R.id.songs_list);
        bgImage = findViewById(R.id.bg_img);
        coverSmall = findViewById(R.id.cover_small);
        mainCover = findViewById(R.id.main_cover);
        albumInfo = findViewById(R.id.album_info);
        artistText = findViewById(R.id.artist_txt);
        countText = findViewById(R.id.count_txt);
        yearText = findViewById(R.id.year_txt);
        // Kept for the inner tasks and listeners, which use it for resources, the content resolver
        // and starting the service.
        context = this;
        dbHelper = MediaDatabaseHelper.getInstance(this);

        // If opening fails, db stays null. doInBackground then returns before any query, the
        // MediaStore ones included, and the list stays empty.
        try
        {
            db = dbHelper.getReadableDatabase();
        } catch (Exception e)
        {
            db = null;
        }

        // One listener serves every transport and navigation button by comparing the clicked view
        // by identity. Each transport action is an intent carrying only an action string, started
        // on the AMPlayerCore service.
        OnClickListener clickListener = new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (v == backButton)
                {
                    finish();
                } else if (v == rewButton)
                {
                    Intent intent = new Intent(TrackBrowser.this, AMPlayerCore.class);
                    intent.setAction("com.briverel.andmovie.action.PLAYPREVIOUS");
                    startService(intent);

                } else if (v == ffButton)
                {
                    Intent intent = new Intent(TrackBrowser.this, AMPlayerCore.class);
                    intent.setAction("com.briverel.andmovie.action.PLAYNEXT");
                    startService(intent);

                } else if (v == playButton)
                {
                    Intent intent = new Intent(TrackBrowser.this, AMPlayerCore.class);
                    intent.setAction("com.briverel.andmovie.action.TOGGLE");
                    startService(intent);
                } else if (v == remoteLayout)
                {
                    Intent intent = new Intent(TrackBrowser.this, MusicUI.class);
                    startActivity(intent);
                } else if (v == menuButton)
                {
                    showPopupMenu(v);
                }
            }
        };


        backButton.setOnClickListener(clickListener);
        menuButton.setOnClickListener(clickListener);
        rewButton.setOnClickListener(clickListener);
        playButton.setOnClickListener(clickListener);
        ffButton.setOnClickListener(clickListener);
        remoteLayout.setOnClickListener(clickListener);

        // A long press on play sends CLOSE_NOTIFICATION instead of toggling. Returning true stops
        // the normal click from firing as well.
        playButton.setOnLongClickListener(new OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                Intent intent = new Intent(TrackBrowser.this, AMPlayerCore.class);
                intent.setAction("com.briverel.andmovie.action.CLOSE_NOTIFICATION");
                startService(intent);
                return true;
            }
        });

        // Mode and filter must be set before the first SongListTask starts, because its
        // doInBackground reads them. onResume calls loadFromIntent again, so at launch it runs
        // twice, and in album mode AlbumInfoTask starts each time.
        loadFromIntent();
        new SongListTask(songsList).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The headset button toggles playback unless its preference is off (default on). The event
        // is still passed to the superclass.
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK)
        {
            if (prefs.getBoolean(getString(R.string._prefs_key_respondToHeadsetHook), true))
            {
                togglePlayback();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // The menu key opens the same popup as the menu button. Back first leaves selection mode
        // if it is active, so two presses are needed to leave the screen from selection mode.
        // Returning true suppresses the default back handling.
        if (keyCode == KeyEvent.KEYCODE_MENU)
        {
            showPopupMenu(menuButton);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (controller.active)
            {
                controller.exitSelectionMode();
            } else
            {
                finish();
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Builds the options popup, ticks the saved sort choice and hides items that don't apply to
     * the built-in dx lists. Choosing a sort saves the key and reloads, and buildSortOrder reads
     * the new key during that reload.
     */
    private void showPopupMenu(View anchor)
    {

        PopupMenu popup = new PopupMenu(this, anchor);
        popup.getMenuInflater().inflate(R.menu.track_browser, popup.getMenu());
        MenuItem clearMenu = popup.getMenu().findItem(R.id.action_clear_list);
        MenuItem shuffleAll = popup.getMenu().findItem(R.id.action_shuffleall);
        MenuItem sort = popup.getMenu().findItem(R.id.action_sort);
        MenuItem sortByDate = popup.getMenu().findItem(R.id.sort_date);
        MenuItem sortBySize = popup.getMenu().findItem(R.id.sort_size);
        MenuItem sortByLength = popup.getMenu().findItem(R.id.sort_length);
        MenuItem sortByName = popup.getMenu().findItem(R.id.sort_name);
        int sortBy;
        // Maps the saved sort key to an index. An unknown stored value gives -1, and then no sort
        // item is ticked.
        switch (prefs.getString(getString(R.string._prefs_key_ado_sortBy), "title"))
        {
            case "title":
                sortBy = 0;
                break;
            case "date":
                sortBy = 1;
                break;
            case "size":
                sortBy = 2;
                break;
            case "duration":
                sortBy = 3;
                break;
            default:
                sortBy = -1;
        }
        switch (sortBy)
        {
            case 0:
                sortByName.setChecked(true);
                break;
            case 1:
                sortByDate.setChecked(true);
                break;
            case 2:
                sortBySize.setChecked(true);
                break;
            case 3:
                sortByLength.setChecked(true);
                break;
        }
        // Clearing history is offered only for the two lists built from play counts and
        // last-played times.
        clearMenu.setVisible(false);
        if (filter.equals("dx_most_played") || filter.equals("dx_recently_played"))
        {
            clearMenu.setVisible(true);
        }

        // The three dx lists use fixed orders in doInBackground, so the sort choice would have no
        // effect there. It is hidden along with shuffle-all.
        if (filter.equals("dx_recently_added") || filter.equals("dx_recently_played") || filter.equals("dx_most_played"))
        {
            shuffleAll.setVisible(false);
            sort.setVisible(false);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                int id = item.getItemId();
                // apply() writes to disk asynchronously but updates the in-memory preferences at
                // once, so the reload that follows already reads the new key.
                SharedPreferences.Editor ed = prefs.edit();
                if (id == R.id.sort_date)
                {
                    ed.putString(getString(R.string._prefs_key_ado_sortBy), "date").apply();
                    reloadSongs();
                } else if (id == R.id.sort_size)
                {
                    ed.putString(getString(R.string._prefs_key_ado_sortBy), "size").apply();
                    reloadSongs();
                } else if (id == R.id.sort_length)
                {
                    ed.putString(getString(R.string._prefs_key_ado_sortBy), "duration").apply();
                    reloadSongs();
                } else if (id == R.id.sort_name)
                {
                    ed.putString(getString(R.string._prefs_key_ado_sortBy), "title").apply();
                    reloadSongs();
                } else if (id == R.id.action_clear_list)
                {
                    clearPlayHistory();
                } else if (id == R.id.action_shuffleall)
                {
                    try
                    {
                        // Shuffle-all passes the intent's raw mode string, while a track tap
                        // passes mode.toString(). For each recognised mode these are the same
                        // text.
                        new MediaQueueManager(TrackBrowser.this, getIntent().getStringExtra("mode"), filter, null, true).enqueueSilently();
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                } else if (id == R.id.search)
                {
                    Intent intent = new Intent(TrackBrowser.this, MusicSearchActivity.class);
                    startActivity(intent);
                }
                return true;
            }
        });
        popup.show();
    }

    /**
     * Used by both taps and long presses in selection mode. After each toggle the counter is
     * refreshed, and selection mode ends as soon as nothing is selected, so deselecting the last
     * row exits it.
     */
    private void toggleTrackSelection(int position)
    {
        trackAdapter.toggleSelection(position);
        controller.updateCounter();
        if (trackAdapter.isSelectionEmpty())
            controller.exitSelectionMode();
    }

    /**
     * One list load. onPreExecute empties the list on the UI thread, doInBackground picks and runs
     * the query for the current mode, and onPostExecute turns rows into MediaItems and wires up
     * the list's click handlers. The cursor is handed over through resultCursor, not through the
     * return value, which is always null.
     */
    private class SongListTask extends AsyncTask<Object, Object, Cursor>
    {
        private ListView listView;

        /**
         * Written only in doInBackground and read in onPostExecute. Every query lists its columns
         * in the order path, title, artist, duration, id.
         */
        Cursor resultCursor;
        /**
         * Paths of hidden tracks, collected only in genre mode. Genre rows come from MediaStore,
         * so they can't be filtered on the Audios visibility column in SQL.
         */
        private ArrayList<String> hiddenPaths = new ArrayList<>();

        private SongListTask(ListView listView)
        {
            this.listView = listView;
        }

        /**
         * Turns the saved sort key into an ORDER BY clause. User playlists and genres query
         * MediaStore, so their keys map to MediaStore column names. Other modes query the Audios
         * table, and the key passes through with date and title rewritten. Example: the key date
         * gives date_added DESC for a genre but date DESC for an album.
         */
        private String buildSortOrder()
        {
            String sortBy = PreferenceManager.getDefaultSharedPreferences(context).getString(getString(R.string._prefs_key_ado_sortBy), "title");
            int sortIndex;
            // The dx playlists are left out here because their queries ignore this value and use
            // fixed orders.
            if (mode == TrackBrowser.ListMode.playlist && !filter.equals("dx_recently_added") && !filter.equals("dx_most_played") && !filter.equals("dx_recently_played"))
            {
                switch (sortBy)
                {
                    case "title":
                        sortIndex = 0;
                        break;
                    case "date":
                        sortIndex = 1;
                        break;
                    case "size":
                        sortIndex = 2;
                        break;
                    case "duration":
                        sortIndex = 3;
                        break;
                    default:
                        sortIndex = -1;
                }
                switch (sortIndex)
                {
                    case 0:
                        sortBy = "title COLLATE NOCASE ASC";
                        break;
                    case 1:
                        sortBy = "date_added DESC";
                        break;
                    case 2:
                        // Size and duration sort ascending, since no direction is appended.
                        sortBy = MediaStore.Audio.Media.SIZE;
                        break;
                    case 3:
                        sortBy = MediaStore.Audio.Media.DURATION;
                        break;
                    default:
                        sortBy = "title COLLATE NOCASE ASC";
                }
            } else if (mode == TrackBrowser.ListMode.genre)
            {
                switch (sortBy)
                {
                    case "title":
                        sortIndex = 0;
                        break;
                    case "date":
                        sortIndex = 1;
                        break;
                    case "size":
                        sortIndex = 2;
                        break;
                    case "duration":
                        sortIndex = 3;
                        break;
                    default:
                        sortIndex = -1;
                }
                switch (sortIndex)
                {
                    case 0:
                        sortBy = "title COLLATE NOCASE ASC";
                        break;
                    case 1:
                        sortBy = "date_added DESC";
                        break;
                    case 2:
                        sortBy = MediaStore.Audio.Media.SIZE;
                        break;
                    case 3:
                        sortBy = MediaStore.Audio.Media.DURATION;
                        break;
                    default:
                        sortBy = "title COLLATE NOCASE ASC";
                }
            }
            // Every mode reaches this step. The mapped MediaStore clauses never equal date or
            // title, so they pass through unchanged. size and duration stay bare column names for
            // the Audios table.
            if (sortBy.equals("date")) sortBy = "date DESC";
            else if (sortBy.equals("title")) sortBy = "title COLLATE NOCASE ASC";
            return sortBy;
        }

        /**
         * Fills hiddenPaths with the paths whose visibility is 1, the same rows that removed mode
         * lists.
         */
        private void loadHiddenPaths()
        {
            if (db == null)
            {
                hiddenPaths = null;
                return;
            }
            // Called only from doInBackground in genre mode, so it runs on the background thread.
            Cursor cursor = db.query("Audios", new String[]{"path"}, "visibility =? ", new String[]{"1"}, null, null, null);

            // The cursor is closed on both branches. An empty result leaves hiddenPaths empty, so
            // every genre member is shown.
            if (cursor != null && cursor.getCount() != 0)
            {
                for (int i = 0; i < cursor.getCount(); i++)
                {
                    cursor.moveToPosition(i);
                    hiddenPaths.add(cursor.getString(0));
                }
                cursor.close();
            } else if (cursor != null)
            {
                cursor.close();
            }
        }

        @Override
        protected void onPostExecute(Cursor a)
        {
            super.onPostExecute(a);
            // Rows are copied in cursor order, which keeps tracks in the order chosen in
            // doInBackground.
            if (resultCursor != null && resultCursor.getCount() != 0)
            {
                for (int i = 0; i < resultCursor.getCount(); i++)
                {
                    resultCursor.moveToPosition(i);
                    // Indices follow the projection order path, title, artist, duration, id, so
                    // the title (index 1) is passed before the path (index 0).
                    MediaItem track = new MediaItem(resultCursor.getString(1), resultCursor.getString(0),
                            resultCursor.getString(2), resultCursor.getString(3),
                            resultCursor.getLong(4));
                    //hide hidden songs
                    if ((mode == TrackBrowser.ListMode.genre && !hiddenPaths.contains(resultCursor.getString(0))))
                    {
                        // Genre rows carry no visibility flag, so hidden tracks are dropped here
                        // by path. Every other mode already filtered visibility in SQL and keeps
                        // all rows.
                        tracks.add(track);
                    } else if (mode != TrackBrowser.ListMode.genre)
                    {
                        tracks.add(track);
                    }
                }
                resultCursor.close();
            } else if (resultCursor != null)
            {
                resultCursor.close();
            }
            // Each reload builds a new SongListTask, so this only empties this task's own list.
            hiddenPaths.clear();
            // The same adapter instance is reattached on every reload, and both click handlers are
            // replaced each time.
            trackAdapter.notifyDataSetChanged();
            listView.setAdapter(trackAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // Outside selection mode a tap plays the tapped track. Inside it, the tap
                    // toggles that row's selection.
                    if (!controller.active)
                    {
                        // The PLAY intent carries no extras, so the chosen track reaches the
                        // service only through these static fields. They must be assigned before
                        // the intent is sent.
                        AMPlayerCore.audioMode = true;
                        AMPlayerCore.stopRequested = false;
                        AMPlayerCore.currentUri = Uri.parse(tracks.get(position).getPath());
                        AMPlayerCore.currentTitle = tracks.get(position).getTitle();
                        Intent intent = new Intent(context, AMPlayerCore.class);
                        intent.setAction("com.briverel.andmovie.action.PLAY");
                        context.startService(intent);
                        // MusicUI opens only if no player existed at tap time. When a player
                        // already exists, the tap keeps the user on this list.
                        if (AMPlayerCore.mediaPlayer == null)
                        {
                            startActivity(new Intent(TrackBrowser.this, MusicUI.class));
                        }
                        // Once playback is requested, the whole current list is queued in the same
                        // mode and filter.
                        new MediaQueueManager(context, mode.toString(), filter, null, false).enqueueSilently();
                    } else
                    {
                        toggleTrackSelection(position);
                    }
                }
            });
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
            {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // A long press enters selection mode if needed and then selects the pressed
                    // row, so the first long press both starts selection and picks that row.
                    if (!controller.active)
                    {
                        controller.enterSelectionMode();
                    }
                    toggleTrackSelection(position);
                    return true;
                }
            });
        }

        @Override
        protected Cursor doInBackground(Object[] objects)
        {
            // Without a database no query runs, not even the MediaStore ones, and resultCursor
            // stays null.
            if (db == null) return null;
            hiddenPaths.clear();
            String sortBy = buildSortOrder();
            Cursor cursor;
            // Audios rows with visibility 0 are shown and rows with 1 are hidden. Every Audios
            // query except the one for removed mode filters on 0.
            if (mode == TrackBrowser.ListMode.songs)
                cursor = db.query("Audios", new String[]{"path", "title", "artist", "duration", "media_id"}, "visibility =? ", new String[]{"0"}, null, null, sortBy);
            else if (mode == TrackBrowser.ListMode.album)
                cursor = db.query("Audios", new String[]{"path", "title", "artist", "duration", "media_id"}, "visibility =? AND album =? ", new String[]{"0", filter}, null, null, sortBy);
            else if (mode == TrackBrowser.ListMode.artist)
                cursor = db.query("Audios", new String[]{"path", "title", "artist", "duration", "media_id"}, "visibility =? AND artist =? ", new String[]{"0", filter}, null, null, sortBy);
            else if (mode == TrackBrowser.ListMode.genre)
            {
                loadHiddenPaths();
                // Here the filter must be a numeric genre id, since Long.parseLong reads it. User
                // playlists below parse the filter the same way.
                Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external", Long.parseLong(filter));
                String[] mediaColumns = new String[]{MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media._ID};
                ContentResolver contentResolver = context.getContentResolver();
                cursor = contentResolver.query(uri, mediaColumns, null, null, sortBy);
            } else if (mode == TrackBrowser.ListMode.playlist)
            {
                switch (filter)
                {
                    case "dx_recently_added":
                        // Recently added ignores the sort preference and lists the newest first by
                        // the Audios date column.
                        cursor = db.query("Audios", new String[]{"path", "title", "artist", "duration", "media_id"}, "visibility =? ", new String[]{"0"}, null, null, "date DESC");
                        break;
                    case "dx_recently_played":
                        // Both played lists keep only tracks whose last_played is not 0, so after
                        // clearPlayHistory they come back empty. The two lists differ only in
                        // ordering.
                        cursor = db.query("Audios", new String[]{"path", "title", "artist", "duration", "media_id"}, "visibility =? AND last_played !=? ", new String[]{"0", "0"}, null, null, "last_played DESC");
                        break;
                    case "dx_most_played":
                        cursor = db.query("Audios", new String[]{"path", "title", "artist", "duration", "media_id"}, "visibility =? AND last_played !=? ", new String[]{"0", "0"}, null, null, "play_count DESC");
                        break;
                    default:
                        String[] mediaColumns;
                        Uri uri;
                        // The member's AUDIO_ID takes the id slot in the projection, so it lands
                        // at index 4 like media_id in the Audios queries.
                        mediaColumns = new String[]{MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Playlists.Members.AUDIO_ID};
                        uri = MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(filter));
                        ContentResolver contentResolver = context.getContentResolver();
                        cursor = contentResolver.query(uri, mediaColumns, null, null, sortBy);
                }
            } else if (mode == TrackBrowser.ListMode.folder)
                cursor = db.query("Audios", new String[]{"path", "title", "artist", "duration", "media_id"}, "visibility =? AND bucketpath =? ", new String[]{"0", filter}, null, null, sortBy);
            else if (mode == TrackBrowser.ListMode.removed)
                cursor = db.query("Audios", new String[]{"path", "title", "artist", "duration", "media_id"}, "visibility =? ", new String[]{"1"}, null, null, sortBy);
            else return null;
            // An unmatched mode, not_set included, returns before this line, leaving resultCursor
            // null and the list empty.
            resultCursor = cursor;
            return null;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Runs on the UI thread before the query, so stale rows disappear at once.
            tracks.clear();
            // The adapter is created on the first load with the tracks list and the default note
            // icon. Later loads only clear it.
            if (trackAdapter == null)
            {
                Drawable defArt = ContextCompat.getDrawable(context, R.drawable.ic_music_note_white_24dp);
                trackAdapter = new TrackAdapter(context, tracks, false, defArt);
            } else trackAdapter.clearTracks();
        }
    }

    /**
     * Zeroes play counts and last-played times for every track on a pool thread, then closes the
     * screen. The played lists it is opened from would no longer match any rows.
     */
    private void clearPlayHistory()
    {
        new DatabaseTask(this, "UPDATE Audios SET play_count = 0, last_played = 0").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        finish();
    }

    /**
     * Reads mode and filter from the launching intent, sets the title for that mode and builds the
     * selection bar. The title defaults to the filter text and is replaced for genres, playlists
     * and removed files. Album mode also starts AlbumInfoTask.
     */
    private void loadFromIntent()
    {
        String extra = getIntent().getStringExtra("mode");
        filter = getIntent().getStringExtra("filter");
        titleText.setText(filter);
        switch (extra)
        {
            case "album":
                mode = ListMode.album;
                new AlbumInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case "genre":
                titleText.setText(getIntent().getStringExtra("title"));
                mode = ListMode.genre;
                break;
            case "artist":
                mode = ListMode.artist;
                break;
            case "playlist":
                mode = ListMode.playlist;
                switch (filter)
                {
                    case "dx_recently_added":
                        titleText.setText(getString(R.string.recently_added));
                        break;
                    case "dx_recently_played":
                        titleText.setText(getString(R.string.recently_played));
                        break;
                    case "dx_most_played":
                        titleText.setText(getString(R.string.most_played));
                        break;
                    default:
                        titleText.setText(getIntent().getStringExtra("playlist_name"));
                }
                break;
            case "folder":
                mode = ListMode.folder;
                break;
            case "removed":
                mode = ListMode.removed;
                titleText.setText(getString(R.string.removedFiles));
                // Removed mode hides the menu button, so none of the popup's items are reachable
                // there.
                menuButton.setVisibility(View.INVISIBLE);
                break;
        }
        titleText.setSelected(true);
        View[] allViews = new View[]{findViewById(R.id.top_panel)};
        View actionBar = findViewById(R.id.action_bar);
        // Built after mode is set because it receives mode.toString(). Each call to
        // loadFromIntent, including the one in every onResume, assigns a new instance.
        controller = new MusicSelectionBar(context, allViews, actionBar, songsList, mode.toString(), filter);
    }

    /**
     * Re-reads the shake settings on every resume, so changed preferences take effect. When
     * detection is off, sensorManager is set to null, which skips registration here and also keeps
     * onPause from unregistering.
     */
    private void registerShakeSensor()
    {
        shakeThreshold = prefs.getInt(getString(R.string._prefs_key_shake_sensitivity), 10);
        // An existing manager is reused; otherwise one is fetched from the system.
        sensorManager = prefs.getBoolean(getString(R.string._prefs_key_shake_detection), false) ? (sensorManager == null ? (SensorManager) getSystemService(SENSOR_SERVICE) : sensorManager) : null;
        if (sensorManager != null)
        {
            sensorManager.registerListener(
                    shakeListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL
            );
        }
        // Resets the filter to a resting state. Starting both magnitudes at gravity makes the
        // first reading's delta near zero. From 0 instead, a device at rest would give a first
        // delta of about 9.8, close to the default threshold of 10.
        shakeAccel = 0;
        currentAccel = SensorManager.GRAVITY_EARTH;
        previousAccel = SensorManager.GRAVITY_EARTH;
    }

    /**
     * Sends TOGGLE when a player exists and PLAY otherwise, so the headset button can also start
     * playback when no player exists yet.
     */
    private void togglePlayback()
    {
        Intent intent = new Intent(this, AMPlayerCore.class);
        intent.setAction(AMPlayerCore.mediaPlayer != null ? "com.briverel.andmovie.action.TOGGLE" :
                "com.briverel.andmovie.action.PLAY");
        startService(intent);
    }

    /**
     * Undoes what onResume sets up, so a paused screen receives no broadcasts or sensor events.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        MyApplication.getInstance().detachArtworkViews();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playerReceiver);
        if (sensorManager != null)
        {
            sensorManager.unregisterListener(shakeListener);
        }
        // The cover is removed from its view before the bitmap is recycled, so the view never
        // draws a recycled bitmap. In album mode the loadFromIntent call in onResume starts
        // AlbumInfoTask again, which reloads the cover.
        if (albumArt != null)
        {
            mainCover.setImageBitmap(null);
            albumArt.recycle();
            albumArt = null;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        loadFromIntent();
        // Registration mirrors onPause. updatePlayerUi runs at once because player broadcasts sent
        // while paused were not received.
        MyApplication.getInstance().attachArtworkViews(this, coverSmall, bgImage);
        LocalBroadcastManager.getInstance(this).registerReceiver(playerReceiver, new IntentFilter(getString(R.string._broadcasterName)));
        updatePlayerUi();
        // The recently added list also hides the menu button; removed mode hides it in
        // loadFromIntent.
        if (filter.equals("dx_recently_added"))
        {
            menuButton.setVisibility(View.INVISIBLE);
        }
        registerShakeSensor();
    }

    /**
     * Starts a fresh task each time, since one AsyncTask instance can be executed only once.
     */
    private void reloadSongs()
    {
        new SongListTask(songsList).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Handles the player's local broadcasts: a media change refreshes the transport bar and a
     * content change reloads the list. It is registered only between onResume and onPause.
     */
    private final BroadcastReceiver playerReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String msg = intent.getStringExtra(TrackBrowser.this.getString(R.string._eventType));
            if (msg.equals(TrackBrowser.this.getString(R.string._coreEventMediaChanged)))
            {
                updatePlayerUi();
            } else if (msg.equals(TrackBrowser.this.getString(R.string._broadcastContentChanged)))
            {
                reloadSongs();
            }
        }
    };

    /**
     * Cover bitmap kept so onPause can recycle it. Only AlbumInfoTask sets it, so it is non-null
     * only in album mode.
     */
    private Bitmap albumArt;

    /**
     * While playing, shows the transport bar with a pause icon. When stopped with a prepared
     * player, shows it with a play icon. Otherwise it hides the bar when no player exists, or only
     * sets the play icon and leaves the bar's visibility as it was.
     */
    private void updatePlayerUi()
    {
        if (AMPlayerCore.mediaPlayer != null && AMPlayerCore.mediaPlayer.isPlaying())
        {
            playButton.setImageResource(R.drawable.ic_pause_circle_outline_white_36dp);
            remoteLayout.setVisibility(View.VISIBLE);
        } else if (AMPlayerCore.stopRequested && AMPlayerCore.mediaPlayer != null && AMPlayerCore.prepared)
        {
            playButton.setImageResource(R.drawable.ic_play_circle_outline_white_36dp);
            remoteLayout.setVisibility(View.VISIBLE);
        } else
        {
            if (AMPlayerCore.mediaPlayer == null)
            {
                remoteLayout.setVisibility(View.GONE);
            } else playButton.setImageResource(R.drawable.ic_play_circle_outline_white_36dp);
        }
        // Title comes from the static field set when a track is chosen.
        trackTitleText.setText(AMPlayerCore.currentTitle);
        trackTitleText.setSelected(true);
    }

    /**
     * Loads album details and cover art for album mode off the UI thread. The album id comes from
     * the intent's album_id extra, default -1. Results wait in fields until onPostExecute fills
     * the album panel.
     */
    private class AlbumInfoTask extends AsyncTask<String, Void, Bitmap>
    {
        String artist, year;
        int trackCount;

        /**
         * Opens the album art through MediaStore's albumart content URI. Any exception returns the
         * unk_album drawable instead, while a null descriptor returns null. The finally block
         * closes the descriptor whenever one was opened.
         */
        private Bitmap loadAlbumArt(long albumId)
        {
            Bitmap art = null;
            ParcelFileDescriptor fd = null;
            try
            {
                final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                final Uri uri = ContentUris.withAppendedId(sArtworkUri, albumId);
                fd = context.getContentResolver().openFileDescriptor(uri, "r");
                if (fd != null)
                {
                    FileDescriptor filed = fd.getFileDescriptor();
                    art = BitmapFactory.decodeFileDescriptor(filed);
                }
            } catch (Exception ex)
            {
                art = BitmapFactory.decodeResource(context.getResources(), R.drawable.unk_album);
            } finally
            {
                try
                {
                    if (fd != null) fd.close();
                } catch (Exception ignored)
                {
                }
            }
            return art;
        }

        @Override
        protected void onPreExecute()
        {
            // Runs on the UI thread before the query, so the album panel shows while details load.
            albumInfo.setVisibility(View.VISIBLE);
        }

        @Override
        protected Bitmap doInBackground(String[] sds)
        {
            // Both the details query and the art load happen here. The details are stored in
            // fields and read by onPostExecute on the UI thread.
            long albumId = getIntent().getLongExtra("album_id", -1);
            String[] proj = {MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Albums.FIRST_YEAR, MediaStore.Audio.Albums.NUMBER_OF_SONGS};
            ContentResolver musicResolver = context.getContentResolver();
            Cursor cursor = musicResolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, proj, "_id =? ", new String[]{String.valueOf(albumId)}, null);
            Bitmap art = loadAlbumArt(albumId);
            if (cursor != null)
            {
                // Fields are filled only on an exact single match. Otherwise artist and year stay
                // null and trackCount stays 0.
                if (cursor.getCount() == 1)
                {
                    cursor.moveToFirst();
                    trackCount = cursor.getInt(2);
                    artist = cursor.getString(0);
                    year = cursor.getString(1);
                }
                cursor.close();
            }
            return art;
        }

        @Override
        protected void onProgressUpdate(Void[] values)
        {
        }

        @Override
        protected void onPostExecute(Bitmap result)
        {
            // Kept in albumArt so onPause can detach and recycle it.
            albumArt = result;
            mainCover.setImageBitmap(result);
            // Each value is placed into its resource format string; the count is converted to text
            // first.
            artistText.setText(String.format(getString(R.string.by), artist));
            countText.setText(String.format(getString(R.string.trackCount), String.valueOf(trackCount)));
            yearText.setText(String.format(getString(R.string.releasedIn), year));
        }
    }
}
