/*
 * Shows the contact history list under a summary line. The summary says whether any entries exist
 * and adds a payment notice once the expiry time from CacheManager has passed. The list adapter is
 * released when the activity is destroyed, and a menu action asks for confirmation before clearing
 * the history.
 */
package com.evtetix.android.app.operadora.ui.activities;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.evtetix.android.app.operadora.R;
import com.evtetix.android.app.operadora.trial.CacheManager;
import com.evtetix.android.app.operadora.ui.views.HistoryView;
import com.evtetix.android.app.operadora.theme.ThemeApplier;

public class ContactsHistoryActivity extends ActionBarActivity
{

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // Runs before the adapter is created, so the list is built after the photo URIs are reset.
        HistoryView.resetPhotoUris();
        setContentView(R.layout.activity_contacts_history);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.contacts_history);
        ThemeApplier.apply(this);
        historyList = (ListView)findViewById(R.id.contacts_history_list);
        historyList.setAdapter(new HistoryAdapter(this, this));
        summaryView = (TextView)findViewById(R.id.contacts_history_summary);
        String string;
        // The count is read right after the adapter is set, so the summary reflects the entries at
        // creation; nothing in this class refreshes it later.
        if(historyList.getAdapter().getCount() == 0)
        {
            string = getString(R.string.contacts_history_summary_none);
        } else
        {
            string = getString(R.string.contacts_history_summary);
        }
        long l1 = CacheManager.getExpiryMillis(this);
        long l = System.currentTimeMillis();
        // Only an expiry strictly earlier than now adds the payment notice, after a space; an
        // expiry equal to now does not.
        if(l1 < l)
            string = (new StringBuilder(String.valueOf(string))).append(" ").append(getString(R.string.contacts_history_needs_payment)).toString();
        summaryView.setText(string);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.history, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        ((HistoryAdapter)historyList.getAdapter()).release();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        switch(menuitem.getItemId())
        {
        default:
            break;

        case R.id.action_clear_history: 
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Limpar histórico");
            builder.setMessage("Deseja apagar todo o histórico de portabilidade dos seus contatos?");
            // Only the positive button acts, through HistoryClearClickListener; the negative
            // button has no listener and just closes the dialog.
            builder.setPositiveButton("Prosseguir", new HistoryClearClickListener(this));
            builder.setNegativeButton("Cancelar", null);
            builder.show();
            break;
        }
        return super.onOptionsItemSelected(menuitem);
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        // Up simply finishes this activity, returning to whatever screen lies below it on the back
        // stack.
        finish();
        return true;
    }

    private ListView historyList;
    private TextView summaryView;
}
