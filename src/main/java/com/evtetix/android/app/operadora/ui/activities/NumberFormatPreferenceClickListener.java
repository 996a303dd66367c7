/*
 * Stores the number format switch state from the clicked PreferenceView, saves the settings and
 * reschedules a sync so the change can be applied.
 */
package com.evtetix.android.app.operadora.ui.activities;

import android.view.View;
import android.widget.Toast;

import com.evtetix.android.app.operadora.log.Logger;
import com.evtetix.android.app.operadora.settings.AppSettings;
import com.evtetix.android.app.operadora.sync.SyncManager;
import com.evtetix.android.app.operadora.ui.views.PreferenceView;

class NumberFormatPreferenceClickListener implements View.OnClickListener {
    final NumberFormatActivity activity;
    NumberFormatPreferenceClickListener(NumberFormatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {

        Logger.debug(activity, "NumberFormat: " + ((PreferenceView) view).isChecked());

        AppSettings settings = AppSettings.getInstance(activity);
        settings.setFormatEnabled(((PreferenceView) view).isChecked());
        // Marks the settings as changed before saving, so the flag is persisted together with the
        // new value.
        settings.setChanged(true);
        settings.save();

        // Cancels any pending sync first, so only the newly scheduled one remains.
        SyncManager.cancelSync();
        SyncManager.scheduleSync(activity, 20, "NumberFormatActivity-activate");

        // The "may take a few minutes" toast is shown only when the feature is turned on.
        if (((PreferenceView) view).isChecked()) {
            Toast.makeText(activity, "Alterações podem demorar alguns minutos", Toast.LENGTH_LONG).show();
        }
    }
}
