/*
 * Inflates the settings XML resource into a preference screen; PreferenceActivity saves each
 * change as the user makes it.
 */
package com.calsatra.phone.optimizer.fox.Activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.calsatra.phone.optimizer.fox.R;

/**
 * The notification switches that NotificationService reads, kept in the default shared
 * preferences.
 */
public class SettingsActivity extends PreferenceActivity {

    /**
     * addPreferencesFromResource is deprecated on PreferenceActivity; the annotation silences that
     * warning.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
