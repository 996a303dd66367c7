package com.evtetix.android.app.operadora.ui.activities;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Reloads the contact picker whenever the filter text changes.
 */
class FilterWatcher implements TextWatcher {
    final ContactSelectActivity activity;

    FilterWatcher(ContactSelectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The adapter's cache is keyed by position, so it goes with the old cursor.
        activity.adapter.clearCache();
        activity.getSupportLoaderManager().restartLoader(0, null, activity);
    }
}
