package com.evtetix.android.app.operadora.ui.views;

import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import com.evtetix.android.app.operadora.data.ContactRecord;

class HistoryPhotoTask extends AsyncTask {
    final HistoryView owner;
    HistoryPhotoTask(HistoryView historyView) {
        this.owner=historyView;

    }

    @Override
    protected Object doInBackground(Object[] args) {

        return loadPhoto((ContactRecord[])args);
    }

    protected Uri loadPhoto(ContactRecord... contactData){

        // The contact id must be numeric, or Long.valueOf throws.
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(contactData[0].getContactId()));
        Uri photoUri=Uri.withAppendedPath(contactUri,ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);



        // the contact only has a photo if the query returns a row
        Cursor cursor=owner.getContext().getContentResolver().query(photoUri, null, null, null, null);
        if(cursor!=null) {

            if (cursor.getCount() > 0) {
                cursor.close();

                contactData[0].setUri(photoUri);

                // Keyed by the id cast to int, matching the lookup in HistoryView.refresh, which
                // reads it on the UI thread.
                synchronized(owner.photoUriByHistoryId) {
                    owner.photoUriByHistoryId.put((int)contactData[0].getId(), photoUri);
                }

            }

            cursor.close();
        }

        // Posted even when no photo was found. The updater then leaves the placeholder.
        ((Activity) owner.getContext()).runOnUiThread(new HistoryPhotoUpdater(this, contactData));

        return photoUri;
    }

}
