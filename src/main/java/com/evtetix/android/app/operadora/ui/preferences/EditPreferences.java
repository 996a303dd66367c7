/*
 * Builds the settings screen from the preferences XML and ties its controls to paid status and to
 * the dialed-number message setting. onCreate hooks listeners onto two preferences, drops the
 * automatic SIM switch option, then enables or disables the paid options. MessageLocationListener
 * also calls updateOperatorOption whenever the message location changes. A paid option counts as
 * active only while the expiry time from CacheManager is later than the current clock.
 */
package com.evtetix.android.app.operadora.ui.preferences;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

import com.evtetix.android.app.operadora.R;
import com.evtetix.android.app.operadora.trial.CacheManager;
import com.evtetix.android.app.operadora.settings.AppSettings;

public class EditPreferences extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // findPreference returns null for an unknown key, so the XML must define each key looked
        // up here or the calls on the result throw.
        Preference backgroundServicePref = getPreferenceScreen().findPreference("backgroundServiceAllowed");
        backgroundServicePref.setOnPreferenceChangeListener(new SyncOnChangeListener(this));

        Preference pref = getPreferenceScreen().findPreference("dialedNumberMessageLocation");
        pref.setOnPreferenceChangeListener(new MessageLocationListener(this));

        pref = getPreferenceScreen().findPreference("simSelectionWhenDialing");

        // Remover a opção para trocar de SIM Card automaticamente ao discar.
        PreferenceCategory cat = (PreferenceCategory) findPreference("callCategory");
        cat.removePreference(pref);

        refreshPaidOptions();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Location 0 disables the option outright, and any other value enables it only while paid.
     * Example: with expiry one hour ahead, location 1 enables it and location 0 disables it; with
     * expiry in the past, both disable it.
     */
    final void updateOperatorOption(int newLocation) {
        final String operatorOptionKey = "showDestinationOperator";

        Preference pref = getPreferenceScreen().findPreference(operatorOptionKey);

        long paidUntil = CacheManager.getExpiryMillis(this);

        if (newLocation == 0) {
            pref.setEnabled(false);
        } else {
            if (paidUntil > System.currentTimeMillis()) {
                pref.setEnabled(true);
            } else {
                pref.setEnabled(false);
            }
        }
    }

    private void refreshPaidOptions() {
        AppSettings settings = AppSettings.getInstance(this);

        long paidUntil = CacheManager.getExpiryMillis(this);

        Preference pref = getPreferenceScreen().findPreference("paidCategory");
        pref.setEnabled((paidUntil > System.currentTimeMillis()));

        // Uses the stored location, since no change event has arrived yet when the screen opens.
        updateOperatorOption(settings.getDialedNumberMessage());
    }
}
