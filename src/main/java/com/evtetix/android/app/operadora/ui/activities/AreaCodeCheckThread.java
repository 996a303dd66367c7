/*
 * Polls every 100 ms, for up to 20 seconds, until the redirect screen reports a detected area
 * code, refreshing the SIM list on each pass. If detection succeeds, it refreshes once more and
 * sends a local broadcast announcing the detected area codes. RedirectTask opens the main UI
 * without waiting for this thread, so the broadcast may arrive after the main screen is already
 * showing.
 */
package com.evtetix.android.app.operadora.ui.activities;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.evtetix.android.app.operadora.log.Logger;
import com.evtetix.android.app.operadora.sim.SimManager;

class AreaCodeCheckThread extends Thread {
    final RedirectTask task;
    AreaCodeCheckThread(RedirectTask task) {
        this.task = task;
    }

    @Override
    public void run() {

        Logger.debug(task.redirect, "Area code check");

        long started = System.currentTimeMillis();
        long elapsed = System.currentTimeMillis();

        // The time limit and the detection flag are checked again only after each sleep and
        // refresh, so the last pass can end slightly after 20 s.
        while (elapsed - started < 20000 && !task.redirect.isAreaCodeDetected()) {

            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
            }

            Logger.debug(task.redirect, "Checking...");

            SimManager.getInstance(task.redirect).refreshSims();
            elapsed = System.currentTimeMillis();

        }

        Logger.debug(task.redirect, "Check done");

        if (task.redirect.isAreaCodeDetected()) {

            Logger.debug(task.redirect, "Check successfull");

            // The network data may have been imported after the last pass read the SIMs.
            SimManager.getInstance(task.redirect).refreshSims();

            Intent intent = new Intent("com.operadoraddd.ACTION_SIM_AREA_CODES_DETECTED");

            // Broadcasts the Intent
            LocalBroadcastManager.getInstance(task.redirect).sendBroadcast(intent);

        }
    }
}
