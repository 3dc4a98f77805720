/*
 * Hosts the music library screen: a six-page ViewPager of song, album, artist, genre, playlist and
 * folder lists, a mini player bar that drives the AMPlayerCore service through intent actions, and
 * a popup menu for sorting, settings, rescans, the sleep timer and the ad-free purchase. onCreate
 * finds the views and wires the listeners, or hands off to Home and finishes when storage
 * permission is missing. onResume registers the local broadcast receiver and the shake listener
 * and may show the code lock; onPause unregisters both. Player state is read from AMPlayerCore
 * static fields. Sort order, last page, the ads flag and launch counts live in the default
 * SharedPreferences, and billing callbacks write the ads flag that the ad and menu code later
 * read.
 */
package com.briverel.andmovie.activities_and_services;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.briverel.andmovie.AudioScanner;
import com.briverel.andmovie.MediaQueueManager;
import com.briverel.andmovie.MusicSelectionBar;
import com.briverel.andmovie.MyApplication;
import com.briverel.andmovie.R;
import com.briverel.andmovie.adapters.ScreenPagerAdapter;
import com.briverel.andmovie.animation.PagerTransformer;
import com.briverel.andmovie.custom_views.DotIndicator;
import com.briverel.andmovie.custom_views.MyTextview;
import com.briverel.andmovie.library.SongListFragment;
import com.briverel.andmovie.billing.BillingHelper;
import com.briverel.andmovie.billing.Inventory;
import com.briverel.andmovie.billing.Purchase;
import com.briverel.andmovie.billing.BillingResult;

public class AudioHome extends FragmentActivity {

	private MyTextview screenTitle, trackTitle;
	private ImageButton menuButton, searchButton, movieButton, playButton, ffButton, rewButton;
	/**
	 * Static, so after each onCreate it points at the pager of the most recently created instance.
	 */
	public static ViewPager pager;
	private ScreenPagerAdapter pagerAdapter;
	private DotIndicator dotIndicator;
	private ProgressBar busyBar;
	ImageView bgImage, coverImage;
	private RelativeLayout remoteLayout;
	InterstitialAd interstitialAd;
	BillingHelper billing;
	private SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	BillingHelper.PurchaseFinishedListener purchaseListener;
	private SensorManager sensorManager;
	/**
	 * lastShakeTime limits shake skips to one per 750 ms, lastUnlockTime is stamped by a correct
	 * code, and unlockDuration is set from a preference in onResume.
	 */
	private long lastShakeTime = 0, lastUnlockTime, unlockDuration;
	private boolean unlocked;
	private int shakeSensitivity;
	/**
	 * currentAccel and previousAccel are magnitudes of the acceleration vector. shakeLevel is a
	 * decaying running sum of their differences.
	 */
	private float currentAccel, previousAccel, shakeLevel;
	/**
	 * Turns accelerometer readings into a "play next" request while music is playing.
	 */
	private final SensorEventListener shakeListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			previousAccel = currentAccel;
			// At rest the magnitude stays near gravity (about 9.81), so delta is near zero and
			// shakeLevel just shrinks by 10% per event.
			currentAccel = (float) Math.sqrt(x*x + y*y + z*z);
			float delta = currentAccel - previousAccel;
			// Example: a jump from 9.8 to 25 adds about 15.2, which is above the default
			// sensitivity of 10.
			shakeLevel = shakeLevel * 0.9f + delta;
			// shakeLevel is not reset after a skip, so only the 750 ms gap keeps one shake from
			// firing several skips while the level decays.
			if (shakeLevel > shakeSensitivity && System.currentTimeMillis() - lastShakeTime > 750){
				// Shakes are ignored unless the player exists and is actually playing.
				if (AMPlayerCore.mediaPlayer != null && AMPlayerCore.mediaPlayer.isPlaying()){
					Vibrator v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
					v.vibrate(25);
					Intent next = new Intent(AudioHome.this, AMPlayerCore.class);
					next.setAction("com.briverel.andmovie.action.PLAYNEXT");
					startService(next);
					lastShakeTime = System.currentTimeMillis();
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}
	};

	/**
	 * Dispatches on the event-type extra of local broadcasts. It is registered only between
	 * onResume and onPause, so onResume re-reads the scanning flag and player state to cover
	 * events missed while paused.
	 */
	private final BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String eventType = intent.getStringExtra(getString(R.string._eventType));
			if (eventType.equals(getString(R.string._coreEventMediaChanged))){
				updatePlayerUi();
			}else if (eventType.equals(getString(R.string._broadcastActionRefreshed))){
				// A finished refresh hides the busy bar and rebuilds the pages so the fragments
				// reload their lists.
				busyBar.setVisibility(View.GONE);
				refreshPager();
			}else if (eventType.equals(getString(R.string._broadcastContentChanged))){
				refreshPager();
			}else if (eventType.equals(getString(R.string._broadcastActionScanningAdo))) {
				busyBar.setVisibility(View.VISIBLE);
			}else if (eventType.equals(getString(R.string._broadcastActionRefreshRequired))){
				// Unlike the content-changed event, this one starts a full rescan rather than only
				// rebuilding the pager.
				refreshMedia();
			}else if (eventType.equals(getString(R.string._broadcastActionNoMedia))){
				showToast(getString(R.string.noMediaMsg));
				busyBar.setVisibility(View.GONE);
			}else if (eventType.equals(getString(R.string._broadcastMusicActionStarted))) {
				// Search and menu stay hidden from the music-action-started event until the
				// destroyed event.
				searchButton.setVisibility(View.INVISIBLE);
				menuButton.setVisibility(View.INVISIBLE);
			}else if (eventType.equals(getString(R.string._broadcastMusicActionDestroyed))) {
				searchButton.setVisibility(View.VISIBLE);
				menuButton.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * Builds the overflow menu on demand. Its checked and visible states come from preferences and
	 * the current page, and every choice is handled in the click listener below.
	 */
	private void showSortMenu(View v) {
		final PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
		popupMenu.getMenuInflater().inflate(R.menu.ado_home, popupMenu.getMenu());
		MenuItem sort = popupMenu.getMenu().findItem(R.id.action_sort);
		MenuItem sortDate = popupMenu.getMenu().findItem(R.id.sort_date);
		MenuItem sortSize = popupMenu.getMenu().findItem(R.id.sort_size);
		MenuItem sortLength = popupMenu.getMenu().findItem(R.id.sort_length);
		MenuItem sortName = popupMenu.getMenu().findItem(R.id.sort_name);
		MenuItem removeAd = popupMenu.getMenu().findItem(R.id.action_remove_ads);

		// The sort submenu is shown only on the songs page (index 0).
		if (pager.getCurrentItem() == 0) sort.setVisible(true); else sort.setVisible(false);
		// With no stored value "title" is checked. A stored value outside the four cases leaves
		// every sort item unchecked.
		String sortBy = prefs.getString(getString(R.string._prefs_key_ado_sortBy), "title");
		switch (sortBy) {
			case "title":
				sortName.setChecked(true);
				break;
			case "date":
				sortDate.setChecked(true);
				break;
			case "size":
				sortSize.setChecked(true);
				break;
			case "duration":
				sortLength.setChecked(true);
				break;
		}
		// The remove-ads entry disappears once the ads flag is false.
		if (!prefs.getBoolean(getString(R.string._prefs_key_showAds), true)) {
			removeAd.setVisible(false);
		}

		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Each sort choice saves the key and then rebuilds the pager, because the
				// fragments read the sort order when they are created.
				if (item.getItemId() == R.id.sort_date) {
					prefsEditor.putString(getString(R.string._prefs_key_ado_sortBy), "date").apply();
					refreshPager();
				} else if (item.getItemId() == R.id.sort_length) {
					prefsEditor.putString(getString(R.string._prefs_key_ado_sortBy), "duration").apply();
					refreshPager();
				} else if (item.getItemId() == R.id.sort_name) {
					prefsEditor.putString(getString(R.string._prefs_key_ado_sortBy), "title").apply();
					refreshPager();
				} else if (item.getItemId() == R.id.sort_size) {
					prefsEditor.putString(getString(R.string._prefs_key_ado_sortBy), "size").apply();
					refreshPager();
				} else if (item.getItemId() == R.id.action_settings) {
					startActivity(new Intent(AudioHome.this, Settings.class));
				} else if (item.getItemId() == R.id.about) {
					startActivity(new Intent(AudioHome.this, About.class));
				} else if (item.getItemId() == R.id.action_remove_ads) {
					purchaseAdFree();
				} else if (item.getItemId() == R.id.show_removed_files) {
					openRemovedFiles();
				} else if (item.getItemId() == R.id.refresh) {
					refreshMedia();
				} else if (item.getItemId() == R.id.timer) {
					showSleepTimer();
				} else if (item.getItemId() == R.id.action_shuffleall) {
					try {
						// Queues all songs shuffled. Any exception is only printed.
						new MediaQueueManager(AudioHome.this, "songs", "",
								null, true).enqueueSilently();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Consumes every click, including items with no branch above.
				return true;
			}
		});
		popupMenu.show();
	}

	/**
	 * Compares the entry with the stored code, or a built-in default when none is stored. On
	 * success it stamps lastUnlockTime so that authenticate skips the dialog for unlockDuration.
	 * On failure it shows a toast and returns false, and both callers then finish the activity.
	 */
	private boolean checkPassword(String entered){
		String stored = prefs.getString(getString(R.string._prefs_key_password), "1234");
		if (stored.equals(entered)){
			lastUnlockTime = System.currentTimeMillis();
			return true;
		}else{
			showToast(getString(R.string.invalid_security_code));
		}
		return false;
	}
	private void showToast(String txt){
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// The throwaway LinearLayout parent with attachToRoot false supplies layout params without
		// attaching the view anywhere.
		View layout = inflater.inflate(R.layout.toast_layout, new LinearLayout(this), false);
		// set a message
		TextView text = (TextView) layout.findViewById(R.id.toast_txt);
		text.setText(txt);
		Toast toast = new Toast(this);
		toast.setView(layout);
		toast.show();
	}
	/**
	 * Moves the dot indicator and fades in the page title. Positions 0 to 5 match the six pages;
	 * any other position updates only the dots.
	 */
	private void selectPage(int position){
		dotIndicator.setSelection(position);
		switch(position){
			case 0:
				animateTitle(getString(R.string.songs));
				break;
			case 1:
				animateTitle(getString(R.string.albums));
				break;
			case 2:
				animateTitle(getString(R.string.artists));
				break;
			case 3:
				animateTitle(getString(R.string.genres));
				break;
			case 4:
				animateTitle(getString(R.string.playlists));
				break;
			case 5:
				animateTitle(getString(R.string.folders));
				break;
		}

	}

	/**
	 * The fade-out (250 ms) hides the old title. The text is swapped in onAnimationEnd and then
	 * faded in over 400 ms, so the change is never seen mid-fade.
	 */
	private void animateTitle(final String title){

		final Animation animIn = new AlphaAnimation(0.0f, 1.0f);
		animIn.setDuration(400);
		Animation animOut = new AlphaAnimation(1.0f, 0.0f);
		animOut.setDuration(250);
		animOut.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationEnd(Animation arg0) {
				screenTitle.setText(title);
				screenTitle.startAnimation(animIn);
			}
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationStart(Animation arg0) {
			}});
		screenTitle.startAnimation(animOut);
	}
	/**
	 * Returns true at once within unlockDuration of the last correct code. Otherwise it shows the
	 * dialog and returns false without waiting. The real outcome comes in the button and editor
	 * callbacks, which finish the activity on a wrong code or on cancel. onResume ignores the
	 * return value.
	 */
	private boolean authenticate(){
		unlocked = false;
		if (System.currentTimeMillis() - lastUnlockTime < unlockDuration){
			unlocked = true;
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.authentication));
			builder.setMessage(getString(R.string.enter_security_code));
			// Set up the input
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.password_dialog, new LinearLayout(this), false);
			final EditText pwdField = (EditText) layout.findViewById(R.id.currentPwd);
			pwdField.setVisibility(View.VISIBLE);
			//if hideWarningShown is false, hint the security code
			if (!prefs.getBoolean(getString(R.string._prefs_key_hideWarningShown), false)){
				pwdField.setHint(getString(R.string.defaultSecurityCodeIs));
			}
			builder.setView(layout);
			builder.setPositiveButton(getString(R.string.done), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A correct code only closes the dialog, because the positive button dismisses
					// it by default.
					if (!checkPassword(pwdField.getText().toString())){
						finish();
					}
				}
			});
			builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			final AlertDialog dialog = builder.create();
			pwdField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// The keyboard action checks the code and then dismisses the dialog
					// explicitly, since it does not go through the button.
					if (!checkPassword(v.getText().toString())){
						finish();
					}
					dialog.dismiss();
					return true;
				}
			});
			// Non-cancelable, so back or an outside tap cannot close the dialog without one of the
			// buttons.
			dialog.setCancelable(false);
			builder.setCancelable(false);
			dialog.show();
		}
		// The logged value is false whenever the dialog was shown, even if the code entered later
		// is correct.
		MyApplication.getInstance().trackEvent(
				getString(R.string.ga_home_act),
				getString(R.string.ga_auth),
				String.valueOf(unlocked));
		return unlocked;
	}

	/**
	 * Supplies the base64 key string passed to BillingHelper in setupBilling.
	 */
	private String getPublicKey(){
		return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEApm+GKNWZe88V9H5dCo"
				+ "M0rZL9AZ09AMOjV8ObFxj0egdJKT/c4Y5KdWR71AVoGZEX9GGnfCUWQaGIOoiJ8"
				+ "DeswrxU4t2dJcANqrR3UOhniwp4N3XE7Sz9Jft9/D8bTLg9EWj+siLeyWtFq7fJ"
				+ "DyC5Zz4z0D+a3mqwcqSV+ymQXaqX4KRt+M/N4s2SbauDaoS1Pt/rPD05zvR/xS/"
				+ "+lmZiDM21EsUPySmn1nr0L/9A4yy5IX/4UgsiVgMLh5hqhmt17VLlyoxbnovZKA"
				+ "0Hr70q2ZvyAQ+d4yr2M9e4bWcBfHeBe2zKbC/zRjD1JMARK8WklPlsbMzIQ+CcE"
				+ "WUV3CJimwIDAQAB";
	}
	/**
	 * The interstitial is always created, so destroyAds can test it, but it loads only while the
	 * ads flag is true (default true). At this point the flag holds whatever the previous billing
	 * query wrote.
	 */
	private void setupAds(){
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(getString(R.string._audioUI_fullScreenAD_unitID));
		final AdRequest adRequest = new AdRequest.Builder().build();
		if (prefs.getBoolean(getString(R.string._prefs_key_showAds), true))
			interstitialAd.loadAd(adRequest);
	}

	/**
	 * The scan is built on the application context rather than this activity.
	 */
	private void refreshMedia() {
		AudioScanner audioScanner = new AudioScanner(getApplicationContext(), true);
		audioScanner.scan();
	}

	/**
	 * "Remove" and "no thanks" both mark the reminder as shown, so onBackPressed stops offering
	 * it.
	 */
	private void showRemoveAdsDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.removeAds));
		builder.setMessage(getString(R.string.removeAdsMsg));
		builder.setPositiveButton(getString(R.string.action_removeAds),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefsEditor.putBoolean(getString(R.string._prefs_key_adsReminderShown), true).apply();
						purchaseAdFree();
					}
				});
		builder.setNegativeButton(getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				prefsEditor.putBoolean(getString(R.string._prefs_key_adsReminderShown), true).apply();
			}
		});
		builder.setNeutralButton(getString(R.string.later), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//reset the launch count (to 1) so the reminder comes back after more launches
				prefsEditor.putInt(getString(R.string._prefs_key_launchCount), 1).apply();
			}
		});
		builder.show();
	}
	//colorize
	private void tintBusyBar(){
		Drawable indeterminateDrawable = busyBar.getIndeterminateDrawable();
		// SRC_IN keeps the spinner's shape and repaints every visible pixel white.
		indeterminateDrawable.setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_IN);
	}
	/**
	 * Runs on every onResume, and onPause unregisters the listener. The listener is registered
	 * only when the preference is on (default off); otherwise sensorManager is null and onPause
	 * skips it. The sensitivity defaults to 10.
	 */
	private void setupShakeDetection(){
		shakeSensitivity = prefs.getInt(getString(R.string._prefs_key_shake_sensitivity), 10);
		sensorManager = prefs.getBoolean(getString(R.string._prefs_key_shake_detection),
				false) ? (SensorManager)getSystemService(Context.SENSOR_SERVICE) : null;
		if (sensorManager != null){
			sensorManager.registerListener(shakeListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
		shakeLevel = 0;
		// Seeding both values with gravity keeps the first reading from looking like a jump of
		// about 9.8.
		currentAccel = SensorManager.GRAVITY_EARTH;
		previousAccel = SensorManager.GRAVITY_EARTH;
	}
	/**
	 * Setup and the inventory query both finish asynchronously. A successful query sets the ads
	 * flag to false only when the ad-free SKU is owned with the expected payload, and to true in
	 * every other case. A failed setup or query leaves the flag as it was.
	 */
	private void setupBilling(){
		String base64Key = getPublicKey();
		billing = new BillingHelper(this, base64Key);
		//start helper
		billing.startSetup(new BillingHelper.SetupFinishedListener() {
			@Override
			public void onSetupFinished(BillingResult result) {
				if (!result.isSuccess()){
					Log.d("DXP HOME", "Problem setting up In-app Billing: " + result);
				}else{
					billing.queryInventoryAsync(true,
							new BillingHelper.InventoryFinishedListener() {
								@Override
								public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {

									// query failed, quit.
									if (result.isFailure()) return;


									/*
									 * Check for items we own. For each purchase, check
									 * the developer payload to see if it's correct.
									 */
									if (inventory.hasPurchase("dx_player_ad_free")) {
										Purchase adFree = inventory.getPurchase("dx_player_ad_free");
										// The payload must equal the fixed string that
										// purchaseAdFree sends with the purchase.
										if (adFree.getDeveloperPayload().equals("the_future_is_awesome")){
											prefsEditor.putBoolean(getString(R.string._prefs_key_showAds), false).apply();
										}else{
											prefsEditor.putBoolean(getString(R.string._prefs_key_showAds), true).apply();
										}
									}else{
										prefsEditor.putBoolean(getString(R.string._prefs_key_showAds), true).apply();
									}

								}});
				}
			}
		});
		// Receives the result of purchaseAdFree, routed back through onActivityResult. A failure
		// shows the cancelled toast. Success turns ads off only for the ad-free SKU with a
		// matching payload; any other purchase changes nothing here.
		purchaseListener = new BillingHelper.PurchaseFinishedListener() {
			@Override
			public void onPurchaseFinished(BillingResult result, Purchase purchase) {
				// if we were disposed of in the meantime, quit.
				if (billing == null) return;
				if (result.isFailure()) {
					showToast(getString(R.string.purchaseCancelled));
					MyApplication.getInstance()
							.trackEvent(getString(R.string.ga_billing),
									getString(R.string.ga_purchase_cancelled),
									"");
				}else if (purchase.getSku().equals("dx_player_ad_free")
						&& purchase.getDeveloperPayload().equals("the_future_is_awesome")) {
					// show a thank you message
					showToast(getString(R.string.thanksForUpgrade));
					prefsEditor.putBoolean(getString(R.string._prefs_key_showAds), false).apply();
					MyApplication.getInstance()
							.trackEvent(getString(R.string.ga_billing),
									getString(R.string.ga_purchaseOK),
									"");
				}
			}
		};
	}
	/**
	 * Checked on every onResume. It needs a launch count of at least 5 and the shown flag still
	 * false.
	 */
	private void showAudoManPromo(){
		if (prefs.getInt(getString(R.string._prefs_key_launchCount), 0) < 5) return;

		if (!prefs.getBoolean(getString(R.string._prefs_key_AudoManMsgShown), false)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.audoman_msg));
			builder.setTitle(getString(R.string.new_app_available));
			builder.setPositiveButton(getString(R.string.install), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// "Install" and "never" both set the shown flag, so the promo stops for good.
					prefsEditor.putBoolean(getString(R.string._prefs_key_AudoManMsgShown), true).apply();
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.musicapp")));
					}catch (ActivityNotFoundException anf){
						// Reached when no installed app can open the store link.
						showToast(getString(R.string.playstore_not_found));
					}
				}
			});
			builder.setNegativeButton(getString(R.string.never), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					prefsEditor.putBoolean(getString(R.string._prefs_key_AudoManMsgShown), true).apply();
				}
			});
			builder.setNeutralButton(getString(R.string.remind_later), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// "Remind later" resets the count to 0, so five more counted launches are
					// needed before the promo returns.
					prefsEditor.putInt(getString(R.string._prefs_key_launchCount), 0).apply();
				}
			});
			builder.show();
		}
	}
	/**
	 * Called from onDestroy. It shows the interstitial only if ads are on and loading has already
	 * finished, and records that moment under _lastAdShownTime.
	 */
	private void destroyAds(){
		if (this.interstitialAd == null) return;
		if (prefs.getBoolean(getString(R.string._prefs_key_showAds), true)){
			if (interstitialAd.isLoaded()){
				interstitialAd.show();
				prefsEditor.putLong(getString(R.string._lastAdShownTime), System.currentTimeMillis()).apply();
			}
		}
	}
	private void openRemovedFiles(){
		// TrackBrowser is opened in "removed" mode with an empty filter.
		Intent myIntent = new Intent(AudioHome.this, TrackBrowser.class);
		myIntent.putExtra("mode", "removed");
		myIntent.putExtra("filter", "");
		startActivity(myIntent);
	}
	/**
	 * The sleep timer state lives in AMPlayerCore statics, and this dialog edits them directly,
	 * even while the seekbars are only being moved.
	 */
	private void showSleepTimer(){
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.timer_dialog, null);
		final Button enableBtn = (Button)layout.findViewById(R.id.enableBtn);
		final Button cancelBtn = (Button)layout.findViewById(R.id.cancelBtn);
		final TextView trackCondition = (TextView)layout.findViewById(R.id.sleepTrackTxt);
		final TextView timeCondition = (TextView)layout.findViewById(R.id.sleepTimeTxt);
		final TextView timerStatus = (TextView)layout.findViewById(R.id.status);
		final SeekBar timeCond = (SeekBar)layout.findViewById(R.id.time_seek);
		final SeekBar trackCond = (SeekBar)layout.findViewById(R.id.track_seek);
		int tracksLeft = 0, timeLeft = 0;
		if (AMPlayerCore.sleepTimerActive){
			//calculate time left
			timerStatus.setText(getString(R.string.timerOn));
			enableBtn.setText(getString(R.string.disable));
			//track
			if (AMPlayerCore.sleepCount != 0){
				// Example: with sleepCount 10 and playedCount 3 the track bar starts at 7.
				tracksLeft = AMPlayerCore.sleepCount - AMPlayerCore.playedCount;
			}
			if (AMPlayerCore.sleepUntil != 0){
				long diff = AMPlayerCore.sleepUntil - System.currentTimeMillis();
				// The int cast applies to diff before the division, and the +1 rounds a partial
				// minute up. Example: 150000 ms left gives 2 + 1 = 3 minutes.
				timeLeft = (int)diff/60000 + 1;
			}
		}else{
			timerStatus.setText(getString(R.string.timerOff));
			enableBtn.setText(getString(R.string.enable));
			//reset for a sane condition
			AMPlayerCore.sleepCount = 0;
			AMPlayerCore.sleepUntil = 0;
		}
		timeCondition.setText(getResources().getQuantityString(R.plurals.sleepAfterX_Time,
				timeLeft, timeLeft));
		trackCondition.setText(getResources().getQuantityString(R.plurals.sleepAfterX_Tracks,
				tracksLeft, tracksLeft));
		// The progress is set before the listeners are attached, so these initial values do not
		// rewrite sleepUntil or reset playedCount.
		trackCond.setProgress(tracksLeft);
		timeCond.setProgress(timeLeft);
		builder.setView(layout);
		final AlertDialog dialog = builder.show();
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		enableBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean turnOn = !AMPlayerCore.sleepTimerActive;
				// Turning the timer on needs at least one nonzero bar. Turning it off is always
				// allowed.
				if (turnOn &&
						(timeCond.getProgress() == 0 && trackCond.getProgress() == 0)){
					//false condition - show notification
					showToast(getString(R.string.timerFalseCondition));
					return;
				}
				AMPlayerCore.sleepTimerActive = turnOn;
				if (turnOn){
					showToast(getString(R.string.timerOn));
					timerStatus.setText(getString(R.string.timerOn));
					enableBtn.setText(getString(R.string.disable));
					AMPlayerCore.playedCount = 0;
					AMPlayerCore.sleepCount = trackCond.getProgress();
					// Example: a time bar at 15 gives now + 900000 ms. A value of 0 means there is
					// no time limit.
					AMPlayerCore.sleepUntil = timeCond.getProgress() != 0? System.currentTimeMillis()+(timeCond.getProgress()*60000) : 0;
				}else{
					// Turning the timer off leaves sleepCount and sleepUntil set. The next opening
					// of the dialog clears them, because the timer is then inactive.
					timerStatus.setText(getString(R.string.timerOff));
					enableBtn.setText(getString(R.string.enable));
				}
			}
		});
		SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (seekBar == timeCond){
					// Moving the time bar rewrites sleepUntil right away, even while the timer is
					// off. Enabling recomputes it anyway.
					AMPlayerCore.sleepUntil = progress == 0? 0 : System.currentTimeMillis()+(progress*60000);
					timeCondition.setText(getResources().getQuantityString(R.plurals.sleepAfterX_Time,
							progress, progress));
				}else if (seekBar == trackCond){
					// Moving the track bar restarts the played-track count from zero.
					AMPlayerCore.sleepCount = progress;
					AMPlayerCore.playedCount = 0;
					trackCondition.setText(getResources().getQuantityString(R.plurals.sleepAfterX_Tracks,
							progress, progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		};
		timeCond.setOnSeekBarChangeListener(seekListener);
		trackCond.setOnSeekBarChangeListener(seekListener);

	}

	/**
	 * Sends TOGGLE when a player already exists and PLAY otherwise. Only the headset hook uses it.
	 */
	private void togglePlayback(){
		Intent toggle = new Intent(AudioHome.this, AMPlayerCore.class);
		if (AMPlayerCore.mediaPlayer != null)
			toggle.setAction("com.briverel.andmovie.action.TOGGLE");
		else
			toggle.setAction("com.briverel.andmovie.action.PLAY");
		startService(toggle);
	}
	/**
	 * Request code 1539 identifies the flow when BillingHelper handles the result in
	 * onActivityResult. Any exception, including billing being null, ends up as a toast.
	 */
	private void purchaseAdFree(){
		try {
			billing.launchPurchaseFlow(
					this,
					"dx_player_ad_free",
					1539,
					purchaseListener,
					"the_future_is_awesome");
		}catch (Exception e){
			e.printStackTrace();
			showToast(e.getLocalizedMessage());
		}
	}

	/**
	 * Builds a fresh adapter each time so that every page fragment is rebuilt. The offscreen limit
	 * of 6 keeps all pages alive. The last page saved in prefs (default 0) is restored.
	 */
	private void refreshPager(){
		pager.removeAllViews();
		//try to remove fragments from manager
		if (pagerAdapter != null) pagerAdapter = null;
		pagerAdapter = new ScreenPagerAdapter(getSupportFragmentManager());
		pager.setOffscreenPageLimit(6);
		pager.setAdapter(pagerAdapter);
		int lastPage = prefs.getInt(getString(R.string._prefs_key_lastPage), 0);
		// Called explicitly because setCurrentItem to the page already shown, such as 0 on a new
		// adapter, may not fire onPageSelected.
		selectPage(lastPage);
		pager.setCurrentItem(lastPage, false);
	}
	/**
	 * Four cases. Playing shows the pause icon and the bar. A stop request on a prepared player
	 * shows the play icon and the bar. No player hides the bar. Any other state shows the play
	 * icon and leaves the bar's visibility unchanged.
	 */
	private void updatePlayerUi(){
		if (AMPlayerCore.mediaPlayer != null && AMPlayerCore.mediaPlayer.isPlaying()){
			playButton.setImageResource(R.drawable.ic_pause_circle_outline_white_36dp);
			remoteLayout.setVisibility(View.VISIBLE);
		}else if (AMPlayerCore.stopRequested && AMPlayerCore.mediaPlayer != null && AMPlayerCore.prepared){
			playButton.setImageResource(R.drawable.ic_play_circle_outline_white_36dp);
			remoteLayout.setVisibility(View.VISIBLE);
		}else if (AMPlayerCore.mediaPlayer == null){
			remoteLayout.setVisibility(View.GONE);
		}else{
			playButton.setImageResource(R.drawable.ic_play_circle_outline_white_36dp);
		}
		trackTitle.setText(AMPlayerCore.currentTitle);
		// The selected state is what lets a marquee-ellipsized TextView scroll, if the layout uses
		// one.
		trackTitle.setSelected(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
		if (!this.billing.handleActivityResult(requestCode, resultCode, data)) {
			// not handled by billing, so let the activity handle it
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		// The tag follows FragmentPagerAdapter's "android:switcher:<viewId>:<position>" naming.
		// The lookup returns null if the adapter named its fragments differently or the fragment
		// does not exist yet.
		Fragment songFragment = getSupportFragmentManager().findFragmentByTag(
				"android:switcher"+":"+ R.id.pager
						+":"+pager.getCurrentItem());
		//check if song fragment is currently in action selection state
		if (pager.getCurrentItem() == 0
				&& songFragment != null){
			MusicSelectionBar actionBar = ((SongListFragment) songFragment).actionBar;
			if (actionBar.active){
				actionBar.exitSelectionMode();
				return;
			}
			// The reminder needs ads on, more than 50 launches and no earlier answer. Other pages
			// use the same test below.
			if (prefs.getBoolean(getString(R.string._prefs_key_showAds), true)
					&& prefs.getInt(getString(R.string._prefs_key_launchCount), 0) > 50
					&& !prefs.getBoolean(getString(R.string._prefs_key_adsReminderShown), false)) {
				showRemoveAdsDialog();
				return;
			}
		//if user hasn't seen the "remove ads" alertDialog, show it here
		}else if (prefs.getBoolean(getString(R.string._prefs_key_showAds), true)
				&& prefs.getInt(getString(R.string._prefs_key_launchCount), 0) > 50
				&& !prefs.getBoolean(getString(R.string._prefs_key_adsReminderShown), false)) {
			showRemoveAdsDialog();
			return;
		}
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// prefs must exist before setupAds, which reads the ads flag.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.audio_home);
		setupAds();
		prefsEditor = prefs.edit();
		movieButton = (ImageButton) findViewById(R.id.movie_btn);
		menuButton = (ImageButton) findViewById(R.id.menu);
		bgImage = (ImageView)findViewById(R.id.bg_img);
		coverImage = (ImageView)findViewById(R.id.cover_small);
		trackTitle = (MyTextview)findViewById(R.id.track_title);
		remoteLayout = (RelativeLayout)findViewById(R.id.remote);
		rewButton = (ImageButton)findViewById(R.id.rew);
		searchButton = (ImageButton)findViewById(R.id.search_btn);
		playButton = (ImageButton)findViewById(R.id.play);
		ffButton = (ImageButton)findViewById(R.id.ff);
		pager = (ViewPager)findViewById(R.id.pager);
		busyBar = (ProgressBar)findViewById(R.id.busybar);
		screenTitle = (MyTextview) findViewById(R.id.screen_title);
		dotIndicator = (DotIndicator)findViewById(R.id.dots);
		PagerTransformer transformer = new PagerTransformer();
		pager.setPageTransformer(true, transformer);
		// Without storage permission the activity hands off to Home and returns before building
		// the pager, listeners or billing.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			//no storage permission yet: go to Home, which handles it
			startActivity(new Intent(this, Home.class));
			showToast(getString(R.string.first_run_msg));
			finish();
			return;
		}
		refreshPager();
		dotIndicator.setSelectionDrawable(ContextCompat.getDrawable(this, R.drawable.dot_bg_selected));
		dotIndicator.setDotSpacing(10);
		dotIndicator.setFadeDuration(500);
		// Six dots, matching the six titles in selectPage.
		dotIndicator.setDotCount(6);
		dotIndicator.setFadeEnabled(true);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPx) {
			}
			@Override
			public void onPageSelected(int position){
				// selectPage only updates the dots and the title. The saved position is what
				// refreshPager restores.
				selectPage(position);
				//save page position
				prefsEditor.putInt(getString(R.string._prefs_key_lastPage), position).apply();
			}
		});
		screenTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the title jumps back to the songs page.
				pager.setCurrentItem(0);
			}
		});
		// One listener serves seven views. Navigation buttons start activities, transport buttons
		// send service actions and return with nextActivity still null, and the menu button opens
		// the popup and returns early.
		View.OnClickListener ocl = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent nextActivity = null;
				if (v == movieButton){
					nextActivity = new Intent(AudioHome.this, VideoHome.class);
				}else if (v == searchButton){
					nextActivity = new Intent(AudioHome.this, MusicSearchActivity.class);
				}else if (v == menuButton){
					showSortMenu(v);
					return;
				}else if (v == rewButton){
					Intent intent = new Intent(AudioHome.this, AMPlayerCore.class);
					intent.setAction("com.briverel.andmovie.action.PLAYPREVIOUS");
					startService(intent);
				}else if (v == ffButton){
					Intent intent = new Intent(AudioHome.this, AMPlayerCore.class);
					intent.setAction("com.briverel.andmovie.action.PLAYNEXT");
					startService(intent);
				}else if (v == playButton){
					Intent intent = new Intent(AudioHome.this, AMPlayerCore.class);
					// The on-screen button always sends TOGGLE, unlike the headset path in
					// togglePlayback.
					intent.setAction("com.briverel.andmovie.action.TOGGLE");
					startService(intent);
				}else if (v == remoteLayout){
					nextActivity = new Intent(AudioHome.this, MusicUI.class);
				}
				if (nextActivity!= null) startActivity(nextActivity);
			}
		};
		searchButton.setOnClickListener(ocl);
		movieButton.setOnClickListener(ocl);
		menuButton.setOnClickListener(ocl);
		rewButton.setOnClickListener(ocl);
		playButton.setOnClickListener(ocl);
		ffButton.setOnClickListener(ocl);
		remoteLayout.setOnClickListener(ocl);
		playButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// A long press asks the service to close its notification, and returning true
				// keeps the normal click from also firing.
				Intent closeNotif = new Intent(AudioHome.this, AMPlayerCore.class);
				closeNotif.setAction("com.briverel.andmovie.action.CLOSE_NOTIFICATION");
				startService(closeNotif);
				return true;
			}
		});
		//setup billing and colorize some assets
		setupBilling();
		tintBusyBar();
	}
	@Override
	protected void onDestroy() {
        super.onDestroy();
		// Runs on every destroy, including the early permission exit, since the interstitial
		// exists by then.
		destroyAds();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The headset hook toggles playback when the preference allows it (default true), and the
		// key still goes on to super.
		if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
				&& prefs.getBoolean(getString(R.string._prefs_key_respondToHeadsetHook), true)){
			togglePlayback();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Undoes the artwork attach, receiver registration and shake listener set up in onResume.
		MyApplication.getInstance().detachArtworkViews();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.mediaReceiver);
		if (sensorManager != null){
			sensorManager.unregisterListener(shakeListener);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// Request code 100 is the storage permission. An empty grantResults array counts as a
			// denial.
			case 100:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					//show player's home page
					refreshPager();
				} else {
					showToast(getString(R.string.permissionDialogMsg));
					finish();
				}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyApplication.getInstance().attachArtworkViews(this, coverImage, bgImage);
		// The one-shot flag is cleared before rebuilding, so the rebuild happens once per request.
		if (prefs.getBoolean(getString(R.string._prefs_key_audioHomeRefreshRequired), false)){
			prefsEditor.putBoolean(getString(R.string._prefs_key_audioHomeRefreshRequired), false).apply();
			refreshPager();
		}
		//show busy banner only if scanning is ongoing
		if (AMPlayerCore.scanningAudio){
			busyBar.setVisibility(View.VISIBLE);
		}else{
			busyBar.setVisibility(View.GONE);
		}
		// Re-syncs the dots in case the page changed while the activity was away.
		dotIndicator.setSelection(pager.getCurrentItem());
		// Only local broadcasts with the _broadcasterName action reach mediaReceiver.
		LocalBroadcastManager.getInstance(this).registerReceiver(this.mediaReceiver,
				new IntentFilter(getString(R.string._broadcasterName)));
		updatePlayerUi();
		setupShakeDetection();
		//authenticate here:
		int stayUnlockedTime = Integer.parseInt(prefs.getString(getString(R.string._prefs_key_stayUnlockedTime), "1"));
		if (stayUnlockedTime == 0)
			unlockDuration = 5*60000;
		else if (stayUnlockedTime == 1)
			unlockDuration = 10*60000;
		else if (stayUnlockedTime == 2)
			unlockDuration = 30*60000;
		else if (stayUnlockedTime == 3)
			unlockDuration = 60*60000;

		// The code lock applies only when the music lock preference is on.
		if (prefs.getBoolean(getString(R.string._prefs_key_lockAppMusic), false))
			authenticate();
		showAudoManPromo();
	}

}
