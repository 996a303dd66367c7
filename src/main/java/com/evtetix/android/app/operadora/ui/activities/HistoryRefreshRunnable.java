package com.evtetix.android.app.operadora.ui.activities;

class HistoryRefreshRunnable implements Runnable {
    final HistoryRefreshTask task;
    HistoryRefreshRunnable(HistoryRefreshTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Runs on the UI thread because reload calls notifyDataSetChanged. A change from here on
        // is not covered by this reload, so it starts a new refresh.
        task.observer.refreshTask = null;
        task.observer.adapter.reload();
    }
}
