/*
 * Shows a read-only property sheet for one video, looked up by the "path" extra of the launching
 * intent. onCreate reads that path, opens the database and fills a scrolling text view from the
 * matching Videos row. It then loads a thumbnail from the path that same row supplied. The back,
 * share and delete buttons share one click listener. Share hands the file to a system chooser, and
 * delete asks for confirmation before starting a DeleteFilesTask and closing the screen.
 */
package com.briverel.andmovie.activities_and_services;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.briverel.andmovie.R;
import com.briverel.andmovie.AlbumArtLoader;
import com.briverel.andmovie.MediaDatabaseHelper;
import com.briverel.andmovie.DeleteFilesTask;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;

public class PropertiesViewer  extends Activity{

	/**
	 * Static, so every PropertiesViewer shares this value and it outlives the instance; each
	 * onCreate overwrites it.
	 */
	static String currentPath ="";
	/**
	 * Set as a side effect of getDetailsText from column 8 of the Videos row, and stays empty when
	 * no single row matches.
	 */
	String thumbnailPath = "";
	
	ImageButton backButton, deleteButton,shareButton;
	
	MediaDatabaseHelper dbHelper;
	SQLiteDatabase database;
	
	/**
	 * Scales a byte count by powers of 1024 and rounds to two decimals: 1536 becomes 1536/1024 =
	 * 1.5, giving "1.5 KB", and 5,000,000 becomes 4.768..., giving "4.77 MB". Only a negative size
	 * reaches the final else, and it is returned unscaled with " Bytes".
	 */
	private String formatSize(double size) {
		String suffix = null;

		if (size >= 0 && size < 1024) {
			suffix = " B";
		} else if (size >= 1024 && size < 1024 * 1024) {
			size = size / 1024;
			suffix = " KB";
		} else if (size >= 1024 * 1024 && size < 1024 * 1024 * 1024) {
			size = size / (1024 * 1024);
			suffix = " MB";
		} else if (size >= 1024 * 1024 * 1024
				&& size < 1024 * 1024 * 1024 * 1024L) {
			size = size / (1024 * 1024 * 1024);
			suffix = " GB";
		} else if (size >= 1024 * 1024 * 1024 * 1024L) {
			size = size / (1024 * 1024 * 1024 * 1024L);
			suffix = " TB";
		}
		else  suffix = " Bytes";

		// Multiplying by 100, rounding and dividing by 100.0 keeps two decimal places; a whole
		// value prints as, for example, "2.0 GB" because the result is a double.
		return (Math.round(size * 100.0) / 100.0) + suffix;
	}

	/**
	 * Turns milliseconds into "mm:ss", or "hh:mm:ss" once there is at least one full hour. For
	 * example, 3,725,000 ms gives 3725 s, which becomes "01:02:05", while 65,000 ms gives "01:05".
	 * Integer division drops any sub-second remainder.
	 */
	private String formatDuration(int duration)
	{
		 long total_secs = (duration/1000);
		 String secs=Integer.toString((int)(total_secs%60));
		 // Taking the remainder modulo 3600 strips whole hours before dividing into minutes, so
		 // 3725 s yields 125/60 = 2 and not 62.
		 String mins=Integer.toString((int)((total_secs)%3600)/60);
		 long hours_long=(total_secs/3600);
		 String hours=Integer.toString((int)hours_long);
		
		 for(int i=0;i<2;i++) // Adding 0 if there is only one character
		 {
			 if(secs.length()<2) secs="0"+secs;
			 if(mins.length()<2) mins="0"+mins;
			 if(hours.length()<2) hours="0"+hours; 
		 }
		 
		 
		 // The hour part is left out entirely when it is zero.
		 String disp= (hours_long==0) ? "" : (hours+":");
		 disp+=mins+":"+secs;
		 
		 return disp;
	}
	
	/**
	 * Hands the path to an AlbumArtLoader with fade-in turned off. The loader runs on the shared
	 * thread-pool executor, so it does not queue behind other tasks on the serial default
	 * executor.
	 */
	private void loadThumbnail(ImageView mThumbView, String trackPath)
	{
		AlbumArtLoader task = new AlbumArtLoader(getApplicationContext(), null, mThumbView,true);
		task.setDataPath(trackPath);
		task.setFadeIn(false);
		
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Starts DeleteFilesTask on a one-element array and sets the static AMPlayerUI.finishRequested
	 * flag. It then closes this screen right after starting the task.
	 */
	private void deleteVideo(String path)
	{
	 String[] pathsInArr = {path};		
	 new DeleteFilesTask(pathsInArr,this).execute();
	 
	 AMPlayerUI.finishRequested = true;
	 finish();
	}
	
	/**
	 * Only the positive button deletes; Cancel has a null listener, so it only dismisses the
	 * dialog. The message ends with the full path followed by " ?".
	 */
	private void confirmDelete(final String path)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		// Title, message, icon and text of buttons
		builder.setTitle(getResources().getString(R.string.delete_dialog_title));
		
		builder.setMessage(getResources().getString(R.string.delete_dialog_msg) + path + " ?" );
		builder.setIcon(android.R.drawable.ic_menu_delete);

		builder.setNegativeButton(getResources().getString(R.string.cancel),null);
		
		builder.setPositiveButton(getResources().getString(R.string.delete),new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface arg0, int arg1) 
		{
			deleteVideo(path);	
		}	
		});
		
		builder.show();
	}
	
	/**
	 * Returns the unableToFetchData text unless the query succeeds and yields exactly one row;
	 * zero rows and duplicate rows for the path both fall back to that text.
	 */
	@SuppressWarnings("deprecation")
	private String getDetailsText(String currentPath) {
		
		String output = getString(R.string.unableToFetchData);
		
		Cursor cursor = null;
		try{

		  // A query exception is only printed, which leaves cursor null so the fallback text is
		  // returned.
		  cursor = database.rawQuery("SELECT * FROM Videos WHERE path =?;",new String[]{currentPath});

		 } catch(Exception e){ e.printStackTrace(); }

		 if (cursor!=null && cursor.getCount()==1 ) 
		 {
			cursor.moveToFirst();

			// The query uses SELECT *, so these fixed positions must match the Videos column
			// order: 1 path, 2 title, 3 size, 4 modified time, 5 duration, 6 last position, 8
			// thumbnail path, 9 width, 10 height, 14 srt path, 15 play count, 16 last played and
			// 23 hidden flag.
			thumbnailPath =  cursor.getString(8);

			String newTitle = cursor.getString(2);
			String fileSize = formatSize(cursor.getDouble(3));
			
			// last modified date
			Date date = new Date(Long.valueOf(cursor.getString(4)));

			String duration = formatDuration(cursor.getInt(5));
			String lastPos = formatDuration(cursor.getInt(6));
			String srtPath = cursor.getString(14);
			
			String playCount = cursor.getInt(15)+"";
			// A value of 0 in column 23 shows as visible, and any other value shows as hidden.
			String hidden =cursor.getInt(23) == 0 ? getString(R.string.visible) : getString(R.string.hidden);

			// The pattern "hh" combined with "a" gives 12-hour time with an AM/PM marker, in the
			// default locale.
			SimpleDateFormat sdf =  new SimpleDateFormat("MMM dd, yyyy hh:mm a");
			String formatted = sdf.format(date);
			
			String lastPlayed =  cursor.getString(16);
			// Columns 4 and 16 hold epoch milliseconds as text, so they are parsed with
			// Long.valueOf before formatting.
			Date lastPlayedDate=new Date(Long.valueOf(lastPlayed));
			String formattedDate = sdf.format(lastPlayedDate);
			
			String width=cursor.getInt(9)+"";
			String height=cursor.getInt(10)+"";

			output = getResources().getString(R.string.title)+ newTitle+"\n\n"
					+ getResources().getString(R.string.path)+ cursor.getString(1)  +"\n\n"
					+ getResources().getString(R.string.fileSize)+ fileSize  +"\n\n"
					+ getResources().getString(R.string.width)+ width +" pixels" +"\n\n"
					+ getResources().getString(R.string.height)+ height +" pixels" +"\n\n"
					+ getResources().getString(R.string.dateTaken) + formatted +"\n\n"
					+ getResources().getString(R.string.duration) + duration  +"\n\n"
					+ getResources().getString(R.string.position) + lastPos  +"\n\n"
					+ getResources().getString(R.string.srtPath) + srtPath  +"\n\n"
					+ getResources().getString(R.string.playCount) + playCount  +"\n\n"
					+ getString(R.string.visibility) + " : " +  hidden  +"\n\n"
					+ getResources().getString(R.string.lastPlayed) + formattedDate;
			
		}
		// The cursor is closed whether or not a single row matched.
		if (cursor != null) cursor.close();
		 
		 		 
		return output;
	}
	
	/**
	 * Paths starting with "content", in any case, are already content URIs and pass through
	 * unchanged. Anything else is treated as a file and exposed through FileProvider, using the
	 * package name plus ".file_provider" as the authority. If that fails, the user sees
	 * invalidPath and no chooser opens.
	 */
	private void shareVideo(String videoPath)
	{  Uri videoUri = null;
		
		if(videoPath.toLowerCase().startsWith("content")) 
			videoUri = Uri.parse(videoPath);
		else
		{
			try{
			File rawVideoPath = new File(videoPath);
			videoUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".file_provider", rawVideoPath);
			}catch(Exception e){ e.printStackTrace(); showToast(getString(R.string.invalidPath)); return; }
		}
			
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_STREAM, videoUri);
		intent.setType("video/*");

		startActivity(Intent.createChooser(intent, getResources().getString(R.string.sendTo)));
	}
	
	/**
	 * Shows msg in the app's toast_layout rather than the default toast. A new LinearLayout is
	 * passed as parent only so the root's layout parameters resolve, with attachToRoot set to
	 * false.
	 */
	private void showToast(String msg)
	{
		LayoutInflater li =(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View toastLayout =li.inflate(R.layout.toast_layout, new LinearLayout(this), false);
		
		TextView toastTxt = (TextView)toastLayout.findViewById(R.id.toast_txt);
		toastTxt.setText(msg);
		Toast	toast = new Toast(this);
		toast.setView(toastLayout);
		toast.show();	
		
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_properties_viewer);
		
		 Bundle data = getIntent().getExtras();
		 // Falls back to "unknown" when the "path" extra is absent; that matches no row, so the
		 // unableToFetchData text is shown.
		 currentPath = data.getString("path", "unknown");
		 
		 dbHelper = MediaDatabaseHelper.getInstance(this);
		 database = dbHelper.getWritableDatabase();
		 
		backButton =(ImageButton)findViewById(R.id.backButton);
		shareButton =(ImageButton)findViewById(R.id.shareButton);
		deleteButton =(ImageButton)findViewById(R.id.deleteButton);

		View.OnClickListener listener = new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// One listener serves all three buttons by comparing the clicked view against the
				// stored button references.
				if (v==backButton)
					finish();
				
				else if (v==shareButton)
					shareVideo(currentPath);
				
				else if (v==deleteButton)
					confirmDelete(currentPath);
			}
		};
				
		backButton.setOnClickListener(listener);
		shareButton.setOnClickListener(listener);
		deleteButton.setOnClickListener(listener);
	
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/FaberSansPro45reduced.otf");
		TextView prop_details= (TextView)findViewById(R.id.prop_details);
		prop_details.setTypeface(font);
		// This must run before loadThumbnail below, because getDetailsText is what sets
		// thumbnailPath.
		prop_details.setText(getDetailsText(currentPath));
		prop_details.setMovementMethod(new ScrollingMovementMethod());	
		// Hides the button bar while a finger is down on the details text and shows it again on
		// release. Returning false leaves the event to the scrolling movement method.
		prop_details.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) 
		    	{
		    	LinearLayout bg =(LinearLayout)findViewById(R.id.buttonBG);	
		        if(event.getAction()==MotionEvent.ACTION_DOWN)
		        	bg.setVisibility(View.GONE);
		        else if (event.getAction()==MotionEvent.ACTION_UP)
		        	bg.setVisibility(View.VISIBLE);
		        	
		        return false;
		    }
		});
		
		
		loadThumbnail((ImageView)findViewById(R.id.thumbview), thumbnailPath);
		
	    View decorView = getWindow().getDecorView();
		    // The immersive full-screen flags exist from KitKat on, so older versions keep the
		    // normal system bars.
		    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
          	  decorView.setSystemUiVisibility( View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION );
	
	}

}
