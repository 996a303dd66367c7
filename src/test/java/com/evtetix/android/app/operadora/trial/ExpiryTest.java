/*
 * Checks how CacheManager reads the subscription end date and when it posts the warning before
 * expiry. The first test sets end dates through AppSettings and TestHost.subscriptionEndsIn, and
 * compares getExpiryMillis with a local-midnight Calendar. The second test calls refresh with
 * several end dates and counts posted notifications. It uses setLastSubscriptionWarning to move
 * the last warning back in time.
 */
package com.evtetix.android.app.operadora.trial;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.text.format.DateUtils;

import com.evtetix.android.app.operadora.TestHost;
import com.evtetix.android.app.operadora.settings.AppSettings;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** The expiry date the paid gates read, and the notice before it. */
@RunWith(RobolectricTestRunner.class)
public class ExpiryTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		TestHost.reset();
	}

	@Test
	public void expiryIsLocalMidnightOfTheEndDateOrZeroWhenAbsentUnparsableOrPastTheGraceDay() {
		assertEquals(0, CacheManager.getExpiryMillis(app));

		// This string gives 0 even though its date is far ahead, so a value the method cannot
		// parse counts as no expiry.
		AppSettings.getInstance(app).setSubscriptionEndDate("31/12/2099");
		assertEquals(0, CacheManager.getExpiryMillis(app));

		TestHost.subscriptionEndsIn(-2);
		assertEquals(0, CacheManager.getExpiryMillis(app));
		// Yesterday's midnight plus the grace day is already past.
		TestHost.subscriptionEndsIn(-1);
		assertEquals(0, CacheManager.getExpiryMillis(app));

		// Today's midnight in the default time zone: an end date of today gives exactly this
		// instant, and one 30 days ahead gives this plus 30 calendar days, which stays at local
		// midnight across a daylight-saving change.
		Calendar midnight = Calendar.getInstance();
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);

		TestHost.subscriptionEndsIn(0);
		assertEquals(midnight.getTimeInMillis(), CacheManager.getExpiryMillis(app));

		TestHost.subscriptionEndsIn(30);
		midnight.add(Calendar.DAY_OF_MONTH, 30);
		assertEquals(midnight.getTimeInMillis(), CacheManager.getExpiryMillis(app));
	}

	@Test
	public void refreshWarnsOnceWhenLessThanAWeekIsLeft() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowNotificationManager notifications = shadowOf(manager);

		TestHost.subscriptionEndsIn(10);
		CacheManager.refresh(app);
		// Ten days left is more than a week, so nothing is posted.
		assertEquals(0, notifications.size());

		TestHost.subscriptionEndsIn(3);
		CacheManager.refresh(app);
		assertEquals(1, notifications.size());
		// The warning is posted with notification id 3.
		assertEquals("Sua assinatura vai expirar", shadowOf(notifications.getNotification(3)).getContentTitle());

		// Within 3 days of the last warning no new one is posted.
		manager.cancelAll();
		CacheManager.refresh(app);
		assertEquals(0, notifications.size());

		// A last warning four days back is past the three-day limit, so the next refresh warns
		// again.
		AppSettings.getInstance(app).setLastSubscriptionWarning(System.currentTimeMillis() - 4 * DateUtils.DAY_IN_MILLIS);
		CacheManager.refresh(app);
		assertEquals(1, notifications.size());
	}
}
