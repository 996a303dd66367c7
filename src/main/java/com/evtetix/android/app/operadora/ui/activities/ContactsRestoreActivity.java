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

/**
 * Shows contacts available for restore and the state of the background sync, and refreshes on sync
 * broadcasts.
 */
public class ContactsRestoreActivity extends ActionBarActivity
{

	private String describeSyncReasons()
	{
		// Triggers are one comma-separated string, matched by suffix or substring. The config,
		// user and failure phrases are added at most once each.
		String s = AppSettings.getInstance(this).getSyncTriggers();
		String s1 = "";
		if(s != null)
		{
			String as[] = s.split(",");
			int i = as.length;
			for(int j = 0; j < i; j++)
			{
				String s2 = as[j];
				if((s2.endsWith("setConfig") || s2.endsWith("-deactivate") || s2.endsWith("-activate")) && !s1.contains("configuração do app foi alterada"))
					s1 = (new StringBuilder(String.valueOf(s1))).append(", configuração do app foi alterada").toString();
				if((s2.contains("userRequest") || s2.endsWith("makePermanent") || s2.endsWith("selectAll")) && !s1.contains("solicitado pelo usuário"))
					s1 = (new StringBuilder(String.valueOf(s1))).append(", solicitado pelo usuário").toString();
				if(s2.contains("contactListener"))
					s1 = (new StringBuilder(String.valueOf(s1))).append(", algum contato do aparelho foi alterado").toString();
				if(s2.contains("processMessage"))
					s1 = (new StringBuilder(String.valueOf(s1))).append(", atualização recebida do servidor").toString();
				if(s2.endsWith("-failed") && !s1.contains("houve falha na atualização anterior"))
					s1 = (new StringBuilder(String.valueOf(s1))).append(", houve falha na atualização anterior").toString();
			}

		}
		// Turns the leading ", " into a bracketed suffix. "a-setConfig,b-failed" gives "
		// (configuração do app foi alterada, houve falha na atualização anterior)". No triggers
		// give "".
		if(s1.startsWith(", "))
			s1 = (new StringBuilder(" (")).append(s1.substring(2)).append(")").toString();
		return s1;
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
		// Running a sync on demand is disabled while one is already in progress.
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
			builder.setPositiveButton("Prosseguir", new RestoreClickListener(this));
			builder.show();
			break;

		case R.id.action_run_sync_now:
			// The delay is 0. The "userRequest" trigger is what describeSyncReasons reports as
			// solicitado pelo usuário.
			SyncManager.scheduleSync(this, 0, "userRequest");
			break;
		}
		return super.onOptionsItemSelected(menuitem);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The receiver exists only between onResume and onPause, so summary updates reach the
		// activity only while it is in the foreground.
		if(syncReceiver != null)
			LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		syncReceiver = new RestoreReceiver(this);
		// Only local broadcasts with this exact action reach RestoreReceiver.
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
		String s1;
		if(SyncManager.isSyncInProgress())
		{
			s1 = getString(R.string.contacts_restore_running);
			// The bar shows only while a sync runs.
			progressBar.setVisibility(View.VISIBLE);
		} else
		{
			progressBar.setVisibility(View.GONE);
			AppSettings appsettings = AppSettings.getInstance(this);
			long l = appsettings.getTimeToRun();
			int i = restoreList.getAdapter().getCount();
			// 0, 1 and many contacts each use their own string for correct wording.
			if(i == 0)
				s1 = getString(R.string.contacts_restore_no_contacts);
			else
			if(i == 1)
				s1 = getString(R.string.contacts_restore_run_success_s);
			else
				s1 = getString(R.string.contacts_restore_run_success, new Object[] {
					Integer.valueOf(i)
				});
			if(i > 0)
			{
				String s3 = getString(R.string.contacts_restore_info);
				s1 = (new StringBuilder(String.valueOf(s1))).append(" ").append(s3).toString();
			}
			if(appsettings.getSyncState().contains("waitingForGoogleSync"))
			{
				String s2 = getString(R.string.contacts_restore_waiting_for_provider_sync);
				s1 = (new StringBuilder(String.valueOf(s1))).append("\n").append(s2).toString();
			}
			// A pending sync time of 0 means no sync is scheduled, so no countdown is shown.
			if(l != 0L)
			{
				// Minutos restantes até a próxima sincronização, no mínimo 1
				Long long1 = Long.valueOf((60000L + l - System.currentTimeMillis()) / 60000L);
				Object aobj1[] = new Object[1];
				if(long1.longValue() < 1L)
					long1 = Long.valueOf(1L);
				aobj1[0] = long1;
				String s4 = getString(R.string.contacts_restore_will_run_soon, aobj1);
				s1 = (new StringBuilder(String.valueOf(s1))).append("\n").append(s4).toString();
			}
		}
		// The trigger reasons are appended in both the running and the idle case.
		String s5 = (new StringBuilder(String.valueOf(s1))).append(describeSyncReasons()).toString();
		summaryView.setText(s5);
	}

	private QuickScroll quickScroll;
	private ListView restoreList;
	private TextView summaryView;
	private ProgressBar progressBar;
	private BroadcastReceiver syncReceiver;
	View listContainer;
}
