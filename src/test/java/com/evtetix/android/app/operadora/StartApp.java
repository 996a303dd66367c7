/*
 * Launches the app once under Robolectric and dumps the main screen as text. The host is first
 * given two SIMs and billing, then the main activity is started. It prints the action bar title
 * and every pager tab title, with the current tab in brackets, then the current page's visible
 * views in tree order. The test server started by the host is stopped in finally, even when the
 * launch throws.
 */
package com.evtetix.android.app.operadora;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evtetix.android.app.operadora.ui.MainScreen;
import com.evtetix.android.app.operadora.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start command (mvn -q test -Dtest=StartApp): puts the phone's parts in place, starts
 * the server stand-in, launches MainActivityRedirect and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		TestHost.phone(TestHost.sim(1, "05", "Claro"), TestHost.sim(2, "10", "Vivo"));
		TestHost.installBilling();
		try {
			MainActivity main = MainScreen.start();
			System.out.println("== " + main.getSupportActionBar().getTitle());
			ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
			for (int i = 0; i < pager.getAdapter().getCount(); i++) {
				System.out.println((i == pager.getCurrentItem() ? "[" : " ") + pager.getAdapter().getPageTitle(i)
						+ (i == pager.getCurrentItem() ? "]" : ""));
			}
			print(MainScreen.page(main, pager.getCurrentItem()), "  ");
		} finally {
			TestHost.stopServer();
		}
	}

	private static void print(View view, String indent) {
		// A hidden or gone view stops the walk here, so its whole subtree is left out.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// CheckBox extends TextView, so it must be tested first or its label would print instead
		// of its checked state.
		if (view instanceof CheckBox) {
			System.out.println(indent + (((CheckBox) view).isChecked() ? "[x]" : "[ ]"));
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
