/*
 * Deletes a batch of files off the UI thread, removes each deleted file's rows from the app
 * database, and shows a blocking progress dialog while it runs. onPreExecute builds the dialog
 * with its maximum set to the number of paths. doInBackground walks the paths in order, and
 * onProgressUpdate shows each name. onPostExecute sends a local content-changed broadcast and then
 * dismisses the dialog, which AsyncTask guarantees was created before the other callbacks run.
 */
package com.briverel.andmovie;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;

import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;

public class DeleteFilesTask extends AsyncTask<String, String, String>
{
	private String[] paths;
	private Context context;
	private ProgressDialog progressDialog;
	private int progress;
	private SQLiteDatabase database;
	
	public DeleteFilesTask(final String[] paths, final Context context) {
		this.paths   = paths;
		this.context = context;
		database     = MediaDatabaseHelper.getInstance(context).getReadableDatabase();
	}
	
	/**
	 * Rows are removed only when the file itself was deleted; a missing, read-only or undeletable
	 * file keeps its Videos, Audios and Queue rows.
	 */
	private void deleteFileAndRecords(final String path)
	{
		DocumentFile docFile = DocumentFile.fromFile(new File(path));
		if (docFile.exists() && docFile.canWrite() && docFile.delete())
		{
			// Let the media store notice the removed file
			MediaScannerConnection.scanFile(context, new String[] { path, "" }, null, null);
			
			try
			{
				database.delete("Videos", "path =? ", new String[] { path });
				database.delete("Audios", "path =? ", new String[] { path });
				database.delete("Queue",  "path =? ", new String[] { path });
			}
			catch (final Exception e) { e.printStackTrace(); }
		}
	}
	
	@Override
	protected String doInBackground(final String... params)
	{
		for (int i = 0; i < paths.length; i++)
		{
			// This field, not the published value, is read by onProgressUpdate on the UI thread.
			// It is zero-based, so with 3 paths the bar shows 0, 1 and 2 of 3 before the dialog
			// closes.
			progress = i;
			publishProgress(paths[i]);
			
			deleteFileAndRecords(paths[i]);
		}
		
		return "";
	}
	
	@Override
	protected void onPostExecute(String result)
	{
		super.onPostExecute(result);
		
		Intent intent = new Intent();
		intent.putExtra(context.getString(R.string._eventType), context.getString(R.string._broadcastContentChanged));
		intent.setAction(context.getString(R.string._broadcasterName));
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		
		if (progressDialog.isShowing()) progressDialog.dismiss();
	}
	
	@Override
	protected void onProgressUpdate(String... values)
	{
		super.onProgressUpdate(values[0]);
		
		progressDialog.setMessage(context.getString(R.string.deleting) + values[0]);
		progressDialog.setProgress(progress);
	}
	
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(context.getString(R.string.please_wait));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(false);
		progressDialog.setMax(paths.length);
		progressDialog.show();
	}
}
