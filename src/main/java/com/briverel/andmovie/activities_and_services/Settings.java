/*
 * Shows a settings menu whose three entries each open their own settings screen, and shares
 * background artwork with the application object while visible: the artwork views are attached in
 * onResume and detached in onPause.
 */
package com.briverel.andmovie.activities_and_services;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.briverel.andmovie.MyApplication;
import com.briverel.andmovie.R;

public class Settings extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		
		final View videoButton = findViewById(R.id.videoSettings);
		final View audioButton = findViewById(R.id.audioSettings);
		final View generalButton = findViewById(R.id.generalSettings);

		// One listener serves all three entries, matching the clicked view by identity against the
		// captured views; a click from any other view starts nothing.
		View.OnClickListener listener = new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				 if (v==videoButton)
                   startActivity(new Intent(Settings.this,SettingsVideo.class));
                 
				 else if (v==audioButton)
                   startActivity(new Intent(Settings.this,SettingsAudio.class));
				 
				 else if (v==generalButton)
                  startActivity(new Intent(Settings.this,SettingsGen.class));
			

			}
		};


		videoButton.setOnClickListener(listener);
		audioButton.setOnClickListener(listener);
		generalButton.setOnClickListener(listener);

	}
	
	@Override
	protected void onPause() 
	{
	 super.onPause();
	 
	 // Pairs with the attach in onResume, so each visible period starts with an attach and ends
	 // with a detach.
	 MyApplication.getInstance().detachArtworkViews();
	 
	}
	
	@Override
	protected void onResume() 
	{
	super.onResume();
	
	ImageView bgImg = (ImageView) findViewById(R.id.bg_img);
	// Only the background image is supplied; the middle argument is null.
	MyApplication.getInstance().attachArtworkViews(this,null,bgImg);
	
	}
}
