/*
 * Shows the contacts that can be restored, with a summary of the sync state. The menu lets the
 * user select or deselect all, make the restore permanent after a warning, or start a sync. A
 * local broadcast receiver is registered only while the activity is resumed. updateSummary, which
 * onDataChanged also calls, combines the contact count, a provider wait note, the minutes until
 * the next run and a parenthesized list of reasons decoded from the stored sync triggers.
 */
package com.evtetix.android.app.operadora.ui.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.andraskindler.quickscroll.QuickScroll;
import com.andraskindler.quickscroll.Scrollable;
import com.evtetix.android.app.operadora.R;
import com.evtetix.android.app.operadora.contact.ContactManager;
import com.evtetix.android.app.operadora.settings.AppSettings;
import com.evtetix.android.app.operadora.sync.SyncManager;
import com.evtetix.android.app.operadora.ui.views.ContactBackupView;
import com.evtetix.android.app.operadora.theme.ThemeApplier;

public class ContactsRestoreActivity extends ActionBarActivity
{

	/**
	 * Turns the comma-separated sync triggers into readable reasons, matched by suffix or
	 * substring; returns an empty string when no triggers are stored or none match.
	 */
	private String describeSyncReasons()
	{
		String triggers = AppSettings.getInstance(this).getSyncTriggers();
		String reasons = "";
		if(triggers != null)
		{
			String names[] = triggers.split(",");
			int i = names.length;
			for(int j = 0; j < i; j++)
			{
				String trigger = names[j];
				// The config, user and failure reasons are added at most once, guarded by a check
				// on the text so far; the contact and server reasons have no such guard and are
				// added for each matching trigger.
				if((trigger.endsWith("setConfig") || trigger.endsWith("-deactivate") || trigger.endsWith("-activate")) && !reasons.contains("configuração do app foi alterada"))
					reasons = (new StringBuilder(String.valueOf(reasons))).append(", configuração do app foi alterada").toString();
				if((trigger.contains("userRequest") || trigger.endsWith("makePermanent") || trigger.endsWith("selectAll")) && !reasons.contains("solicitado pelo usuário"))
					reasons = (new StringBuilder(String.valueOf(reasons))).append(", solicitado pelo usuário").toString();
				if(trigger.contains("contactListener"))
					reasons = (new StringBuilder(String.valueOf(reasons))).append(", algum contato do aparelho foi alterado").toString();
				if(trigger.contains("processMessage"))
					reasons = (new StringBuilder(String.valueOf(reasons))).append(", atualização recebida do servidor").toString();
				if(trigger.endsWith("-failed") && !reasons.contains("houve falha na atualização anterior"))
					reasons = (new StringBuilder(String.valueOf(reasons))).append(", houve falha na atualização anterior").toString();
			}

		}
		// The leading comma is dropped and the list is wrapped: triggers "x-failed,userRequest"
		// give ", houve falha na atualização anterior, solicitado pelo usuário", which becomes "
		// (houve falha na atualização anterior, solicitado pelo usuário)".
		if(reasons.startsWith(", "))
			reasons = (new StringBuilder(" (")).append(reasons.substring(2)).append(")").toString();
		return reasons;
	}

	@Override
	protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		ThemeApplier.apply(this);
		ContactBackupView.resetPhotoCache();
		setContentView(R.layout.activity_contacts_restore);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.frag_contacts_restore);
		restoreList = (ListView)findViewById(R.id.contacts_restore_list);
		// The adapter must be set before updateSummary, which reads its count; it is also cast to
		// Scrollable for the fast scroller.
		restoreList.setAdapter(new RestoreAdapter(this, this));
		quickScroll = (QuickScroll)findViewById(R.id.contacts_restore_list_scroll);
		quickScroll.init(3, restoreList, (Scrollable)restoreList.getAdapter(), 1);
		quickScroll.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 48F);
		quickScroll.setFixedSize(1);
		listContainer = findViewById(R.id.contacts_restore_list_container);
		summaryView = (TextView)findViewById(R.id.contacts_restore_summary);
		progressBar = (ProgressBar)findViewById(R.id.contacts_restore_progress);
		((RestoreAdapter)restoreList.getAdapter()).updateEmptyState();
		updateSummary();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.restore, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		((RestoreAdapter)restoreList.getAdapter()).release();
	}

	@Override
	public boolean onMenuOpened(int i, Menu menu)
	{
		// The sync item is enabled only while no sync runs, checked each time the menu opens.
		if(menu != null)
			menu.findItem(R.id.action_run_sync_now).setEnabled(!SyncManager.isSyncInProgress());
		return super.onMenuOpened(i, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuitem)
	{
		switch(menuitem.getItemId())
		{
		default:
			break;

		case R.id.action_deselect_all:
			ContactManager.getInstance(this).deselectAll();
			break;

		case R.id.action_select_all:
			ContactManager.getInstance(this).selectAll();
			break;

		case R.id.action_make_permanent:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Atenção!");
			builder.setMessage(getString(R.string.contacts_restore_make_permanent_warning));
			builder.setNegativeButton("Cancelar", null);
			// Making the restore permanent goes through this confirmation; RestoreClickListener is
			// attached only to Prosseguir.
			builder.setPositiveButton("Prosseguir", new RestoreClickListener(this));
			builder.show();
			break;

		case R.id.action_run_sync_now:
			// The "userRequest" tag is one that describeSyncReasons reports as solicitado pelo
			// usuário.
			SyncManager.scheduleSync(this, 0, "userRequest");
			break;
		}
		return super.onOptionsItemSelected(menuitem);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if(syncReceiver != null)
			LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// A fresh receiver is registered on each resume and unregistered in onPause, so sync
		// broadcasts reach this screen only while it is in the foreground.
		syncReceiver = new RestoreReceiver(this);
		LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, new IntentFilter("com.operadoraddd.SYNC"));
	}

	@Override
	public boolean onSupportNavigateUp()
	{
		finish();
		return true;
	}

	/**
	 * Called on the UI thread after every sync broadcast and every list reload.
	 */
	final void onDataChanged()
	{
		updateSummary();
	}

	final void updateSummary()
	{
		String summary;
		if(SyncManager.isSyncInProgress())
		{
			summary = getString(R.string.contacts_restore_running);
			// The bar shows only while a sync runs.
			progressBar.setVisibility(View.VISIBLE);
		} else
		{
			progressBar.setVisibility(View.GONE);
			AppSettings settings = AppSettings.getInstance(this);
			long timeToRun = settings.getTimeToRun();
			// The count picks the wording: none, the singular string for one, or the count
			// formatted into the plural string.
			int count = restoreList.getAdapter().getCount();
			if(count == 0)
				summary = getString(R.string.contacts_restore_no_contacts);
			else
			if(count == 1)
				summary = getString(R.string.contacts_restore_run_success_s);
			else
				summary = getString(R.string.contacts_restore_run_success, new Object[] {
					Integer.valueOf(count)
				});
			if(count > 0)
			{
				summary = (new StringBuilder(String.valueOf(summary))).append(" ").append(getString(R.string.contacts_restore_info)).toString();
			}
			if(settings.getSyncState().contains("waitingForGoogleSync"))
			{
				summary = (new StringBuilder(String.valueOf(summary))).append("\n").append(getString(R.string.contacts_restore_waiting_for_provider_sync)).toString();
			}
			if(timeToRun != 0L)
			{
				// Minutos restantes até a próxima sincronização, no mínimo 1
				Long minutes = Long.valueOf((60000L + timeToRun - System.currentTimeMillis()) / 60000L);
				// With 90 seconds left, the line above gives (60000 + 90000) / 60000 = 2; a time
				// already 5 minutes past gives -240000 / 60000 = -4, raised here to 1.
				if(minutes.longValue() < 1L)
					minutes = Long.valueOf(1L);
				summary = (new StringBuilder(String.valueOf(summary))).append("\n").append(getString(R.string.contacts_restore_will_run_soon, minutes)).toString();
			}
		}
		// The reasons are appended in both branches, also while a sync is running.
		summaryView.setText((new StringBuilder(String.valueOf(summary))).append(describeSyncReasons()).toString());
	}

	private QuickScroll quickScroll;
	private ListView restoreList;
	private TextView summaryView;
	private ProgressBar progressBar;
	private BroadcastReceiver syncReceiver;
	View listContainer;
}
