/*
 * After a successful lookup, editing the number puts the search button back in place of the call
 * button, so a changed number must be searched again before it can be called.
 */
package com.evtetix.android.app.operadora.ui.fragments;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

class NumberTextWatcher implements TextWatcher
{
	final SearchFragment fragment;
	private CharSequence textBefore;

	NumberTextWatcher(SearchFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void afterTextChanged(Editable s) {}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) 
	{
		// The text as it was before the change, kept for the comparison in onTextChanged.
		textBefore = s;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) 
	{
		// The search button is GONE only after SearchResultReceiver has shown a non-error result.
		// The swap happens when the text differs from the text before the change or from
		// lastReceivedNumber.
		if(fragment.searchButton.getVisibility() == View.GONE && (!s.equals(textBefore) || !fragment.lastReceivedNumber.equals(s)))
		{
			fragment.searchButton.setVisibility(View.VISIBLE);
			fragment.callButton.setVisibility(View.GONE);
		}
	}

}
