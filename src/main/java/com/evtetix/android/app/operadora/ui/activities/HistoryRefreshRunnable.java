package com.evtetix.android.app.operadora.ui.activities;

class HistoryRefreshRunnable implements Runnable {
    final HistoryRefreshTask task;
    HistoryRefreshRunnable(HistoryRefreshTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Runs on the UI thread because reload calls notifyDataSetChanged.
        task.observer.adapter.reload();
    }
}
