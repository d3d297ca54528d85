/*
 * A small working replacement of the shop's backend server (the configs' getIp() and their apk
 * server), for the tests and the start command. It keeps real state, loaded from seed.json beside
 * this class, and every call reads or changes that state. The app reaches it through the JVM's
 * http.proxyHost/http.proxyPort, which start() sets, so requests arrive with absolute URIs and are
 * routed on the path only. Paths: the NetBbg paths (NetUrlBbg), the values of
 * src/main/assets/appConfigDebug.properties (keyed by property name) and <apk server>/<pre>/version.json.
 * NetBbg answers {"code": 1, "msg", "data"} on success, {"code": <other>, "msg"} on failure; the
 * DhNet keys answer the code their caller checks, with "ok" (1/0), "data" and "message".
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Backend {
	private static final long DAY = 86400000L;
	private static final Pattern TIME = Pattern.compile("([TN])((?:[+-]\\d+[dhm])*)");
	private static final Pattern TIME_PART = Pattern.compile("([+-]\\d+)([dhm])");

	private final HttpServer server;
	private final ExecutorService pool;
	/** request path -> route name (a NetBbg path or a property key) */
	private final Map<String, String> routes = new HashMap<>();
	private final Map<String, Integer> calls = new HashMap<>();
	/** route -> host its last call was addressed to */
	private final Map<String, String> hosts = new HashMap<>();
	/** The whole state: one JSONArray of records per table, plus "version". */
	private JSONObject db;
	private long nextId;
	/** uid of the last login; phone orders held by anyone else answer 1030. */
	private long sessionUid;
	private JSONObject lastJob;

	/** Binds 127.0.0.1 on a free port and points the JVM's http proxy at it. */
	public static Backend start() {
		try {
			return new Backend();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private Backend() throws IOException {
		for (String path : new String[] { "cour/courierLogin", "order/getListCourWorker",
				"order/getListCourDivision", "order/getListCourShop", "order/getDetailCourWorker",
				"order/getCourItem", "ct/setOrderStatus", "ct/setStatusDivision", "ct/setAsTaken",
				"water/getOrdersShop", "water/setOrderStatus", "water/getOrdersNew", "msg/get_all",
				"msg/getNew", "msg/del", "wx/sendMsg" }) {
			routes.put("/" + path, path);
		}
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(System.getProperty("user.dir")
				+ "/src/main/assets/appConfigDebug.properties")) {
			props.load(in);
		}
		for (String key : props.stringPropertyNames()) {
			routes.put(props.getProperty(key).trim(), key);
		}
		reset();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(pool);
		server.createContext("/", this::exchange);
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(port()));
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** Reloads the seed: dates relative to now, every change forgotten. */
	public synchronized void reset() {
		try (InputStream in = Backend.class.getResourceAsStream("seed.json")) {
			db = (JSONObject) resolveTimes(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
			nextId = 100000;
			lastJob = null;
			calls.clear();
			hosts.clear();
			for (JSONObject o : all("orders")) {
				def(o, "type", 60); def(o, "uid", 2001); def(o, "cwid", 0); def(o, "cldid", 0); def(o, "tag", 0);
				def(o, "remark", ""); def(o, "timeExpe", 0); def(o, "timeLast", o.getLong("orderTime"));
				def(o, "wx", true); def(o, "hops", new JSONArray());
			}
			for (JSONObject o : all("waterOrders")) {
				def(o, "type", 1); def(o, "cwid", 0); def(o, "wx", true); def(o, "tid", 0);
				def(o, "term", 1); def(o, "fid", 0); def(o, "did", 0); def(o, "gid", 0); def(o, "time", 0);
			}
			for (JSONObject o : all("phoneOrders")) {
				def(o, "cwid", 0); def(o, "bid", 0);
			}
			for (JSONObject o : all("msgs")) {
				def(o, "del", false);
			}
			for (JSONObject o : all("dpms")) {
				zones(o.getJSONArray("zones"));
			}
			for (JSONObject u : all("users")) {
				if (u.has("account")) {
					sessionUid = u.getLong("uid");
					break;
				}
			}
		} catch (IOException | JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/* ************************ for tests: reading and changing the state ************************ */

	/** The live record of a table ("orders", "phoneOrders", "boxes", "waterOrders", "msgs",
	 * "cards", "parses", "draws", "bills", "partners", "dpms") by "id", of "users" by "uid". */
	public synchronized JSONObject get(String table, long id) {
		return find(table, "users".equals(table) ? "uid" : "id", id);
	}

	/** The live records of a table, e.g. "wx" (sent WeChat messages) or "bills". */
	public synchronized JSONArray table(String table) {
		return db.optJSONArray(table);
	}

	public synchronized JSONObject user(String account) {
		for (JSONObject u : all("users")) {
			if (account.equals(u.optString("account"))) {
				return u;
			}
		}
		return null;
	}

	/** The params of the last set_job ({"id": wid, "job", "cldid"}), or null. */
	public synchronized JSONObject lastJob() {
		return lastJob;
	}

	/** The host the last call of a route was addressed to (the host of the app's config). */
	public synchronized String host(String route) {
		return hosts.get(route);
	}

	/** How often a route (NetBbg path or property key, or "version") was called. */
	public synchronized int calls(String route) {
		Integer n = calls.get(route);
		return n == null ? 0 : n;
	}

	public synchronized void setVersion(int versionCode, String versionName) {
		try {
			db.getJSONObject("version").put("versionCode", versionCode).put("versionName", versionName);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A shop sends a new order (status 17) through partner fk, with the goods of its first
	 * seeded order; returns its id (for a pushed orderCourId). */
	public synchronized long addOrder(long fk) {
		try {
			JSONObject tpl = null;
			for (JSONObject o : all("orders")) {
				if (o.getLong("fk") == fk) {
					tpl = o;
					break;
				}
			}
			long id = ++nextId;
			long now = System.currentTimeMillis();
			JSONObject o = new JSONObject(tpl.toString()).put("id", id).put("sn", (int) (id % 10000))
					.put("status", 17).put("cwid", 0).put("cldid", 0).put("hops", new JSONArray())
					.put("orderTime", now).put("timeLast", now).put("timeExpe", 0);
			db.getJSONArray("orders").put(o);
			return id;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A buyer orders water at department sid: a status-6 order and its new-order message. */
	public synchronized long addWaterOrder(long sid) {
		try {
			JSONObject tpl = null;
			for (JSONObject o : all("waterOrders")) {
				if (o.getLong("sid") == sid) {
					tpl = o;
					break;
				}
			}
			long id = ++nextId;
			JSONObject o = new JSONObject(tpl.toString()).put("id", id).put("sn", (int) (id % 10000))
					.put("status", 6).put("cwid", 0).put("orderTime", System.currentTimeMillis());
			db.getJSONArray("waterOrders").put(o);
			addMsg(sid, 1, id);
			return id;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The buyer cancels water order id: status 91 and a cancel message (type -1). */
	public synchronized void cancelWaterOrder(long id) {
		try {
			JSONObject o = find("waterOrders", "id", id);
			o.put("status", 91);
			addMsg(o.getLong("sid"), -1, id);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/* ************************************ HTTP ************************************ */

	private void exchange(HttpExchange ex) throws IOException {
		int status = 200;
		String body;
		try {
			URI uri = ex.getRequestURI();
			String path = uri.getPath();
			Map<String, Object> p = new HashMap<>();
			form(uri.getRawQuery(), p);
			form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
			Object data = p.get("data");
			if (data instanceof String && ((String) data).startsWith("{")) {
				JSONObject jo = new JSONObject((String) data);
				for (Iterator<String> it = jo.keys(); it.hasNext();) {
					String k = it.next();
					p.put(k, jo.get(k));
				}
			}
			Object rs;
			synchronized (this) {
				String route = path.endsWith("/version.json") ? "version" : routes.get(path);
				if (route == null) {
					rs = null;
				} else {
					calls.merge(route, 1, Integer::sum);
					hosts.put(route, uri.getHost());
					rs = "version".equals(route) ? version(ex, uri) : handle(route, p);
				}
			}
			if (rs == null) {
				status = 404;
				body = "";
			} else {
				body = rs.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			body = "";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static void form(String text, Map<String, Object> p) {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i);
			p.put(URLDecoder.decode(k, StandardCharsets.UTF_8),
					i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
	}

	private JSONObject version(HttpExchange ex, URI uri) throws JSONException {
		JSONObject v = db.getJSONObject("version");
		String base = uri.isAbsolute() ? uri.toString()
				: "http://" + ex.getRequestHeaders().getFirst("Host") + uri.getPath();
		return new JSONObject().put("versionCode", v.getInt("versionCode"))
				.put("versionName", v.getString("versionName"))
				.put("url", base.substring(0, base.lastIndexOf('/') + 1) + v.getString("apk"));
	}

	/* ************************************ routes ************************************ */

	private Object handle(String route, Map<String, Object> p) throws JSONException {
		long now = System.currentTimeMillis();
		JSONArray rs = new JSONArray();
		JSONObject o;
		switch (route) {
		/* ---------------- NetBbg ---------------- */
		case "cour/courierLogin": {
			String account = s(p, "account");
			JSONObject u = account == null ? null : user(account);
			if (u == null || !u.getString("passwd").equals(s(p, "passwd"))) {
				return err(2, "Wrong account or password");
			}
			sessionUid = u.getLong("uid");
			JSONObject d = find("dpms", "id", u.getLong("cid"));
			JSONObject dpm = pick(d, "id", "name", "type", "hostId").put("listLineDetail", d.getJSONArray("lines"));
			JSONObject user = pick(u, "uid", "wid", "udid", "name", "tel", "account", "job", "perm", "status",
					"taxRadio", "cldid").put("aids", u.getJSONArray("aids").toString());
			return ok(new JSONObject().put("dpm", dpm).put("user", user));
		}
		case "order/getListCourWorker": {
			// status 17: the department's (id) orders nobody holds; other statuses: the courier's (uid).
			// A page holds 10 from offset.
			long id = l(p, "id", 0), skip = l(p, "offset", 0);
			int status = (int) l(p, "status", -1);
			for (JSONObject x : all("orders")) {
				if (x.getInt("status") == status && (status == 17
						? x.getLong("cwid") == 0 && x.getLong("cldid") == 0 && partnerCid(x) == id
						: x.getLong("cwid") == id) && skip-- <= 0 && rs.length() < 10) {
					rs.put(order(x, true));
				}
			}
			return ok(rs);
		}
		case "order/getListCourDivision": {
			// here: at stop id now (held by cwid); otherwise: left stop id (under cwid) on day.
			long id = l(p, "id", 0), cwid = l(p, "cwid", -1), day = l(p, "day", 0);
			boolean here = b(p, "here");
			for (JSONObject x : all("orders")) {
				boolean match = here && x.getLong("cldid") == id && (cwid < 0 || x.getLong("cwid") == cwid);
				JSONArray hops = x.getJSONArray("hops");
				for (int i = 0; !here && !match && i < hops.length(); i++) {
					JSONObject h = hops.getJSONObject(i);
					match = h.getLong("cldid") == id && h.getLong("out") > 0
							&& (cwid < 0 || h.getLong("cwid") == cwid) && (day == 0 || day(h.getLong("out")) == day);
				}
				if (match) {
					rs.put(order(x, b(p, "needOg")));
				}
			}
			return ok(rs);
		}
		case "order/getListCourShop":
			for (JSONObject x : all("orders")) {
				if (x.getLong("fk") == l(p, "id", 0) && x.getInt("status") == 17 && x.getLong("cwid") == 0
						&& x.getLong("cldid") == 0) {
					rs.put(order(x, true));
				}
			}
			return ok(rs);
		case "order/getDetailCourWorker":
			o = courOrder(p, "type");
			return o == null ? err(920, "The order does not exist") : ok(order(o, b(p, "needOg")));
		case "order/getCourItem":
			o = courOrder(p, "type");
			return o == null ? err(920, "The order does not exist") : ok(order(o, true));
		case "ct/setOrderStatus": {
			o = courOrder(p, "rqT");
			int status = (int) l(p, "status", -1);
			long editor = l(p, "editor", 0);
			if (o == null) {
				return err(920, "The order does not exist");
			} else if (o.getLong("cwid") != 0 && o.getLong("cwid") != editor) {
				return err(922, "The order is delivered by " + userName(o.getLong("cwid")));
			} else if (o.getInt("status") == status) {
				return err(927, "The order already has this status");
			} else if (o.getInt("status") != l(p, "statusPre", -1)) {
				return err(921, "The order status has changed, please refresh");
			}
			o.put("status", status).put("cwid", editor).put("timeLast", now);
			return ok(status);
		}
		case "ct/setStatusDivision": {
			o = courOrder(p, "rqT");
			int status = (int) l(p, "statusEnd", -1);
			long editor = l(p, "editor", 0), cldidPre = l(p, "cldidPre", 0), cldidEnd = l(p, "cldidEnd", 0);
			if (o == null) {
				return err(920, "The order does not exist");
			} else if (l(p, "statusPre", 0) != 0 && o.getInt("status") != l(p, "statusPre", -1)) {
				// statusPre 0: the stop lists (OrderBean(JSONObject)) read no status
				return err(921, "The order status has changed, please refresh");
			} else if (o.getLong("cldid") != cldidPre) {
				return err(924, "The order is not at this stop");
			}
			JSONArray hops = o.getJSONArray("hops");
			for (int i = 0; i < hops.length(); i++) {
				if (hops.getJSONObject(i).getLong("out") == 0) {
					hops.getJSONObject(i).put("out", now);
				}
			}
			if (cldidEnd != 0) {
				hops.put(new JSONObject().put("cldid", cldidEnd).put("cwid", editor).put("in", now).put("out", 0));
			}
			o.put("status", status).put("cwid", editor).put("cldid", cldidEnd).put("timeLast", now);
			return ok(status);
		}
		case "ct/setAsTaken":
			o = courOrder(p, "rqT");
			if (o == null || o.getInt("status") != 19 || o.getLong("cwid") != l(p, "editor", 0)) {
				return err(925, "Only an order you accepted can change to self pickup");
			}
			o.put("status", 9).put("cwid", 0).put("timeLast", now);
			return ok(9);
		case "water/getOrdersShop":
			for (JSONObject x : all("waterOrders")) {
				if (x.getLong("cwid") == l(p, "uid", 0) && x.getInt("status") == l(p, "status", -1)) {
					rs.put(water(x, true));
				}
			}
			return ok(rs);
		case "water/setOrderStatus": {
			o = find("waterOrders", "id", l(p, "id", 0));
			int status = (int) l(p, "status", -1);
			long editor = l(p, "editor", 0);
			if (o == null || o.getInt("type") != l(p, "type", o.getInt("type"))) {
				return err(910, "The order does not exist");
			} else if (o.getInt("status") != l(p, "statusPre", -1)) {
				return err(911, "The order status has changed").put("data", o.getInt("status"));
			} else if (o.getLong("cwid") != 0 && o.getLong("cwid") != editor) {
				return err(912, "The order is delivered by " + userName(o.getLong("cwid")));
			}
			o.put("status", status).put("cwid", editor).put("time", now);
			if (l(p, "bucket", 0) > 0) {
				o.put("bucket", l(p, "bucket", 0));
			}
			return ok(new JSONObject().put("status", status));
		}
		case "water/getOrdersNew":
			for (JSONObject x : all("waterOrders")) {
				if (x.getLong("sid") == l(p, "sid", 0) && x.getInt("status") == 6 && x.getLong("cwid") == 0) {
					rs.put(water(x, true));
				}
			}
			return ok(rs);
		case "msg/get_all":
		case "msg/getNew":
			for (JSONObject m : all("msgs")) {
				JSONObject w = find("waterOrders", "id", m.getLong("oid"));
				if (m.getLong("fk") == l(p, "fk", 0) && m.getLong("id") > l(p, "idBegin", 0) && !m.getBoolean("del")
						&& (m.getInt("type") < 0 || w.getInt("status") == 6)) {
					rs.put(new JSONObject().put("id", m.getLong("id")).put("type", m.getInt("type"))
							.put("cont", water(w, false).toString()));
				}
			}
			// getNew answers the bare array, and an empty body when there is nothing new.
			return route.equals("msg/get_all") ? ok(rs) : rs.length() == 0 ? "" : rs.toString();
		case "msg/del":
			o = find("msgs", "id", l(p, "id", 0));
			if (o == null || o.getBoolean("del")) {
				return err(2, "The message does not exist");
			}
			o.put("del", true).put("editor", l(p, "editor", 0));
			return ok(null);
		case "wx/sendMsg": {
			JSONObject arrive = mapParam(p, "courArrive");
			long id = arrive.optLong("id");
			o = find("waterOrders", "id", id);
			if (o == null || o.getInt("type") != arrive.optInt("type")) {
				o = find("orders", "id", id);
			}
			if (o == null) {
				return err(3, "The order does not exist");
			} else if (!o.getBoolean("wx")) {
				return err(4, "The buyer does not follow the WeChat account, please call or send a text message");
			}
			db.getJSONArray("wx").put(new JSONObject().put("oid", id).put("msgType", l(p, "msgType", 0))
					.put("courArrive", arrive).put("time", now));
			int n = 0;
			for (JSONObject w : all("wx")) {
				n += w.getLong("oid") == id ? 1 : 0;
			}
			return ok(Integer.toString(n));
		}
		/* ---------------- DhNet: phone dispatch ---------------- */
		case "get_order_list_cour_phone":
			for (JSONObject x : all("phoneOrders")) {
				if (x.getLong("cwid") == l(p, "uid", 0)) {
					rs.put(phone(x));
				}
			}
			return dh(1041, rs, "ok");
		case "search_order_list_cour_phone": {
			// Free orders (held by nobody) are found; an order another courier holds answers 1030.
			String boxSn = s(p, "boxSn"), orderSn = s(p, "orderSn");
			JSONObject box = boxSn == null ? null : find("boxes", "boxSn", boxSn);
			JSONObject held = null;
			for (JSONObject x : all("phoneOrders")) {
				if (box != null ? x.getLong("bid") == box.getLong("id")
						: orderSn != null && x.getString("orderSn").endsWith(orderSn)) {
					if (x.getLong("cwid") == 0) {
						rs.put(phone(x));
					} else if (x.getLong("cwid") != sessionUid && held == null) {
						held = x;
					}
				}
			}
			if (held != null && (box != null || rs.length() == 0)) {
				JSONObject u = find("users", "uid", held.getLong("cwid"));
				return dh(1030, new JSONObject().put("name", u.getString("name")).put("phonenum", u.getString("tel")),
						"The order is delivered by another courier");
			}
			return dh(1040, rs, "ok");
		}
		case "set_box_status": {
			o = find("boxes", "id", l(p, "id", 0));
			long editor = l(p, "editor", 0);
			if (o == null) {
				return dhErr(1026, "The box does not exist");
			}
			List<JSONObject> list = new ArrayList<>();
			for (JSONObject x : all("phoneOrders")) {
				if (x.getLong("bid") == o.getLong("id")) {
					if (x.getLong("cwid") != 0 && x.getLong("cwid") != editor) {
						return dhErr(1027, "The box holds an order of " + userName(x.getLong("cwid")));
					}
					list.add(x);
				}
			}
			for (JSONObject x : list) {
				x.put("status", 21).put("cwid", editor);
			}
			o.put("status", l(p, "status", 0)).put("cwid", editor);
			return dh(1025, null, "Operation succeeded");
		}
		case "set_status": {
			o = find("phoneOrders", "id", l(p, "orderId", l(p, "id", 0)));
			long editor = l(p, "editor", 0);
			if (o == null) {
				return dhErr(111, "The order does not exist");
			} else if (o.getInt("status") != l(p, "statusPre", -1)) {
				return dhErr(112, "The order status has changed, please refresh");
			} else if (o.getLong("cwid") != 0 && o.getLong("cwid") != editor) {
				return dhErr(113, "The order is delivered by " + userName(o.getLong("cwid")));
			}
			o.put("status", l(p, "statusEnd", 0)).put("cwid", editor);
			return dh(110, null, "Status set");
		}
		case "get_order_list_cour":
			for (JSONObject x : all("orders")) {
				if (x.getLong("cwid") == l(p, "id", 0) && x.getInt("status") == l(p, "status", -1)) {
					rs.put(new JSONObject().put("orderId", x.getLong("id")).put("sn", x.getInt("sn"))
							.put("status", x.getInt("status")));
				}
			}
			return dh(754, rs, "ok");
		case "batch_set_status": {
			// Only accepted orders (19) of the editor move, all or none.
			long editor = l(p, "editor", 0);
			int status = (int) l(p, "status", 0);
			List<JSONObject> list = new ArrayList<>();
			for (long id : longs(p, "ids")) {
				o = find("orders", "id", id);
				if (o == null || o.getLong("cwid") != editor || o.getInt("status") != 19 || status != 21) {
					return dhErr(72, "Order " + (o == null ? id : o.getInt("sn")) + " cannot be changed");
				}
				list.add(o);
			}
			for (JSONObject x : list) {
				x.put("status", status).put("timeLast", now);
			}
			return dh(71, null, "Operation succeeded");
		}
		/* ---------------- DhNet: finance ---------------- */
		case "get_parse": {
			o = find("parses", "uid", l(p, "uid", 0));
			if (o == null) {
				return dhErr(37, "The account does not exist");
			}
			JSONObject d = new JSONObject().put("parseId", o.getLong("id")).put("num", o.getInt("num"))
					.put("can", o.getInt("can")).put("timeBegin", o.getLong("timeBegin"))
					.put("timeEnd", o.getLong("timeEnd"));
			JSONObject draw = lastDraw(o.getLong("id"));
			if (draw != null) {
				d.put("status", draw.getInt("status")).put("drawNum", draw.getInt("drawNum"))
						.put("drawCard", draw.getString("drawCard")).put("fee", draw.getInt("fee"))
						.put("pdid", draw.getLong("id"));
			}
			return dh(36, d, "ok");
		}
		case "get_income":
			o = find("parses", "uid", l(p, "id", 0));
			if (o == null) {
				return dhErr(37, "The account does not exist");
			}
			return dh(1, rs.put(new JSONObject().put("num", o.getInt("num"))), "ok");
		case "get_card_def":
			for (JSONObject c : all("cards")) {
				if (c.getLong("pid") == l(p, "account", 0) && c.getInt("status") == 2) {
					return dh(794, card(c), "ok");
				}
			}
			return dh(794, null, "No default card");
		case "get_card_list":
			for (JSONObject c : all("cards")) {
				if (c.getLong("pid") == l(p, "account", 0)) {
					rs.put(card(c));
				}
			}
			return dh(788, rs, "ok");
		case "set_card_def":
			// The card id comes as "account".
			o = find("cards", "id", l(p, "account", 0));
			if (o == null || o.getInt("status") != 1 && o.getInt("status") != 2) {
				return dhErr(796, "The card cannot be the default card");
			}
			for (JSONObject c : all("cards")) {
				if (c.getLong("pid") == o.getLong("pid") && c.getInt("status") == 2) {
					c.put("status", 1);
				}
			}
			o.put("status", 2);
			return dh(795, null, "Default card set");
		case "get_card":
			o = find("cards", "id", l(p, "cardId", 0));
			return o == null ? dhErr(901, "The card does not exist")
					: dh(900, card(o).put("name", o.get("name")).put("idno", o.get("idno")), "ok");
		case "add_card": {
			o = find("parses", "id", l(p, "parseId", 0));
			if (o == null || !passwdOk(o, p)) {
				return dhErr(792, "Wrong password");
			}
			for (JSONObject c : all("cards")) {
				if (c.getLong("pid") == o.getLong("id") && c.getString("no").equals(s(p, "no")) && c.getInt("status") != 3) {
					return dhErr(792, "This account has been added already");
				}
			}
			db.getJSONArray("cards").put(new JSONObject().put("id", ++nextId).put("pid", o.getLong("id"))
					.put("no", s(p, "no")).put("type", l(p, "type", 0)).put("company", nul(s(p, "company")))
					.put("name", s(p, "name")).put("idno", s(p, "idno")).put("status", 0));
			return dh(790, null, "Submitted for review");
		}
		case "modify_card": {
			o = find("cards", "id", l(p, "id", 0));
			if (o == null || o.getInt("status") != 0 && o.getInt("status") != 3) {
				return dhErr(791, "Only a card under review can be modified");
			} else if (!passwdOk(find("parses", "id", o.getLong("pid")), p)) {
				return dhErr(791, "Wrong password");
			}
			o.put("no", s(p, "no")).put("type", l(p, "type", 0)).put("company", nul(s(p, "company")))
					.put("name", s(p, "name")).put("idno", s(p, "idno")).put("status", 0);
			return dh(798, null, "Modified, waiting for review");
		}
		case "draw_apply": {
			// params4 card id, params password, params1 amount (cents), params2 uid.
			o = find("parses", "uid", l(p, "params2", 0));
			JSONObject card = find("cards", "id", l(p, "params4", 0));
			int num = (int) l(p, "params1", 0);
			if (o == null) {
				return dhErr(780, "The account does not exist");
			}
			JSONObject draw = lastDraw(o.getLong("id"));
			if (draw != null && draw.getInt("status") < 8) {
				return dhErr(787, "A withdrawal application is in progress already");
			} else if (!find("users", "uid", o.getLong("uid")).getString("passwd").equals(s(p, "params"))) {
				return dhErr(785, "Wrong password");
			} else if (num <= 0) {
				return dhErr(784, "Enter the amount to withdraw");
			} else if (num > o.getInt("can")) {
				return dhErr(783, "The amount is more than the balance you can withdraw");
			} else if (card == null || card.getLong("pid") != o.getLong("id")
					|| card.getInt("status") != 1 && card.getInt("status") != 2) {
				return dhErr(782, "Choose a card that passed review");
			}
			int fee = num / 100;
			long pdid = ++nextId;
			String drawCard = card.getString("no") + (card.isNull("company") ? "" : "\n" + card.getString("company"));
			db.getJSONArray("draws").put(new JSONObject().put("id", pdid).put("pid", o.getLong("id"))
					.put("status", 0).put("drawNum", num).put("fee", fee).put("drawCard", drawCard)
					.put("cardId", card.getLong("id")).put("time", now));
			o.put("can", o.getInt("can") - num).put("num", o.getInt("num") - num)
					.put("timeBegin", o.getLong("timeEnd")).put("timeEnd", now);
			db.getJSONArray("bills").put(new JSONObject().put("id", ++nextId).put("pid", o.getLong("id"))
					.put("oid", pdid).put("type", 0).put("descr", card.getString("no")).put("optTime", now)
					.put("optType", 1).put("num", fee - num).put("total", o.getInt("num") + fee));
			db.getJSONArray("bills").put(new JSONObject().put("id", ++nextId).put("pid", o.getLong("id"))
					.put("oid", pdid).put("type", 0).put("descr", card.getString("no")).put("optTime", now)
					.put("optType", 7).put("num", -fee).put("total", o.getInt("num")));
			return dh(786, fee, "Withdrawal application submitted");
		}
		case "set_draw_status":
			o = find("draws", "id", l(p, "pdid", 0));
			if (o == null || o.getInt("status") >= l(p, "status", 0)) {
				return dhErr(616, "The receipt is confirmed already");
			}
			o.put("status", l(p, "status", 0)).put("editor", l(p, "editor", 0));
			return dh(615, null, "Receipt confirmed");
		case "get_bill_list": {
			// Oldest first; the app shows the last one on top.
			List<JSONObject> list = new ArrayList<>();
			for (JSONObject x : all("bills")) {
				long t = x.getLong("optTime");
				if (x.getLong("pid") == l(p, "pid", 0) && t >= l(p, "timeBegin", 0) && t <= l(p, "timeEnd", 0)) {
					list.add(x);
				}
			}
			list.sort((a, c) -> Long.compare(a.optLong("optTime"), c.optLong("optTime")));
			for (JSONObject x : list) {
				rs.put(pick(x, "oid", "type", "descr", "optTime", "optType", "num", "total", "listDetail"));
			}
			return dh(1, rs, "ok");
		}
		/* ---------------- DhNet: zones, jobs, partners ---------------- */
		case "get_addr_list":
			o = find("dpms", "id", l(p, "cid", 0));
			return o == null ? dhErr(0, "The department does not exist") : dh(1, o.getJSONArray("zones"), "ok");
		case "set_addr": {
			// id is the department; the aids belong to its account (the logged-in one first).
			JSONObject u = find("users", "uid", sessionUid);
			if (u == null || u.getLong("cid") != l(p, "id", 0)) {
				u = null;
				for (JSONObject x : all("users")) {
					if (u == null && x.has("account") && x.getLong("cid") == l(p, "id", 0)) {
						u = x;
					}
				}
			}
			if (u == null) {
				return dhErr(0, "The department does not exist");
			}
			JSONArray aids = new JSONArray();
			for (long aid : longs(p, "aids")) {
				aids.put(aid);
			}
			u.put("aids", aids);
			return dh(1, null, "Delivery addresses saved");
		}
		case "set_job":
			o = find("users", "wid", l(p, "id", 0));
			if (o == null) {
				return dhErr(0, "The worker does not exist");
			}
			o.put("job", l(p, "job", 0)).put("cldid", l(p, "cldid", 0)).put("time", now);
			lastJob = new JSONObject().put("id", l(p, "id", 0)).put("job", l(p, "job", 0));
			lastJob.put("cldid", v(p, "cldid") == null ? JSONObject.NULL : l(p, "cldid", 0));
			return dh(1, null, "ok");
		case "get_work_list_job":
			for (JSONObject u : all("users")) {
				if (u.getLong("cid") == l(p, "cid", 0) && u.getLong("cldid") == l(p, "cldid", 0)
						&& (v(p, "job") == null || u.getLong("job") == l(p, "job", 0))) {
					int numHere = 0;
					for (JSONObject x : all("orders")) {
						numHere += x.getLong("cldid") == u.getLong("cldid") && x.getLong("cwid") == u.getLong("uid") ? 1 : 0;
					}
					rs.put(pick(u, "uid", "name", "tel", "time", "aids").put("id", u.getLong("wid")).put("numHere", numHere));
				}
			}
			return dh(1, rs, "ok");
		case "get_partner_list":
			for (JSONObject x : all("partners")) {
				if (x.getLong("cid") == l(p, "cid", 0)) {
					rs.put(pick(x, "id", "pid", "tel", "addr", "status", "mode").put("pname", x.getString("name"))
							.put("stag", x.getInt("tag")));
				}
			}
			return dh(1067, rs, "ok");
		case "get_info_for_order":
			for (long sid : longs(p, "sids")) {
				o = find("partners", "pid", sid);
				if (o != null) {
					rs.put(pick(o, "name", "addr", "tel", "lng", "lat", "tag", "mode").put("id", sid));
				}
			}
			return dh(1, rs, "ok");
		case "get_order_item_cour":
			o = find("orders", "id", l(p, "id", 0));
			return o == null ? dhErr(0, "The order does not exist") : dh(1, order(o, b(p, "needGoods")), "ok");
		default:
			return null;
		}
	}

	/* ************************************ helpers ************************************ */

	private JSONObject courOrder(Map<String, Object> p, String typeKey) throws JSONException {
		JSONObject o = find("orders", "id", l(p, "id", 0));
		return o == null || v(p, typeKey) != null && o.getInt("type") != l(p, typeKey, 0) ? null : o;
	}

	private JSONObject order(JSONObject o, boolean goods) throws JSONException {
		JSONObject r = pick(o, "id", "sn", "type", "fk", "uid", "name", "tel", "addr", "orderTime", "timeExpe",
				"fee", "total", "remark", "tag", "status", "timeLast");
		return goods ? r.put("ogs", o.getJSONArray("ogs")) : r;
	}

	/** withStatus false: a message's content, whose status the app sets itself (6, or 91 for a cancel). */
	private static JSONObject water(JSONObject o, boolean withStatus) throws JSONException {
		JSONObject r = pick(o, "id", "uid", "tid", "term", "fid", "sn", "addr", "tel", "type", "cwid", "name",
				"payMethod", "total", "orderTime", "gname", "group", "price", "num", "ogs", "did", "gid", "time");
		return withStatus ? r.put("status", o.getInt("status")) : r;
	}

	private static JSONObject phone(JSONObject o) throws JSONException {
		return pick(o, "id", "sn", "orderSn", "type", "orderTime", "payMethod", "total", "name", "contact", "addr",
				"bid", "code", "status");
	}

	private static JSONObject card(JSONObject o) throws JSONException {
		return pick(o, "id", "no", "type", "company", "status");
	}

	private JSONObject lastDraw(long pid) throws JSONException {
		JSONObject last = null;
		for (JSONObject d : all("draws")) {
			if (d.getLong("pid") == pid && (last == null || d.getLong("id") > last.getLong("id"))) {
				last = d;
			}
		}
		return last;
	}

	private boolean passwdOk(JSONObject parse, Map<String, Object> p) throws JSONException {
		JSONObject u = parse == null ? null : find("users", "uid", parse.getLong("uid"));
		return u != null && u.getString("passwd").equals(s(p, "passwd"));
	}

	private long partnerCid(JSONObject order) throws JSONException {
		JSONObject partner = find("partners", "pid", order.getLong("fk"));
		return partner == null ? -1 : partner.getLong("cid");
	}

	private String userName(long uid) throws JSONException {
		JSONObject u = find("users", "uid", uid);
		return u == null ? Long.toString(uid) : u.getString("name");
	}

	private void addMsg(long fk, int type, long oid) throws JSONException {
		long id = 0;
		for (JSONObject m : all("msgs")) {
			id = Math.max(id, m.getLong("id"));
		}
		db.getJSONArray("msgs").put(new JSONObject().put("id", id + 1).put("fk", fk).put("type", type)
				.put("oid", oid).put("del", false));
	}

	/** Each zone gets the "listChild" array the app walks, empty for a leaf. */
	private static void zones(JSONArray zones) throws JSONException {
		for (int i = 0; i < zones.length(); i++) {
			JSONObject z = zones.getJSONObject(i);
			def(z, "listChild", new JSONArray());
			zones(z.getJSONArray("listChild"));
		}
	}

	private List<JSONObject> all(String table) {
		JSONArray ja = db.optJSONArray(table);
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; ja != null && i < ja.length(); i++) {
			list.add(ja.optJSONObject(i));
		}
		return list;
	}

	private JSONObject find(String table, String key, Object value) {
		for (JSONObject o : all(table)) {
			Object x = o.opt(key);
			if (x != null && (value instanceof Number && x instanceof Number
					? ((Number) x).longValue() == ((Number) value).longValue() : x.toString().equals(value.toString()))) {
				return o;
			}
		}
		return null;
	}

	private static JSONObject pick(JSONObject o, String... keys) throws JSONException {
		JSONObject r = new JSONObject();
		for (String k : keys) {
			if (o.has(k)) {
				r.put(k, o.get(k));
			}
		}
		return r;
	}

	private static void def(JSONObject o, String key, Object value) throws JSONException {
		if (!o.has(key)) {
			o.put(key, value);
		}
	}

	private static JSONObject ok(Object data) throws JSONException {
		return new JSONObject().put("code", 1).put("msg", "ok").put("data", data == null ? JSONObject.NULL : data);
	}

	private static JSONObject err(int code, String msg) throws JSONException {
		return new JSONObject().put("code", code).put("msg", msg);
	}

	private static JSONObject dh(int code, Object data, String message) throws JSONException {
		JSONObject r = new JSONObject().put("code", code).put("ok", 1).put("message", message);
		return data == null ? r : r.put("data", data);
	}

	private static JSONObject dhErr(int code, String message) throws JSONException {
		return new JSONObject().put("code", code).put("ok", 0).put("message", message);
	}

	private static Object nul(Object o) {
		return o == null ? JSONObject.NULL : o;
	}

	/** A param, or null when absent, empty or "null" (how DhNet sends a null value). */
	private static Object v(Map<String, Object> p, String key) {
		Object o = p.get(key);
		return o == null || o == JSONObject.NULL || "".equals(o) || "null".equals(o) ? null : o;
	}

	private static String s(Map<String, Object> p, String key) {
		Object o = v(p, key);
		return o == null ? null : o.toString();
	}

	private static long l(Map<String, Object> p, String key, long def) {
		Object o = v(p, key);
		if (o instanceof Number) {
			return ((Number) o).longValue();
		}
		try {
			return o == null ? def : Long.parseLong(o.toString().trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static boolean b(Map<String, Object> p, String key) {
		return "true".equals(s(p, key)) || "1".equals(s(p, key));
	}

	/** A list param: a JSON array, "[1,2]" or "1,2". */
	private static long[] longs(Map<String, Object> p, String key) {
		String text = s(p, key);
		if (text == null) {
			return new long[0];
		}
		String[] parts = text.replaceAll("[\\[\\]\\s]", "").split(",");
		List<Long> list = new ArrayList<>();
		for (String part : parts) {
			if (!part.isEmpty()) {
				list.add(Long.parseLong(part));
			}
		}
		long[] rs = new long[list.size()];
		for (int i = 0; i < rs.length; i++) {
			rs[i] = list.get(i);
		}
		return rs;
	}

	/** A map param: JSON object text (NetBbg), or the "{k=v, ...}" text of a Map. */
	private static JSONObject mapParam(Map<String, Object> p, String key) throws JSONException {
		String text = s(p, key);
		if (text == null) {
			return new JSONObject();
		}
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			JSONObject r = new JSONObject();
			Matcher m = Pattern.compile("(?:^\\{|, )(id|type)=(-?\\d+)").matcher(text);
			while (m.find()) {
				r.put(m.group(1), Long.parseLong(m.group(2)));
			}
			return r;
		}
	}

	/** yyyyMMdd, as the app's MyUtils.getDay. */
	private static long day(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Seed times are text relative to the load: "N-30m" is 30 minutes ago, "N+1h" in an hour;
	 * "T-1d+9h" is yesterday 9:00 (T = today 0:00), and a T time never lies after now.
	 */
	private static Object resolveTimes(Object o) throws JSONException {
		if (o instanceof JSONObject) {
			JSONObject jo = (JSONObject) o;
			for (Iterator<String> it = jo.keys(); it.hasNext();) {
				String k = it.next();
				jo.put(k, resolveTimes(jo.get(k)));
			}
		} else if (o instanceof JSONArray) {
			JSONArray ja = (JSONArray) o;
			for (int i = 0; i < ja.length(); i++) {
				ja.put(i, resolveTimes(ja.get(i)));
			}
		} else if (o instanceof String) {
			Matcher m = TIME.matcher((String) o);
			if (m.matches()) {
				long now = System.currentTimeMillis();
				Calendar c = Calendar.getInstance();
				c.set(Calendar.HOUR_OF_DAY, 0);
				c.set(Calendar.MINUTE, 0);
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.MILLISECOND, 0);
				long t = "N".equals(m.group(1)) ? now : c.getTimeInMillis();
				Matcher part = TIME_PART.matcher(m.group(2));
				while (part.find()) {
					long n = Long.parseLong(part.group(1));
					t += n * ("d".equals(part.group(2)) ? DAY : "h".equals(part.group(2)) ? 3600000L : 60000L);
				}
				return "T".equals(m.group(1)) ? Math.min(t, now - 1000) : t;
			}
		}
		return o;
	}
}
