/*
 * Sets a cached account icon on a HistoryView on the UI thread after HistoryIconTask has run.
 */
package com.evtetix.android.app.operadora.ui.views;

import android.accounts.Account;
import android.graphics.drawable.Drawable;

import com.evtetix.android.app.operadora.data.ContactRecord;

class HistoryIconUpdater implements Runnable {
    final HistoryIconTask task;
    final ContactRecord[] contactData;
    HistoryIconUpdater(HistoryIconTask task,ContactRecord[] contactData) {
        this.task=task;
        this.contactData=contactData;
    }

    @Override
    public void run() {
        // A result for a record the view no longer shows is dropped; with no cached icon the view
        // keeps what it has.
        if(contactData[0].equals(task.owner.history)) {
            Drawable icon = (Drawable) task.owner.iconsByAccount.get(new Account(contactData[0].getAccountName(), contactData[0].getAccountType()));
            if(icon!=null) {
                task.owner.accountIconView.setImageDrawable(icon);
                task.owner.accountIconView.invalidate();
            }
        }
    }
}
