package net.SolsaDex.quranmp3;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Shows the podcast preferences and reacts to changes in them while the screen is resumed.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
 implements SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference playModePreference;

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPreferences != null) {
			// Paired with registration in onResume, so no callbacks arrive while paused.
			sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	// Inflates the preference screen, attaches it to the preference manager and
	// looks up the play mode preference.
	@Override
	public final void a() {
		if (this.a != null) {
			PreferenceScreen r = this.a.a(this.d_3, this.b());
			boolean preferenceTreeUpdated = r != this.a.c;
			if (preferenceTreeUpdated) {
				PreferenceScreen preferenceScreen = this.a.c;
				if (preferenceScreen != null) {
					preferenceScreen.l();
				}
				this.a.c = r;
			}
			if (preferenceTreeUpdated && r != null) {
				this.b = true;
				if (this.c && !this.e.hasMessages(1)) {
					this.e.obtainMessage(1).sendToTarget();
				}
			}
		} else {
			throw new RuntimeException("This should be called after super.onCreate.");
		}

		// onResume uses this without a null check, so the screen must contain a ListPreference
		// keyed DEFAULT_PLAY_MODE.
		playModePreference = (ListPreference) this.b().c("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onResume() {
		super.onResume();
		playModePreference.a((CharSequence) playModePreference.f().toString());
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPreferences != null) {
			// Registered after the refresh above so changes from now on are seen too.
			sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Preference preference = a(key);
		// Any other result, including null for an unknown key, is ignored.
		if (preference instanceof ListPreference) {
			ListPreference listPreference = (ListPreference) preference;
			preference.a(listPreference.f());
		}
	}
}
