/*
 * Starts a new BackupUpdateThread on each checkbox click, so the backup status is saved off the UI
 * thread.
 */
package com.evtetix.android.app.operadora.ui.views;

import android.view.View;

class BackupCheckListener implements View.OnClickListener {

    final ContactBackupView backupView;

    BackupCheckListener(ContactBackupView backupView) {
        this.backupView = backupView;
    }

    @Override
    public void onClick(View v) {

        new BackupUpdateThread(this).start();
    }
}
