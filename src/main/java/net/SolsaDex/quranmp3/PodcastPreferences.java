/*
 * Settings activity that shows PodcastPreferencesFragment under a toolbar with an up button. It
 * also provides a static reader for the default play mode kept in the default shared preferences.
 */
package net.SolsaDex.quranmp3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

	protected Toolbar toolbar;

	/**
	 * Returns STREAM when nothing is stored. The key must match the fragment's preference key, and
	 * valueOf throws if the stored string does not name a PlayMode constant.
	 */
	public static PlayMode getDefaultPlayMode(Context context) {
		PlayMode playModeValue = PlayMode.STREAM;
		SharedPreferences sharedPreferences = PreferenceManager.
		 getDefaultSharedPreferences(context);
		if (sharedPreferences != null) {
			String stringValue = sharedPreferences.getString("DEFAULT_PLAY_MODE",
			 PlayMode.STREAM.name());
			playModeValue = PlayMode.valueOf(stringValue);
		}
		return playModeValue;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);
		// Replacing the container's content means a recreated activity swaps in a new fragment
		// instead of stacking a second one.
		getSupportFragmentManager().beginTransaction()
		 .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

		this.toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (this.toolbar != null) {
			setSupportActionBar(toolbar);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up closes the screen. The method then still returns the superclass result.
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		AdHelper.onActivityStopped(this);
	}

}
