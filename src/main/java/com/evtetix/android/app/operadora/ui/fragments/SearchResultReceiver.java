/*
 * Applies a search answer broadcast by ShowResultRunnable to SearchFragment: the progress bar is
 * hidden and the result shown in every case.
 */
package com.evtetix.android.app.operadora.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

public class SearchResultReceiver extends BroadcastReceiver 
{

	final SearchFragment fragment;
	
	public SearchResultReceiver(SearchFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		fragment.progressBar.setVisibility(View.GONE);
		fragment.showResult(intent.getExtras().getString("searchResult"));
		// Only a successful lookup writes the searched number back into the field and swaps the
		// search button for the call button. NumberTextWatcher swaps them back on the next edit.
		if(intent.getExtras().getBoolean("error") == false)
		{
			fragment.numberInput.getText().clear();
			fragment.numberInput.getText().append(intent.getExtras().getString("searchNumber"));
			fragment.searchButton.setVisibility(View.GONE);
			fragment.callButton.setVisibility(View.VISIBLE);
		}
	}
	
}
