/*
 * Hosts the audio preferences screen and reacts to changes in the default SharedPreferences. Every
 * change is announced with a local broadcast, which the embedded AudioSettingsFragment receives to
 * refresh its swipe-action summary. Turning shake detection on opens a sensitivity dialog, which
 * also starts listening to the accelerometer and vibrates briefly when a shake passes the
 * threshold. Turning small-audio filtering on opens a dialog for a numeric threshold. Changes that
 * arrive within 200 ms of onCreate are still broadcast but open no dialog.
 */
package com.briverel.andmovie.activities_and_services;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.briverel.andmovie.R;

@SuppressWarnings("deprecation")
public class SettingsAudio extends PreferenceActivity
{
	private SharedPreferences prefs;
	/**
	 * Created only inside the change listener, and both dialogs that write through it are opened
	 * only after that assignment.
	 */
	private SharedPreferences.Editor prefsEditor;
	
	 /**
	  * Set once in onCreate; it marks the start of the 200 ms window in which changes open no
	  * dialog.
	  */
	 private long lastChangeTime;
	 private long lastVibrateTime = 0;

	 private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
	 
	 // Shaker
	 private SensorManager sensorManager;
	 /**
	  * Read from prefs with a default of 10; the sensitivity dialog stores the seek bar progress
	  * plus 2.
	  */
	 private int shakeThreshold; // The higher, the lesser likely to shake
	 private float currentAccel;
	 private float lastAccel;
	 /**
	  * A smoothed measure of recent changes in acceleration, compared against shakeThreshold.
	  */
	 private float shakeLevel;
	
	    private final SensorEventListener shakeListener = new SensorEventListener() 
	    {
	 	// Takes the magnitude of the acceleration vector, subtracts the previous magnitude and
	 	// adds the difference to shakeLevel, which keeps 90% of its old value on each event. At
	 	// rest the magnitude stays near gravity, so delta is near 0 and shakeLevel decays toward
	 	// 0. A jolt from 9.8 to 25 adds about 15, which is above the default threshold of 10.
	 	public void onSensorChanged(SensorEvent se) 
	 	{
	 	 float x = se.values[SensorManager.DATA_X];
	 	 float y = se.values[SensorManager.DATA_Y];
	 	 float z = se.values[SensorManager.DATA_Z];
	 	 
	 	 lastAccel = currentAccel;
	 	 currentAccel = (float) Math.sqrt(x * x + y * y + z * z);
	 	 float delta = currentAccel - lastAccel;
	 	    shakeLevel = shakeLevel * 0.9f + delta;

	    // The 750 ms gap means a sustained shake buzzes for 75 ms at most about once every 750 ms,
	    // not on every sensor event.
	    if (shakeLevel > shakeThreshold && System.currentTimeMillis()-lastVibrateTime > 750)
	    	{
	        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
	        v.vibrate(75);
	        lastVibrateTime = System.currentTimeMillis();
	    	}
	    }
	    
	 	public void onAccuracyChanged(Sensor sensor, int accuracy){}
	 };
	 
	/**
	 * Loads the threshold and gets the sensor service only when the shake-detection preference is
	 * true, then registers the listener at normal rate. It then resets shakeLevel to 0 and both
	 * readings to standard gravity, so the first event yields a delta near zero instead of a jump
	 * from 0.
	 */
	private void applyShakeSettings()
	{
	    shakeThreshold = prefs.getInt(getString(R.string._prefs_key_shake_sensitivity), 10);
	    if (prefs.getBoolean(getString(R.string._prefs_key_shake_detection), false))
	    {
	        if (sensorManager == null)
	            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	    }
	    else sensorManager = null;
	    
	    if (sensorManager!=null)
	        sensorManager.registerListener(shakeListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL); 

		shakeLevel = 0.0f;
		currentAccel = SensorManager.GRAVITY_EARTH;
		lastAccel = SensorManager.GRAVITY_EARTH;
	}
	
	/**
	 * Does nothing while the activity is finishing, so no dialog opens on a closing activity. The
	 * box starts with the stored threshold, which defaults to 10000.
	 */
	private void showFilterThresholdDialog()
	{
      if (!isFinishing())
      {  
    	final EditText box;
       
    	AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(this);
        
        builder.setTitle(getString(R.string.filterSmallClips));
       	builder.setMessage(getString(R.string.filterThresholdMsg));
         
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View edt = inflater.inflate(R.layout.filter_threshold_box, null);
		
       	box = (EditText)edt.findViewById(R.id.box);
       	
       	// Get current threshold
      	int thresh=prefs.getInt(getString(R.string._prefs_key_filterThreshold),10000);
     	box.setText(String.valueOf(thresh));
     	
        builder.setView(edt); 
         
        builder.setPositiveButton(getString(R.string.set), new DialogInterface.OnClickListener(){
        public void onClick(DialogInterface dialog, int whichButton) 
        {
         try {
     	// Input that is not a whole number makes parseInt throw, and the stored value is left
     	// untouched.
     	prefsEditor.putInt(getString(R.string._prefs_key_filterThreshold), Integer.parseInt(box.getText().toString())).apply();
         } catch (NumberFormatException e) {
          // Keep the old threshold when the input is not a number
         }
        }
        });  
         
        builder.setNegativeButton(getString(R.string.cancel),null);
        builder.show();
        } 
 	}
	
	private void showShakeDialog()
	{
	      // Runs first, so the accelerometer listener is already live while the user adjusts
	      // sensitivity.
	      applyShakeSettings();
		
		 if (!isFinishing())
         {
	      AlertDialog.Builder builder;
		  builder = new AlertDialog.Builder(this);
	        
	        builder.setTitle(getString(R.string.sensitivity));
	       	builder.setMessage(getString(R.string.sensitivityMsg));
	         
	        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View seek = inflater.inflate(R.layout.shaker_dialog, null);
			
	       	final SeekBar seekBar = (SeekBar)seek.findViewById(R.id.seek);
	        // The bar works in threshold minus 2: a stored threshold of 10 shows progress 8, and
	        // progress 0 means a threshold of 2.
	        seekBar.setProgress(prefs.getInt(getString(R.string._prefs_key_shake_sensitivity), 10) - 2);
	        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
		    public void onProgressChanged(SeekBar sb, int num, boolean isTouch){}
	        public void onStartTrackingTouch(SeekBar sb) {}
	        // Updates the live threshold as soon as a drag ends, so the running listener uses it
	        // before anything is saved.
	        public void onStopTrackingTouch(SeekBar sb) {shakeThreshold=sb.getProgress()+2;}});
	         
	        builder.setView(seek); 
	     
	        builder.setPositiveButton(getString(R.string.set), new DialogInterface.OnClickListener(){
	        public void onClick(DialogInterface dialog, int whichButton) 
	        {
	     	// Only the Set button saves the value, again adding 2 to the progress.
	     	prefsEditor.putInt(getString(R.string._prefs_key_shake_sensitivity), seekBar.getProgress()+2).apply();
	        }
	        });  
	         
	        builder.setNegativeButton(getString(R.string.cancel),null);
	        builder.show();
		 }
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActionBar()!=null){
        getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        
        lastChangeTime = System.currentTimeMillis();

        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener()
		{ 
	          public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,String key) 
	          {
	        	 // The broadcast is sent first, so the fragment refreshes its summary for every
	        	 // key even when the dialog logic below returns early.
	        	 Intent intent = new Intent();
	      	     intent.putExtra(getString(R.string._eventType),getString(R.string._broadcastActionPrefChanged));
	      	     intent.setAction(getString(R.string._broadcasterName));
	      	     LocalBroadcastManager.getInstance(SettingsAudio.this).sendBroadcast(intent);
	          
	        	  prefs = sharedPreferences;
	              prefsEditor = prefs.edit(); 
	              
	              // Changes within 200 ms of onCreate stop here, after the broadcast, and open no
	              // dialog.
	              if (System.currentTimeMillis()-lastChangeTime<200) return;
	        	  
	              if (key.equals(getString(R.string._prefs_key_shake_detection)))
	              {
	                 // Switching it off stops accelerometer updates; switching it on opens the
	                 // sensitivity dialog, which registers them.
	                 if (sharedPreferences.getBoolean(getString(R.string._prefs_key_shake_detection), false))
	                	 showShakeDialog();
	                 else if (sensorManager != null)
	                	 sensorManager.unregisterListener(shakeListener);
	              }
	              
	              else if (key.equals(getString(R.string._prefs_key_filterSmallAudio))) 
	            	  if (sharedPreferences.getBoolean(getString(R.string._prefs_key_filterSmallAudio), true)) 
	            		  showFilterThresholdDialog();
	          }
	     };
		 
        // The fragment replaces the activity's whole content view.
        getFragmentManager().beginTransaction().replace(android.R.id.content,new AudioSettingsFragment()).commit();

        // Register To Prefs Changes
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Paired with the unregister in onDestroy, so no change callback reaches a destroyed
        // activity.
        prefs.registerOnSharedPreferenceChangeListener(preferenceListener);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregister Prefs Changes
        prefs.unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }
   
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onPause() {
		super.onPause();
		 // Stops accelerometer updates while the screen is paused.
		 if (sensorManager != null) 
        	sensorManager.unregisterListener(shakeListener);
	}
    
    public static class AudioSettingsFragment extends PreferenceFragment 
    {
        /**
         * Refreshes the swipe-action summary whenever the activity broadcasts a preference change.
         */
        private final BroadcastReceiver receiver = new BroadcastReceiver() 
        {
            @Override
            public void onReceive(Context context, Intent intent) 
            {
            updateSwipeSummary();
            }
        };
        
    	/**
    	 * The list stores its index as a string, defaulting to "1", into the swipe_action_items
    	 * array; for example, "0" shows the first entry as the summary.
    	 */
    	private void updateSwipeSummary() 
        {
          SharedPreferences sharedPrefs = getPreferenceManager().getSharedPreferences();
          int index =Integer.valueOf(sharedPrefs.getString(getString(R.string._prefs_key_swipe_action),"1"));
          ListPreference lp = (ListPreference) findPreference(getString(R.string._prefs_key_swipe_action));
          lp.setSummary(getResources().getStringArray(R.array.swipe_action_items)[index]);
		}
    	   
    	 @Override
    	    public void onCreate(Bundle savedInstanceState) {
    		 
    	        super.onCreate(savedInstanceState);
    	        // The preference XML must be loaded before findPreference can locate the
    	        // swipe-action entry.
    	        addPreferencesFromResource(R.xml.audio_settings);
    	        updateSwipeSummary();
    	    }
    	 
    	 @Override
    	    public void onStart() {
    	        super.onStart();
    	        // Registered in onStart and removed in onStop, so the summary refreshes only while
    	        // the fragment is started.
    	        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter(getString(R.string._broadcasterName)));
    	    }

    	    @Override
    	    public void onStop() {
    	        super.onStop();

    	        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    	    }
    }
    
}
