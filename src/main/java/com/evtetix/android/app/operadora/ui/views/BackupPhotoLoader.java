/*
 * Looks up a backup contact's photo on a background thread. When a photo exists, it records the
 * URI on the entry and in the shared photo URI cache, then posts a BackupPhotoUpdater to the UI
 * thread.
 */
package com.evtetix.android.app.operadora.ui.views;

import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract.Contacts;

import com.evtetix.android.app.operadora.data.BackupEntry;

class BackupPhotoLoader extends AsyncTask {

    final ContactBackupView backupView;

    BackupPhotoLoader(ContactBackupView backupView) {
        this.backupView = backupView;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return loadContactPhoto((BackupEntry[]) params);
    }

    protected Uri loadContactPhoto(BackupEntry... backups) {
        Uri photo = Uri.withAppendedPath(
                ContentUris.withAppendedId(Contacts.CONTENT_URI,
                        Long.valueOf(backups[0].getContactId())), Contacts.Photo.CONTENT_DIRECTORY);

        Cursor cursor = backupView.getContext().getContentResolver().query(photo, null, null, null, null);

        if (cursor != null) {
            // The photo URI is kept and cached, keyed by getId().intValue(), only when
            // the query returns rows.
            if (cursor.getCount() > 0) {
                cursor.close();
                backups[0].setUri(photo);
                ContactBackupView.photoUriCache.put(backups[0].getId().intValue(), photo);
            }

            cursor.close();
        }

        ((Activity) backupView.getContext()).runOnUiThread(new BackupPhotoUpdater(this, backups));

        return photo;
    }
}
