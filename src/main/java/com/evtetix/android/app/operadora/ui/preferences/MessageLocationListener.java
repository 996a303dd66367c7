/*
 * Passes each new dialed-number message location to EditPreferences, so the operator option is
 * enabled or disabled right away.
 */
package com.evtetix.android.app.operadora.ui.preferences;

import android.preference.Preference;

class MessageLocationListener implements Preference.OnPreferenceChangeListener {

    final EditPreferences activity;

    MessageLocationListener(EditPreferences activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The value's string form must parse as an integer, or valueOf throws
        // NumberFormatException. The parsed value is passed in directly because the new one is not
        // stored yet, and returning true lets the framework save it.
        Integer newLocation = Integer.valueOf((newValue.toString()));
        activity.updateOperatorOption(newLocation);

        return true;
    }
}
