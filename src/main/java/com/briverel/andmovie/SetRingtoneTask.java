/*
 * Copies an audio file into the Ringtones folder on external storage, registers it in the media
 * store as a ringtone, and makes it the default phone ringtone. onPreExecute checks on the UI
 * thread whether the app may write system settings and stores the result in ready. doInBackground
 * copies and installs only when ready is true, and onPostExecute reports success or failure from
 * succeeded.
 */
package com.briverel.andmovie;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SetRingtoneTask extends AsyncTask<String, Void, String>
{
	private String path;
	private Context context;
	/**
	 * Both start false. succeeded becomes true only after the ringtone is set, so not_ready, a
	 * missing source or a copy error all end in the failure toast.
	 */
	boolean succeeded, ready;
	
	public SetRingtoneTask(final String path, final Context context) {
		this.path    = path;
		ready        = false;
		this.context = context;
	}
	
	private void installRingtone(final File source)
	{
		String sourcePath = source.getAbsolutePath();
		
		// Any existing media store row for the same file is deleted first, so the insert adds one
		// fresh row flagged only as a ringtone.
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(sourcePath);
		context.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[] { sourcePath });
		
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, sourcePath);
		values.put(MediaStore.MediaColumns.TITLE, source.getName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
		values.put(MediaStore.Audio.Media.ARTIST, source.getName());
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
		values.put(MediaStore.Audio.Media.IS_ALARM, false);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		
		Uri newUri = context.getContentResolver().insert(uri, values);
		// A null URI from the insert leaves succeeded false and the default ringtone unchanged.
		if (newUri == null) return;
		RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, newUri);
		
		succeeded = true;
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
	
	@Override
	protected String doInBackground(String... params)
	{
		if (!ready) return "not_ready";
		
		// For example, a source ".../Music/tone.mp3" is copied to "<external
		// storage>/Ringtones/tone.mp3", overwriting any file with that name.
		String dstPath = Environment.getExternalStorageDirectory() + File.separator + "Ringtones";
		File dstDir = new File(dstPath);
		if (!dstDir.exists()) dstDir.mkdirs();
		
		File input  = new File(path);
		File output = new File(dstPath + File.separator + input.getName());
		
		// Failed in case of source doesn't exist...
		if (input.exists())
		{
			// Comparing canonical files skips the copy when the source already is the destination,
			// since opening the output stream would truncate the very file being read.
			try { if (!input.getCanonicalFile().equals(output.getCanonicalFile())) copyFile(input, output); }
			catch (final IOException e) { succeeded = false; return null; }
		}
		else { succeeded = false; return null; }
		
		installRingtone(output);
		return "Executed";
	}
	
	public void copyFile(final File src, final File dst) throws IOException
	{
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst))
		{
			// Copies in 1 KB chunks until read returns -1 at the end of the stream;
			// try-with-resources closes both streams even when a read or write throws.
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
		}
	}
	
	@Override
	protected void onPostExecute(String result)
	{
		showToast((succeeded) ? context.getString(R.string.done) : context.getString(R.string.operationFailed));
	}
	
	@Override
	protected void onProgressUpdate(Void... values) {}
	
	@Override
	protected void onPreExecute()
	{
		// From Android 6.0 the user must grant permission to write system settings. Without it,
		// the settings screen for this package opens and the task runs with ready set to false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(context))
		{
			ready = false;
			Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			intent.setData(Uri.parse("package:" + context.getPackageName()));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			
			showToast(context.getString(R.string.cantWriteSettings));
		}
		else ready = true;
	}
}
