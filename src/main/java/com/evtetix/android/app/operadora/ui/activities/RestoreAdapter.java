package com.evtetix.android.app.operadora.ui.activities;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.andraskindler.quickscroll.Scrollable;
import com.evtetix.android.app.operadora.contact.ContactManager;
import com.evtetix.android.app.operadora.data.BackupEntry;
import com.evtetix.android.app.operadora.database.provider.BackupContentProvider;
import com.evtetix.android.app.operadora.util.Accents;
import com.evtetix.android.app.operadora.ui.views.ContactBackupView;

import java.util.Locale;

/**
 * Adapter for backup list rendering and indexing, used for restore.
 */
public class RestoreAdapter extends BaseAdapter implements Scrollable {

    private final Context context;

    private final ContactManager contactsManager;

    private SparseArray<BackupEntry> cache;

    private Cursor cursor;
    private final RestoreChangeObserver observer;
	final ContactsRestoreActivity activity;

	/**
     * Creates an adapter that handles rendering and indexing of the backup list.
     */
    public RestoreAdapter(ContactsRestoreActivity activity, Context context) {
        super();
        this.activity = activity;
        contactsManager = ContactManager.getInstance(context);
		cursor = contactsManager.queryBackupsToSync();
        this.context = context;
        cache = new SparseArray<BackupEntry>(cursor.getCount());
        // The observer has no handler, so change callbacks arrive off the UI thread and the
        // refresh task posts the reload back to it.
        observer = new RestoreChangeObserver(activity, this, null);
        context.getContentResolver().registerContentObserver(BackupContentProvider.CONTENT_URI, true, observer);
	}

    /**
     * Stops watching the backups; called when the screen is destroyed.
     */
    void release() {
        context.getContentResolver().unregisterContentObserver(observer);
    }

    private void loadItem(int position) {

        // Moves the shared cursor, so after any getItem call it sits on that item.
        cursor.moveToPosition(position);
        cache.put(position, contactsManager.readBackup(cursor));

    }

	@Override
	public int getCount() {
        return cursor.getCount();
    }

    /**
     * Returns the first letter of the backup's display name at the given position.
     */
    @Override
    public String getIndicatorForPosition(int position, int groupPosition) {

        // Fills the cache directly because the letter needs the entry's display name;
        // groupPosition is not used.
        if (cache.get(position) == null) {
            loadItem(position);
        }

        // Expects a non-empty display name, since substring(0, 1) throws on an empty one.
        String firstLetter = cache.get(position).getDisplayName()
            .substring(0, 1);

        firstLetter = Accents.strip(firstLetter).
                toUpperCase(Locale.getDefault());

        return firstLetter;

    }

	@Override
	public Object getItem(int position) {

        if (cache.get(position) == null) {
            loadItem(position);
        }

		return cache.get(position);
	}

	@Override
	public long getItemId(int position) {

        // Ids are positions, so they change meaning after a reload.
        return position;

	}

    @Override
    public int getScrollPosition(int section, int groupPosition) {
        // Sections map one-to-one to positions.
        return section;
    }

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {

        ContactBackupView backupView;

        if (view == null) {
            backupView = new ContactBackupView(this.context);
        } else {
            backupView = (ContactBackupView) view;
        }

        backupView.setBackup((BackupEntry) getItem(position));
		
		return backupView;

	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	/**
	 * Cursor and cache are replaced together, then the list and the empty-state view are refreshed
	 * from the new count. The previous cursor is closed.
	 */
	public void reload() {
        cursor.close();
        cursor = contactsManager.queryBackupsToSync();
        cache = new SparseArray<BackupEntry>(cursor.getCount());
        notifyDataSetChanged();
        updateEmptyState();
    }

	final void updateEmptyState() {
		
		boolean emptyList = getCount() == 0;

		if (emptyList) {
			activity.listContainer.setVisibility(View.GONE);
		} else {
			activity.listContainer.setVisibility(View.VISIBLE);
		}

	}

}
