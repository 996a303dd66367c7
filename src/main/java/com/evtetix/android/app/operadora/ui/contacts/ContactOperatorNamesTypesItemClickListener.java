/*
 * On any row click, warns that changes may take a few minutes, marks the app settings as changed
 * and saves them, then schedules a sync with a delay argument of 60 and a tag naming the source
 * screen.
 */
package com.evtetix.android.app.operadora.ui.contacts;

import android.view.View;
import android.widget.Toast;

import com.evtetix.android.app.operadora.settings.AppSettings;
import com.evtetix.android.app.operadora.sync.SyncManager;

class ContactOperatorNamesTypesItemClickListener implements View.OnClickListener {
	final ContactOperatorNamesTypesAdapter adapter;

	ContactOperatorNamesTypesItemClickListener(ContactOperatorNamesTypesAdapter adapter) {
		super();
		this.adapter = adapter;
	}
	
	@Override
	public void onClick(View v) {
		Toast.makeText(adapter.activity, "Alterações podem demorar alguns minutos", Toast.LENGTH_LONG).show();
		AppSettings config = AppSettings.getInstance(adapter.context);
		// The clicked row is never inspected; every row does exactly the same thing.
		config.setChanged(true);
		config.save();
		
		SyncManager.scheduleSync(adapter.activity, 60, "ContactOperatorNamesTypesActivity-setConfig");
				
	}
}
