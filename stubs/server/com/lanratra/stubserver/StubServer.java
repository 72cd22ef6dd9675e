/*
 * Stand-in for the app's servers, which cannot be had here: the member server (/member, /ronaldo-member),
 * the device centre (/ronaldo-gearcenter), the data centre (/ronaldo-dc), the firmware server (the check
 * named by the string fw_upgrade_xml and the firmware files) and the avatar images.
 * One small program on the JDK's com.sun.net.httpserver, 127.0.0.1:8081, state kept in memory.
 * Written from the app's requests and the reply fields it reads; stubs/hosts points the code's host names here.
 * Run on its own: java stubs/server/com/lanratra/stubserver/StubServer.java [port] [firmware folder]
 */
package com.lanratra.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class StubServer {
	public static final int PORT = 8081;
	// Codes as the app reads them (LoginActivity, RegisterActivity, ForgetPwdActivity, BleFragmentActivity's error map)
	static final String OK = "200", BAD_REQUEST = "40000", ACCOUNT_IN_USE = "41001", WRONG_PASSWORD = "41002",
			NO_ACCOUNT = "41003", BAD_SESSION = "41004", BOUND_TO_OTHER = "42003";
	// auth_flag as BleFragmentActivity.doAuthFlagAction reads it: 0 go on, 2 disconnect the band
	static final int FLAG_OK = 0, FLAG_DISCONNECT = 2;

	static class User {
		String username, pwdMd5;
		Map<String, Object> profile; // uid, name (plain), gender, height, weight, stride, birth; null before user_add
		byte[] avatar;
		int avatarNo;
	}

	static class Firmware {
		String versionCode;
		byte[] data;
		boolean force;
	}

	private final HttpServer server;
	private final File firmwareDir;
	private final Map<String, User> users = new LinkedHashMap<>();
	private final Map<String, String> sessions = new LinkedHashMap<>(); // tid -> username
	private final Map<String, Map<String, Object>> devices = new LinkedHashMap<>(); // mac -> device, with "owner"
	private final Map<String, Firmware> firmware = new LinkedHashMap<>(); // file name -> package
	private final Map<String, Map<String, Object>> lastRequests = new LinkedHashMap<>();
	private final List<Map<String, Object>> feedback = new ArrayList<>();
	private final List<Map<String, Object>> positions = new ArrayList<>();
	private int avatarCount;

	private StubServer(int port, File firmwareDir) throws IOException {
		this.firmwareDir = firmwareDir;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(System.getProperty("stubs.server.address", "127.0.0.1")), port), 0);
		for (String path : new String[] { "/member", "/ronaldo-member", "/ronaldo-gearcenter", "/ronaldo-dc" }) {
			server.createContext(path, this::api);
		}
		server.createContext("/firmware/check/", this::firmwareCheck);
		server.createContext("/firmware/file/", this::firmwareFile);
		server.createContext("/avatar/", this::avatar);
	}

	public static StubServer start() throws IOException {
		return start(PORT);
	}

	public static StubServer start(int port) throws IOException {
		return start(port, new File("stubs/server/firmware"));
	}

	public static StubServer start(int port, File firmwareDir) throws IOException {
		StubServer s = new StubServer(port, firmwareDir);
		s.server.start();
		return s;
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		File dir = new File(args.length > 1 ? args[1] : "stubs/server/firmware");
		start(port, dir);
		System.out.println("StubServer listening on 127.0.0.1:" + port + ", firmware from " + dir.getAbsolutePath());
	}

	// ---- what tests look at and put in ----

	/** The last request envelope (action_cmd, seq_id, version, source, body) of an action, or null. */
	public synchronized Map<String, Object> lastRequest(String action) {
		return lastRequests.get(action);
	}

	public synchronized boolean isRegistered(String username) {
		return users.containsKey(username);
	}

	/** Registers an account as the register action does (plain password). */
	public synchronized void addUser(String username, String password) {
		User u = new User();
		u.username = username;
		u.pwdMd5 = md5(password);
		users.put(username, u);
	}

	/** Opens a session for a registered user, as a login does, and returns its token. */
	public synchronized String openSession(String username) {
		String tid = UUID.randomUUID().toString().replace("-", "");
		sessions.put(tid, username);
		return tid;
	}

	public synchronized boolean hasSession(String username) {
		return sessions.containsValue(username);
	}

	/** Ends every session of a user, as expiry would. */
	public synchronized void expireSessions(String username) {
		sessions.values().removeIf(username::equals);
	}

	/** The stored profile (name in plain text), or null before user_add. */
	public synchronized Map<String, Object> profile(String username) {
		User u = users.get(username);
		return u == null ? null : u.profile;
	}

	public synchronized byte[] avatar(String username) {
		User u = users.get(username);
		return u == null ? null : u.avatar;
	}

	/** The user a band's MAC is bound to, or null. */
	public synchronized String deviceOwner(String mac) {
		Map<String, Object> d = devices.get(mac);
		return d == null ? null : (String) d.get("owner");
	}

	public synchronized List<Map<String, Object>> feedback() {
		return new ArrayList<>(feedback);
	}

	public synchronized List<Map<String, Object>> positions() {
		return new ArrayList<>(positions);
	}

	/** Puts a firmware package into the store; versionCode holds the project code at characters 4-7. */
	public synchronized void addFirmware(String versionCode, byte[] zip, boolean forceUpdate) {
		Firmware f = new Firmware();
		f.versionCode = versionCode;
		f.data = zip;
		f.force = forceUpdate;
		firmware.put(versionCode + ".zip", f);
	}

	// ---- member, device-centre and data-centre actions ----

	private void api(HttpExchange ex) throws IOException {
		Map<String, Object> reply;
		try {
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			Charset cs = StandardCharsets.ISO_8859_1; // what StringEntity sends without a charset
			if (ct != null && ct.toLowerCase(Locale.ROOT).contains("charset=")) {
				cs = Charset.forName(ct.substring(ct.toLowerCase(Locale.ROOT).indexOf("charset=") + 8).trim());
			}
			Object req = Json.parse(new String(ex.getRequestBody().readAllBytes(), cs));
			reply = handle(ex.getHttpContext().getPath(), (Map<String, Object>) req, host(ex));
		} catch (RuntimeException e) {
			reply = reply(BAD_REQUEST, new LinkedHashMap<>());
		}
		send(ex, 200, "application/json; charset=UTF-8", Json.write(reply).getBytes(StandardCharsets.UTF_8));
	}

	private synchronized Map<String, Object> handle(String path, Map<String, Object> req, String host) {
		String action = String.valueOf(req.get("action_cmd"));
		Map<String, Object> b = (Map<String, Object>) req.get("body");
		if (b == null) {
			b = new LinkedHashMap<>();
		}
		lastRequests.put(action, req);
		Map<String, Object> out = new LinkedHashMap<>();
		String tid = str(b, "tid");
		User me = tid.isEmpty() ? null : users.get(sessions.get(tid));
		switch (path + " " + action) {
		case "/ronaldo-member register": {
			String name = decode(str(b, "username"));
			if (users.containsKey(name)) {
				return reply(ACCOUNT_IN_USE, out);
			}
			addUser(name, str(b, "pwd"));
			return reply(OK, out);
		}
		case "/member login": {
			User u = users.get(decode(str(b, "username")));
			if (u == null) {
				return reply(NO_ACCOUNT, out);
			}
			if (!u.pwdMd5.equalsIgnoreCase(str(b, "pwd"))) {
				return reply(WRONG_PASSWORD, out);
			}
			String newTid = UUID.randomUUID().toString().replace("-", "");
			sessions.put(newTid, u.username);
			out.put("tid", newTid);
			return reply(OK, out);
		}
		case "/ronaldo-member getback_password":
			return reply(users.containsKey(decode(str(b, "username"))) ? OK : NO_ACCOUNT, out);
		case "/ronaldo-gearcenter gear_auth": {
			if (!tid.isEmpty() && me == null) {
				return sessionError(out);
			}
			String mac = str(b, "mac_id");
			Map<String, Object> dev = devices.get(mac);
			if (dev != null && (me == null || !dev.get("owner").equals(me.username))) {
				out.put("auth_flag", FLAG_DISCONNECT);
				out.put("bind_username", encode((String) dev.get("owner")).replace("+", "%20"));
				return reply(BOUND_TO_OTHER, out);
			}
			if (dev == null && me != null) {
				dev = new LinkedHashMap<>();
				String name = decode(str(b, "device_name"));
				dev.put("device_name", name);
				dev.put("mac_id", mac);
				dev.put("alias", name);
				dev.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
				dev.put("owner", me.username);
				devices.put(mac, dev);
			}
			out.put("auth_flag", FLAG_OK);
			return reply(OK, out);
		}
		case "/ronaldo-dc gps_upload": {
			double lon = Double.parseDouble(str(b, "long")), lat = Double.parseDouble(str(b, "lat"));
			Map<String, Object> p = new LinkedHashMap<>(b);
			p.put("username", me == null ? "" : me.username);
			positions.add(p);
			// the key of the 0.1 degree cell the position lies in
			out.put("weather_key", String.format(Locale.ROOT, "%.1f,%.1f", lat, lon));
			return reply(OK, out);
		}
		default:
			break;
		}
		if (!path.equals("/ronaldo-member")) {
			return reply(BAD_REQUEST, out);
		}
		if (me == null) {
			return sessionError(out);
		}
		switch (action) {
		case "logout":
			sessions.remove(tid);
			return reply(OK, out);
		case "change_password":
			if (!me.pwdMd5.equalsIgnoreCase(str(b, "old_password"))) {
				return reply(WRONG_PASSWORD, out);
			}
			me.pwdMd5 = str(b, "new_password").toLowerCase(Locale.ROOT);
			return reply(OK, out);
		case "member_info": {
			List<Object> list = new ArrayList<>();
			if (me.profile != null) {
				Map<String, Object> item = new LinkedHashMap<>(me.profile);
				item.put("name", encode((String) me.profile.get("name")));
				if (me.avatar != null) {
					item.put("img_url", "http://" + host + "/avatar/" + me.avatarNo + ".jpg");
				}
				list.add(item);
			}
			out.put("userinfo", list);
			return reply(OK, out);
		}
		case "user_add":
		case "user_update": {
			Map<String, Object> p = new LinkedHashMap<>();
			for (String k : new String[] { "uid", "name", "gender", "height", "weight", "stride", "birth" }) {
				p.put(k, b.get(k));
			}
			p.put("name", decode(str(b, "name")));
			me.profile = p;
			return reply(OK, out);
		}
		case "user_headimg_upload":
			me.avatar = Base64.getMimeDecoder().decode(str(b, "img"));
			me.avatarNo = ++avatarCount;
			return reply(OK, out);
		case "member_device_info": {
			List<Object> list = new ArrayList<>();
			for (Map<String, Object> d : devices.values()) {
				if (me.username.equals(d.get("owner"))) {
					Map<String, Object> item = new LinkedHashMap<>(d);
					item.remove("owner");
					item.put("alias", encode((String) d.get("alias")).replace("+", "%20"));
					list.add(item);
				}
			}
			out.put("deviceinfo", list);
			return reply(OK, out);
		}
		case "feedback": {
			Map<String, Object> f = new LinkedHashMap<>(b);
			f.remove("tid");
			f.put("username", me.username);
			feedback.add(f);
			return reply(OK, out);
		}
		default:
			return reply(BAD_REQUEST, out);
		}
	}

	private static Map<String, Object> sessionError(Map<String, Object> out) {
		out.put("auth_flag", FLAG_DISCONNECT);
		return reply(BAD_SESSION, out);
	}

	private static Map<String, Object> reply(String code, Map<String, Object> body) {
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("error_code", code);
		r.put("body", body);
		return r;
	}

	// ---- firmware and avatars ----

	private void firmwareCheck(HttpExchange ex) throws IOException {
		String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String code = ex.getRequestURI().getPath().substring("/firmware/check/".length());
		Map<String, Object> reply = new LinkedHashMap<>();
		Firmware best = null;
		if (form.contains("method=bracelet.firmwareupgrade")) {
			synchronized (this) {
				loadFirmwareDir();
				for (Firmware f : firmware.values()) {
					String v = f.versionCode;
					if (v.length() >= 8 && v.substring(4, 8).equals(code) && (best == null || newer(v, best.versionCode))) {
						best = f;
					}
				}
			}
		}
		if (best != null) {
			Map<String, Object> info = new LinkedHashMap<>();
			info.put("versionCode", best.versionCode);
			info.put("forceUpdate", String.valueOf(best.force));
			info.put("fwUrl", "http://" + host(ex) + "/firmware/file/" + best.versionCode + ".zip");
			reply.put("updateInfo", info);
		}
		send(ex, 200, "application/json; charset=UTF-8", Json.write(reply).getBytes(StandardCharsets.UTF_8));
	}

	private static boolean newer(String a, String b) {
		return a.length() != b.length() ? a.length() > b.length() : a.compareTo(b) > 0;
	}

	/** Files in the firmware folder are named <versionCode>.zip; added packages stay. */
	private void loadFirmwareDir() {
		File[] files = firmwareDir.listFiles((d, n) -> n.endsWith(".zip"));
		for (File f : files == null ? new File[0] : files) {
			if (!firmware.containsKey(f.getName())) {
				try {
					addFirmware(f.getName().substring(0, f.getName().length() - 4), Files.readAllBytes(f.toPath()), false);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void firmwareFile(HttpExchange ex) throws IOException {
		Firmware f;
		synchronized (this) {
			loadFirmwareDir();
			f = firmware.get(ex.getRequestURI().getPath().substring("/firmware/file/".length()));
		}
		send(ex, f == null ? 404 : 200, "application/zip", f == null ? new byte[0] : f.data);
	}

	private void avatar(HttpExchange ex) throws IOException {
		byte[] img = null;
		synchronized (this) {
			for (User u : users.values()) {
				if (u.avatar != null && ex.getRequestURI().getPath().equals("/avatar/" + u.avatarNo + ".jpg")) {
					img = u.avatar;
				}
			}
		}
		send(ex, img == null ? 404 : 200, "image/jpeg", img == null ? new byte[0] : img);
	}

	// ---- helpers ----

	private String host(HttpExchange ex) {
		String h = ex.getRequestHeaders().getFirst("Host");
		return h != null ? h : "127.0.0.1:" + server.getAddress().getPort();
	}

	private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(data);
		}
	}

	private static String str(Map<String, Object> m, String k) {
		Object v = m.get(k);
		return v == null ? "" : String.valueOf(v);
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static String encode(String s) {
		return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
	}

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", x));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A small JSON reader and writer: objects as LinkedHashMap, arrays as List, numbers as Long or Double. */
	static final class Json {
		private final String s;
		private int i;

		private Json(String s) {
			this.s = s;
		}

		static Object parse(String text) {
			Json j = new Json(text);
			Object v = j.value();
			j.ws();
			if (j.i != text.length()) {
				throw new IllegalArgumentException("trailing text at " + j.i);
			}
			return v;
		}

		private void ws() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
		}

		private Object value() {
			ws();
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<>();
				i++;
				ws();
				if (s.charAt(i) == '}') {
					i++;
					return m;
				}
				do {
					ws();
					String k = string();
					ws();
					expect(':');
					m.put(k, value());
					ws();
				} while (s.charAt(i++) == ',');
				if (s.charAt(i - 1) != '}') {
					throw new IllegalArgumentException("} expected at " + i);
				}
				return m;
			}
			if (c == '[') {
				List<Object> l = new ArrayList<>();
				i++;
				ws();
				if (s.charAt(i) == ']') {
					i++;
					return l;
				}
				do {
					l.add(value());
					ws();
				} while (s.charAt(i++) == ',');
				if (s.charAt(i - 1) != ']') {
					throw new IllegalArgumentException("] expected at " + i);
				}
				return l;
			}
			if (c == '"') {
				return string();
			}
			for (String w : new String[] { "true", "false", "null" }) {
				if (s.startsWith(w, i)) {
					i += w.length();
					return w.equals("null") ? null : Boolean.valueOf(w);
				}
			}
			int st = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
				i++;
			}
			String n = s.substring(st, i);
			if (n.isEmpty()) {
				throw new IllegalArgumentException("value expected at " + st);
			}
			return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
		}

		private void expect(char c) {
			if (s.charAt(i++) != c) {
				throw new IllegalArgumentException(c + " expected at " + (i - 1));
			}
		}

		private String string() {
			expect('"');
			StringBuilder sb = new StringBuilder();
			for (char c; (c = s.charAt(i++)) != '"';) {
				if (c == '\\') {
					char e = s.charAt(i++);
					switch (e) {
					case 'n': sb.append('\n'); break;
					case 'r': sb.append('\r'); break;
					case 't': sb.append('\t'); break;
					case 'b': sb.append('\b'); break;
					case 'f': sb.append('\f'); break;
					case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
					default: sb.append(e);
					}
				} else {
					sb.append(c);
				}
			}
			return sb.toString();
		}

		static String write(Object v) {
			StringBuilder sb = new StringBuilder();
			write(v, sb);
			return sb.toString();
		}

		private static void write(Object v, StringBuilder sb) {
			if (v instanceof Map) {
				sb.append('{');
				String sep = "";
				for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
					sb.append(sep);
					write(String.valueOf(e.getKey()), sb);
					sb.append(':');
					write(e.getValue(), sb);
					sep = ",";
				}
				sb.append('}');
			} else if (v instanceof List) {
				sb.append('[');
				String sep = "";
				for (Object o : (List<?>) v) {
					sb.append(sep);
					write(o, sb);
					sep = ",";
				}
				sb.append(']');
			} else if (v instanceof String) {
				sb.append('"');
				for (char c : ((String) v).toCharArray()) {
					if (c == '"' || c == '\\') {
						sb.append('\\').append(c);
					} else if (c < 0x20) {
						sb.append(String.format("\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
				}
				sb.append('"');
			} else {
				sb.append(v); // numbers, booleans, null
			}
		}
	}
}
