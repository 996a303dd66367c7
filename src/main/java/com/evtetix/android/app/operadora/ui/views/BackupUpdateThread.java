package com.evtetix.android.app.operadora.ui.views;

import com.evtetix.android.app.operadora.sync.SyncManager;

class BackupUpdateThread extends Thread {

    final BackupCheckListener listener;

    BackupUpdateThread(final BackupCheckListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // Sync is cancelled before the note is changed and saved. The note follows the checkbox
        // state, which the click has already toggled.
        SyncManager.cancelSync();

        if (listener.backupView.checkBox.isChecked()) {
            listener.backupView.backup.setNote("CHANGING");
        } else {
            listener.backupView.backup.setNote("WILL_KEEP_ORIGINAL");
        }

        ContactBackupView.backupManager.updateBackup(listener.backupView.backup, null, true, null);
    }
}
