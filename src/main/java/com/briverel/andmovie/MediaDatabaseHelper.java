/*
 * Owns the app's SQLite schema: five tables, each unique on file path, reached through a single
 * process-wide helper. Any version change, up or down, drops every table and rebuilds it empty, so
 * stored positions, play counts and queue entries are lost. Before the drop, videos flagged hidden
 * are renamed back to visible names on disk so they show up again when the library is rebuilt, and
 * a toast explains what happened.
 */
package com.briverel.andmovie;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.MediaScannerConnection;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class MediaDatabaseHelper extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME = "AM_Database";
	/**
	 * Changing this number in either direction runs onUpgrade or onDowngrade, and both wipe all
	 * tables.
	 */
	private static final int DATABASE_VERSION = 31;
	
	private final Context context;
	
	private static MediaDatabaseHelper instance;
	
	private MediaDatabaseHelper(final Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		
		this.context = context;
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one helper. The application context
	 * is kept instead of the caller's, so an activity passed in is not retained.
	 */
	public static synchronized MediaDatabaseHelper getInstance(final Context context)
	{
		if (instance == null) instance = new MediaDatabaseHelper(context.getApplicationContext());
		
		return instance;
	}
	
	@Override
	public void onCreate(final SQLiteDatabase db)
	{
		// UNIQUE(path) ON CONFLICT IGNORE means that inserting a path that already exists is
		// silently skipped instead of failing or replacing the row. This is why the queue code
		// deletes paths before adding them again.
		String sqlCmd = "create table if not exists Videos (id integer primary key autoincrement, path text, title text, size INTEGER, date INTEGER, duration INTEGER, position INTEGER, bucketpath text, thumbnail text, width INTEGER, height INTEGER, media_id INTEGER, audio_track INTEGER, subtitle_track INTEGER, srt_path text, play_count INTEGER, last_played INTEGER, inQ INTEGER, usrWL INTEGER, usrHL INTEGER, usrWP INTEGER, usrHP INTEGER, isStream INTEGER, visibility INTEGER, def_startpoint INTEGER, UNIQUE(path) ON CONFLICT IGNORE);";
		db.execSQL(sqlCmd);
		
		sqlCmd = "create table if not exists Audios (id integer primary key autoincrement, path text, title text, album text, artist text, date INTEGER, duration INTEGER, size INTEGER, isStream INTEGER, visibility INTEGER, bucketpath text, album_id text, media_id integer, last_played INTEGER, play_count INTEGER, type INTEGER, def_startpoint INTEGER, c3 text, UNIQUE(path) ON CONFLICT IGNORE);";
		db.execSQL(sqlCmd);
		
		sqlCmd = "create table if not exists Queue ( _id integer primary key autoincrement, title text, path text, media_index integer, media_id integer, c2 text, c3 text, UNIQUE(path) ON CONFLICT IGNORE);";
		db.execSQL(sqlCmd);
		
		sqlCmd = "create table if not exists AudioBuckets (id integer primary key autoincrement, title text, path text, file_count text, c1 text, c2 text, c3 text, UNIQUE(path) ON CONFLICT IGNORE);";
		db.execSQL(sqlCmd);
		
		sqlCmd = "create table if not exists VideoBuckets (id integer primary key autoincrement, path text, title text, size INTEGER, thumbnail text, file_count INTEGER, c1 text, c2 text, c3 text, UNIQUE(path) ON CONFLICT IGNORE);";
		db.execSQL(sqlCmd);
	}
	
	// Restores the names of hidden videos before the tables are dropped and tells the user to hide them again
	private void unhideHiddenVideos(final SQLiteDatabase db)
	{
		Cursor cur = db.query("Videos", new String[] { "path" }, "visibility = ?", new String[] { "1" }, null, null, null);
		if (cur == null) return;
		
		boolean foundHiddenVideos = false;
		if (cur.getCount() != 0)
		{
			cur.moveToFirst();
			for (int i = 0; i < cur.getCount(); i++)
			{
				cur.moveToPosition(i);
				File f = new File(cur.getString(0));
				String p = cur.getString(0);
				
				// Only flagged files whose names still start with a dot are renamed. For example,
				// ".clip.mp4" becomes "clip.mp4", or "<current millis>clip.mp4" if that name is
				// taken. Both the old and the new path are scanned, so the media store drops one
				// and indexes the other.
				if (f.exists() && f.getName().startsWith("."))
				{
					String newName = f.getName();
					// replaceFirst takes a regex in which "." matches any character; it removes
					// the dot here only because the name was just checked to start with one.
					if (newName.startsWith(".")) newName = newName.replaceFirst(".", "");
					
					File newFile = new File(f.getParentFile() + File.separator + newName);
					if (newFile.exists()) newFile = new File(f.getParentFile() + File.separator + System.currentTimeMillis() + newName);
					
					if (f.renameTo(newFile))
					{
						MediaScannerConnection.scanFile(context, new String[] { p, newFile.getAbsolutePath() }, null, null);
					}
				}
			}
			// Set whenever any row is flagged hidden, even if no file was renamed.
			foundHiddenVideos = true;
		}
		cur.close();
		
		// the application context has no window for a dialog; VideoHome scans the emptied library again
		if (foundHiddenVideos) showToast(context.getString(R.string.hideAgainMsg));
	}
	
	/**
	 * Inflates the app's custom toast layout. Toast needs a thread with a Looper, so calls from
	 * onUpgrade or onDowngrade rely on the database first being opened from such a thread.
	 */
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
	
	@Override
	public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
	{
		// Must run before the drops, because it reads the Videos table that is about to disappear.
		unhideHiddenVideos(db);
		
		// Delete all existing tables...
		db.execSQL("DROP TABLE IF EXISTS Audios");
		db.execSQL("DROP TABLE IF EXISTS Videos");
		db.execSQL("DROP TABLE IF EXISTS VideoBuckets");
		db.execSQL("DROP TABLE IF EXISTS Queue");
		db.execSQL("DROP TABLE IF EXISTS AudioBuckets");
		
		// ... and recreate them
		onCreate(db);
		
		showToast(context.getResources().getString(R.string.oldVersionMsg));
	}
	
	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
	{
		unhideHiddenVideos(db);
		
		// Delete all existing tables...
		db.execSQL("DROP TABLE IF EXISTS Audios");
		db.execSQL("DROP TABLE IF EXISTS Videos");
		db.execSQL("DROP TABLE IF EXISTS VideoBuckets");
		db.execSQL("DROP TABLE IF EXISTS Queue");
		db.execSQL("DROP TABLE IF EXISTS AudioBuckets");
		
		// ... and recreate them
		onCreate(db);
		
		showToast(context.getResources().getString(R.string.upgratingMsg));
	}
}
