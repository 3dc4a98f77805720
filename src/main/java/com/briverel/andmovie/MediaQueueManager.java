/*
 * Fills the Queue table from a chosen source of audio tracks, either replacing the whole queue or
 * inserting selected tracks right after the one now playing. The constructor fixes the source, an
 * optional list of paths and whether playback should start. Each public entry point sets
 * showMessage and runs an EnqueueTask on the thread pool, which reads these outer fields on its
 * background thread. The task queries the app database, or the media store for genres and user
 * playlists, writes the queue in one transaction, and can start the player service on the first
 * track.
 */
package com.briverel.andmovie;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briverel.andmovie.activities_and_services.AMPlayerCore;

import java.util.ArrayList;

public class MediaQueueManager
{
	private Context context;
	private boolean showMessage;
	/**
	 * type picks the source: songs, album, artist, genre, playlist, folder or search. filter holds
	 * the album, artist, folder path, search text, or a numeric genre or playlist id. Any other
	 * type gives no cursor, so nothing is queued.
	 */
	private String type = "", filter = "";
	private boolean playFirst;
	/**
	 * A null paths list queues the whole source; a non-null list adds only those tracks after the
	 * current one. hiddenPaths is filled only for genre queries.
	 */
	private ArrayList<String> paths, hiddenPaths;
	
	private class EnqueueTask extends AsyncTask<String, Void, String>
	{
		MediaDatabaseHelper dbHelper;
		Context context;
		SQLiteDatabase database;
		/**
		 * Counts the inserted rows; it numbers the new entries and is the figure shown in the
		 * toast.
		 */
		int count;
		
		private EnqueueTask(final Context context)
		{
			this.context = context;
			dbHelper     = MediaDatabaseHelper.getInstance(context);
			count        = 0;
			try { database = dbHelper.getWritableDatabase(); }
			catch (Exception e) { e.printStackTrace(); database = null; }
		}
		
		/**
		 * Renumbers the entries after the current track so the inserted ones fit in between. For
		 * example, with the current track at 3, later entries at 4 and 5, and two paths to add, 4
		 * and 5 become 6 and 7, and the new tracks take 4 and 5. A value of zero or less, as when
		 * the current track isn't in the queue, changes nothing.
		 */
		private void shiftQueueIndices(final int currentMaxIndex)
		{
			if (currentMaxIndex <= 0) return;
			
			Cursor shiftCur = database.query("Queue", new String[] { "path", "media_index" }, "media_index>?", new String[] { currentMaxIndex+"" }, null, null, "media_index");
			if (shiftCur == null) return;
			
			if (shiftCur.getCount() != 0)
			{
				SQLiteStatement indxSt = database.compileStatement("UPDATE Queue SET media_index =? WHERE path =? ");
				int indx = currentMaxIndex + paths.size() + 1;
				
				for (int i = 0; i < shiftCur.getCount(); i++)
				{
					shiftCur.moveToPosition(i);
					
					indxSt.bindString(1, indx+"");
					indxSt.bindString(2, shiftCur.getString(0));
					indxSt.execute();
					indxSt.clearBindings();
					
					indx++;
				}
			}
			
			shiftCur.close();
		}
		
		private void loadHiddenPaths()
		{
			if (database == null) { hiddenPaths = null; return; }
			
			Cursor allC = database.query("Audios", new String[] { "path" }, "visibility =? ", new String[] { "1" }, null, null, null);
			if (allC != null && allC.getCount() != 0)
			{
				for (int i = 0; i < allC.getCount(); i++) { allC.moveToPosition(i); hiddenPaths.add(allC.getString(0)); }
				allC.close();
			}
			else if (allC != null) allC.close();
		}
		
		/**
		 * Turns the user's audio sort preference into an ORDER BY clause. Genre and user-playlist
		 * queries go to the media store, so for those the preference is mapped to media store
		 * column names. Other sources use local Audios columns: "date" becomes "date DESC",
		 * "title" becomes a case-insensitive ascending sort, and "duration" or "size" pass through
		 * unchanged.
		 */
		private String sortOrder()
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String sO = prefs.getString(context.getString(R.string._prefs_key_ado_sortBy), "title");
			
			if (type.equals("playlist") && !(filter.equals("dx_recently_added") || filter.equals("dx_most_played") || filter.equals("dx_recently_played")))
			{
				// Media store column names
				switch (sO)
				{
					case "title":    sO = MediaStore.Audio.Media.TITLE + " COLLATE NOCASE ASC"; break;
					case "duration": sO = MediaStore.Audio.Media.DURATION; break;
					case "date":     sO = MediaStore.Audio.Media.DATE_ADDED + " DESC"; break;
					case "size":     sO = MediaStore.Audio.Media.SIZE; break;
					default:         sO = MediaStore.Audio.Media.TITLE + " COLLATE NOCASE ASC"; break;
				}
			}
			else if (type.equals("genre"))
			{
				// Media store column names
				switch (sO)
				{
					case "title":    sO = MediaStore.Audio.Media.TITLE + " COLLATE NOCASE ASC"; break;
					case "duration": sO = MediaStore.Audio.Media.DURATION; break;
					case "date":     sO = MediaStore.Audio.Media.DATE_ADDED + " DESC"; break;
					case "size":     sO = MediaStore.Audio.Media.SIZE; break;
					default:         sO = MediaStore.Audio.Media.TITLE + " COLLATE NOCASE ASC"; break;
				}
			}
			
			// Column names of the local database
			if (sO.equals("date")) sO = "date DESC";
			else if (sO.equals("title")) sO = "title COLLATE NOCASE ASC";
			
			return sO;
		}
		
		private Cursor queryTracks()
		{
			Cursor results = null;
			String sO = sortOrder();
			// When playback should start, random order replaces the preference for every query
			// that uses sO; the three fixed playlists keep their own order.
			if (playFirst) sO = " random();";
			
			// Every branch selects path, title, artist and duration in that order, because the
			// insert loop reads the path at index 0 and the title at index 1.
			if (type.equals("songs"))
			{
				results = database.query("Audios", new String[] { "path", "title", "artist", "duration" }, "visibility =? ", new String[] { "0" }, null, null, sO);
			}
			else if (type.equals("album"))
			{
				results = database.query("Audios", new String[] { "path", "title", "artist", "duration" }, "visibility =? AND album =? ", new String[] { "0", filter }, null, null, sO);
			}
			else if (type.equals("artist"))
			{
				results = database.query("Audios", new String[] { "path", "title", "artist", "duration" }, "visibility =? AND artist =? ", new String[] { "0", filter }, null, null, sO);
			}
			else if (type.equals("genre"))
			{
				// Hidden paths are loaded so they can be skipped when queueing
				loadHiddenPaths();
				// filter must be a numeric genre id here; parseLong throws on anything else.
				Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external", Long.parseLong(filter));
				String[] projection = new String[] { MediaStore.Audio.Genres.Members.DATA, MediaStore.Audio.Genres.Members.TITLE, MediaStore.Audio.Genres.Members.ARTIST, MediaStore.Audio.Genres.Members.DURATION };
				results = context.getContentResolver().query(uri, projection, null, null, sO);
			}
			else if (type.equals("playlist"))
			{
				if (filter.equals("dx_recently_added"))
				{
					results = database.query("Audios", new String[] { "path", "title", "artist", "duration" }, "visibility =? ", new String[] { "0" }, null, null, "date DESC");
				}
				else if (filter.equals("dx_recently_played"))
				{
					results = database.query("Audios", new String[] { "path", "title", "artist", "duration" }, "visibility =? AND last_played !=0 ", new String[] { "0" }, null, null, "last_played DESC");
				}
				else if (filter.equals("dx_most_played"))
				{
					results = database.query("Audios", new String[] { "path", "title", "artist", "duration" }, "visibility =? AND last_played !=0 ", new String[] { "0" }, null, null, "play_count DESC");
				}
				else
				{
					Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(filter));
					String[] projection = new String[] { MediaStore.Audio.Playlists.Members.DATA, MediaStore.Audio.Playlists.Members.TITLE, MediaStore.Audio.Playlists.Members.ARTIST, MediaStore.Audio.Playlists.Members.DURATION };
					results = context.getContentResolver().query(uri, projection, null, null, sO);
				}
			}
			else if (type.equals("folder"))
			{
				results = database.query("Audios", new String[] { "path", "title", "artist", "duration" }, "visibility =? AND bucketpath =? ", new String[] { "0", filter }, null, null, sO);
			}
			else if (type.equals("search"))
			{
				// The filter is wrapped in % so it matches anywhere in the title, artist or album.
				// Any % or _ inside it still acts as a LIKE wildcard.
				results = database.query("Audios", new String[] { "path", "title", "artist", "duration" }, "(title LIKE ? OR artist LIKE ? OR album LIKE ? ) AND visibility =? ", new String[] { "%" + filter + "%", "%" + filter + "%", "%" + filter + "%", "0" }, null, null, sO);
			}
			
			return results;
		}
		
		private void enqueueTracks()
		{
			if (database == null) return;
			
			int mIndex = 0;
			// Silent mode clears the whole queue. Message mode first removes the paths being
			// added, since the unique path rule would otherwise ignore their new rows, and then
			// reads the current track's media_index from column 3. currentUri is dereferenced in
			// this branch, so it must be set.
			if (!showMessage)
			{
				database.delete("Queue", null, null);
			}
			else
			{
				if (paths != null) for (int p = 0; p < paths.size(); p++) database.delete("Queue", "path =? ", new String[] { paths.get(p) });
				
				Cursor cur = database.rawQuery("SELECT * FROM Queue WHERE path =?;", new String[] { AMPlayerCore.currentUri.toString() });
				if (cur != null) { if (cur.getCount() == 1) { cur.moveToFirst(); mIndex = cur.getInt(3); } cur.close(); }
			}
			
			// The list may still hold paths from an earlier run of the same manager, so it is
			// emptied before the query refills it.
			hiddenPaths.clear();
			Cursor cursor = queryTracks();
			if (cursor != null)
			{
				try
				{
					// Shifting and inserting share one transaction. Any exception is printed, and
					// endTransaction in finally rolls everything back because
					// setTransactionSuccessful was never reached.
					database.beginTransaction();
					
					// Entries after the current one are shifted to make room for the inserted ones
					if (paths != null) shiftQueueIndices(mIndex);
					
					SQLiteStatement insertSt = database.compileStatement("INSERT INTO Queue(media_index, path, title) VALUES (?, ?, ?)");
					
					for (int i = 0; i < cursor.getCount(); i++)
					{
						cursor.moveToPosition(i);
						
						// Starts playback of the first track when requested
						if (i == 0 && playFirst)
						{
							AMPlayerCore.audioMode      = true;
							AMPlayerCore.stopRequested = false;
							AMPlayerCore.currentUri     = Uri.parse(cursor.getString(0));
							AMPlayerCore.currentTitle   = cursor.getString(1);
							
							Intent intent = new Intent(context, AMPlayerCore.class);
							intent.setAction("com.briverel.andmovie.action.PLAY");
							context.startService(intent);
						}
						
						// Whole list: hidden paths are skipped
						if (paths == null)
						{
							// Entries are numbered 1, 2, 3 and so on, and skipped hidden tracks
							// leave no gaps.
							if (hiddenPaths.contains(cursor.getString(0))) continue;
							count++;
							
							insertSt.bindString(1, count+"");
							insertSt.bindString(2, cursor.getString(0));
							insertSt.bindString(3, cursor.getString(1));
							insertSt.execute();
						}
						// Only the given paths, placed after the current track
						else
						{
							// Source rows that are not among the requested paths are skipped; new
							// entries are numbered from mIndex + 1.
							if (!paths.contains(cursor.getString(0))) continue;
							count++;
							
							insertSt.bindString(1, (count+mIndex)+"");
							insertSt.bindString(2, cursor.getString(0));
							insertSt.bindString(3, cursor.getString(1));
							insertSt.execute();
						}
						insertSt.clearBindings();
					}
					
					database.setTransactionSuccessful();
					
					// Empties the list that was passed to the constructor, and only after the
					// inserts succeeded.
					if (paths != null) paths.clear();
				}
				catch (final Exception e) { e.printStackTrace(); }
				finally { if (database.inTransaction()) database.endTransaction(); }
				
				cursor.close();
			}
		}
		
		@Override
		protected String doInBackground(String... params)
		{
			enqueueTracks();
			
			return "Executed";
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			try {
				if (showMessage) {
					String msgText = context.getResources().getQuantityString(R.plurals.addedToQueue, count, count);
					showToast(msgText);
				}
			}
			catch (Exception e) { e.printStackTrace(); }
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {}
		
		@Override
		protected void onPreExecute() {}
	}
	
	public MediaQueueManager(final Context context, final String type, final String filter, final ArrayList<String> paths, final boolean playFirst) {
		this.context       = context;
		this.type          = type;
		this.filter        = filter;
		this.playFirst     = playFirst;
		this.paths         = paths;
		this.hiddenPaths   = new ArrayList<>();
	}
	
	private void showToast(final String msgText)
	{
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view_toast = li.inflate(R.layout.toast_layout, new LinearLayout(context), false);
		TextView toastTxt = (TextView) view_toast.findViewById(R.id.toast_txt);
		toastTxt.setText(msgText);
		
		Toast toast = new Toast(context);
		toast.setView(view_toast);
		toast.show();
	}
	
	// Adds to the queue and shows how many tracks were added
	public void enqueueWithMessage()
	{
		showMessage = true;
		new EnqueueTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	// Replaces the queue without feedback
	public void enqueueSilently()
	{
		showMessage = false;
		new EnqueueTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
