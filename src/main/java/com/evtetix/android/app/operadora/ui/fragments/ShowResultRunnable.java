/*
 * Runs on the UI thread after a SearchThread finishes and forwards its answer as a local broadcast
 * that SearchFragment's SearchResultReceiver picks up.
 */
package com.evtetix.android.app.operadora.ui.fragments;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

class ShowResultRunnable implements Runnable
{
	final SearchThread searchThread;
	final boolean error;

	ShowResultRunnable(SearchThread searchThread, boolean error)
	{
		this.searchThread = searchThread;
		this.error = error;
	}

	public void run() 
	{
		// Nothing is sent if lastResult was cleared after the thread stored it, for example by a
		// new search or a contact pick.
		if(searchThread.fragment.lastResult != null)
		{
			searchThread.fragment.progressBar.setVisibility(View.GONE);
			searchThread.fragment.lastSearchNumber = searchThread.numberToSearch;
			Intent intent = new Intent("com.operadoraddd.app.SEARCH_RESULT");
			intent.putExtra("searchNumber", searchThread.fragment.lastSearchNumber);
			intent.putExtra("searchResult", searchThread.fragment.lastResult);
			intent.putExtra("error", error);
			// lastReceivedNumber is set before the broadcast goes out, so NumberTextWatcher
			// already compares against this number when the receiver rewrites the field.
			searchThread.fragment.lastReceivedNumber = searchThread.fragment.lastSearchNumber;
			LocalBroadcastManager.getInstance(searchThread.fragment.getActivity()).sendBroadcast(intent);
		}
	}
}
