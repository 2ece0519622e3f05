// Stand-in for the alarm server that commands cars: a plain HTTP server on the JDK alone
// (com.sun.net.httpserver, with org.json) that answers the module/action calls the app posts. It
// holds accounts, the car's state, events, tracks and settings in memory, loaded from
// stubs/server/data.json at each start (times in the file are seconds before the start).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmServer implements HttpHandler {

	private final HttpServer mServer;
	private final JSONObject mData;
	private final List<JSONObject> mAccounts = new ArrayList<>();
	private final Map<String, JSONObject> mSessions = new HashMap<>();
	/** Full car states, oldest first; an event's id is its place in this list plus one. */
	private final List<JSONObject> mEvents = new ArrayList<>();
	private final List<JSONObject> mTracks = new ArrayList<>();
	private final SecureRandom mRandom = new SecureRandom();
	private JSONObject mState;
	private int mOnline;
	/** What setsettings and getstate param=settings answer: 2 applied, 1 still applying, 0 failed. */
	public volatile int settingsState = 2;

	public static AlarmServer start(int port) throws IOException {
		String path = System.getProperty("alarmserver.data", "stubs/server/data.json");
		String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
		try {
			return new AlarmServer(port, new JSONObject(text));
		} catch (JSONException e) {
			throw new IOException("bad data in " + path, e);
		}
	}

	public static void main(String[] args) throws IOException {
		AlarmServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Alarm server stand-in at http://127.0.0.1:" + server.getPort());
	}

	private AlarmServer(int port, JSONObject data) throws IOException, JSONException {
		mData = data;
		long now = System.currentTimeMillis() / 1000;

		JSONArray accounts = data.getJSONArray("accounts");
		for (int i = 0; i < accounts.length(); i++) {
			mAccounts.add(accounts.getJSONObject(i));
		}

		JSONObject balance = data.getJSONObject("system").getJSONObject("balance");
		balance.put("date", new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(new Date((now - balance.getLong("ago")) * 1000)));
		balance.remove("ago");

		mOnline = data.getInt("online");
		mState = data.getJSONObject("state");
		mState.put("date", now);
		List<JSONObject> events = list(data.getJSONArray("events"));
		for (JSONObject entry : events) {
			addEvent(mState, entry.getInt("type"), now - entry.getLong("ago"), entry);
		}
		if (!mEvents.isEmpty()) {
			mState = copy(mEvents.get(mEvents.size() - 1));
		}

		List<JSONObject> tracks = list(data.getJSONArray("tracks"));
		for (JSONObject entry : tracks) {
			long start = now - entry.getLong("ago");
			long end = start + entry.getLong("duration");
			JSONArray points = entry.getJSONArray("points");
			double length = 0;
			for (int i = 0; i < points.length(); i++) {
				JSONObject point = points.getJSONObject(i);
				point.put("date", points.length() > 1 ? start + (end - start) * i / (points.length() - 1) : start);
				if (i > 0) {
					length += distance(points.getJSONObject(i - 1), point);
				}
			}
			JSONObject track = new JSONObject();
			track.put("id", mTracks.size() + 1);
			track.put("start", start);
			track.put("end", end);
			track.put("date", start);
			track.put("length", Math.round(length));
			track.put("gps_error", entry.optInt("gps_error"));
			track.put("hash", Integer.toHexString((track.getInt("id") + ":" + start).hashCode()));
			track.put("points", points);
			mTracks.add(track);
		}

		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", this);
		mServer.start();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	/** The push device token the account's last login sent, "" when it sent none. */
	public String deviceToken(String login) {
		for (JSONObject account : mAccounts) {
			if (account.optString("login").equals(login)) {
				return account.optString("device_token");
			}
		}
		return null;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		String call = path.length == 3 ? path[1] + "/" + path[2] : "";
		Map<String, List<String>> params = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		JSONObject account = mSessions.get(session(exchange));

		int status = 200;
		JSONObject reply;
		try {
			if (call.equals("offline_user/login")) {
				reply = login(exchange, params);
			} else if (account == null) {
				reply = error("Not logged in");
			} else {
				reply = call(call, params, account, exchange);
			}
			if (reply == null) {
				status = 404;
				reply = error("Unknown method " + call);
			}
		} catch (JSONException | RuntimeException e) {
			reply = error("Bad request: " + e);
		}

		byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private JSONObject login(HttpExchange exchange, Map<String, List<String>> params) throws JSONException {
		for (JSONObject account : mAccounts) {
			if (account.getString("login").equals(param(params, "login"))
					&& account.getString("password").equals(param(params, "password"))) {
				String session = new BigInteger(128, mRandom).toString(16);
				mSessions.put(session, account);
				account.put("device_token", param(params, "device_token"));
				exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
				return ok(true);
			}
		}
		return reply("ok", false, "Wrong login or password");
	}

	/** Answers one call of a logged-in user, or null for an unknown module/action. */
	private JSONObject call(String call, Map<String, List<String>> params, JSONObject account, HttpExchange exchange)
			throws JSONException {
		long now = System.currentTimeMillis() / 1000;
		switch (call) {
			case "online_user/logout":
				mSessions.remove(session(exchange));
				return ok(true);
			case "online_user/getprofile": {
				JSONObject profile = new JSONObject();
				for (String key : new String[] {"autowakeup", "wakeupleft", "email", "phone"}) {
					profile.put(key, account.get(key));
				}
				return ok(profile);
			}
			case "online_user/setprofile":
				if (params.containsKey("autowakeup")) {
					account.put("autowakeup", Integer.parseInt(param(params, "autowakeup")));
				}
				if (params.containsKey("phone")) {
					account.put("phone", param(params, "phone"));
				}
				if (params.containsKey("email")) {
					account.put("email", param(params, "email"));
				}
				return ok(true);
			case "online_user/changeauth":
				if (!account.getString("password").equals(param(params, "old_password"))) {
					return reply("ok", false, "The current password is wrong");
				}
				if (param(params, "new_password").isEmpty() || !param(params, "new_password").equals(param(params, "confirm_password"))) {
					return reply("ok", false, "The new passwords do not match");
				}
				if (!param(params, "new_login").isEmpty()) {
					account.put("login", param(params, "new_login"));
				}
				account.put("password", param(params, "new_password"));
				return ok(true);
			case "database/getevents":
				return ok(mData.getJSONObject("types"));
			case "database/gettimelimits":
				return ok(mData.getJSONObject("timelimits"));
			case "alarm/getsystemdata":
				return ok(mData.getJSONObject("system"));
			case "alarm/getsettingslimits":
				return ok(mData.getJSONObject("limits"));
			case "alarm/getsettings":
				return ok(mData.getJSONObject("settings"));
			case "alarm/setsettings": {
				JSONObject settings = mData.getJSONObject("settings");
				for (String key : params.keySet()) {
					settings.put(key, typed(param(params, key), settings.opt(key)));
				}
				return ok(settingsState);
			}
			case "alarm/getstate": {
				String what = param(params, "param");
				if (what.equals("online")) {
					return ok(mOnline);
				} else if (what.equals("command") || what.equals("settings")) {
					// Commands are applied as soon as they arrive, settings as settingsState says.
					return ok(what.equals("settings") ? settingsState : 2);
				}
				JSONObject state = new JSONObject();
				state.put("online", mOnline);
				state.put("bits", mState);
				return ok(state);
			}
			case "alarm/wakeup": {
				// An offline car answers a wake-up as connecting, and is online by the next poll.
				int answer = mOnline == 2 ? 2 : 1;
				mOnline = 2;
				return ok(answer);
			}
			case "alarm/setcommand": {
				String command = param(params, "command");
				JSONObject commands = mData.getJSONObject("commands");
				if (!commands.has(command)) {
					return reply("ok", false, "Unknown command " + command);
				}
				if (mOnline != 2 && !command.equals("15")) {
					return reply("ok", false, "The alarm system is offline");
				}
				if (command.equals("15")) {
					mOnline = 0;
				}
				mState = copy(addEvent(mState, commands.getInt(command), now, null));
				return ok(true);
			}
			case "events/geteventsindex": {
				JSONArray items = new JSONArray();
				int start = Integer.parseInt(param(params, "start"));
				int count = Integer.parseInt(param(params, "count"));
				for (int i = mEvents.size() - start; i >= 0 && i > mEvents.size() - start - count; i--) {
					items.put(listItem(mEvents.get(i)));
				}
				return ok(items);
			}
			case "events/geteventsdate": {
				JSONArray items = new JSONArray();
				List<String> types = params.get("filter[types][]");
				for (int i = mEvents.size() - 1; i >= 0; i--) {
					JSONObject event = mEvents.get(i);
					if (inRange(event.getLong("date"), params)
							&& (types == null || types.contains(event.getString("type")))) {
						items.put(listItem(event));
					}
				}
				return ok(items);
			}
			case "events/getevents": {
				return ok(byIds(params, mEvents));
			}
			case "tracking/gettracksdate": {
				JSONArray items = new JSONArray();
				String start = param(params, "start");
				long from = start.equals("day") ? now - 86400 : start.equals("week") ? now - 7 * 86400
						: start.equals("month") ? now - 31 * 86400 : -1;
				for (JSONObject track : mTracks) {
					long date = track.getLong("start");
					if (from >= 0 ? date >= from : inRange(date, params)) {
						JSONObject item = new JSONObject();
						for (String key : new String[] {"id", "start", "end", "length", "date"}) {
							item.put(key, track.get(key));
						}
						items.put(item);
					}
				}
				return ok(items);
			}
			case "tracking/gettracks": {
				return ok(byIds(params, mTracks));
			}
			case "events/export":
			case "tracking/export": {
				JSONObject export = new JSONObject();
				export.put("expire_days", 7);
				export.put("url", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/export/"
						+ call.substring(0, call.indexOf('/')) + "-" + param(params, "start") + "-" + param(params, "end") + ".xls");
				return ok(export);
			}
			default:
				return null;
		}
	}

	/**
	 * Appends an event of the given type: the base state with the type's changes ("set"), name,
	 * image and status from the event dictionary, then the entry's own fields.
	 */
	private JSONObject addEvent(JSONObject base, int type, long date, JSONObject entry) throws JSONException {
		JSONObject kind = mData.getJSONObject("types").getJSONObject(Integer.toString(type));
		JSONObject event = copy(base);
		merge(event, kind.optJSONObject("set"));
		event.put("name", kind.getString("name"));
		event.put("sub_name", kind.optString("sub_name", ""));
		event.put("alarm", kind.optInt("alarm", 0));
		event.put("image", kind.getInt("image"));
		if (kind.has("main_status")) {
			event.put("main_status", kind.getInt("main_status"));
			event.put("sub_status", kind.getInt("sub_status"));
		}
		merge(event, entry);
		event.remove("ago");
		event.put("type", type);
		event.put("date", date);
		event.put("id", mEvents.size() + 1);
		mEvents.add(event);
		return event;
	}

	private static JSONObject listItem(JSONObject event) throws JSONException {
		JSONObject item = new JSONObject();
		for (String key : new String[] {"id", "date", "name", "sub_name", "alarm", "image", "type"}) {
			item.put(key, event.get(key));
		}
		return item;
	}

	/** start and end are Unix seconds; the app sends the end day's midnight, so that day counts too. */
	private static boolean inRange(long date, Map<String, List<String>> params) {
		return date >= Long.parseLong(param(params, "start")) && date < Long.parseLong(param(params, "end")) + 86400;
	}

	/** A value sent as text, stored with the type of the value it replaces. */
	private static Object typed(String value, Object old) {
		try {
			if (old instanceof Integer || old instanceof Long) {
				return Long.parseLong(value);
			} else if (old instanceof Number) {
				return Double.parseDouble(value);
			}
		} catch (NumberFormatException ignored) {}
		return value;
	}

	/** Metres between two points, on a sphere of the Earth's mean radius. */
	private static double distance(JSONObject a, JSONObject b) throws JSONException {
		double lat1 = Math.toRadians(a.getDouble("lat"));
		double lat2 = Math.toRadians(b.getDouble("lat"));
		double dLat = lat2 - lat1;
		double dLng = Math.toRadians(b.getDouble("lng") - a.getDouble("lng"));
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	/** The entries sorted oldest first (largest "ago" first). */
	private static List<JSONObject> list(JSONArray array) throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getJSONObject(i));
		}
		list.sort((a, b) -> Long.compare(b.optLong("ago"), a.optLong("ago")));
		return list;
	}

	private static JSONObject copy(JSONObject object) throws JSONException {
		return new JSONObject(object.toString());
	}

	private static void merge(JSONObject target, JSONObject source) throws JSONException {
		if (source != null) {
			Iterator<String> keys = source.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				target.put(key, source.get(key));
			}
		}
	}

	private static JSONObject ok(Object data) throws JSONException {
		return reply("ok", data, "");
	}

	private static JSONObject error(String msg) {
		try {
			return reply("error", JSONObject.NULL, msg);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject reply(String state, Object data, String msg) throws JSONException {
		JSONObject reply = new JSONObject();
		reply.put("state", state);
		reply.put("data", data);
		reply.put("msg", msg);
		return reply;
	}

	/** The first value of a form field, "" when it is missing. */
	/** The entries whose 1-based places are listed in the "ids" field. */
	private static JSONArray byIds(Map<String, List<String>> params, List<JSONObject> list) {
		JSONArray items = new JSONArray();
		for (String id : param(params, "ids").split(",")) {
			int index = Integer.parseInt(id.trim()) - 1;
			if (index >= 0 && index < list.size()) {
				items.put(list.get(index));
			}
		}
		return items;
	}

	private static String param(Map<String, List<String>> params, String name) {
		List<String> values = params.get(name);
		return values == null ? "" : values.get(0);
	}

	/** Decodes an x-www-form-urlencoded body; a repeated field gives several values. */
	private static Map<String, List<String>> form(String body) {
		Map<String, List<String>> params = new HashMap<>();
		for (String pair : body.split("&")) {
			if (!pair.isEmpty()) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
				params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
			}
		}
		return params;
	}

	private static String session(HttpExchange exchange) {
		List<String> cookies = exchange.getRequestHeaders().get("Cookie");
		if (cookies != null) {
			for (String header : cookies) {
				for (String cookie : header.split(";")) {
					cookie = cookie.trim();
					if (cookie.startsWith("session=")) {
						return cookie.substring("session=".length());
					}
				}
			}
		}
		return "";
	}
}
