/*
 * Covers the paid-feature path, with TestHost.installBilling supplying the store and
 * BillingService.addPurchase putting owned items in it. Purchase tokens are kept as JSON in
 * AppSettings.getPurchaseInfo, which tokens() reads: newTokens holds tokens still to be confirmed,
 * and tokensToConsume holds one-time items. CacheManager.getExpiryMillis gives the paid end time,
 * or 0 when there is none. The tests open the paid screen first, because creating it binds the
 * store. They then tap the pay button, run syncs or feed purchase results, and wait for app
 * threads before reading the tokens.
 */
package com.evtetix.android.app.operadora.trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.evtetix.android.app.operadora.R;
import com.evtetix.android.app.operadora.TestHost;
import com.evtetix.android.app.operadora.settings.AppSettings;
import com.evtetix.android.app.operadora.sync.SyncManager;
import com.evtetix.android.app.operadora.ui.MainScreen;
import com.evtetix.android.app.operadora.ui.activities.MainActivity;
import com.evtetix.android.app.operadora.ui.activities.OperatorNameOnContactsActivity;

import host.BillingService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Buying, the purchase result and the token upkeep after each sync, with the store and server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		TestHost.phone(TestHost.sim(1, "05", "Claro"));
		TestHost.installBilling();
	}

	/** The screen of the paid feature, with its payment button; the store answers its bind through the main looper. */
	private static ActivityController<OperatorNameOnContactsActivity> paidScreen() {
		// setup() creates and resumes the activity, which binds the billing service; the calls
		// that follow rely on that binding.
		return Robolectric.buildActivity(OperatorNameOnContactsActivity.class).setup();
	}

	private JSONObject tokens() throws Exception {
		return new JSONObject(AppSettings.getInstance(app).getPurchaseInfo());
	}

	@Test
	public void payButtonOfThePaidScreenOpenedFromTheLauncherReachesTheStore() throws Exception {
		MainActivity main = MainScreen.start();
		PagerAdapter pages = ((ViewPager) main.findViewById(R.id.pager)).getAdapter();
		// The last page holds the button that opens the paid screen; the intent it starts is taken
		// from the shadow and used to build that screen, as a real launch would.
		TestHost.tap(MainScreen.page(main, pages.getCount() - 1).findViewById(R.id.contacts_operator_name));
		Intent start = shadowOf(main).getNextStartedActivity();
		ActivityController<OperatorNameOnContactsActivity> screen = Robolectric.buildActivity(OperatorNameOnContactsActivity.class, start).setup();
		View pay = screen.get().findViewById(R.id.operator_names_payment);

		// Nothing owned: the store gives no buy intent.
		TestHost.tap(pay);
		// With nothing owned the store gives no buy intent, so a failure dialog is shown and no
		// IntentSender request is made.
		assertEquals("Falha ao iniciar pagamento", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertNull(shadowOf(screen.get()).getLastIntentSenderRequest());

		// An owned item is read from the store, sent to the server and refused.
		BillingService.addPurchase("compra-1");
		TestHost.tap(pay);
		// Waits for the background work that sends the token to the server, so tokens() sees its
		// result.
		TestHost.awaitAppThreads();
		assertEquals("[\"compra-1\"]", tokens().getJSONArray("newTokens").toString());
		// The server refuses the token, so no expiry is set while the token stays in newTokens.
		assertEquals(0, CacheManager.getExpiryMillis(app));

		// Closing the screen releases its binding.
		screen.destroy();
		// billingService is a static field, so a binding left open after the screen closes would
		// show here.
		assertNull(CacheManager.billingService);
	}

	@Test
	public void syncSendsAStoreOwnedPurchaseAndTheRefusalTurnsPaidOptionsOff() throws Exception {
		// The screen is opened only so that it binds the store; its controller is not kept.
		paidScreen();
		// A 30-day subscription is set first, so that the later refusal can be seen turning the
		// paid state off.
		TestHost.subscriptionEndsIn(30);
		assertTrue(CacheManager.getExpiryMillis(app) > System.currentTimeMillis());
		BillingService.addPurchase("compra-1");
		BillingService.addPurchase("inapp:compra-2");

		// The upkeep after the sync stores the subscription token and consumes the "inapp:" one.
		SyncManager.performSync(app);
		assertEquals("[\"compra-1\"]", tokens().getJSONArray("newTokens").toString());
		assertEquals(0, tokens().getJSONArray("tokensToConsume").length());

		// The next sync sends the token; the server does not confirm it, so it stays unconsumed.
		SyncManager.performSync(app);
		assertEquals("[\"compra-1\"]", tokens().getJSONArray("newTokens").toString());
		assertEquals(0, tokens().getJSONArray("tokensToConsume").length());
		// The unconfirmed token turns the paid state off: the expiry is 0 and the stored end date
		// is cleared.
		assertEquals(0, CacheManager.getExpiryMillis(app));
		assertNull(AppSettings.getInstance(app).getSubscriptionEndDate());
	}

	@Test
	public void purchaseResultStoresTheTokenAndThanksOrShowsTheFailure() throws Exception {
		Activity activity = paidScreen().get();
		Intent data = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"premium_1year\",\"purchaseToken\":\"compra-3\"}");
		// RESULT_OK with INAPP_PURCHASE_DATA shows the thanks dialog and queues the purchaseToken
		// taken from that JSON.
		CacheManager.handlePurchaseResult(activity, Activity.RESULT_OK, data);
		assertEquals("Obrigado", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		TestHost.awaitAppThreads();
		assertEquals("[\"compra-3\"]", tokens().getJSONArray("newTokens").toString());
		// The server does not confirm this token either, so the expiry stays 0.
		assertEquals(0, CacheManager.getExpiryMillis(app));

		// A cancelled result with null data shows the failure dialog and leaves newTokens as it
		// was.
		CacheManager.handlePurchaseResult(activity, Activity.RESULT_CANCELED, null);
		assertEquals("Falha no pagamento", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		TestHost.awaitAppThreads();
		assertEquals("[\"compra-3\"]", tokens().getJSONArray("newTokens").toString());
	}
}
