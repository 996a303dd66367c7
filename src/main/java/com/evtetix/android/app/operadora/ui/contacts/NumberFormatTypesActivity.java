/*
 * Shows the device accounts in a list. NumberFormatTypesLoader loads them in the background, and
 * the loader callbacks hand the result to NumberFormatTypesAdapter and notify it. Tapping a row
 * schedules a sync through TypesAdapterClickListener. The configChanged flag is cleared on every
 * resume; if it is set when the activity stops and sync is enabled, it triggers a toast and a
 * sync.
 */
package com.evtetix.android.app.operadora.ui.contacts;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.widget.ListView;
import android.widget.Toast;

import com.evtetix.android.app.operadora.R;
import com.evtetix.android.app.operadora.theme.ThemeApplier;
import com.evtetix.android.app.operadora.settings.AppSettings;
import com.evtetix.android.app.operadora.sync.SyncManager;

import java.util.List;

public class NumberFormatTypesActivity extends ActionBarActivity implements LoaderManager.LoaderCallbacks {

	// flag para determinar se a configuração mudou e por isso precisa ser sincronizada
	private boolean configChanged = false;
		
	/**
	 * Assigned in onCreate before the loader starts, so the loader callbacks can reach the adapter
	 * through it.
	 */
	private ListView typesList;
	
	@Override
	public void onLoadFinished(Loader loader, Object data) {
		setTypes(loader, (List) data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeApplier.apply(this);
		
		setContentView(R.layout.activity_contacts_number_format_types);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.frag_contacts_number_format_contact_options);
		typesList = (ListView) findViewById(R.id.numberFormatTypesList);
		typesList.setAdapter(new NumberFormatTypesAdapter(this, this));
		// Loader id 0 with no arguments. If a loader with that id already exists it is reused and
		// can deliver its cached accounts again without reloading.
		getSupportLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		return new NumberFormatTypesLoader(this, this);
	}


	/**
	 * Empties the adapter when the loader's data is reset, so rows stop showing accounts the
	 * loader has dropped.
	 */
	@Override
	public void onLoaderReset(Loader loader) {
		((NumberFormatTypesAdapter) typesList.getAdapter()).setItems(null);
		((NumberFormatTypesAdapter) typesList.getAdapter()).notifyDataSetChanged();
	}


	public void setTypes(Loader loader, List types) {
		((NumberFormatTypesAdapter) typesList.getAdapter()).setItems(types);
		((NumberFormatTypesAdapter) typesList.getAdapter()).notifyDataSetChanged();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// sempre inicia neste estado
		configChanged = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// With sync disabled the flag stays set, so a later stop tests it again unless onResume
		// clears it first.
		if (configChanged) {
			if (AppSettings.getInstance(this).isSyncEnabled()) {
				// reagenda o serviço
				Toast.makeText(this, "Alterações podem demorar alguns minutos", Toast.LENGTH_LONG).show();
				SyncManager.scheduleSync(this, 5, "NumberFormatTypesActivity-setConfig");
				configChanged = false;
			}
		}
		
	}

	@Override
	public boolean onSupportNavigateUp() {
		// Up navigation finishes this activity instead of starting a parent screen.
		finish();
		return true;
	}
	
}
