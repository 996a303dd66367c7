/*
 * Loads the account icon for a history record off the UI thread, then posts a HistoryIconUpdater
 * to the UI thread. It reuses HistoryView's shared cache, or loads the account application's icon
 * from the package manager and caches it.
 */
package com.evtetix.android.app.operadora.ui.views;

import android.accounts.Account;
import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.evtetix.android.app.operadora.data.ContactRecord;

class HistoryIconTask extends AsyncTask {
    final HistoryView owner;

    HistoryIconTask(HistoryView historyView) {
        this.owner=historyView;
    }

    @Override
    protected Object doInBackground(Object[] args) {
        return loadIcon((ContactRecord[]) args);
    }

    protected Object loadIcon(ContactRecord... contactData){

        // There is no account check here: HistoryView starts this task only when name and type are
        // both set, since Account rejects empty values.
        Drawable icon= (Drawable) owner.iconsByAccount.get(new Account(contactData[0].getAccountName(), contactData[0].getAccountType()));
        ApplicationInfo info=owner.accountSettings.getApplicationInfo(new Account(contactData[0].getAccountName(),contactData[0].getAccountType()));
        if((icon==null)&&(info!=null)) {
            icon=owner.getContext().getPackageManager().getApplicationIcon(info);
            owner.iconsByAccount.put(new Account(contactData[0].getAccountName(),contactData[0].getAccountType()),icon);
        }

            ((Activity) owner.getContext()).runOnUiThread(new HistoryIconUpdater(this,contactData));




        return null;
    }
}
