package com.evtetix.android.app.operadora.ui.views;

import com.evtetix.android.app.operadora.data.BackupEntry;
import com.evtetix.android.app.operadora.sync.SyncManager;

class BackupUpdateThread extends Thread {

    final BackupCheckListener listener;

    // Taken at the click, since the row may show another entry by the time the thread runs.
    private final BackupEntry backup;
    private final boolean checked;

    BackupUpdateThread(final BackupCheckListener listener) {
        this.listener = listener;
        backup = listener.backupView.backup;
        checked = listener.backupView.checkBox.isChecked();
    }

    @Override
    public void run() {
        // Sync is cancelled before the status is changed and saved. The status follows the checkbox
        // state, which the click has already toggled.
        SyncManager.cancelSync();

        if (checked) {
            backup.setStatus("CHANGING");
        } else {
            backup.setStatus("WILL_KEEP_ORIGINAL");
        }

        ContactBackupView.backupManager.updateBackup(backup, null, true, null);
    }
}
