/*
 * Sleeps 100 ms in the background, then posts RestoreRefreshRunnable to the activity's UI thread,
 * so closely spaced backup changes can share one reload.
 */
package com.evtetix.android.app.operadora.ui.activities;

import android.os.AsyncTask;

class RestoreRefreshTask extends AsyncTask {
    final RestoreChangeObserver observer;

    RestoreRefreshTask(RestoreChangeObserver observer) {
        this.observer = observer;
    }

    @Override
    protected Object doInBackground(Object[] params) {

        try {Thread.sleep(100);} catch (InterruptedException ex) {}

        observer.activity.runOnUiThread(
                new RestoreRefreshRunnable(this));

        return null;

    }
}
