/*
 * Runs on the UI thread after AccountIconLoader and shows the cached account icon on the backup
 * view, provided that view still shows the same backup entry.
 */
package com.evtetix.android.app.operadora.ui.views;

import android.accounts.Account;
import android.graphics.drawable.Drawable;

import com.evtetix.android.app.operadora.data.BackupEntry;

class AccountIconUpdater implements Runnable {

    final AccountIconLoader loader;
    final BackupEntry[] backups;

    AccountIconUpdater(AccountIconLoader loader, BackupEntry[] backups) {
        this.loader = loader;
        this.backups = backups;
    }

    @Override
    public void run() {
        // The view may have been given another entry through setBackup while the icon loaded, and
        // this equals check keeps a stale icon off it.
        if (backups[0].equals(loader.backupView.backup)) {
            Drawable icon = (Drawable) ContactBackupView.iconCache.get(
                    new Account(backups[0].getAccountName(), backups[0].getAccountType()));

            if (icon != null) {
                loader.backupView.accountIconView.setImageDrawable(icon);
                loader.backupView.accountIconView.invalidate();
            }
        }
    }
}
