/*
 * Re-schedules background tasks through SyncManager whenever the background-service switch
 * changes, after first writing the new value to storage.
 */
package com.evtetix.android.app.operadora.ui.preferences;

import android.preference.Preference;

import com.evtetix.android.app.operadora.sync.SyncManager;

class SyncOnChangeListener implements Preference.OnPreferenceChangeListener {

    final EditPreferences activity;

    SyncOnChangeListener(EditPreferences activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // scheduleBackgroundTasks reads the stored value, so the new one is written first.
        preference.getEditor().putBoolean(preference.getKey(), (Boolean) newValue).commit();
        SyncManager.scheduleBackgroundTasks(activity);
        return true;
    }
}
