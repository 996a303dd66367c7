package com.evtetix.android.app.operadora.trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.evtetix.android.app.operadora.TestHost;
import com.evtetix.android.app.operadora.calllog.CarrierRepository;
import com.evtetix.android.app.operadora.calllog.QueueDao;
import com.evtetix.android.app.operadora.contact.ContactIndexer;
import com.evtetix.android.app.operadora.contact.ContactManager;
import com.evtetix.android.app.operadora.settings.AppSettings;
import com.evtetix.android.app.operadora.sim.SimManager;
import com.evtetix.android.app.operadora.sync.SyncManager;
import com.evtetix.android.app.operadora.sync.WsClient;

import host.BillingService;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 19-21: buying, the purchase result and the token upkeep after each sync, with the store and server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private Activity activity;

	/** Drops the app singletons an earlier test left bound to its application. */
	static void dropSingletons() throws IllegalAccessException {
		for (Class<?> c : new Class<?>[] { AppSettings.class, QueueDao.class, WsClient.class, ContactManager.class,
				ContactIndexer.class, CarrierRepository.class, SimManager.class }) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() == c) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
	}

	@Before
	public void setUp() throws Exception {
		dropSingletons();
		TestHost.installContacts();
		TestHost.installBilling();
		TestHost.startServer();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() throws Exception {
		awaitWsClientThreads();
		TestHost.stopServer();
		CacheManager.unbindBillingService(app);
	}

	/** Waits for the server calls the billing code starts on threads of their own. */
	private static void awaitWsClientThreads() throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("Thread-")) {
				t.join(20000);
			}
		}
	}

	private JSONObject tokens() throws Exception {
		return new JSONObject(AppSettings.getInstance(app).getSubscriptionInfo());
	}

	@Test
	public void buyFailsWhenTheStoreGivesNoBuyIntent() {
		assertFalse(CacheManager.startPurchase(activity));
		assertNull(shadowOf(activity).getLastIntentSenderRequest());
		// The binding made for the attempt is released.
		assertNull(CacheManager.billingService);
	}

	@Test
	public void syncSendsAStoreOwnedPurchaseAndTheRefusalKeepsPaidOptionsOff() throws Exception {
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
		assertEquals(0, CacheManager.getExpiryMillis(app));
	}

	@Test
	public void purchaseResultStoresTheTokenAndThanksOrShowsTheFailure() throws Exception {
		Intent data = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"premium_1year\",\"purchaseToken\":\"compra-3\"}");
		CacheManager.handlePurchaseResult(activity, Activity.RESULT_OK, data);
		assertEquals("Obrigado", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		awaitWsClientThreads();
		assertEquals("[\"compra-3\"]", tokens().getJSONArray("newTokens").toString());
		assertEquals(0, CacheManager.getExpiryMillis(app));

		CacheManager.handlePurchaseResult(activity, Activity.RESULT_CANCELED, null);
		assertEquals("Falha no pagamento", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		awaitWsClientThreads();
		assertEquals("[\"compra-3\"]", tokens().getJSONArray("newTokens").toString());
	}
}
