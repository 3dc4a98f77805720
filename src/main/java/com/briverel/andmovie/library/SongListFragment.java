/*
 * Lists the audio rows of the Audios table whose visibility is 0, queried on a background thread
 * with a sort order taken from shared preferences. onCreateView opens the database, starts the
 * loader and builds the selection bar; the loader's onPostExecute fills the shared song list, sets
 * the adapter and attaches the click handlers. A tap starts playback through the AMPlayerCore
 * service, and a long press enters multi-select mode on the MusicSelectionBar. When nothing is
 * listed, a refresh broadcast is sent unless visibility-1 rows exist.
 */
package com.briverel.andmovie.library;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.briverel.andmovie.MediaDatabaseHelper;
import com.briverel.andmovie.MediaItem;
import com.briverel.andmovie.MediaQueueManager;
import com.briverel.andmovie.MusicSelectionBar;
import com.briverel.andmovie.R;
import com.briverel.andmovie.activities_and_services.AMPlayerCore;
import com.briverel.andmovie.activities_and_services.MusicUI;
import com.briverel.andmovie.adapters.TrackAdapter;

import java.util.ArrayList;
import java.util.List;

public class SongListFragment extends Fragment {
	/**
	 * Refilled on the main thread in onPostExecute and indexed by list position in both click
	 * handlers.
	 */
	List<MediaItem> songs = new ArrayList<>();
	Context context;
	SQLiteDatabase database;
	MediaDatabaseHelper dbHelper;
	ListView listView;
	public MusicSelectionBar actionBar;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.songs, container, false);
		listView = rootView.findViewById(R.id.all_songs_list);
		context = getContext();
		dbHelper = MediaDatabaseHelper.getInstance(context);
		try {
			database = dbHelper.getReadableDatabase();
		}
		catch (Exception e) {
			// An open failure is swallowed; with a null database the loader yields no rows and the
			// refresh broadcast is sent.
			database = null;
		}
		LoadSongsTask task = new LoadSongsTask(listView);
		// The thread-pool executor lets this load run in parallel with other AsyncTasks instead of
		// queueing behind them.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		final View actionBarView = rootView.findViewById(R.id.action_bar);
		// onPostExecute is posted to the main thread and cannot run until this method returns, so
		// actionBar is set before the listeners that read it exist.
		actionBar = new MusicSelectionBar(context, null, actionBarView, listView, "songs", "");
		return rootView;
	}

	private class LoadSongsTask extends AsyncTask<Object, Object, Cursor> {
		/**
		 * Set by doInBackground and consumed by onPostExecute; the task's own result is always
		 * null.
		 */
		Cursor cursor;
		private ListView listView;
		TrackAdapter adapter;
		private LoadSongsTask(ListView listView) {
			this.listView = listView;
		}

		/**
		 * Leaves selection mode automatically once the last selected row is deselected.
		 */
		private void toggleSelection(int itemLocationId) {
			adapter.toggleSelection(itemLocationId);
			actionBar.updateCounter();
			if (adapter.isSelectionEmpty()) {
				actionBar.exitSelectionMode();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Cursor nullCursor) {
			super.onPostExecute(nullCursor);
			songs.clear();
			if ((cursor == null) || (cursor.getCount() == 0)) {
				// Nothing to list: request a refresh when no entries with visibility 1 exist either
				Intent intent = new Intent();
				intent.putExtra(context.getString(R.string._eventType), context.getString(R.string._broadcastActionRefreshRequired));
				intent.setAction(context.getString(R.string._broadcasterName));
				if (cursor != null) {
					cursor.close();
				}
				Cursor sanityCheck = database == null ? null : database.query("Audios", new String[]{"path"}, "visibility =? ", new String[]{
						"1"}, null, null, null);
				// A null cursor here (no database) counts as having no visible rows, so the
				// broadcast is sent.
				if (sanityCheck == null) {
					LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				}
				else {
					if (sanityCheck.getCount() == 0) {
						LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
					}
					sanityCheck.close();
				}
			}
			else {
				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToPosition(i);
					// Query columns are path, title, artist, duration, media_id, so MediaItem
					// receives title, path, artist, duration, then the id as a long.
					MediaItem song = new MediaItem(cursor.getString(1), cursor.getString(0), cursor.getString(2), cursor.getString(3), cursor.getLong(4));
					songs.add(song);
				}
				cursor.close();
			}
			Drawable defaultAlbumArt = ContextCompat.getDrawable(context, R.drawable.ic_music_note_white_24dp);
			adapter = new TrackAdapter(context, songs, false, defaultAlbumArt);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Outside selection mode a tap plays the song; inside it, the tap only toggles
					// that row.
					if (!actionBar.active) {
						AMPlayerCore.audioMode = true;
						AMPlayerCore.stopRequested = false;
						AMPlayerCore.currentUri = Uri.parse(songs.get(position).getPath());
						AMPlayerCore.currentTitle = songs.get(position).getTitle();
						Intent service_intent = new Intent(SongListFragment.this.context, AMPlayerCore.class);
						service_intent.setAction("com.briverel.andmovie.action.PLAY");
						SongListFragment.this.context.startService(service_intent);
						// The player UI is opened only when no MediaPlayer exists yet.
						if (AMPlayerCore.mediaPlayer == null) {
							Intent ui_intent = new Intent(SongListFragment.this.context, MusicUI.class);
							SongListFragment.this.startActivity(ui_intent);
						}
						// Queues the whole songs list after playback of the tapped item has been
						// requested.
						MediaQueueManager manager = new MediaQueueManager(SongListFragment.this.context, "songs", "", null, false);
						manager.enqueueSilently();
					}
					else {
						toggleSelection(position);
					}
				}
			});
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					if (!actionBar.active) {
						actionBar.enterSelectionMode();
					}
					toggleSelection(position);
					// Returning true consumes the long press, so the tap handler does not also
					// fire.
					return true;
				}
			});
		}

		@Override
		protected Cursor doInBackground(Object... nullobject) {
			if (database == null) {
				return null;
			}
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			// The default is already a full ORDER BY clause and is used unchanged.
			String sortBy = sharedPref.getString(getString(R.string._prefs_key_ado_sortBy), "title COLLATE NOCASE ASC");
			if (sortBy.equals("date")) {
				// For example the stored value "date" becomes "date DESC", "title" becomes "title
				// COLLATE NOCASE ASC", and any other value is passed through as given.
				sortBy += " DESC";
			}
			else if (sortBy.equals("title")) {
				sortBy += " COLLATE NOCASE ASC";
			}
			cursor = database.query("Audios", new String[]{"path", "title", "artist", "duration", "media_id"}, "visibility =? ", new String[]{"0"}, null, null, sortBy);
			return null;
		}
	}
}
