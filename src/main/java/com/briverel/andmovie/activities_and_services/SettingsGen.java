/*
 * Hosts the general preferences screen in a fragment and announces every change in the default
 * SharedPreferences with a local broadcast. The embedded GenSettingsFragment listens for that
 * broadcast while it is started. On each broadcast it rewrites the summary of the stay-unlocked
 * list from the stored index.
 */
package com.briverel.andmovie.activities_and_services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.briverel.andmovie.R;

@SuppressWarnings("deprecation")
public class SettingsGen extends PreferenceActivity
{
  SharedPreferences prefs;
  SharedPreferences.Editor prefsEditor;
  
  SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
 
 @Override
  protected void onCreate(Bundle savedInstanceState)  
  { 
	  super.onCreate(savedInstanceState);
	  if (getActionBar()!=null){
      getActionBar().setDisplayHomeAsUpEnabled(true);
	  }

      // The fragment replaces the activity's whole content view.
      getFragmentManager().beginTransaction().replace(android.R.id.content,new GenSettingsFragment()).commit();
      
      preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener()
		{ 
	          // Each change sends an intent with the _broadcasterName action and the pref-changed
	          // event type. It then replaces the stored prefs and editor with the ones passed in.
	          public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,String key) 
	          {
	        	 Intent intent = new Intent();
	      	     intent.putExtra(getString(R.string._eventType),getString(R.string._broadcastActionPrefChanged));
	      	     intent.setAction(getString(R.string._broadcasterName));
	      	     LocalBroadcastManager.getInstance(SettingsGen.this).sendBroadcast(intent);
	          
	        	  prefs = sharedPreferences;
	              prefsEditor = prefs.edit(); 
	              
	        	  if (key.equals(getString(R.string._prefs_key_shake_detection)))
	              {
	              }
	          }
	     };
		 
      // Register To Prefs Changes
      prefs = PreferenceManager.getDefaultSharedPreferences(this);
      // Paired with the unregister in onDestroy, so no change callback reaches a destroyed
      // activity.
      prefs.registerOnSharedPreferenceChangeListener(preferenceListener);
  }

  @Override
  protected void onDestroy() {
      super.onDestroy();
      prefs.unregisterOnSharedPreferenceChangeListener(preferenceListener);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
          // The up arrow, enabled in onCreate, just closes this screen.
          case android.R.id.home:
              finish();
              return true;
      }
      return super.onOptionsItemSelected(item);
  }
  
  public static class GenSettingsFragment extends PreferenceFragment 
  {
      /**
       * Refreshes the stay-unlocked summary whenever the activity broadcasts a preference change.
       */
      private final BroadcastReceiver receiver = new BroadcastReceiver() 
      {
          @Override
          public void onReceive(Context context, Intent intent) 
          {
          updateStayUnlockSummary();
          }
      };
      
      /**
       * The list stores its index as a string, defaulting to "1", which picks the summary from
       * stayUnlockItems; for example, "2" shows the third entry.
       */
      private void updateStayUnlockSummary() 
      {
        SharedPreferences sharedPrefs = getPreferenceManager().getSharedPreferences();
        ListPreference lp= (ListPreference) findPreference(getString(R.string._prefs_key_stayUnlockedTime));
        int index =Integer.parseInt(sharedPrefs.getString(getString(R.string._prefs_key_stayUnlockedTime),"1"));
        lp.setSummary(getResources().getStringArray(R.array.stayUnlockItems)[index]);
		}

  	   
  	 @Override
  	    public void onCreate(Bundle savedInstanceState) {
  	        super.onCreate(savedInstanceState);
  	        // Loading gen_settings must come before the summary update, which looks up the
  	        // stay-unlocked preference.
  	        addPreferencesFromResource(R.xml.gen_settings);
  	        updateStayUnlockSummary();
  	    }
  	 
  	 @Override
  	    public void onStart() {
  	        super.onStart();
  	        // Registration lasts from onStart to onStop, so broadcasts sent while the fragment is
  	        // stopped are not seen.
  	        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter(getString(R.string._broadcasterName)));
  	    }

  	    @Override
  	    public void onStop() {
  	        super.onStop();

  	        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
  	    }
  }

}
