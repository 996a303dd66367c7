/*
 * Screen that lists contact phone types for the operator-name feature. A loader with id 0 supplies
 * the list. onLoadFinished passes it to the adapter through updateTypes, and onLoaderReset empties
 * the adapter. onStop schedules a sync only when the changed flag is set and number formatting is
 * enabled. The flag is reset on every resume.
 */
package com.evtetix.android.app.operadora.ui.contacts;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.widget.ListView;
import android.widget.Toast;

import com.evtetix.android.app.operadora.R;
import com.evtetix.android.app.operadora.settings.AppSettings;
import com.evtetix.android.app.operadora.sync.SyncManager;
import com.evtetix.android.app.operadora.theme.ThemeApplier;

import java.util.List;

public class ContactOperatorNamesTypesActivity extends ActionBarActivity implements LoaderManager.LoaderCallbacks {
    private boolean changed = false;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeApplier.apply(this);
        setContentView(R.layout.activity_contacts_label_format_types);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.frag_contacts_operator_name_contact_options);
        this.listView = (ListView) findViewById(R.id.numberFormatTypesList);
        this.listView.setAdapter(new ContactOperatorNamesTypesAdapter(this, this));
        // With id 0 and no arguments, initLoader reuses an existing loader with that id, for
        // example after a configuration change, and otherwise calls onCreateLoader.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return new ContactOperatorNamesTypesLoader(this, this);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The callbacks are declared without type parameters, so the result arrives as an Object
        // and is cast to a raw List.
        updateTypes(loader, (List) data);
    }

    /**
     * Clears the adapter's items so the list stops showing data from the loader being reset.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        ((ContactOperatorNamesTypesAdapter) this.listView.getAdapter()).setItems(null);
        ((ContactOperatorNamesTypesAdapter) this.listView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Replaces the adapter's items and notifies it so the ListView redraws. The method is public,
     * so it can also be given a list from outside the loader callbacks.
     */
    public void updateTypes(Loader loader, List list) {
        ((ContactOperatorNamesTypesAdapter) this.listView.getAdapter()).setItems(list);
        ((ContactOperatorNamesTypesAdapter) this.listView.getAdapter()).notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the flag so that only changes made during this visible session count in onStop.
        this.changed = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen warns the user and schedules a sync with delay argument 5, but only
        // after a change and only while number formatting is enabled.
        if (this.changed && AppSettings.getInstance(this).isNumberFormatEnabled()) {
            Toast.makeText(this, "Alterações podem demorar alguns minutos", Toast.LENGTH_LONG).show();
            SyncManager.scheduleSync(this, 5, "ContactOperatorNamesTypesActivity-setConfig");
            this.changed = false;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
