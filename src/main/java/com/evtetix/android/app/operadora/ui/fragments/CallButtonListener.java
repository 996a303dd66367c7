/*
 * Places a phone call to the number typed in SearchFragment's field when the call button is
 * tapped.
 */
package com.evtetix.android.app.operadora.ui.fragments;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;

class CallButtonListener implements OnClickListener
{
	final SearchFragment fragment;

	CallButtonListener(SearchFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) 
	{
		String number = fragment.numberInput.getText().toString();
		// The field text goes into the tel: URI exactly as typed, formatting included, and
		// ACTION_CALL asks the system to place the call.
		Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
		callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		callIntent.putExtra(Intent.EXTRA_PHONE_NUMBER, number);
		callIntent.putExtra("number", number);
		// The number is repeated under a second extra key, and subscription is always 1.
		callIntent.putExtra("subscription", 1);
		fragment.getActivity().startActivity(callIntent);
	}

}
