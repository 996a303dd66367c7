package com.evtetix.android.app.operadora.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.evtetix.android.app.operadora.R;
import com.evtetix.android.app.operadora.sim.SimInfo;
import com.evtetix.android.app.operadora.sim.SimManager;
import com.evtetix.android.app.operadora.theme.ThemeApplier;
import com.evtetix.android.app.operadora.ui.dialogs.InfoDialogs;
import com.evtetix.android.app.operadora.ui.fragments.ContactsFragment;
import com.evtetix.android.app.operadora.ui.fragments.SearchFragment;
import com.evtetix.android.app.operadora.ui.fragments.SimChipFragment;
import com.evtetix.android.app.operadora.ui.preferences.EditPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Main screen: one page per SIM, then the operator search and the contacts page. The menu reaches
 * the settings and the info dialogs.
 */
public class MainActivity extends ActionBarActivity {

	/** SIM pages first, then the search page and the contacts page. */
	final List<Fragment> fragments = new ArrayList<Fragment>();
	MainPagerAdapter pagerAdapter;
	SimManager simManager;
	private ViewPager viewPager;

	/** Kept across refreshChips, since the search page keeps its last search. */
	private final SearchFragment searchFragment = new SearchFragment();
	private final ContactsFragment contactsFragment = new ContactsFragment();

	/**
	 * Rebuilds the pages when the area-code check ends. It is registered before the SIMs are read,
	 * since the pages' own receivers come only when they resume and may miss the broadcast.
	 */
	private final BroadcastReceiver areaCodesDetected = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshChips();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The pages keep no state (MainPagerAdapter.saveState) and are built anew below, so the
		// fragments a recreated screen would restore are not wanted beside them.
		super.onCreate(null);
		ThemeApplier.apply(this);
		simManager = SimManager.getInstance(this);
		setContentView(R.layout.activity_main);
		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.addOnPageChangeListener(new MainPageChangeListener(this));
		LocalBroadcastManager.getInstance(this).registerReceiver(areaCodesDetected, new IntentFilter("com.operadoraddd.ACTION_SIM_AREA_CODES_DETECTED"));
		refreshChips();

		// Opened from a server message notification
		if ("BROADCAST_MESSAGE".equals(getIntent().getStringExtra("EXTRA_ORIGIN"))) {
			InfoDialogs.showNotices(this);
		}
	}

	/**
	 * Rebuilds the pages from the active SIMs. The pager gets a new adapter, since
	 * MainPagerAdapter keeps its pages by position.
	 */
	public void refreshChips() {
		fragments.clear();
		for (SimInfo sim : simManager.getActiveSims()) {
			Bundle bundle = new Bundle();
			bundle.putSerializable("simChip", sim);
			SimChipFragment fragment = new SimChipFragment();
			fragment.setArguments(bundle);
			fragments.add(fragment);
		}
		fragments.add(searchFragment);
		fragments.add(contactsFragment);
		pagerAdapter = new MainPagerAdapter(this, getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(areaCodesDetected);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_settings:
			startActivity(new Intent(this, EditPreferences.class));
			return true;
		case R.id.action_network_info:
			InfoDialogs.showNetworkInfo(this);
			return true;
		case R.id.action_notices:
			InfoDialogs.showNotices(this);
			return true;
		case R.id.action_help:
			InfoDialogs.showHelp(this);
			return true;
		case R.id.action_about:
			InfoDialogs.showAbout(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
