/*
 * Tests the first-run and upgrade job from a state cleared by TestHost.reset. upgrade reports
 * whether the job ran, and a second call right after must report false. One test marks the install
 * as an older version and queues entries before upgrading again. It then checks which queue
 * entries survive and how many network rows exist, to show that reloading prefixes does not
 * duplicate rows.
 */
package com.evtetix.android.app.operadora.settings;

import static com.evtetix.android.app.operadora.TestHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

import com.evtetix.android.app.operadora.TestHost;
import com.evtetix.android.app.operadora.calllog.CarrierRepository;
import com.evtetix.android.app.operadora.calllog.QueueDao;
import com.evtetix.android.app.operadora.data.OperatorCode;
import com.evtetix.android.app.operadora.data.QueueEntry;
import com.evtetix.android.app.operadora.database.provider.NetworkContentProvider;
import com.evtetix.android.app.operadora.database.schema.core.QueueEntryType;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The first run / upgrade job: DatabaseUpgrader imports the bundled netinfo and CarrierRepository answers from it. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

	/** Runs the upgrade as the splash does; the background import of the last entry has ended after it. */
	private static boolean upgrade() throws Exception {
		boolean ran = TestHost.upgrade();
		// Asserts that the background import has finished by the time TestHost.upgrade returns, so
		// later queries see every imported row.
		assertFalse("import still running", DatabaseUpgrader.isLoading());
		return ran;
	}

	private static int count(Uri uri) {
		Cursor c = app().getContentResolver().query(uri, null, null, null, null);
		// Only the row count is needed, and the cursor is closed before the count is returned.
		int n = c.getCount();
		c.close();
		return n;
	}

	@Before
	public void setUp() throws Exception {
		TestHost.reset();
	}

	@Test
	public void firstRunImportsNetworkDataThatCarrierRepositoryReads() throws Exception {
		assertTrue(upgrade());
		AppSettings settings = AppSettings.getInstance(app());
		assertEquals(2100, settings.getVersionCode());
		// After a first run the stored app version is 2100 and the database version is 7.
		assertEquals(7, settings.getDatabaseVersion());
		assertFalse(DatabaseUpgrader.isUpgrading());
		// The versions now match, so a second upgrade does nothing and returns false.
		assertFalse(upgrade());

		CarrierRepository repository = CarrierRepository.getInstance(app());
		assertEquals(67, repository.getAreaCodes().size());
		// The date is parsed as midnight in the default time zone and compared with the stored
		// ninth-digit start of area 11, in milliseconds.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse("2012-07-29").getTime(),
				repository.getAreaCode("11").getNinthDigitStartDate().longValue());
		assertEquals("Claro (Embratel)", repository.getCarrier("21").getName());
		List<?> popular = repository.getPopularCarriers();
		assertTrue(popular.contains(new OperatorCode("15", "Vivo")));
		// OperatorCode is compared with equals, so Vivo under code 15 is found among popular
		// carriers, while TIM (Intelig) under 23 is not.
		assertFalse(popular.contains(new OperatorCode("23", "TIM (Intelig)")));
		assertEquals("Claro", repository.getOperatorByCodes("724", "05", null).getName());
		// One operator is looked up by the code pair 724 and 05, the other by the joined string
		// "724-06".
		assertEquals("Vivo", repository.getOperatorByNumber("724-06", null).getName());
		// lac is the sixth entry, imported in the background
		assertEquals("11", repository.getAreaCodeByLac("724", "5", "CellInfoGsm", 4102).getCode());
		assertTrue(repository.isPrefixInRange("117812"));
		// 117812 falls inside a stored prefix range, while 119812 does not.
		assertFalse(repository.isPrefixInRange("119812"));
	}

	@Test
	public void updateFromOldVersionReloadsPrefixesAndDropsQueuedOperators() throws Exception {
		upgrade();
		AppSettings settings = AppSettings.getInstance(app());
		// Setting the version code back to 2053 makes the next upgrade treat this as an older
		// install.
		settings.setVersionCode(2053);
		QueueDao queue = QueueDao.getInstance(app());
		queue.enqueue(QueueEntryType.NEW_OPERATORS, "{\"operator_id\":\"3\"}");
		// One entry of each type is queued, so the checks below show entries are dropped by type.
		queue.enqueue(QueueEntryType.BROADCAST_MSG, "{\"id\":7}");

		assertTrue(upgrade());

		assertEquals(2100, settings.getVersionCode());
		assertTrue(queue.getEntriesByType(QueueEntryType.NEW_OPERATORS).isEmpty());
		List<QueueEntry> kept = queue.getEntriesByType(QueueEntryType.BROADCAST_MSG);
		// The broadcast entry survives with its content unchanged.
		assertEquals("{\"id\":7}", kept.get(0).getContent());
		// prefixes are deleted and loaded again; rows whose _id exists are not imported twice
		assertEquals(4, count(NetworkContentProvider.RADIO_PREFIX_URI));
		assertEquals(10, count(NetworkContentProvider.LAC_URI));
		// Area codes still number 67, as after the first run, which shows the repeated import
		// added no duplicates.
		assertEquals(67, count(NetworkContentProvider.AREA_CODE_URI));
	}
}
