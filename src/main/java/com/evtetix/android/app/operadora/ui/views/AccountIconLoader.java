/*
 * Loads the application icon for a backup's account on a background thread and stores it in the
 * shared icon cache keyed by Account. It then posts an AccountIconUpdater to the UI thread to show
 * the icon.
 */
package com.evtetix.android.app.operadora.ui.views;

import android.accounts.Account;
import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.evtetix.android.app.operadora.data.BackupEntry;

class AccountIconLoader extends AsyncTask {

    final ContactBackupView backupView;

    AccountIconLoader(ContactBackupView backupView) {
        this.backupView = backupView;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return loadIcon((BackupEntry[]) params);
    }

    /**
     * Only backups[0] is used, and without both an account name and type nothing is loaded or
     * posted. An icon already in the cache is kept; otherwise one is fetched only when
     * AccountManagerHelper finds application info for the account.
     */
    protected Object loadIcon(BackupEntry... backups) {

        // If this backup's icon is cached...
        if (backups[0].getAccountName() != null && backups[0].getAccountType() != null) {

            Drawable icon = (Drawable) ContactBackupView.iconCache.get(
                    new Account(backups[0].getAccountName(), backups[0].getAccountType()));

            ApplicationInfo appInfo = ContactBackupView.accountSettings.getApplicationInfo(new Account(backups[0].getAccountName(), backups[0].getAccountType()));

            if (icon == null && appInfo != null) {
                icon = backupView.getContext().getPackageManager().getApplicationIcon(appInfo);
                ContactBackupView.iconCache.put(new Account(backups[0].getAccountName(), backups[0].getAccountType()), icon);
            }

            ((Activity) backupView.getContext()).runOnUiThread(new AccountIconUpdater(this, backups));
        }

        return null;
    }
}
