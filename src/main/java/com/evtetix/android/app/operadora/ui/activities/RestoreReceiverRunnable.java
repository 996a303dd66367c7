/*
 * Tells the restore screen its data has changed. RestoreReceiver posts it to the UI thread so the
 * activity can update its views.
 */
package com.evtetix.android.app.operadora.ui.activities;

class RestoreReceiverRunnable implements Runnable {
    final RestoreReceiver receiver;

    RestoreReceiverRunnable(RestoreReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        receiver.activity.onDataChanged();
    }
}
