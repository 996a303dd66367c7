/*
 * Opens ContactsRestoreActivity when the restore row in ContactsFragment is tapped, with no result
 * expected back.
 */
package com.evtetix.android.app.operadora.ui.fragments;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;

import com.evtetix.android.app.operadora.ui.activities.ContactsRestoreActivity;

class ContactsRestoreClickListener implements OnClickListener
{

	final ContactsFragment fragment;

	ContactsRestoreClickListener(ContactsFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v)
	{
		// The fragment must be attached, because getActivity() supplies the intent's context.
		Intent intent = new Intent(fragment.getActivity(), ContactsRestoreActivity.class);
		fragment.startActivity(intent);
	}
}
