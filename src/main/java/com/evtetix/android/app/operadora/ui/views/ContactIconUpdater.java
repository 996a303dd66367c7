/*
 * Applies a cached account icon to a ContactView on the UI thread once ContactIconTask has run.
 */
package com.evtetix.android.app.operadora.ui.views;

import android.accounts.Account;
import android.graphics.drawable.Drawable;

import com.evtetix.android.app.operadora.data.ContactData;

class ContactIconUpdater implements Runnable {
    final ContactIconTask task;
    final ContactData[] contactData;
    ContactIconUpdater(ContactIconTask task,ContactData[] contactData) {
        this.task=task;
        this.contactData=contactData;
    }

    @Override
    public void run() {
        // If the view now holds a different contact (compared with equals), the result is dropped
        // so a late task cannot overwrite it. A missing icon leaves the view unchanged.
        if(contactData[0].equals(task.owner.contact)) {
            Drawable icon = (Drawable) task.owner.iconsByAccount.get(new Account(contactData[0].getAccountName(), contactData[0].getAccountType()));
            if(icon!=null) {
                task.owner.accountIconView.setImageDrawable(icon);
                task.owner.accountIconView.invalidate();
            }
        }
    }
}
