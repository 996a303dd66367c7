/*
 * Shows a history record's photo on the UI thread after HistoryPhotoTask has stored its uri, and
 * reapplies the account icon from the shared cache.
 */
package com.evtetix.android.app.operadora.ui.views;

import android.accounts.Account;
import android.graphics.drawable.Drawable;

import com.evtetix.android.app.operadora.data.ContactRecord;

class HistoryPhotoUpdater implements Runnable {
    final ContactRecord[] contactData;
    final HistoryPhotoTask task;
    HistoryPhotoUpdater(HistoryPhotoTask task,ContactRecord[] contactData) {
        this.task=task;
        this.contactData=contactData;
    }

    @Override
    public void run() {
        // It does nothing if the view has moved on to another record or no photo was found.
        if((contactData[0].equals(task.owner.history))&&(task.owner.history.getUri()!=null)) {
                task.owner.pictureView.setImageURI(task.owner.history.getUri());
                task.owner.pictureView.invalidate();

                    // If the icon is not cached yet, or the record has no account, this clears the
                    // account icon.
                    Drawable icon=null;
                    if((contactData[0].getAccountName()!=null)&&(contactData[0].getAccountType()!=null)) {
                        icon= (Drawable) task.owner.iconsByAccount.get(new Account(contactData[0].getAccountName(), contactData[0].getAccountType()));
                    }
                    task.owner.accountIconView.setImageDrawable(icon);
                   task.owner.accountIconView.invalidate();

        }
    }
}
