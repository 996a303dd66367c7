/*
 * Stand-in for the app's web service (the server WsClient talks to): a small HTTP server on
 * 127.0.0.1 that answers every POST of a SyncPayloadBuilder JSON request from its own data. It
 * gives the operator of each sent number from a number-range table (ported numbers excepted), the
 * network-table rows newer than the versions sent, a user id to a new device, the messages a user
 * has not acked, the broadcasts past lastBroadcastProcessed and the area code of a sent cell
 * (learning new cells from the localities the app sends). Its subscription answer always refuses.
 * Start: java -cp target/classes:ANDROID_ALL_JAR host.OperadoraServer [port]
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OperadoraServer implements HttpHandler {
	private static final String[][] CARRIERS = {
		{"12", "Algar Telecom", "1"}, {"14", "Oi (Brasil Telecom)", "1"}, {"15", "Vivo", "1"}, {"21", "Claro (Embratel)", "2"}, {"23", "TIM (Intelig)", "2"},
		{"31", "Oi", "2"}, {"41", "TIM", "3"}};
	/** id, name, displayName, type, defaultCarrierCode, version */
	private static final String[][] OPERATORS = {
		{"1", "VIVO", "Vivo", "MOBILE", "15", "1"}, {"2", "TIM", "TIM", "MOBILE", "41", "1"},
		{"3", "CLARO", "Claro", "MOBILE", "21", "1"}, {"4", "OI", "Oi", "MOBILE", "31", "2"},
		{"5", "VIVO_FIXO", "Vivo Fixo", "LAND", "15", "2"}, {"6", "NEXTEL", "Nextel", "MOBILE", null, "3"}};
	/** id, mcc, mnc, type, name, operator, version */
	private static final String[][] NETWORKS = {
		{"1", "724", "02", "GSM", "TIM", "2", "1"}, {"2", "724", "03", "GSM", "TIM", "2", "1"},
		{"3", "724", "04", "GSM", "TIM", "2", "1"}, {"4", "724", "05", "GSM", "Claro", "3", "2"},
		{"5", "724", "06", "GSM", "Vivo", "1", "2"}, {"6", "724", "10", "GSM", "Vivo", "1", "3"},
		{"7", "724", "11", "GSM", "Vivo", "1", "3"}, {"8", "724", "31", "GSM", "Oi", "4", "4"},
		{"9", "724", "39", "GSM", "Nextel", "6", "5"}};
	/** code, region, ninth digit start (yyyy-MM-dd), version */
	private static final String[][] AREA_CODES = {
		{"11", "São Paulo", "2012-07-29", "1"}, {"19", "Campinas", "2013-08-25", "1"}, {"21", "Rio de Janeiro", "2013-10-27", "1"},
		{"31", "Belo Horizonte", "2015-10-11", "2"}, {"41", "Curitiba", "2016-11-06", "2"}, {"51", "Porto Alegre", "2016-11-06", "2"},
		{"61", "Brasília", "2016-11-06", "3"}, {"71", "Salvador", "2015-10-11", "3"}, {"81", "Recife", "2015-05-31", "3"},
		{"85", "Fortaleza", "2015-05-31", "3"}};
	/** start prefix, end prefix (area code and first 4 digits), version */
	private static final String[][] RADIO_PREFIXES = {
		{"117700", "117899", "1"}, {"217800", "217899", "1"}, {"317800", "317899", "1"}, {"417800", "417899", "1"}};
	/** first and last number prefix of a range (area code and leading digits), operator id */
	private static final String[][] NUMBER_RANGES = {
		{"11960", "11979", "1"}, {"11980", "11989", "3"}, {"11990", "11999", "2"}, {"1130", "1139", "5"},
		{"19970", "19999", "1"}, {"21960", "21979", "3"}, {"21980", "21989", "4"}, {"21990", "21999", "2"},
		{"31984", "31989", "4"}, {"31991", "31999", "2"}, {"41991", "41999", "2"}, {"41984", "41988", "4"},
		{"61981", "61999", "3"}};
	/** Cells learned from the app get ids from here on, clear of the fixed table's. */
	private static final long LEARNED_CELL_IDS = 1000;

	private final HttpServer server;
	private final List<JSONObject> lacs = new ArrayList<JSONObject>();
	private final List<JSONObject> broadcasts = new ArrayList<JSONObject>();
	private final Map<String, Long> portedNumbers = new HashMap<String, Long>();
	private final Map<String, Set<String>> askedBy = new HashMap<String, Set<String>>();
	private final Map<String, List<JSONObject>> messagesByUser = new HashMap<String, List<JSONObject>>();
	private final List<JSONObject> receivedLogs = new ArrayList<JSONObject>();
	private long nextUserId = 1000;
	private long nextMessageId = 1;

	private OperadoraServer(int port) throws IOException, JSONException {
		lac(1, 4101, "6", "CellInfoLte", "11", 1);
		lac(2, 4102, "5", "CellInfoGsm", "11", 1);
		lac(3, 2101, "4", "CellInfoLte", "21", 2);
		lac(4, 3101, "31", "CellInfoWcdma", "31", 3);
		broadcasts.add(new JSONObject().put("id", 1).put("type", "notification").put("subject", "Bem-vindo")
				.put("contents", "As operadoras dos seus contatos serão atualizadas automaticamente."));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public static OperadoraServer start(int port) throws IOException {
		try {
			return new OperadoraServer(port);
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	public static void main(String[] args) throws IOException {
		OperadoraServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		System.out.println("Operadora server stand-in at " + s.getUrl());
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Log lines the app has uploaded. */
	public synchronized List<JSONObject> receivedLogs() {
		return new ArrayList<JSONObject>(receivedLogs);
	}

	/**
	 * Records a number moved to another operator; every user who asked for it gets an updateOperator
	 * message until it is acked.
	 */
	public synchronized void portNumber(String number, long operatorId) throws JSONException {
		portedNumbers.put(number, operatorId);
		JSONArray content = new JSONArray().put(new JSONObject().put("operator_id", String.valueOf(operatorId))
				.put("number", number).put("date", System.currentTimeMillis()));
		Set<String> users = askedBy.containsKey(number) ? askedBy.get(number) : new HashSet<String>();
		for (String user : users) {
			userMessages(user).add(new JSONObject().put("id", nextMessageId++).put("type", "updateOperator")
					.put("content", content.toString())
					.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())));
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		byte[] answer;
		int status = 200;
		try {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; ) {
				bytes.write(buffer, 0, n);
			}
			answer = answer(new JSONObject(bytes.toString("UTF-8"))).toString().getBytes("UTF-8");
		} catch (JSONException e) {
			status = 400;
			answer = e.toString().getBytes("UTF-8");
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	private synchronized JSONObject answer(JSONObject request) throws JSONException {
		JSONObject reply = new JSONObject();
		String userId = request.optString("userId", null);
		if (userId == null) {
			userId = String.valueOf(nextUserId++);
			reply.put("userId", userId);
		}
		JSONArray logs = request.optJSONArray("logs");
		for (int i = 0; logs != null && i < logs.length(); i++) {
			receivedLogs.add(logs.getJSONObject(i));
		}
		JSONArray acks = request.optJSONArray("messageAcks");
		for (int i = 0; acks != null && i < acks.length(); i++) {
			for (Iterator<JSONObject> it = userMessages(userId).iterator(); it.hasNext(); ) {
				if (it.next().getLong("id") == acks.getLong(i)) {
					it.remove();
				}
			}
		}
		JSONArray numbers = new JSONArray();
		JSONArray contacts = request.optJSONArray("contactsToAdd");
		for (int i = 0; contacts != null && i < contacts.length(); i++) {
			numbers.put(contacts.getJSONObject(i).getString("number"));
		}
		JSONArray sent = request.optJSONArray("numbers");
		for (int i = 0; sent != null && i < sent.length(); i++) {
			numbers.put(sent.getString(i));
		}
		if (numbers.length() > 0) {
			reply.put("numberOperators", numberOperators(numbers, userId));
		}
		JSONArray netInfo = request.optJSONArray("lacs");
		for (int i = 0; netInfo != null && i < netInfo.length(); i++) {
			learnCell(netInfo.getJSONObject(i));
		}
		JSONObject cell = request.optJSONObject("currentLac");
		if (cell == null && netInfo != null && netInfo.length() > 0) {
			cell = netInfo.getJSONObject(netInfo.length() - 1);
		}
		JSONObject areaCode = cell == null ? null : currentAreaCode(cell);
		if (areaCode != null) {
			reply.put("currentAreaCode", areaCode);
		}
		reply.put("subscription", new JSONObject().put("subscriptionActive", false).put("billingTokens", new JSONArray()));
		putNewer(reply, request, "carrierVersion", "carriers", carriers());
		putNewer(reply, request, "operatorVersion", "operators", operators());
		putNewer(reply, request, "networkVersion", "networks", networks());
		putNewer(reply, request, "lacVersion", "lacs", lacs);
		putNewer(reply, request, "areaCodeVersion", "areaCodes", areaCodes());
		putNewer(reply, request, "radioPrefixVersion", "radioPrefixes", radioPrefixes());
		if (!userMessages(userId).isEmpty()) {
			reply.put("messages", new JSONArray(userMessages(userId)));
		}
		if (request.has("lastBroadcastProcessed")) {
			JSONArray newBroadcasts = new JSONArray();
			for (JSONObject broadcast : broadcasts) {
				if (broadcast.getLong("id") > request.getLong("lastBroadcastProcessed")) {
					newBroadcasts.put(broadcast);
				}
			}
			if (newBroadcasts.length() > 0) {
				reply.put("broadcastMessages", newBroadcasts);
			}
		}
		return reply;
	}

	private JSONArray numberOperators(JSONArray numbers, String userId) throws JSONException {
		JSONArray result = new JSONArray();
		for (int i = 0; i < numbers.length(); i++) {
			String number = numbers.getString(i);
			Long operatorId = portedNumbers.get(number);
			for (int r = 0; operatorId == null && r < NUMBER_RANGES.length; r++) {
				String[] range = NUMBER_RANGES[r];
				if (number.length() >= range[0].length() && number.length() >= 10
						&& number.substring(0, range[0].length()).compareTo(range[0]) >= 0
						&& number.substring(0, range[1].length()).compareTo(range[1]) <= 0) {
					operatorId = Long.valueOf(range[2]);
				}
			}
			if (operatorId == null) {
				result.put(new JSONObject().put("number", number).put("error", true));
			} else {
				result.put(new JSONObject().put("number", number).put("operatorId", operatorId.longValue()));
				if (!askedBy.containsKey(number)) {
					askedBy.put(number, new HashSet<String>());
				}
				askedBy.get(number).add(userId);
			}
		}
		return result;
	}

	/** A cell sent with its locality gets the area code of the region of that name. */
	private void learnCell(JSONObject info) throws JSONException {
		if (findLac(info) != null) {
			return;
		}
		for (String[] area : AREA_CODES) {
			if (area[1].equalsIgnoreCase(info.optString("locality"))) {
				long version = lacs.isEmpty() ? 1 : lacs.get(lacs.size() - 1).getLong("version") + 1;
				lac(LEARNED_CELL_IDS + lacs.size(), info.getLong("lac"), info.getString("mnc"), info.getString("type"), area[0], version);
			}
		}
	}

	private JSONObject currentAreaCode(JSONObject cell) throws JSONException {
		JSONObject lac = findLac(cell);
		if (lac == null) {
			return null;
		}
		for (String[] network : NETWORKS) {
			if (network[1].equals(lac.getString("mcc")) && Integer.parseInt(network[2]) == lac.getInt("mnc")) {
				return new JSONObject().put("netId", Long.parseLong(network[0])).put("mcc", lac.getString("mcc"))
						.put("mnc", lac.getString("mnc")).put("type", lac.getString("type")).put("netName", network[4])
						.put("lacId", lac.getLong("id")).put("lac", lac.getLong("lac")).put("areaCode", lac.getString("areaCode"))
						.put("operator", Long.parseLong(network[5]));
			}
		}
		return null;
	}

	private JSONObject findLac(JSONObject cell) throws JSONException {
		for (JSONObject lac : lacs) {
			if (lac.getLong("lac") == cell.optLong("lac", -1) && lac.getString("mcc").equals(cell.optString("mcc"))
					&& lac.getInt("mnc") == cell.optInt("mnc", -1) && lac.getString("type").equals(cell.optString("type"))) {
				return lac;
			}
		}
		return null;
	}

	private void lac(long id, long lac, String mnc, String type, String areaCode, long version) throws JSONException {
		lacs.add(new JSONObject().put("id", id).put("lac", lac).put("mcc", "724").put("mnc", mnc).put("type", type)
				.put("areaCode", areaCode).put("status", "NORMAL").put("version", version));
	}

	private List<JSONObject> userMessages(String userId) {
		if (!messagesByUser.containsKey(userId)) {
			messagesByUser.put(userId, new ArrayList<JSONObject>());
		}
		return messagesByUser.get(userId);
	}

	private static void putNewer(JSONObject reply, JSONObject request, String versionKey, String key, List<JSONObject> rows)
			throws JSONException {
		if (request.has(versionKey)) {
			JSONArray newer = new JSONArray();
			for (JSONObject row : rows) {
				if (row.getLong("version") > request.getLong(versionKey)) {
					newer.put(row);
				}
			}
			if (newer.length() > 0) {
				reply.put(key, newer);
			}
		}
	}

	private static List<JSONObject> carriers() throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (String[] c : CARRIERS) {
			rows.add(new JSONObject().put("code", c[0]).put("name", c[1]).put("status", "NORMAL").put("version", Long.parseLong(c[2])));
		}
		return rows;
	}

	private static List<JSONObject> operators() throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (String[] o : OPERATORS) {
			rows.add(new JSONObject().put("id", Long.parseLong(o[0])).put("name", o[1]).put("displayName", o[2]).put("type", o[3])
					.put("defaultCarrierCode", o[4]).put("status", "NORMAL").put("version", Long.parseLong(o[5])));
		}
		return rows;
	}

	private static List<JSONObject> networks() throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (String[] n : NETWORKS) {
			rows.add(new JSONObject().put("id", Long.parseLong(n[0])).put("mcc", n[1]).put("mnc", n[2]).put("type", n[3])
					.put("name", n[4]).put("operator", Long.parseLong(n[5])).put("status", "NORMAL").put("version", Long.parseLong(n[6])));
		}
		return rows;
	}

	private static List<JSONObject> areaCodes() throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (String[] a : AREA_CODES) {
			try {
				rows.add(new JSONObject().put("code", a[0]).put("region", a[1]).put("status", "NORMAL")
						.put("ninthDigitStartDate", new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(a[2]).getTime())
						.put("version", Long.parseLong(a[3])));
			} catch (java.text.ParseException e) {
				throw new JSONException(e.toString());
			}
		}
		return rows;
	}

	private static List<JSONObject> radioPrefixes() throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (String[] p : RADIO_PREFIXES) {
			rows.add(new JSONObject().put("start_prefix", p[0]).put("end_prefix", p[1]).put("status", "NORMAL").put("version", Long.parseLong(p[2])));
		}
		return rows;
	}
}
