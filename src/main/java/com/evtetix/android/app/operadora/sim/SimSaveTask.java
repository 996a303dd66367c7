/*
 * Runs SimManager.saveSims once on an AsyncTask background thread for saveSimsAsync, returning
 * nothing.
 */
package com.evtetix.android.app.operadora.sim;

import android.os.AsyncTask;

class SimSaveTask extends AsyncTask {
    final SimManager manager;

    SimSaveTask(SimManager manager) {
        super();
        this.manager = manager;
    }

    protected Object doInBackground(Object... objects) {
        manager.saveSims();
        return null;
    }
}
