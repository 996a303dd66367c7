/*
 * Handles the search button: it hides the keyboard, then searches. Passing null makes search read
 * numberInput itself.
 */
package com.evtetix.android.app.operadora.ui.fragments;

import android.view.View;
import android.view.View.OnClickListener;

class SearchButtonListener implements OnClickListener
{
	final SearchFragment fragment;

	SearchButtonListener(SearchFragment fragment)
	{
		this.fragment = fragment;
	}

	public void onClick(View v) 
	{
		fragment.hideKeyboard();
		fragment.search(null);
	}
}
