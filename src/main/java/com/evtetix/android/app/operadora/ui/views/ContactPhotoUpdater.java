/*
 * Runs on the UI thread to show a contact's photo, and its account icon, on the task's owner view
 * once the photo URI is known.
 */
package com.evtetix.android.app.operadora.ui.views;

import android.accounts.Account;
import android.graphics.drawable.Drawable;

import com.evtetix.android.app.operadora.data.ContactData;

class ContactPhotoUpdater implements Runnable {
    final ContactData[] contactData;
    final ContactPhotoTask task;
    ContactPhotoUpdater(ContactPhotoTask task,ContactData[] contactData) {
        this.task=task;
        this.contactData=contactData;
    }

    @Override
    public void run() {
        // Updates only if the owner still shows this same contact and that contact has a photo
        // URI. With no photo, the account icon is not updated either.
        if((contactData[0].equals(task.owner.contact))&&(task.owner.contact.getPhotoUri()!=null)) {
                task.owner.pictureView.setImageURI(task.owner.contact.getPhotoUri());
                task.owner.pictureView.invalidate();
            if((contactData[0].getAccountName()!=null)&&(contactData[0].getAccountType()!=null)) {
                Account account=new Account(contactData[0].getAccountName(), contactData[0].getAccountType());
                // The icon comes from the owner's iconsByAccount map. A missing entry yields null,
                // which clears the icon view.
                Drawable icon= (Drawable) task.owner.iconsByAccount.get(account);
                task.owner.accountIconView.setImageDrawable(icon);
                task.owner.accountIconView.invalidate();
            }
        }
    }
}
