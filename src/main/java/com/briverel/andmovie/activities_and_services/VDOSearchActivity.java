/*
 * Lets the user search videos by title as they type, and shows results in a staggered grid whose
 * column count follows the orientation and the screen width. Each change to the text updates the
 * static query, runs searchVideos against the Videos table, swaps the new cursor into the adapter
 * and sets a colored result count. A local broadcast receiver, active only between onResume and
 * onPause, reloads the selection bar when content changes.
 */
package com.briverel.andmovie.activities_and_services;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.briverel.andmovie.MediaDatabaseHelper;
import com.briverel.andmovie.R;
import com.briverel.andmovie.SelectionActionBar;
import com.briverel.andmovie.adapters.FileListAdapter;

public class VDOSearchActivity extends Activity {

	private RecyclerView resultsView;
	private FileListAdapter resultsAdapter;
	/**
	 * Static, so it can be read without an instance; it is true only between onResume and onPause.
	 */
	public static boolean resumed = false;
	/**
	 * Set by the text watcher whenever a search returns no rows or fails.
	 */
	public static boolean noMatch = false;
	private StaggeredGridLayoutManager layoutManager;
	/**
	 * Static search text used by searchVideos; it is reset to empty in onCreate, and an empty
	 * value matches every title.
	 */
	public static String query;
	private SelectionActionBar selectionBar;
	private TextView resultCountText;

	/**
	 * Uses 2 columns in portrait and 3 in landscape, raised to the screen width in whole inches.
	 * For example, 2560 px at 320 dpi gives 8 columns, while 1080 px at 400 dpi gives 2, so the
	 * portrait count of 2 stays.
	 */
	private void updateSpanCount() {
		int spanCount = 2;
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			spanCount = 3;
		}
		DisplayMetrics displayMetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int widthInches = displayMetrics.widthPixels / (int) displayMetrics.xdpi;

		spanCount = Math.max(spanCount, widthInches);

		layoutManager.setSpanCount(spanCount);
	}

	private final BroadcastReceiver searchReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Intents without extras or without the event type throw; that is caught, leaving an
			// empty type that matches nothing.
			String eventType = "";
			try {
				eventType = intent.getExtras().get(getString(R.string._eventType)).toString();
			} catch (Exception ignored) {
			}

			if (eventType.equals(getString(R.string._broadcastContentChanged))) {
				selectionBar.reloadData();
			}
		}
	};

	/**
	 * Sorts by the stored column name. Date sorts newest first, title sorts ascending ignoring
	 * case, and size or any other value sorts ascending.
	 */
	public Cursor searchVideos() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String sortBy = prefs.getString(getString(R.string._prefs_key_vdo_sortBy), "date");
		String order = " ASC";
		if (sortBy.equals("date")) {
			order = " DESC";
		} else if (sortBy.equals("title")) {
			order = " COLLATE NOCASE ASC";
		} else if (sortBy.equals("size")) {
			order = " ASC";
		}

		SQLiteDatabase db = MediaDatabaseHelper.getInstance(this).getReadableDatabase();

		Cursor cursor = null;
		try {
			// When hidden videos are searchable, every row except visibility 2 matches; otherwise
			// only visibility 0 does. The query text is wrapped in % so it matches anywhere in the
			// title.
			if (prefs.getBoolean(getString(R.string._prefs_key_searchableHidden), false))
				cursor = db.query("Videos",
						new String[]{"path",
								"title",
								"size",
								"duration",
								"thumbnail",
								"isStream",
								"visibility"},
						"title LIKE ? AND visibility != ? ",
						new String[]{"%" + query + "%", "2"},
						null, null, sortBy + order);
			else
				cursor = db.query("Videos",
						new String[]{"path",
								"title",
								"size",
								"duration",
								"thumbnail",
								"isStream",
								"visibility"},
						"title LIKE ? AND visibility = ? ",
						new String[]{"%" + query + "%", "0"},
						null, null, sortBy + order);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The result is null if the query threw, and callers treat that as no match.
		return cursor;
	}

	@Override
	public void onBackPressed() {
		// The first back press ends an active selection; only a later press closes the screen.
		if (selectionBar.isSelectionActive()) {
			selectionBar.clearSelection();
		} else {
			finish();
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		updateSpanCount();

		super.onConfigurationChanged(newConfig);
	}

	/** Called when the activity is created */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cleared before the first searchVideos call, so the grid opens listing every visible
		// video.
		query = "";
		setContentView(R.layout.activity_search);
		// allows to control the correct stream using volume keys
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final EditText searchText = findViewById(R.id.search_txt);
		resultCountText = findViewById(R.id.search_result);
		resultsView = findViewById(R.id.recycler_view);
		resultsView.setHasFixedSize(false);
		layoutManager =
				new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
		resultsView.setLayoutManager(layoutManager);

		ImageButton backButton = findViewById(R.id.backButton);
		final ImageButton searchClear = findViewById(R.id.searchClear);

		View [] hidingViews = {
				resultCountText, searchText, backButton, searchClear
		};
		View layout = findViewById(R.id.parentSearch);

		selectionBar = new SelectionActionBar(this, hidingViews, layout);

		// The initial cursor is made before updateSpanCount, which needs layoutManager to be set.
		resultsAdapter = new FileListAdapter(searchVideos(), this, selectionBar);
		resultsView.setAdapter(resultsAdapter);

		updateSpanCount();

		resultsAdapter.setFilter(getString(R.string._search), "");

		searchClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				searchText.setText(null);
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});

		// when the text on which the search is based is changed
		searchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence search_text, int i, int i1, int i2) {
				// The filter is set before the new cursor is swapped in.
				resultsAdapter.setFilter(getString(R.string._search), search_text.toString());
				query = search_text.toString();
				Cursor cursor = searchVideos();

				// A failed query leaves the old cursor in the adapter; only the count label
				// changes.
				if (cursor == null) {
					resultCountText.setText(getString(R.string.no_match_found));
					noMatch = true;
					resultCountText.setTextColor(ContextCompat.getColor(VDOSearchActivity.this, R.color.red));
				} else if (cursor.getCount() > 0) {
					resultsAdapter.swapCursor(cursor);
					resultsView.scrollToPosition(0);
					noMatch = false;
					// A count of 1 uses the singular string, for example "1" plus the
					// single-result text.
					if (cursor.getCount() == 1)//there will be only one track
						resultCountText.setText(cursor.getCount() + getString(R.string._result_found));
					else
						resultCountText.setText(cursor.getCount() + getString(R.string.__results_found));
					resultCountText.setTextColor(ContextCompat.getColor(VDOSearchActivity.this, R.color.green));
				} else {
					resultsAdapter.swapCursor(cursor);
					noMatch = true;
					resultCountText.setText(getString(R.string.no_match_found));
					resultCountText.setTextColor(ContextCompat.getColor(VDOSearchActivity.this,
							R.color.red));
				}
				// Empty input clears the label, after any count or no-match text was set above.
				if (query.equals(""))
					resultCountText.setText("");
			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});

		// The keyboard is forced open only if the search box actually takes focus.
		if (searchText.requestFocus()) {
			this.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
	}

	@Override
	protected void onPause() {
		resumed = false;

		// Unregistered before super.onPause, mirroring registration after super.onResume, so
		// broadcasts are only handled while the activity is in the foreground.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(searchReceiver);

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		LocalBroadcastManager.getInstance(this).registerReceiver(searchReceiver, new IntentFilter(getString(R.string._broadcasterName)));
	}
}
