/*
 * Reads and writes the carrier, operator, network, LAC, area-code and radio-prefix tables exposed
 * by NetworkContentProvider, turning cursor rows into OperatorCode, AreaCode and OperatorRecord
 * objects and turning method parameters into ContentValues. One lazily created instance is shared
 * through getInstance, and every query and write goes through the ContentResolver of the context
 * it holds. Lookups chain together: a numeric code is split into MCC and MNC, matched in the
 * networks table to an operator id, and that id is then loaded from the operators table; a LAC
 * likewise resolves to an area code that getAreaCode loads. Each save method first checks whether
 * a row exists and then inserts or updates it, and getVersions reports the highest stored version
 * of each table.
 */
package com.evtetix.android.app.operadora.calllog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.evtetix.android.app.operadora.data.AreaCode;
import com.evtetix.android.app.operadora.data.OperatorCode;
import com.evtetix.android.app.operadora.data.OperatorRecord;
import com.evtetix.android.app.operadora.database.provider.NetworkContentProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CarrierRepository {

	/**
	 * Context whose ContentResolver serves every query and write in this class; it is the one
	 * passed on the first getInstance call.
	 */
	private final Context context;
	/**
	 * Shared instance, created on the first getInstance call and returned by every later call.
	 */
	private static CarrierRepository instance = null;

	/**
	 * Later calls return the existing instance and ignore the context they pass, so the first
	 * caller's context stays in use from then on.
	 */
	public static CarrierRepository getInstance(Context context) {
		if (instance == null) {
			instance = new CarrierRepository(context);
		}
		return instance;
	}

	private CarrierRepository(Context context) {
		this.context = context;
	}

	/**
	 * Deleta uma LAC
	 */
	public void deleteLac(Integer mcc, Integer mnc, Integer lac, String areaCode,
			String type) {

		if (mcc == null || mnc == null || lac == null || areaCode == null) {
			return;
		}

		// Skips the delete when any of mcc, mnc, lac or areaCode is null; type is passed through
		// unchecked.
		context.getContentResolver().delete(NetworkContentProvider.LACS_URI,
				"mcc=:mcc and mnc=:mnc and lac=:lac and area_code=:areaCode and type=:type",
				new String[] { mcc.toString(), mnc.toString(), lac.toString(),
						areaCode, type });

	}

	/**
	 * Loads every area code ordered by _id and skips any AreaCode the list already contains
	 * according to AreaCode's equals. Unlike getAreaCode, a stored start date of 0 reaches the
	 * constructor as 0 rather than null. An empty table gives an empty list.
	 */
	@SuppressWarnings("rawtypes")
	public List getAreaCodes() {

		// Define a projection that specifies which columns from the database
		// you will actually use after this query.
		String[] projection = { "_id", "ninth_digit_start_date", "region" };

		// Query
		Cursor c = context.getContentResolver().query(
				NetworkContentProvider.AREA_CODES_URI, projection, null, null, "_id");

		int idColumn = c.getColumnIndex("_id");
		int ninthDigitColumn = c.getColumnIndex("ninth_digit_start_date");
		int regionColumn = c.getColumnIndex("region");

		AreaCode ac;
		List list = new ArrayList();
		if (c.moveToFirst()) {
			while (!c.isAfterLast()) {

				ac = new AreaCode(c.getString(idColumn),
						c.getString(regionColumn),
						c.getLong(ninthDigitColumn));

				if (!list.contains(ac)) {
					list.add(ac);
				}

				c.moveToNext();
			}
		}
		c.close();

		return list;

	}

	/**
	 * Loads every carrier code and name ordered by _id into OperatorCode objects and drops
	 * duplicates by equals. An empty table gives an empty list. getInternationalCarriers uses this
	 * as its full set.
	 */
	@SuppressWarnings("rawtypes")
	public List getCarriers() {

		// Define a projection that specifies which columns from the database
		// you will actually use after this query.
		String[] projection = { "_id", "name" };

		// Query
		Cursor c = context.getContentResolver().query(
				NetworkContentProvider.CARRIERS_URI, projection, null, null, "_id");

		int codeColumn = c.getColumnIndex("_id");
		int nameColumn = c.getColumnIndex("name");

		OperatorCode ap;
		List list = new ArrayList();
		if (c.moveToFirst()) {
			while (!c.isAfterLast()) {

				ap = new OperatorCode(c.getString(codeColumn),
						c.getString(nameColumn));

				if (!list.contains(ap)) {
					list.add(ap);
				}

				c.moveToNext();
			}
		}
		c.close();

		return list;

	}

	/**
	 * Filtra a cadeia completa de operadoras por tipo.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List getOperators(String type) {
		List list = new ArrayList();
		Cursor c;

		// A null type returns every operator row with all columns; any other value returns only
		// rows whose type column equals it.
		if (type == null) {
			// Query
			c = context.getContentResolver().query(NetworkContentProvider.OPERATORS_URI,
					null, null, null, null);
		} else {
			// Query
			c = context.getContentResolver().query(NetworkContentProvider.OPERATORS_URI,
					null, "type=:type", new String[] { type }, null);
		}

		if (c.moveToFirst()) {
			while (!c.isAfterLast()) {
				// The placeholder constructor values are all overwritten by the setters below, so
				// each record holds only what its cursor row contains.
				OperatorRecord rec = new OperatorRecord(0L, null, null, null,
						null, 0L);
				// Column lookups run per row.
				rec.setId(c.getLong(c.getColumnIndex("_id")));
				rec.setName(c.getString(c.getColumnIndex("display_name")));
				rec.setType(c.getString(c.getColumnIndex("type")));
				rec.setDefaultCarrierCode(c.getString(c
						.getColumnIndex("default_carrier_code")));
				rec.setStatus(c.getString(c.getColumnIndex("status")));
				rec.setVersion(c.getLong(c.getColumnIndex("version")));

				list.add(rec);

				c.moveToNext();
			}
		}
		c.close();

		return list;
	}

	/**
	 * As operadoras que não são populares (popular 0 ou nulo).
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List getInternationalCarriers() {
		// Builds a fresh full carrier list, then removes every element equal to one returned by
		// getPopularCarriers, so what remains is each carrier whose popular column is not 1. Each
		// call runs two queries.
		List list = getCarriers();
		list.removeAll(getPopularCarriers());
		return list;
	}

	/**
	 * Works like getCarriers but keeps only rows matching the selection popular=1, ordered by _id
	 * and deduplicated by equals.
	 */
	@SuppressWarnings("rawtypes")
	public List getPopularCarriers() {

		// Define a projection that specifies which columns from the database
		// you will actually use after this query.
		String[] projection = { "_id", "name" };

		// Query
		Cursor c = context.getContentResolver().query(
				NetworkContentProvider.CARRIERS_URI, projection, "popular=1", null, "_id");

		int codeColumn = c.getColumnIndex("_id");
		int nameColumn = c.getColumnIndex("name");

		OperatorCode ap;
		List list = new ArrayList();
		if (c.moveToFirst()) {
			while (!c.isAfterLast()) {

				ap = new OperatorCode(c.getString(codeColumn),
						c.getString(nameColumn));

				if (!list.contains(ap)) {
					list.add(ap);
				}

				c.moveToNext();
			}
		}
		c.close();

		return list;

	}

	public AreaCode findAreaCode(String ac) {
		return getAreaCode(ac);
	}

	/**
	 * Looks up one area code by _id. A null argument returns null without querying, and no
	 * matching row also returns null; only the first row is read.
	 */
	public AreaCode getAreaCode(String ac) {
		AreaCode areaCode = null;

		if (ac != null) {
			// Define a projection that specifies which columns from the
			// database
			// you will actually use after this query.
			String[] projection = { "_id", "ninth_digit_start_date", "region" };

			// Query
			Cursor c = context.getContentResolver().query(
					NetworkContentProvider.AREA_CODES_URI, projection, "_id=:areaCode",
					new String[] { ac }, "_id");

			int idColumn = c.getColumnIndex("_id");
			int ninthDigitColumn = c.getColumnIndex("ninth_digit_start_date");
			int regionColumn = c.getColumnIndex("region");

			// Data
			if (c.moveToFirst()) {
				Long date = c.getLong(ninthDigitColumn);
				if (date != null) {
					// A stored start date of 0 becomes null, so the AreaCode carries no date: a
					// row with ninth_digit_start_date 0 builds AreaCode(id, region, null).
					if (date.longValue() == 0) {
						date = null;
					}
				}
				areaCode = new AreaCode(c.getString(idColumn),
						c.getString(regionColumn), date);
			}
			c.close();
		}

		return areaCode;
	}

	/**
	 * Only LAC rows with status NORMAL count, and the area_code of the first match is then loaded
	 * through getAreaCode. When nothing matches, ac stays null and getAreaCode returns null
	 * without a second query. lac must be non-null, since intValue is called on it while building
	 * the arguments.
	 */
	public AreaCode getAreaCodeByLac(String mcc, String mnc, String type,
			Integer lac) {

		Cursor c = context.getContentResolver().query(
				NetworkContentProvider.LACS_URI, new String[] { "area_code" },
				"mcc=:mcc and mnc=:mnc and type=:type and lac=:lac and status=:status",
				new String[] { mcc, mnc, type, Integer.toString(lac.intValue()),
						"NORMAL" }, null);

		String ac = null;
		if (c.moveToFirst()) {
			ac = c.getString(c.getColumnIndex("area_code"));
		}
		c.close();

		return getAreaCode(ac);
	}

	public OperatorCode findCarrier(String code) {
		return getCarrier(code);
	}

	public OperatorCode getCarrier(String code) {
		OperatorCode carrier = null;
		if (code == null) {
			return carrier;
		}

		// Codes starting with a minus sign never reach the database: they yield a fixed
		// OperatorCode with code "-1" and name "Nenhuma". For example, "-5" also returns code
		// "-1".
		if (code.startsWith("-")) {
			carrier = new OperatorCode("-1", "Nenhuma");
		} else {

			// Define a projection that specifies which columns from the
			// database
			// you will actually use after this query.
			String[] projection = { "name" };

			// Query
			Cursor c = context.getContentResolver().query(
					NetworkContentProvider.CARRIERS_URI, projection, "_id=:code",
					new String[] { code }, "_id");

			// Data
			if (c.getCount() == 0) {
				c.close();
				return carrier;
			}

			c.moveToFirst();
			String name = c.getString(c.getColumnIndex("name"));
			c.close();

			// The returned object keeps the caller's code string together with the stored name.
			carrier = new OperatorCode(code, name);
		}

		return carrier;
	}

	/**
	 * Returns six Long entries keyed carrierVersion, operatorVersion, networkVersion, lacVersion,
	 * areaCodeVersion and radioPrefixVersion. Each query sorts by version descending, so its first
	 * row holds that table's highest version, and an empty table maps to 0. For example, carrier
	 * rows with versions 3, 7 and 5 give carrierVersion 7.
	 */
	public Map getVersions() {

		Map map = new HashMap();

		// Define a projection that specifies which columns from the database
		// you will actually use after this query.
		String[] projection = { "version" };

		// Query
		Cursor c = context.getContentResolver().query(
				NetworkContentProvider.CARRIERS_URI, projection, null, null,
				"version desc");

		// Data
		if (c.moveToFirst()) {
			map.put("carrierVersion",
					c.getLong(c.getColumnIndex("version")));
		} else {
			map.put("carrierVersion", Long.valueOf(0));
		}
		c.close();

		// Query
		c = context.getContentResolver().query(NetworkContentProvider.OPERATORS_URI,
				projection, null, null, "version desc");

		// Data
		if (c.moveToFirst()) {
			map.put("operatorVersion",
					c.getLong(c.getColumnIndex("version")));
		} else {
			map.put("operatorVersion", Long.valueOf(0));
		}
		c.close();

		// Query
		c = context.getContentResolver().query(NetworkContentProvider.NETWORKS_URI,
				projection, null, null, "version desc");

		// Data
		if (c.moveToFirst()) {
			map.put("networkVersion",
					c.getLong(c.getColumnIndex("version")));
		} else {
			map.put("networkVersion", Long.valueOf(0));
		}
		c.close();

		// Query
		c = context.getContentResolver().query(NetworkContentProvider.LACS_URI,
				projection, null, null, "version desc");

		// Data
		if (c.moveToFirst()) {
			map.put("lacVersion", c.getLong(c.getColumnIndex("version")));
		} else {
			map.put("lacVersion", Long.valueOf(0));
		}
		c.close();

		// Query
		c = context.getContentResolver().query(NetworkContentProvider.AREA_CODES_URI,
				projection, null, null, "version desc");

		// Data
		if (c.moveToFirst()) {
			map.put("areaCodeVersion",
					c.getLong(c.getColumnIndex("version")));
		} else {
			map.put("areaCodeVersion", Long.valueOf(0));
		}
		c.close();

		// Query
		c = context.getContentResolver().query(NetworkContentProvider.RADIO_PREFIXES_URI,
				projection, null, null, "version desc");

		// Data
		if (c.moveToFirst()) {
			map.put("radioPrefixVersion",
					c.getLong(c.getColumnIndex("version")));
		} else {
			map.put("radioPrefixVersion", Long.valueOf(0));
		}
		c.close();

		return map;
	}

	/**
	 * Recupera a operadora através do id fornecido.
	 */
	public OperatorRecord getOperator(String id) {

		OperatorRecord rec = null;

		// A null id returns null without querying; getOperatorByCodes passes null here when
		// neither of its lookups matched. Only the first row for the id is read.
		if (id != null) {

			// Query
			Cursor c = context.getContentResolver().query(
					NetworkContentProvider.OPERATORS_URI, null, "_id=:id",
					new String[] { id }, null);

			if (c.moveToFirst()) {
				rec = new OperatorRecord(0L, null, null, null, null, 0L);
				rec.setId(c.getLong(c.getColumnIndex("_id")));
				rec.setName(c.getString(c.getColumnIndex("display_name")));
				rec.setType(c.getString(c.getColumnIndex("type")));
				rec.setDefaultCarrierCode(c.getString(c
						.getColumnIndex("default_carrier_code")));
				rec.setStatus(c.getString(c.getColumnIndex("status")));
				rec.setVersion(c.getLong(c.getColumnIndex("version")));
			}

			c.close();
		}

		return rec;
	}

	/**
	 * Pesquisa uma operadora através de um código numérico MCC+MNC
	 * (os três primeiros dígitos são o MCC, o restante o MNC).
	 */
	public OperatorRecord getOperatorByNumber(String phone, String country) {

		OperatorRecord operadora = null;

		// Every non-digit character is removed first: "123-45" becomes "12345", giving mcc "123"
		// and mnc "45". With exactly three digits the mnc is the empty string, and fewer than
		// three digits or a null phone returns null.
		if (phone != null)
			phone = phone.replaceAll("[^0-9]*", "");

		if (phone != null && phone.length() >= 3) {
			String mcc = phone.substring(0, 3);
			String mnc = phone.substring(3);

			operadora = getOperatorByCodes(mcc, mnc, country);
		}

		return operadora;
	}

	/**
	 * Recupera operadora através dos dados de MCC e MNC, ou pelo nome da
	 * rede quando não encontrada.
	 */
	public OperatorRecord getOperatorByCodes(String mcc, String mnc,
			String country) {

		String operatorId = null;

		// The MCC/MNC match is tried first, and the operator_id of the first matching network row
		// is taken.
		if (mcc != null && mnc != null) {
			// Define a projection that specifies which columns from the
			// database
			// you will actually use after this query.
			String[] projection = { "operator_id" };

			// Query
			Cursor c = context.getContentResolver().query(
					NetworkContentProvider.NETWORKS_URI, projection,
					"mcc=:mcc and mnc=:mnc", new String[] { mcc, mnc }, null);

			if (c.moveToFirst()) {
				operatorId = c.getString(c.getColumnIndex("operator_id"));
			}

			c.close();
		}

		// Runs only when the MCC/MNC step found nothing or was skipped. The country argument is
		// compared with the networks table's name column, and the first match's operator_id is
		// used.
		if (operatorId == null && country != null) {
			// Query
			Cursor c = context.getContentResolver().query(
					NetworkContentProvider.NETWORKS_URI, new String[] { "operator_id" },
					"name=:name", new String[] { country }, null);

			if (c.moveToFirst()) {
				operatorId = c.getString(c.getColumnIndex("operator_id"));
			}

			c.close();
		}

		// With no operator id from either step, getOperator receives null and returns null.
		return getOperator(operatorId);
	}

	/**
	 * Verifica se um prefixo se encontra dentro de alguma faixa de prefixos.
	 */
	public synchronized boolean isPrefixInRange(String prefix) {
		// True when at least one radio-prefix row has start_prefix <= prefix and end_prefix >=
		// prefix; the same prefix is bound to both placeholders. The method locks the shared
		// instance, and savePrefixRange's calls into it re-enter the lock it already holds.
		boolean inRange = false;

		// Query
		Cursor c = context.getContentResolver().query(
				NetworkContentProvider.RADIO_PREFIXES_URI, new String[] { "start_prefix",
						"end_prefix" }, "start_prefix<=:prefix1 and end_prefix>=:prefix2",
				new String[] { prefix, prefix }, null);

		if (c.moveToFirst()) {
			c.close();
			inRange = true;
		} else {
			c.close();
			inRange = false;
		}

		return inRange;
	}

	/**
	 * Salva uma area code.
	 */
	public synchronized void saveAreaCode(String id, Long ninthDigitStartDate,
			String region, String status, Long version) {

		// Inserir/atualizar
		Cursor c = context.getContentResolver().query(
				NetworkContentProvider.AREA_CODES_URI, new String[] { "_id" },
				"_id=:area_code", new String[] { id }, null);
		// Existence is checked by _id first. Because the save methods are synchronized on the one
		// shared instance, no other save through this object can run between this check and the
		// insert or update below. The values also include _id, so an update writes back the same
		// id.
		boolean found = false;
		if (c.moveToNext()) {
			found = true;
		}
		c.close();

		ContentValues values = new ContentValues();

		values.put("_id", id);
		values.put("ninth_digit_start_date", ninthDigitStartDate);
		values.put("region", region);
		values.put("status", status);
		values.put("version", version);

		if (!found) {
			context.getContentResolver().insert(NetworkContentProvider.AREA_CODES_URI,
					values);
		} else {
			context.getContentResolver().update(NetworkContentProvider.AREA_CODES_URI,
					values, "_id=:area_code", new String[] { id });
		}
	}

	/**
	 * Salva uma operadora.
	 */
	public synchronized void saveCarrier(String id, String name, String status,
			Long version) {

		// Inserir/atualizar
		OperatorCode rec = getCarrier(id);

		// Existence comes from getCarrier, so an id starting with "-" always looks present and
		// goes to update, while a null or unknown id leads to an insert.
		ContentValues values = new ContentValues();

		values.put("_id", id);
		values.put("name", name);
		values.put("status", status);
		values.put("version", version);

		if (rec == null) {
			context.getContentResolver().insert(NetworkContentProvider.CARRIERS_URI,
					values);
		} else {
			context.getContentResolver().update(NetworkContentProvider.CARRIERS_URI,
					values, "_id=:code", new String[] { id });
		}
	}

	/**
	 * Salva uma LAC.
	 */
	public synchronized void saveLac(Long id, Long lac, String mcc, String mnc,
			String type, String area, String status, Long version) {

		// Inserir/atualizar

		Cursor c = context.getContentResolver().query(
				NetworkContentProvider.LACS_URI, new String[] { "_id" }, "_id=:id",
				new String[] { id.toString() }, null);
		// id must be non-null, since toString is called on it for the lookup and for the write
		// below.
		boolean found = false;
		if (c.moveToNext()) {
			found = true;
		}
		c.close();

		ContentValues values = new ContentValues();

		values.put("_id", id);
		values.put("lac", lac);
		values.put("mcc", mcc);
		values.put("mnc", mnc);
		values.put("type", type);
		values.put("area_code", area);
		values.put("status", status);
		values.put("version", version);

		if (!found) {
			context.getContentResolver().insert(NetworkContentProvider.LACS_URI,
					values);
		} else {
			// For an existing row, status DELETED removes it instead of updating it; a row not yet
			// stored is inserted even when its status is DELETED. status must be non-null when the
			// row exists.
			if (status.equals("DELETED")) {
				context.getContentResolver().delete(NetworkContentProvider.LACS_URI,
						"_id=:id", new String[] { id.toString() });
			} else {
				context.getContentResolver().update(NetworkContentProvider.LACS_URI,
						values, "_id=:id", new String[] { id.toString() });
			}
		}
	}

	/**
	 * Salva uma rede (mcc/mnc).
	 */
	public synchronized void saveNetwork(Long id, String mcc, String mnc,
			String type, Long operatorId, String networkName, String status,
			Long version) {

		// Inserir/atualizar
		Cursor c = context.getContentResolver().query(
				NetworkContentProvider.NETWORKS_URI, new String[] { "_id" }, "_id=:id",
				new String[] { id.toString() }, null);
		// Same check-then-write pattern keyed on _id. The operatorId stored here is what
		// getOperatorByCodes reads back as operator_id, and networkName fills the name column its
		// fallback lookup matches.
		boolean found = false;
		if (c.moveToNext()) {
			found = true;
		}
		c.close();

		ContentValues values = new ContentValues();

		values.put("_id", id);
		values.put("name", networkName);
		values.put("mcc", mcc);
		values.put("mnc", mnc);
		values.put("type", type);
		values.put("operator_id", operatorId);
		values.put("status", status);
		values.put("version", version);

		if (!found) {
			context.getContentResolver().insert(NetworkContentProvider.NETWORKS_URI,
					values);
		} else {
			context.getContentResolver().update(NetworkContentProvider.NETWORKS_URI,
					values, "_id=:id", new String[] { id.toString() });
		}
	}

	/**
	 * Salva uma operadora.
	 */
	public synchronized void saveOperator(Long id, String mcc,
			String displayName, String type, String defaultCarrierCode,
			String status, Long version) {

		// Inserir/atualizar
		Cursor c = context.getContentResolver().query(
				NetworkContentProvider.OPERATORS_URI, new String[] { "_id" }, "_id=:id",
				new String[] { id.toString() }, null);
		// Keyed on _id; display_name, type, default_carrier_code, status and version are the
		// columns getOperator and getOperators read back into an OperatorRecord.
		boolean found = false;
		if (c.moveToNext()) {
			found = true;
		}
		c.close();

		ContentValues values = new ContentValues();

		values.put("_id", id);
		values.put("display_name", displayName);
		values.put("type", type);
		values.put("default_carrier_code", defaultCarrierCode);
		values.put("status", status);
		values.put("version", version);

		if (!found) {
			context.getContentResolver().insert(NetworkContentProvider.OPERATORS_URI,
					values);
		} else {
			context.getContentResolver().update(NetworkContentProvider.OPERATORS_URI,
					values, "_id=:id", new String[] { id.toString() });
		}
	}

	/**
	 * Salva uma faixa de prefixo.
	 */
	public synchronized void savePrefixRange(String startPrefix,
			String endPrefix, String status, Long version) {

		// Inserir/atualizar
		boolean found = false;
		// Counts as found only when both endpoints fall in stored ranges, even two different ones.
		// The update then matches the exact start/end pair; if no row has that pair, the range is
		// inserted.
		boolean checkStartPrefix = isPrefixInRange(startPrefix);
		boolean checkEndPrefix = isPrefixInRange(endPrefix);
		if (checkStartPrefix && checkEndPrefix) {
			found = true;
		}

		// No _id is written for prefix ranges, so a range is identified only by its start and end
		// prefixes, which is what the update below matches on.
		ContentValues values = new ContentValues();

		values.put("start_prefix", startPrefix);
		values.put("end_prefix", endPrefix);
		values.put("status", status);
		values.put("version", version);

		if (!found) {
			context.getContentResolver().insert(NetworkContentProvider.RADIO_PREFIXES_URI,
					values);
		} else if (context.getContentResolver()
					.update(NetworkContentProvider.RADIO_PREFIXES_URI,
							values,
							"start_prefix=:startprefix and end_prefix=:endprefix",
							new String[] { startPrefix, endPrefix }) == 0) {
			context.getContentResolver().insert(NetworkContentProvider.RADIO_PREFIXES_URI,
					values);
		}
	}
}
