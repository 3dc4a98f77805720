/*
 * Shows the play queue stored in the app's SQLite "Queue" table and offers transport controls that
 * send action intents to the AMPlayerCore service instead of driving the player directly.
 * QueueListTask loads the queue rows off the UI thread and binds them to a SimpleTrackAdapter.
 * Tapping a row writes AMPlayerCore's static fields and then starts PLAY. Saving the queue as a
 * MediaStore audio playlist runs in three steps: QueueIdsTask maps queue paths to media ids, a
 * chooser dialog picks or creates a playlist, and PlaylistFiller inserts the members. onResume
 * registers a local broadcast receiver and optional shake detection, onPause removes both, and
 * updateControls reads player state from AMPlayerCore's static fields.
 */
package com.briverel.andmovie.activities_and_services;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.briverel.andmovie.DeleteFilesTask;
import com.briverel.andmovie.MediaDatabaseHelper;
import com.briverel.andmovie.MediaItem;
import com.briverel.andmovie.MyApplication;
import com.briverel.andmovie.R;
import com.briverel.andmovie.adapters.SimpleTrackAdapter;
import com.briverel.andmovie.custom_views.MyTextview;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NowPlaying extends Activity{
	
	private ImageButton saveListButton, backButton, playButton, rewindButton, forwardButton;
	private RelativeLayout remoteLayout;
	/**
	 * Holds this activity, assigned first in onCreate, and used by the dialogs, toasts and tasks
	 * below.
	 */
	private Context context;
	private MediaDatabaseHelper dbHelper;
	/**
	 * Opened writable in onCreate; the background tasks query it directly, and removeFromQueue
	 * deletes from it.
	 */
	private SQLiteDatabase database;
	private ListView songList;
	/**
	 * Holds the most recent queue load; refreshQueue cancels it before starting another, so only
	 * the newest load binds the list.
	 */
	private QueueListTask queueTask;
	private ImageView backgroundImage, coverImage;
	private SimpleTrackAdapter queueAdapter;
	private MyTextview titleView;
	
	private SensorManager sensorManager;
	/**
	 * Acceleration magnitudes in m/s² from consecutive sensor events, plus shakeLevel, a decaying
	 * sum of their changes that is compared against shakeThreshold.
	 */
	private float lastAcceleration, currentAcceleration, shakeLevel;
	/**
	 * Time in milliseconds of the last accepted shake, used for the 750 ms debounce.
	 */
	private long lastShakeTime = 0;
	private int shakeThreshold;

	/**
	 * Called from every onResume, so it rereads the threshold and the enable flag and picks up
	 * preference changes when the user returns to this screen.
	 */
	private void startShakeDetection() {

		//setup shake sensitivity level
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		shakeThreshold = prefs.getInt(getString(R.string._prefs_key_shake_sensitivity), 10);
		
		if (prefs.getBoolean(getString(R.string._prefs_key_shake_detection), false)) {
			if (sensorManager == null)
				sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		} else {
			// Clearing the manager when the feature is off means no listener is registered, and
			// onPause skips unregistering.
			sensorManager = null;
		}
		
		if (sensorManager != null)
			sensorManager.registerListener(shakeListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 
					SensorManager.SENSOR_DELAY_NORMAL);
		
		// Seeding both values with gravity makes the first reading of a device at rest give a
		// delta near zero instead of a jump of about 9.8.
		lastAcceleration = SensorManager.GRAVITY_EARTH;
		currentAcceleration = SensorManager.GRAVITY_EARTH;
		shakeLevel = 0.00f;
	}
	
	private final SensorEventListener shakeListener = new SensorEventListener() {
		
		@Override
		public void onSensorChanged(SensorEvent event) {
			
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			
			lastAcceleration = currentAcceleration;
			currentAcceleration = (float) Math.sqrt(x * x + y * y + z * z);
			
			float delta = currentAcceleration - lastAcceleration;
			// Each event keeps 90% of the previous level and adds the new change. Example: from a
			// level of 0, a reading that jumps from 9.8 to 21 gives delta 11.2 and level 11.2,
			// which is above the default threshold of 10. A still device decays back toward 0.
			shakeLevel = shakeLevel * 0.9f + delta;
			
			// A shake counts only while something is playing and at least 750 ms after the
			// previous one; it then vibrates for 25 ms and asks the service for the next track.
			if (shakeLevel > shakeThreshold && System.currentTimeMillis() - lastShakeTime > 750 && AMPlayerCore.mediaPlayer != null && AMPlayerCore.mediaPlayer.isPlaying()) {
				
				Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(25);
				
				Intent serviceIntent = new Intent(NowPlaying.this, AMPlayerCore.class);
				serviceIntent.setAction("com.briverel.andmovie.action.PLAYNEXT");
				startService(serviceIntent);
				
				lastShakeTime = System.currentTimeMillis();
			} 
		}
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			
		}
	};
	
	private void showToast(String errorMsg) {
		// inflate toast layout
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// The throwaway LinearLayout only lets the layout parameters resolve; attachToRoot is
		// false, so the view is used on its own.
		View layout = layoutInflater.inflate(R.layout.toast_layout, new LinearLayout(context), false);
		
		// set toast text
		TextView toast_txt = (TextView) layout.findViewById(R.id.toast_txt);
		toast_txt.setText(errorMsg);
		
		Toast toast = new Toast(context);
		toast.setView(layout);
		toast.show();
	}
	
	
	private void fillPlaylist(String playlistId, String playlistName, ArrayList<Long> ids) {
		new PlaylistFiller().start(playlistId, playlistName, ids);
	}
	
	/**
	 * An empty name is replaced by the current time in milliseconds. The new playlist's id is the
	 * last path segment of the inserted row's uri, and that id is then filled. The refresh flag
	 * for the audio home screen is set even when the insert returns null.
	 */
	private void createPlaylist(String playlist, ArrayList<Long> ids) {
		
		if (playlist.isEmpty()) playlist = "" + System.currentTimeMillis();
		
		//new list
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Playlists.NAME, playlist);
		values.put(MediaStore.Audio.Playlists.DATE_MODIFIED, System.currentTimeMillis());
		Uri uri = resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,values);

		if (uri != null) {
			String newplaylistId = uri.getLastPathSegment();
			new PlaylistFiller().start(newplaylistId, playlist, ids);
		}
		
		//set audio home for update
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putBoolean(context.getString(R.string._prefs_key_audioHomeRefreshRequired), true).apply();
	}
	
	/**
	 * Row 0 is "create new" and rows 1..n are the existing playlists sorted without regard to
	 * case. playlistIds is filled in the same cursor order, so adapter position p maps to
	 * playlistIds[p-1].
	 */
	private void showPlaylistChooser(final ArrayList<Long> ids) {

		//get existing audio playlist
		String[] projection = new String[] { MediaStore.Audio.Playlists.NAME, MediaStore.Audio.Playlists._ID };
		ContentResolver resolver = context.getContentResolver();
		Cursor mCursor = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, projection, null, null, "name COLLATE NOCASE ASC");

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.addToPlaylist));

		final ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.select_dialog_item);

		// Sized to the number of playlists, with a minimum of one.
		int cursorLen = mCursor == null || mCursor.getCount() == 0 ? 1 : mCursor.getCount();
		final String[] playlistIds = new String[cursorLen];

		adapter.add(context.getString(R.string.create_new_playlist));

		if (mCursor != null) {
			for (int i = 0; i < mCursor.getCount(); i++) {
				mCursor.moveToPosition(i);
				adapter.add(mCursor.getString(0));
				playlistIds[i] = mCursor.getString(1);
			}
			// The cursor is closed here because the click listener uses only the copied names and
			// ids.
			mCursor.close();
		}

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int position) {

				if(position == 0){

					showCreatePlaylistDialog(ids);

				} else {
					//get items to create playlist
					fillPlaylist(playlistIds[position-1],  adapter.getItem(position), ids);
				}
			}
		};

		builder.setAdapter(adapter, listener);
		builder.show();
	}

	/**
	 * Sends TOGGLE when a player exists and PLAY otherwise; used for the headset hook.
	 */
	private void sendPlayerToggle() {
		Intent playIntent = new Intent(NowPlaying.this, AMPlayerCore.class);
		playIntent.setAction(AMPlayerCore.mediaPlayer != null ? "com.briverel.andmovie.action.TOGGLE" : "com.briverel.andmovie.action.PLAY");
		startService(playIntent);
	}

	/**
	 * Collects the existing playlist names so a duplicate name is refused before anything is
	 * inserted.
	 */
	private void showCreatePlaylistDialog(final ArrayList<Long> ids) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.create_playlist));
		builder.setMessage(context.getString(R.string.playlist_name));

		// Set an EditText view to get user input
		final EditText input = new EditText(context);
		builder.setView(input);

		//get existing audio playlist
		String[] projection = new String[] { MediaStore.Audio.Playlists.NAME, MediaStore.Audio.Playlists._ID };
		ContentResolver resolver = getContentResolver();
		Cursor playlistsCursor = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, projection, null, null, "name COLLATE NOCASE ASC");

		final ArrayList<String> currentPlaylists = new ArrayList<>();
		if (playlistsCursor != null) {
			playlistsCursor.moveToFirst();
			for (int i = 0; i < playlistsCursor.getCount(); i++) {
				playlistsCursor.moveToPosition(i);
				currentPlaylists.add(playlistsCursor.getString(0));
			}
			playlistsCursor.close();
		}

		builder.setPositiveButton(context.getString(R.string.create_playlist), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {

				String playlist = input.getText().toString();

				// List.contains is exact and case-sensitive, so with "Rock" present an input of
				// "rock" still creates a new playlist.
				if (currentPlaylists.contains(playlist)) {
					showToast(context.getString(R.string.playlist_already_exist));
				} else {
					createPlaylist(playlist, ids);
				}
			}
		});

		builder.setNegativeButton(context.getString(R.string.cancel),null);
		builder.show();
	}

	
	
	/**
	 * start() stores the target and ids, then runs on the thread pool. onPreExecute shows a
	 * spinner that cannot be cancelled, doInBackground inserts one member per id, and
	 * onPostExecute dismisses the spinner and reports the result.
	 */
	private class PlaylistFiller extends AsyncTask<String, Void, String>{

		private ProgressDialog progressDialog;
		private ArrayList<Long> mediaIds;
		private String playlistId, playlistName;
		private int failedCount;
		
		@Override
		protected String doInBackground(String... strings) {
			
			ContentResolver resolver = context.getContentResolver();
			// Reset on every run; exceptions inside insertMember increment it.
			failedCount = 0;
			
	    	for(int i = 0; i < mediaIds.size(); i++){
	    		long mediaId = mediaIds.get(i);
	    		
	    		insertMember(resolver, (int) mediaId,  Long.valueOf(playlistId));
	    		
	    		if(mediaId == -1){
	    			failedCount++;
	    		}
	    	}
	    	
			return "Executed";
		}
		
		/**
		 * Reads count(*) of the playlist's current members and uses it as PLAY_ORDER, so each new
		 * member goes at the end. For example, with 3 members the next one gets order 3. Any
		 * exception counts as a failure, while a null cursor returns without counting one.
		 */
		private void insertMember(ContentResolver resolver, int audioId, long playListID ) {
			try {
				String[] projection = new String [] { "count(*)" };
				Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playListID);
				Cursor cursor = resolver.query(uri, projection, null, null, null);
				if (cursor == null)  return;

				cursor.moveToFirst();
				int base = cursor.getInt(0);
				cursor.close();
				
				ContentValues values = new ContentValues();
				values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base);
				values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audioId);
				resolver.insert(uri, values);

			} catch (Exception e) {
				e.printStackTrace();
				failedCount++;
			}
		}
		
		@Override
		protected void onPostExecute(String result) {
			
			if(progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			
			// The plural form and the number shown are the ids minus the failures. For example, 5
			// ids with 1 failure reports 4 added to playlistName.
			String toastText = context.getResources().getQuantityString(R.plurals.addedToPlaylist, 
					mediaIds.size() - failedCount, playlistName, mediaIds.size()- failedCount);
			showToast(toastText);
			
			// The extra error toast appears only when at least one insert failed.
			if(failedCount > 0){
				showToast(context.getString(R.string.videoPlaylistFillError));
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			//show indefinite progress dialog
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(context.getString(R.string.processing));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
		}
		
		/**
		 * The fields must be set before executing because doInBackground reads them.
		 */
		public void start(String playlistId, String playlistName, ArrayList<Long> mediaIds){
			this.playlistId = playlistId;
			this.mediaIds = mediaIds;
			this.playlistName = playlistName;
			this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	/**
	 * Maps each queue path, in media_index order, to its media_id in the Audios table. A non-empty
	 * result opens the playlist chooser.
	 */
	private class QueueIdsTask extends AsyncTask<String, Void, String> {
		
		private ArrayList<Long> mediaIds;
		private ProgressDialog progressDialog;
		
		@Override
		protected String doInBackground(String... strings) {
			
			mediaIds = new ArrayList<>();
			
			Cursor cursor = database.query("Queue", new String[]{"path"}, null, null, null, null, "media_index");
			// On a null cursor mediaIds stays empty, so onPostExecute only dismisses the spinner.
			if(cursor == null) return "";
			
			if(cursor.getCount() > 0){
				for(int j = 0; j < cursor.getCount(); j++){
					
					cursor.moveToPosition(j);
					
					Cursor audioCursor = database.query("Audios", new String[]{ "media_id" }, "path =?", 
							new String[]{cursor.getString(0)}, null, null, null);
					
					if(audioCursor != null){
						
						// Only a path with exactly one Audios row is used; paths with no match or
						// with duplicate rows are skipped.
						if(audioCursor.getCount() == 1){
							audioCursor.moveToFirst();
							mediaIds.add(audioCursor.getLong(0));
						}
						audioCursor.close();
					}
				}
			}
			cursor.close();
			return "Executed";
		}
		
		@Override
		protected void onPostExecute(String result) {
			
			if(progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			
			if(mediaIds.size() > 0){
				showPlaylistChooser(mediaIds);
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			//show indefinite progress dialog
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(context.getString(R.string.processing));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
		}
	}
	
	/**
	 * cancel(true) stops the previous task's onPostExecute from running, and its onCancelled
	 * closes the cursor instead. Called from onCreate, removeFromQueue and the content-changed
	 * broadcast.
	 */
	private void refreshQueue() {
		if (queueTask != null) {
			queueTask.cancel(true);
			queueTask = null;
		}
		queueTask = new QueueListTask();
		queueTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	
	/**
	 * Queries the queue in the background and reads and binds the rows on the UI thread. It also
	 * holds the long-press menu actions for each row.
	 */
	private class QueueListTask extends AsyncTask<String, Void, String> {

		private Cursor cursor;
		/**
		 * Shared with the adapter created in onPreExecute and cleared at the start of every load,
		 * so the adapter always shows this list.
		 */
		List<MediaItem> items = new ArrayList<>();
		/**
		 * Stays 0 when the current track is not in the queue, so the list then scrolls to the top.
		 */
		private int selectedIndex;
		
		private void showItemMenu(View v, final String path){
			
			final PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
			popupMenu.getMenuInflater().inflate(R.menu.now_playing_item_menu, popupMenu.getMenu());

			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem menuItem) {

					int id = menuItem.getItemId();

					if (id == R.id.remove) {

						removeFromQueue(path);

					} else if (id == R.id.info_tags) {

						Intent tagIntent = new Intent(NowPlaying.this, TagViewer.class);
						tagIntent.putExtra("path", path);
						startActivity(tagIntent);

					} else if (id == R.id.share) {

						//share audio
						File audioFile = new File(path);

						// Shared through the FileProvider authority packageName +
						// ".file_provider", with a read grant so the receiving app can open the
						// file.
						Uri uri = FileProvider.getUriForFile(NowPlaying.this,
								getApplicationContext().getPackageName() + ".file_provider", audioFile);

						Intent shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("audio/*");
						shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
						shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						startActivity(Intent.createChooser(shareIntent, getString(R.string.sendTo)));

					} else if (id == R.id.delete) {

						confirmDelete(path);

					}
					return true;
				}
			});
			
			popupMenu.show();
		}

		/**
		 * If the file being deleted is the current track, the service is told to skip to the next
		 * track first; then DeleteFilesTask runs on the thread pool.
		 */
		private void confirmDelete(final String path) {

			AlertDialog.Builder builder = new AlertDialog.Builder(NowPlaying.this);
			builder.setTitle(getString(R.string.delete));
			builder.setMessage(getString(R.string.singleFileDeleteConfMsg) + path);

			builder.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int i) {
					// Matches because onItemClick builds currentUri with Uri.parse(path), so its
					// string form is the queue path.
					if (AMPlayerCore.currentUri.toString().equals(path)) {
						Intent playIntent = new Intent(NowPlaying.this, AMPlayerCore.class);
						playIntent.setAction("com.briverel.andmovie.action.PLAYNEXT");
						startService(playIntent);
					}
					DeleteFilesTask deleteFilesTask = new DeleteFilesTask(new String[]{path}, NowPlaying.this);
					deleteFilesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			});

			builder.setNegativeButton(getString(R.string.cancel), null);
			builder.show();
		}

		/**
		 * Deletes every Queue row with this path on the UI thread and then reloads. On an
		 * exception the error is printed and the list is left as it was.
		 */
		private void removeFromQueue(String path){

			if (database != null) {

				try {

					database.delete("Queue", "path =?", new String[]{path});
					refreshQueue();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		@Override
		protected String doInBackground(String... mediaLocations) {
			
			if(database == null) return null;
			
			// Only the query runs off the UI thread. The cursor is kept in a field so that
			// onPostExecute can read it or onCancelled can close it.
			cursor = database.query("Queue", new String[]{"path", "title"}, null, null, null, null, "media_index");
			return "Executed";
		}
		
		@Override
		protected void onPostExecute(String result) {
			
			items.clear();
			if(cursor != null && cursor.getCount() != 0){
				
				for(int i = 0; i < cursor.getCount(); i++){
					cursor.moveToPosition(i);
					String path = cursor.getString(0);
					MediaItem item = new MediaItem(cursor.getString(1), path);
					items.add(item);

					// Marks the row of the current track; if a path appears more than once, the
					// last match wins.
					if(path.equals(AMPlayerCore.currentUri.toString())){
						selectedIndex = i;
					}
				}
				cursor.close();
			} else if (cursor != null) {
				cursor.close();
			}
			
			// The adapter is re-set and both listeners are replaced on every load; they capture
			// items, so positions always refer to the latest list.
			queueAdapter.setTracks(items);
			songList.setAdapter(queueAdapter);
			songList.setOnItemClickListener(new ListView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					
					// Sets the shared static player state before PLAY so the service plays the
					// chosen path and title, in audio mode and with any earlier stop request
					// cleared.
					AMPlayerCore.audioMode = true; AMPlayerCore.stopRequested = false;
					AMPlayerCore.currentUri = Uri.parse(items.get(position).getPath());
					AMPlayerCore.currentTitle = items.get(position).getTitle();
					
					Intent playIntent = new Intent(NowPlaying.this, AMPlayerCore.class);
					playIntent.setAction("com.briverel.andmovie.action.PLAY");
					startService(playIntent);
				}
			});

			songList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

					showItemMenu(view, items.get(position).getPath());

					return true;
				}
			});

			songList.setSelection(selectedIndex);
		}
		
		@Override
		protected void onCancelled() {
			if (cursor != null) cursor.close();
		}
		
		@Override
		protected void onPreExecute() {

			// Creates the adapter once, backed by items; later loads clear items and notify the
			// existing adapter.
			items.clear();
			
			if(queueAdapter == null){
				queueAdapter = new SimpleTrackAdapter(NowPlaying.this, items);
			} else {
				queueAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Handles four cases. Playing shows the pause icon and the remote bar. Stopped with a prepared
	 * player shows the play icon and the bar. With no player the bar is hidden. Otherwise only the
	 * icon changes. The title and the adapter are then refreshed so the row marking follows the
	 * current track.
	 */
	private void updateControls(){

		if (AMPlayerCore.mediaPlayer != null && AMPlayerCore.mediaPlayer.isPlaying()) {
			playButton.setImageResource(R.drawable.ic_pause_circle_outline_white_36dp);
			remoteLayout.setVisibility(View.VISIBLE);
		} else if (AMPlayerCore.stopRequested && AMPlayerCore.mediaPlayer != null && AMPlayerCore.prepared) {
			playButton.setImageResource(R.drawable.ic_play_circle_outline_white_36dp);
			remoteLayout.setVisibility(View.VISIBLE);
		} else if(AMPlayerCore.mediaPlayer == null){
			remoteLayout.setVisibility(View.GONE);
		} else {
			playButton.setImageResource(R.drawable.ic_play_circle_outline_white_36dp);
		}

		titleView.setText(AMPlayerCore.currentTitle);
		titleView.setSelected(true);

		if(queueAdapter != null)
			queueAdapter.notifyDataSetChanged();
	}

	/**
	 * Branches on the event-type extra: media changed refreshes the controls, kill UI closes the
	 * screen, and content changed reloads the queue. It is registered only between onResume and
	 * onPause.
	 */
	private final BroadcastReceiver playerReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String event = intent.getStringExtra(getString(R.string._eventType));

			if (event.equals(getString(R.string._coreEventMediaChanged))) {
				updateControls();
			} else if (event.equals(getString(R.string._coreEventKillUI))) {
				finish();
			} else if (event.equals(getString(R.string._broadcastContentChanged))) {
				refreshQueue();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = this;
		
		//set volume buttons
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		//setup layout
		setContentView(R.layout.activity_now_playing);

		//setup database
		dbHelper = MediaDatabaseHelper.getInstance(context);
		database = dbHelper.getWritableDatabase();
		
		backgroundImage = (ImageView) findViewById(R.id.bg_img);
		backButton = (ImageButton) findViewById(R.id.back);
		saveListButton = (ImageButton) findViewById(R.id.save_list_btn);
		songList = (ListView) findViewById(R.id.songs_list);
		rewindButton = (ImageButton) findViewById(R.id.rew);
		playButton = (ImageButton) findViewById(R.id.play);
		forwardButton = (ImageButton) findViewById(R.id.ff);
		coverImage = (ImageView) findViewById(R.id.cover_small);
		titleView = (MyTextview) findViewById(R.id.track_title);
		remoteLayout = (RelativeLayout) findViewById(R.id.remote);
		
		// One listener branches on the clicked view. Back or a tap on the remote bar closes the
		// screen. The play button always sends TOGGLE, unlike the headset hook, which goes through
		// sendPlayerToggle.
		View.OnClickListener listener = new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				if(view == backButton || view == remoteLayout){
					finish();
				} else if(view == rewindButton){
					
					Intent previousIntent = new Intent(NowPlaying.this, AMPlayerCore.class);
					previousIntent.setAction("com.briverel.andmovie.action.PLAYPREVIOUS");
					startService(previousIntent);
					
				} else if(view == forwardButton){
					
					Intent nextIntent = new Intent(NowPlaying.this, AMPlayerCore.class);
					nextIntent.setAction("com.briverel.andmovie.action.PLAYNEXT");
					startService(nextIntent);

				} else if(view == playButton){

					Intent toggleIntent = new Intent(NowPlaying.this, AMPlayerCore.class);
					toggleIntent.setAction("com.briverel.andmovie.action.TOGGLE");
					startService(toggleIntent);
				} else if(view == saveListButton){
					new QueueIdsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		};
		
		backButton.setOnClickListener(listener);
		playButton.setOnClickListener(listener);
		rewindButton.setOnClickListener(listener);
		forwardButton.setOnClickListener(listener);
		saveListButton.setOnClickListener(listener);
		remoteLayout.setOnClickListener(listener);

		// A long press on play asks the service to close its notification and consumes the event.
		playButton.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				Intent closeNotificationIntent = new Intent(NowPlaying.this, AMPlayerCore.class);
				closeNotificationIntent.setAction("com.briverel.andmovie.action.CLOSE_NOTIFICATION");
				startService(closeNotificationIntent);

				return true;
			}
		});

		//load the play queue in the background
		refreshQueue();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {

		// The headset-hook preference defaults to on. The key event is still passed to super.
		if(keyCode == KeyEvent.KEYCODE_HEADSETHOOK){

			//if respond to headset hook is enabled send toggle intent
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			if(prefs.getBoolean(getString(R.string._prefs_key_respondToHeadsetHook), true)){
				sendPlayerToggle();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Undoes everything onResume sets up: artwork views, the broadcast receiver and the shake
		// listener.
		MyApplication.getInstance().detachArtworkViews();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playerReceiver);
		if(sensorManager != null){
			sensorManager.unregisterListener(shakeListener);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Hands the cover and background image views to MyApplication so it can draw the current
		// artwork into them.
		MyApplication.getInstance().attachArtworkViews(NowPlaying.this, coverImage, backgroundImage);
		
		LocalBroadcastManager.getInstance(this).registerReceiver(playerReceiver, new IntentFilter(getString(R.string._broadcasterName)));
		
		// Refreshes the controls right away because broadcasts sent while paused were not
		// received.
		updateControls();
		startShakeDetection();
	}
}
