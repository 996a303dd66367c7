/*
 * Performs the number lookup off the UI thread. Cheap checks run first, and the first one that
 * fails sets an error message that skips every later step. Otherwise WsClient is queried. The
 * resulting message is stored in fragment.lastResult and handed to a ShowResultRunnable on the UI
 * thread, together with whether it is an error.
 */
package com.evtetix.android.app.operadora.ui.fragments;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evtetix.android.app.operadora.data.PhoneNumber;
import com.evtetix.android.app.operadora.log.Logger;
import com.evtetix.android.app.operadora.sync.WsClient;

class SearchThread extends Thread
{
	final SearchFragment fragment;
	final PhoneNumber pNumber;
	final String numberToSearch;

	SearchThread(SearchFragment fragment, PhoneNumber pNumber, String numberToSearch)
	{
		this.fragment = fragment;
		this.pNumber = pNumber;
		this.numberToSearch = numberToSearch;
	}

	@Override
	public void run()
	{

		String searchResult = null;
		boolean isError = false;
		// The local part must be 8 or 9 characters long, so 7 or 10 fails here.
		if(pNumber.getLocalNumber().length() < 8 || pNumber.getLocalNumber().length() > 9)
		{
			searchResult = "Número inválido";
			isError = true;
		}
		
		if(searchResult == null && pNumber.getAreaCode() == null)
		{
			searchResult = "Não esqueça de informar o DDD do número";
			isError = true;
		}

		// The network check is skipped when the fragment is detached or there is no
		// ConnectivityManager, and the query is then still attempted.
		if(searchResult == null && fragment.getActivity() != null)
		{
			ConnectivityManager cm = (ConnectivityManager)fragment.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			if(cm != null)
			{
				NetworkInfo networkInfo = cm.getActiveNetworkInfo();
				// if no network is available networkInfo will be null
				if (networkInfo == null)
				{
					searchResult = "Sem conexão com a Internet";
					isError = true;
				}
			}
		}

		// Up to 10 queries run while no answer has arrived, and an exception is logged and counts
		// as a try. From the second try on, each try is followed by a 100 ms pause, even one that
		// succeeded. The worst case is 10 queries with 900 ms of pauses.
		for(int requestNumber = 0; requestNumber < 10 && searchResult == null; requestNumber++)
		{
			try
			{
				searchResult = WsClient.getInstance(fragment.getActivity()).query(numberToSearch);
			}
			catch(Exception ex)
			{
				Logger.error(fragment.getActivity(), ex);
			}
			try
			{
				if(requestNumber > 0)
				Thread.sleep(100);
			}
			catch(InterruptedException ex) {}
		}

		// A null answer from every try becomes a generic error.
		if(searchResult == null)
		{
			searchResult = "Erro ao consultar número.";
			isError = true;
		}

		// Written from this background thread. Nothing is posted once the fragment has no
		// activity.
		fragment.lastResult = searchResult;
		if(fragment.getActivity() != null)
			fragment.getActivity().runOnUiThread(new ShowResultRunnable(this, isError));
	}
}
