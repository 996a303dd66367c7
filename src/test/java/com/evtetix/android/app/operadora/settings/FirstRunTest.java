package com.evtetix.android.app.operadora.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.evtetix.android.app.operadora.calllog.CarrierRepository;
import com.evtetix.android.app.operadora.calllog.QueueDao;
import com.evtetix.android.app.operadora.data.OperatorCode;
import com.evtetix.android.app.operadora.data.OperatorLink;
import com.evtetix.android.app.operadora.database.provider.NetworkContentProvider;
import com.evtetix.android.app.operadora.database.schema.core.TableName;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The first run / upgrade job: DatabaseUpgrader imports the bundled netinfo and CarrierRepository answers from it. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Drops the app singletons an earlier test left bound to its application. */
	public static void freshApp() throws Exception {
		for (Class<?> c : new Class<?>[] { AppSettings.class, QueueDao.class, DatabaseUpgrader.class, CarrierRepository.class }) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() == c) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
	}

	/** Runs the upgrade as the splash does and waits for the background import of the last entry. */
	static boolean upgrade() throws Exception {
		boolean ran = DatabaseUpgrader.upgradeIfNeeded(app());
		long end = System.currentTimeMillis() + 20000;
		while (DatabaseUpgrader.isLoading() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertFalse("import still running", DatabaseUpgrader.isLoading());
		return ran;
	}

	static int count(Uri uri) {
		Cursor c = app().getContentResolver().query(uri, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Before
	public void setUp() throws Exception {
		freshApp();
	}

	@Test
	public void firstRunImportsNetworkDataThatCarrierRepositoryReads() throws Exception {
		assertTrue(upgrade());
		AppSettings settings = AppSettings.getInstance(app());
		assertEquals(2100, settings.getVersionCode());
		assertEquals(7, settings.getDatabaseVersion());
		assertFalse(DatabaseUpgrader.isUpgrading());
		assertFalse(upgrade());

		CarrierRepository repository = CarrierRepository.getInstance(app());
		assertEquals(67, repository.getAreaCodes().size());
		assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse("2012-07-29").getTime(),
				repository.getAreaCode("11").getOperatorId().longValue());
		assertEquals("Claro (Embratel)", repository.getCarrier("21").getName());
		List<?> popular = repository.getPopularCarriers();
		assertTrue(popular.contains(new OperatorCode("15", "Vivo")));
		assertFalse(popular.contains(new OperatorCode("23", "TIM (Intelig)")));
		assertEquals("Claro", repository.getOperatorByCodes("724", "05", null).getName());
		assertEquals("Vivo", repository.getOperatorByNumber("724-06", null).getName());
		// lac is the sixth entry, imported in the background
		assertEquals("11", repository.getAreaCodeByLac("724", "5", "CellInfoGsm", 4102).getCode());
		assertTrue(repository.isPrefixInRange("117812"));
		assertFalse(repository.isPrefixInRange("119812"));
	}

	@Test
	public void updateFromOldVersionReloadsPrefixesAndDropsQueuedOperators() throws Exception {
		upgrade();
		AppSettings settings = AppSettings.getInstance(app());
		settings.setVersionCode(2053);
		settings.commit();
		QueueDao queue = QueueDao.getInstance(app());
		queue.enqueue(TableName.NEW_OPERATORS, "{\"operator_id\":\"3\"}");
		queue.enqueue(TableName.BROADCAST_MSG, "{\"id\":7}");

		assertTrue(upgrade());

		assertEquals(2100, settings.getVersionCode());
		assertTrue(queue.getEntriesByType(TableName.NEW_OPERATORS).isEmpty());
		List<OperatorLink> kept = queue.getEntriesByType(TableName.BROADCAST_MSG);
		assertEquals("{\"id\":7}", kept.get(0).getCode());
		// prefixes are deleted and loaded again; rows whose _id exists are not imported twice
		assertEquals(4, count(NetworkContentProvider.RADIO_PREFIX_URI));
		assertEquals(10, count(NetworkContentProvider.LAC_URI));
		assertEquals(67, count(NetworkContentProvider.AREA_CODE_URI));
	}
}
