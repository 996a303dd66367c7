package com.evtetix.android.app.operadora.ui.contacts;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.evtetix.android.app.operadora.contact.AccountManagerHelper;

import java.util.List;

/**
 * Loads accounts off the main thread. It keeps the last result so that a restart delivers it
 * without reloading.
 */
class ContactOperatorNamesTypesLoader extends AsyncTaskLoader {

	final ContactOperatorNamesTypesActivity activity;
	List types;
	
	

	ContactOperatorNamesTypesLoader(ContactOperatorNamesTypesActivity activity, Context context) {
		super(context);
		this.activity = activity;
	}
	
	@Override
	public Object loadInBackground() {
		return loadTypes();
	}
	
	/**
	 * Carrega as contas e as guarda para entregas futuras.
	 */
	public List loadTypes() {
		// The result is kept in types, so the next onStartLoading delivers it directly.
		types = new AccountManagerHelper(activity).getAccounts();
		return types;
	}
	

	@Override
	protected void onReset() {
		// Clearing the cache makes the next start load again.
		types = null;
	}
	
	/**
	 * Faz um dos dois:<br/>
	 * - invoca o método {@link #deliverResult(Object)} ou<br/>
	 * - invoca o método {@link #forceLoad()} que, depois do load, invoca o método {@link #deliverResult(Object)}
	 */
	protected void onStartLoading() {
		if (types != null) {
			// já tem dados disponíveis
			deliverResult(types);
		} else {
			// não tem dados disponíveis e necessita usar forceLoad()
			forceLoad();
		}
	}
}
