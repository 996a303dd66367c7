/*
 * Runs the redirect screen's startup work in the background. It waits until the dialog is
 * attached, upgrades the database if needed and schedules background work. A full sync runs only
 * when no upgrade happened. It starts an area code check if none is detected yet, then opens the
 * main UI.
 */
package com.evtetix.android.app.operadora.ui.activities;

import android.os.AsyncTask;

import com.evtetix.android.app.operadora.log.Logger;
import com.evtetix.android.app.operadora.settings.AppSettings;
import com.evtetix.android.app.operadora.settings.DatabaseUpgrader;
import com.evtetix.android.app.operadora.sync.SyncManager;
import com.evtetix.android.app.operadora.sync.WsClient;

class RedirectTask extends AsyncTask {
    final MainActivityRedirect redirect;
    RedirectTask(MainActivityRedirect redirect) {
        this.redirect = redirect;
    }

    @Override
    protected Object doInBackground(Object[] params) {

        return performRedirect(params);

    }
    protected Long performRedirect(Object[] objects) {

        try {
            boolean neverStarted = true;
            // Polls every 50 ms until RedirectDialog marks the screen ready, so status messages go
            // to a dialog that is already attached.
            while (!(redirect.ready)) {
                Thread.sleep(50);
            }

            AppSettings settings = AppSettings.getInstance(redirect);
            // A stored version code of 0 marks a first run, which is passed on to showMainUi.
            neverStarted = settings.getVersionCode() == 0;

            redirect.showMessage("Iniciando Operadora DDD...");

            boolean dbUpgraded = DatabaseUpgrader.upgradeIfNeeded(redirect);

            // The full asynchronous data sync starts only when no database upgrade took place.
            // Background tasks are scheduled in both cases.
            if (!dbUpgraded) {

            	SyncManager.scheduleBackgroundTasks(redirect);
                WsClient.getInstance(redirect).syncAllDataAsync(true);

            } else {
            	
            	SyncManager.scheduleBackgroundTasks(redirect);
            	
            }

            redirect.showMessage("Detectando DDD atual...");

            if (!redirect.isAreaCodeDetected()) {

                Thread thread = new AreaCodeCheckThread(this);
                thread.start();
                System.out.println("Thread started!");

            }

            // Called without waiting for the check thread, which may still be polling.
            this.redirect.showMainUi(neverStarted);

        } catch (Exception ex) {
            // Any failure is only logged, and the task still returns null.
            Logger.error(redirect, ex.toString(), ex);
        }

        return null;

    }
}
