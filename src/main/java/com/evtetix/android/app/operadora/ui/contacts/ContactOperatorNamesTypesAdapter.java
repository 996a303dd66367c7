/*
 * Feeds a list of accounts to a list view. Each account is drawn as an AccountSelectView bound
 * with true as its second argument. Each row gets a click listener that marks settings changed and
 * schedules a sync. setItems only swaps the list, so the caller must call notifyDataSetChanged
 * afterwards.
 */
package com.evtetix.android.app.operadora.ui.contacts;

import android.accounts.Account;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.evtetix.android.app.operadora.ui.views.AccountSelectView;

import java.util.List;

public class ContactOperatorNamesTypesAdapter extends BaseAdapter {

	final ContactOperatorNamesTypesActivity activity;
	private List items = null;
	final Context context;
	
	public ContactOperatorNamesTypesAdapter(ContactOperatorNamesTypesActivity activity, Context context) {
		super();
		this.activity = activity;
		this.context = context;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list view can be attached before any data arrives.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AccountSelectView v;
		if (convertView == null) {
			v = new AccountSelectView(context);
			// The listener is attached only when a row view is created. Recycled views keep
			// theirs, which works because it depends on the adapter, not on the row.
			v.setOnClickListener(new ContactOperatorNamesTypesItemClickListener(this));
		} else {
			v = (AccountSelectView) convertView;
		}
		// Every item is expected to be an Account; the raw list is not type-checked, so another
		// element type fails here.
		Account acc = (Account) items.get(position);
		v.bindAccount(acc, true);
		
		return v;
	}

	public void setItems(List items) {
		this.items = items;
	}
}
