/*
 * Backs the history list with a cursor from ContactIndexer, turning each row into a ContactRecord
 * on first request and caching it by position. The constructor registers a HistoryChangeObserver
 * on the history URI and its descendants. That observer later calls reload, which swaps in a fresh
 * cursor and an empty cache. release has to be called when the screen is destroyed so the observer
 * is unregistered.
 */
package com.evtetix.android.app.operadora.ui.activities;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.evtetix.android.app.operadora.contact.ContactIndexer;
import com.evtetix.android.app.operadora.data.ContactRecord;
import com.evtetix.android.app.operadora.database.provider.NumberContentProvider;
import com.evtetix.android.app.operadora.ui.views.HistoryView;

public class HistoryAdapter extends BaseAdapter {

    private final Context context;

    private final ContactIndexer contactIndexer;

    /**
     * Maps position to record. reload replaces this cache rather than clearing it.
     */
    private SparseArray cache;

    private Cursor cursor;
    private final HistoryChangeObserver observer;
    final ContactsHistoryActivity activity;

    /**
     * Creates an adapter that renders the history list.
     */
    public HistoryAdapter(ContactsHistoryActivity activity, Context context) {
        super();
        this.activity = activity;
        contactIndexer = ContactIndexer.getInstance(context);
		cursor = contactIndexer.queryHistory();
        this.context = context;
        cache = new SparseArray<ContactRecord>(cursor.getCount());
        observer = new HistoryChangeObserver(activity, this, null);
        context.getContentResolver().registerContentObserver(NumberContentProvider.HISTORY_URI, true, observer);
	}

    /**
     * Stops watching the history; called when the screen is destroyed.
     */
    void release() {
        context.getContentResolver().unregisterContentObserver(observer);
    }

    /**
     * Moves the shared cursor, so callers must not rely on its position afterwards.
     */
    private void loadItem(int position) {

        cursor.moveToPosition(position);
        cache.put(position, contactIndexer.readHistoryEntry(cursor));

    }

	@Override
	public int getCount() {
        return cursor.getCount();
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

        // Ids are list positions, so they are not stable across reloads.
        return position;

	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {

		HistoryView historyView;

		// Reuses a recycled row view when one is given. getViewTypeCount returns 1, so any
		// recycled view is a HistoryView.
		if (view == null) {
			historyView = new HistoryView(this.context);
		} else {
			historyView = (HistoryView) view;
		}

        historyView.setHistory((ContactRecord) getItem(position));

		return historyView;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

    /**
     * Cursor and cache are replaced together so cached entries never belong to the previous query.
     * The previous cursor is closed.
     */
    public void reload() {
        cursor.close();
        cursor = contactIndexer.queryHistory();
        cache = new SparseArray<ContactRecord>(cursor.getCount());
        notifyDataSetChanged();
    }
}
