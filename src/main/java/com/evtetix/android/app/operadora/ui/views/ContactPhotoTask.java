/*
 * Checks off the UI thread whether a contact has a photo by querying its photo directory in the
 * contacts provider. When a row comes back, it stores the uri on the contact and in ContactView's
 * shared cache, then posts a ContactPhotoUpdater to the UI thread.
 */
package com.evtetix.android.app.operadora.ui.views;

import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import com.evtetix.android.app.operadora.data.ContactData;

class ContactPhotoTask extends AsyncTask {
    final ContactView owner;
    ContactPhotoTask(ContactView contactView) {
        this.owner=contactView;

    }

    @Override
    protected Object doInBackground(Object[] args) {

        return loadPhoto((ContactData[])args);
    }

    protected Uri loadPhoto(ContactData... contactData){

        Uri photoUri=Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,Long.valueOf(contactData[0].getContactId())),ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);


        // the contact only has a photo if the query returns a row
        Cursor cursor=owner.getContext().getContentResolver().query(photoUri, null, null, null, null);
        if(cursor!=null) {
            if (cursor.getCount() > 0) {
                cursor.close();

                contactData[0].setPhotoUri(photoUri);

                synchronized(owner.photoUriByContactId) {
                    // The cache key is the record's own id parsed as an int, not the contact id
                    // used in the uri.
                    owner.photoUriByContactId.put(Integer.parseInt(contactData[0].getId()),photoUri);
                }
            }
            cursor.close();
        }

        ((Activity) owner.getContext()).runOnUiThread(new ContactPhotoUpdater(this,contactData));

        return photoUri;
    }

}
