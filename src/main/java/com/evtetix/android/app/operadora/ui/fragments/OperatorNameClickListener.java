/*
 * Opens OperatorNameOnContactsActivity when the operator-name row in ContactsFragment is tapped,
 * using the fragment's activity as the context.
 */
package com.evtetix.android.app.operadora.ui.fragments;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;

import com.evtetix.android.app.operadora.ui.activities.OperatorNameOnContactsActivity;

class OperatorNameClickListener implements OnClickListener
{
	final ContactsFragment fragment;

	OperatorNameClickListener(ContactsFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v)
	{
		Intent intent = new Intent(fragment.getActivity(), OperatorNameOnContactsActivity.class);
		fragment.startActivity(intent);
	}
	

}
