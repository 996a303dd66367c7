package com.evtetix.android.app.operadora.ui.activities;

import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Handler;

/**
 * Reacts to changes in the number history.
 */
public class HistoryChangeObserver extends ContentObserver {

    final ContactsHistoryActivity activity;

    final HistoryAdapter adapter;

    // Set back to null by the refresh just before it reloads.
    volatile AsyncTask refreshTask = null;

    public HistoryChangeObserver(ContactsHistoryActivity activity, HistoryAdapter adapter, Handler handler) {
        super(handler);
        this.activity = activity;
        this.adapter = adapter;
    }

    @Override
    public void onChange(boolean selfChange) {

        // Collapses bursts of notifications: a new refresh starts only when none is waiting to
        // reload, and changes arriving meanwhile are covered by that reload.
        if (refreshTask == null || refreshTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            refreshTask = new HistoryRefreshTask(this);
            refreshTask.execute(null, null);
        }

    }

}
