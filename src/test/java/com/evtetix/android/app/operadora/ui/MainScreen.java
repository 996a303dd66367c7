/*
 * Drives the app under Robolectric from its launcher activity to a settled main screen, and hands
 * out page views for the page tests. start builds the redirect activity and waits until it starts
 * MainActivity. It then builds that activity from the same intent and waits out the app's
 * background threads, so callers see the pages as rebuilt after the area-code check. PageTest sets
 * up a phone with one SIM before each test, runs start, and keeps the activity and its chosen
 * page's view in fields its subclasses read.
 */
package com.evtetix.android.app.operadora.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.evtetix.android.app.operadora.R;
import com.evtetix.android.app.operadora.TestHost;
import com.evtetix.android.app.operadora.ui.activities.MainActivity;
import com.evtetix.android.app.operadora.ui.activities.MainActivityRedirect;

import org.junit.Before;
import org.robolectric.Robolectric;

/** The started app's main screen, for the screen tests and StartApp. */
public final class MainScreen {

	/** Launches the launcher activity and follows it to the main screen it opens. */
	public static MainActivity start() throws Exception {
		final MainActivityRedirect redirect = Robolectric.buildActivity(MainActivityRedirect.class).setup().get();
		// The next activity may be started off the main thread, so waitFor polls until
		// getNextStartedActivity returns an intent.
		Intent next = TestHost.waitFor(() -> shadowOf(redirect).getNextStartedActivity());
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// Built from the recorded intent, so MainActivity gets exactly what the redirect sent.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// The first sync and the area-code check go on in the background; the pages are rebuilt
		// when the area code is found.
		TestHost.awaitAppThreads();
		return main;
	}

	/** Shows page number position and returns its view. */
	public static View page(MainActivity main, int position) {
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		pager.setCurrentItem(position, false);
		// Idling the main looper runs the pending fragment work, so the page fragment has a view
		// before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Reads the view of the adapter's item at position; this relies on every item being a
		// Fragment.
		return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
	}

	/** Tests of one page of the main screen, started on a phone with one Claro SIM. */
	public abstract static class PageTest {

		private final int position;
		MainActivity main;
		View page;

		PageTest(int position) {
			this.position = position;
		}

		/**
		 * Runs before each subclass test; the phone must be set before start so the app sees the
		 * SIM at launch.
		 */
		@Before
		public void startApp() throws Exception {
			TestHost.phone(TestHost.sim(1, "05", "Claro"));
			main = start();
			page = page(main, position);
		}
	}
}
