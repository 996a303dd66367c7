/*
 * Launches ContactSelectActivity from SearchFragment when the select-contact button is tapped. The
 * chosen contact comes back to SearchFragment.onActivityResult.
 */
package com.evtetix.android.app.operadora.ui.fragments;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;

import com.evtetix.android.app.operadora.ui.activities.ContactSelectActivity;

class OpenContactPickerListener implements OnClickListener
{
	final SearchFragment fragment;

	OpenContactPickerListener(SearchFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v)
	{
		// Open the contact selection screen and wait for the chosen number
		Intent intent = new Intent(fragment.getActivity(), ContactSelectActivity.class);
		// onActivityResult checks for request code 1. Starting from the fragment routes the result
		// to the fragment rather than only to its activity.
		fragment.startActivityForResult(intent, 1);
	}

}
