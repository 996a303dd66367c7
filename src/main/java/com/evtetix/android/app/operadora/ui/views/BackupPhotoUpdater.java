/*
 * Refreshes one backup row's photo and account icon once the photo work is done, and only while
 * the row still shows the entry the work was started for. It reaches the row through the loader's
 * backupView and compares the row's current backup with the first element of the array it was
 * built with. If they differ, nothing is touched. A recycled row that now shows another entry
 * therefore keeps its own images. It sets views directly, so it has to run on the thread that owns
 * them.
 */
package com.evtetix.android.app.operadora.ui.views;

import android.accounts.Account;
import android.graphics.drawable.Drawable;

import com.evtetix.android.app.operadora.data.BackupEntry;

class BackupPhotoUpdater implements Runnable {

    /**
     * Source of the row view (backupView) whose photo and account icon views are updated here.
     */
    final BackupPhotoLoader loader;
    /**
     * Only element 0 is ever read; it is the entry the photo was loaded for.
     */
    final BackupEntry[] backups;

    BackupPhotoUpdater(BackupPhotoLoader loader, BackupEntry[] backups) {
        this.loader = loader;
        this.backups = backups;
    }

    @Override
    public void run() {
        // Acts only if the row still shows this entry. It uses the entry's URI, which the loader
        // set only when a photo exists.
        if (backups[0].equals(loader.backupView.backup)) {
            if (loader.backupView.backup.getUri() != null) {
                loader.backupView.photoView.setImageURI(loader.backupView.backup.getUri());
                // invalidate makes the view redraw with the image just set.
                loader.backupView.photoView.invalidate();

                // Also reapplies the cached account icon, which may have arrived after the row was
                // drawn.
                if (backups[0].getAccountName() != null && backups[0].getAccountType() != null) {
                    loader.backupView.accountIconView.setImageDrawable((Drawable) ContactBackupView.iconCache.get(
                            new Account(backups[0].getAccountName(), backups[0].getAccountType())));
                    loader.backupView.accountIconView.invalidate();
                }
            }
        }
    }

}
