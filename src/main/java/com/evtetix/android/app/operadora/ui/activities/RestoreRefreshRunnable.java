/*
 * Reloads the restore adapter before notifying the activity, so onDataChanged already sees the new
 * cursor and empty state.
 */
package com.evtetix.android.app.operadora.ui.activities;

class RestoreRefreshRunnable implements Runnable {
    final RestoreRefreshTask task;
    RestoreRefreshRunnable(RestoreRefreshTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.observer.adapter.reload();
        task.observer.activity.onDataChanged();
    }
}
