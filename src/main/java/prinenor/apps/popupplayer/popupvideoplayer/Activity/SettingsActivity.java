/*
 * Preference screen built entirely from R.xml.settings, with no logic of its own beyond loading
 * it.
 */
package prinenor.apps.popupplayer.popupvideoplayer.Activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import prinenor.apps.popupplayer.popupvideoplayer.R;

/**
 * The settings that unnamed.AppPreferences reads: multi-popup, next video on shake, log shuffle
 * URLs.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The resource's keys must match the KEY_ constants of AppPreferences, which reads the
        // same default SharedPreferences.
        addPreferencesFromResource(R.xml.settings);
    }
}
