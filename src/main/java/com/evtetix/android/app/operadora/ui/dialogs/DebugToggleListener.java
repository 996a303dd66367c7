/*
 * Mirrors the debug checkbox into AppSettings and calls save after every change, so each toggle is
 * written out at once.
 */
package com.evtetix.android.app.operadora.ui.dialogs;

import android.widget.CompoundButton;

import com.evtetix.android.app.operadora.settings.AppSettings;

final class DebugToggleListener implements CompoundButton.OnCheckedChangeListener {
    DebugToggleListener(AppSettings settings) {
        this.settings = settings;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        settings.setDebugEnabled(isChecked);
        settings.save();
    }

    final AppSettings settings;
}
