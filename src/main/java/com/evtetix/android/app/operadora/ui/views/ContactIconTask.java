/*
 * Loads a contact's account icon off the UI thread, then posts a ContactIconUpdater to the UI
 * thread. It reuses the icon cached in ContactView's shared map. If none is cached and the account
 * helper returns application info, it loads that application's icon from the package manager and
 * caches it. The owner's context must be an Activity for the post.
 */
package com.evtetix.android.app.operadora.ui.views;

import android.accounts.Account;
import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.evtetix.android.app.operadora.data.ContactData;

class ContactIconTask extends AsyncTask {
    final ContactView owner;

    ContactIconTask(ContactView contactView) {
        this.owner=contactView;
    }

    @Override
    protected Object doInBackground(Object[] args) {
        // Only the first element of the array is read; ContactView passes the contact followed by
        // a null.
        return loadIcon((ContactData[]) args);
    }

    protected Object loadIcon(ContactData... contactData){
        String accountName=contactData[0].getAccountName();
        String accountType=contactData[0].getAccountType();
        // A contact without both account name and type does nothing and posts no update.
        if((accountName!=null)&&(accountType!=null)) {

            Drawable icon= (Drawable) owner.iconsByAccount.get(new Account(contactData[0].getAccountName(), contactData[0].getAccountType()));
            ApplicationInfo info=owner.accountSettings.getApplicationInfo(new Account(contactData[0].getAccountName(),contactData[0].getAccountType()));
            if((icon==null)&&(info!=null)) {
                icon=owner.getContext().getPackageManager().getApplicationIcon(info);
                owner.iconsByAccount.put(new Account(contactData[0].getAccountName(), contactData[0].getAccountType()),icon);
            }

            ((Activity) owner.getContext()).runOnUiThread(new ContactIconUpdater(this,contactData));

        }
        return null;
    }
}
