/*
 * BackendStub: a stand-in for the app's backend server, which cannot be had here.
 *
 * It serves the paths the app calls (login, registration, password change, report photo
 * upload, report list, report details, item details, photo download), keeps all state in
 * memory, and answers exactly in the shapes the app expects (Content-Type text/html, UTF-8).
 * The OCR reading of an uploaded report is not computed here: an operator supplies it with
 * POST /stub/analysis?an_id=N and a JSON body, and every answer is derived from that input.
 * The standard library's com.sun.net.httpserver serves it; Gson reads and writes the JSON.
 */
package stub.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.Strictness;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendStub {

	private static final String PHOTO_PREFIX = "/im_annex/ocr/repairBeforeAnnex/";
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy'\u2014'MM.dd");
	private static final String NUM = "[+-]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)";
	private static final Pattern NUMBER = Pattern.compile("\\s*(" + NUM + ")\\s*");
	private static final Pattern RANGE = Pattern.compile("\\s*(" + NUM + ")\\s*-\\s*(" + NUM + ")\\s*");
	/** Strict JSON; numbers read as BigDecimal so that a number given as a result keeps its digits. */
	private static final Gson GSON = new GsonBuilder().setStrictness(Strictness.STRICT)
			.setObjectToNumberStrategy(ToNumberPolicy.BIG_DECIMAL).create();

	private record Reply(int status, String type, byte[] body) {}

	// The answers' JSON shapes: every value is a string.
	private record UserJson(String mu_id, String phone, String name) {}
	private record AnnexJson(String annex_id, String create_time, String table_name, String hospital, String isNormal) {}
	private record Page(String nexturl, List<AnnexJson> rows) {}
	private record ItemJson(String id, String an_id, String pro_name, String result, String unit, String reference,
			String status, String sequence) {}
	private record Details(String name, String table_name, List<ItemJson> details) {}
	/** itemValues and proDetails are each a list, or "" when empty. */
	private record Abnormal(Object itemValues, Object proDetails) {}
	private record ItemInfo(String id, String pro_name, String unit, String reference, String itemDescription,
			String itemValueHigh, String itemValueLow) {}

	private static final class User {
		String id, phone, name, password;
	}

	private static final class Item {
		int id, anId;
		String proName, result, unit, reference, description, high, low;
		String status = "1", sequence = "";
	}

	private static final class Annex {
		int id;
		String fileName, muId, uuid, created;
		byte[] data;
		int state; // 0 = no reading yet, 1 = valid reading, 2 = invalid reading
		String name = "", tableName = "", hospital = "";
		List<Item> items = new ArrayList<>();

		String isNormal() {
			for (Item it : items) if ("0".equals(it.status)) return "0";
			return "1";
		}
	}

	private final HttpServer server;
	private final ExecutorService executor;
	private final String key;

	private final Map<String, User> usersByPhone = new HashMap<>();
	private final Map<String, User> usersById = new HashMap<>();
	private final TreeMap<Integer, Annex> annexes = new TreeMap<>();
	private final Map<Integer, Item> items = new HashMap<>();
	private final Map<String, byte[]> files = new HashMap<>();
	private int nextUser = 1, nextAnnex = 1, nextItem = 1;

	private BackendStub(int port, String md5Key) throws IOException {
		this.key = md5(md5Key);
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		this.executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend-stub");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
	}

	public static BackendStub start(int port, String md5Key) throws IOException {
		BackendStub stub = new BackendStub(port, md5Key);
		stub.server.start();
		return stub;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("pps.stub.port", "8080"));
		String md5Key = args.length > 1 ? args[1] : System.getProperty("pps.stub.md5key", "YOUR_MD5_KEY");
		BackendStub stub = start(port, md5Key);
		System.out.println("backend stand-in on http://127.0.0.1:" + stub.port());
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------- HTTP plumbing

	private void handle(HttpExchange ex) {
		try {
			Reply reply;
			try {
				reply = route(ex);
			} catch (Throwable t) {
				reply = text(500, "error");
			}
			ex.getResponseHeaders().set("Content-Type", reply.type());
			byte[] body = reply.body();
			ex.sendResponseHeaders(reply.status(), body.length == 0 ? -1 : body.length);
			if (body.length > 0) {
				try (OutputStream out = ex.getResponseBody()) {
					out.write(body);
				}
			}
		} catch (IOException ignored) {
			// client went away
		} finally {
			ex.close();
		}
	}

	private Reply route(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
		byte[] body = ex.getRequestBody().readAllBytes();
		String ctype = ex.getRequestHeaders().getFirst("Content-Type");
		ctype = ctype == null ? "" : ctype;
		Map<String, String> p = new HashMap<>();
		form(ex.getRequestURI().getRawQuery(), p);
		if (ctype.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
			form(new String(body, StandardCharsets.UTF_8), p);
		}
		synchronized (this) {
			switch (path) {
				case "/web/loginMobileController/toLogin": return text(login(p));
				case "/web/loginMobileController/registration": return text(register(p));
				case "/web/loginMobileController/updatePwd": return text(updatePwd(p));
				case "/web/annexController/ocrPicUpload.htm": return text(upload(p, body, ctype));
				case "/web/annexController/getList": return text(list(p));
				case "/web/pdController/getProdetailsList.htm": return text(details(p));
				case "/web/pdController/getProdetailsIsNormalList.htm": return text(abnormalWithAdvice(p));
				case "/web/pdController/getProdetailsIsNormals.htm": return text(abnormalOnly(p));
				case "/web/pdController/getItem.htm": return text(item(p));
				case "/stub/analysis": return analysis(p, body);
				default:
					if (path.startsWith(PHOTO_PREFIX)) {
						byte[] data = files.get(path.substring(PHOTO_PREFIX.length()));
						return data == null ? new Reply(404, "text/html", new byte[0]) : new Reply(200, "image/jpeg", data);
					}
					return new Reply(404, "text/html", new byte[0]);
			}
		}
	}

	private static Reply text(String s) {
		return text(200, s);
	}

	private static Reply text(int status, String s) {
		return new Reply(status, "text/html", s.getBytes(StandardCharsets.UTF_8));
	}

	private static void form(String raw, Map<String, String> into) {
		if (raw == null || raw.isEmpty()) return;
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(decode(k), decode(v));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static String get(Map<String, String> p, String name) {
		String v = p.get(name);
		return v == null ? "" : v;
	}

	private static int intOr(String s, int dflt) {
		try {
			return s == null ? dflt : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	// ---------------------------------------------------------------- accounts

	private boolean signOk(Map<String, String> p, String signed) {
		return md5(signed + key).equalsIgnoreCase(get(p, "sign"));
	}

	private static String userJson(User u) {
		return GSON.toJson(new UserJson(u.id, u.phone, u.name));
	}

	private String login(Map<String, String> p) {
		String phone = get(p, "phone"), password = get(p, "password");
		if (!signOk(p, phone + password)) return "0";
		User u = usersByPhone.get(phone);
		if (u == null) return "3";
		if (!u.password.equals(password)) return "1";
		return userJson(u);
	}

	private String register(Map<String, String> p) {
		String phone = get(p, "phone"), name = get(p, "name"), password = get(p, "password");
		if (phone.isEmpty() || name.isEmpty() || password.isEmpty() || !signOk(p, phone + password)) return "0";
		if (usersByPhone.containsKey(phone)) return "1";
		User u = new User();
		u.id = String.valueOf(nextUser++);
		u.phone = phone;
		u.name = name;
		u.password = password;
		usersByPhone.put(phone, u);
		usersById.put(u.id, u);
		return userJson(u);
	}

	private String updatePwd(Map<String, String> p) {
		String id = get(p, "mu_id"), oldPwd = get(p, "old_pwd"), newPwd = get(p, "new_pwd");
		User u = usersById.get(id);
		if (!signOk(p, oldPwd + newPwd + id) || u == null) return "0";
		if (!u.password.equals(oldPwd)) return "1";
		u.password = newPwd;
		return "2";
	}

	// ---------------------------------------------------------------- annexes

	private String upload(Map<String, String> p, byte[] body, String ctype) {
		Matcher bm = Pattern.compile("(?i)boundary=(?:\"([^\"]+)\"|([^;\\s]+))").matcher(ctype);
		if (!ctype.toLowerCase().startsWith("multipart/") || !bm.find()) return "-1";
		String boundary = bm.group(1) != null ? bm.group(1) : bm.group(2);
		String fileName = null;
		byte[] data = null;
		for (Part part : parts(body, boundary)) {
			if (part.fileName != null) {
				if (data == null && !part.fileName.isEmpty()) {
					fileName = part.fileName.substring(Math.max(part.fileName.lastIndexOf('/'), part.fileName.lastIndexOf('\\')) + 1);
					data = part.data;
				}
			} else if (part.name != null) {
				p.put(part.name, new String(part.data, StandardCharsets.UTF_8));
			}
		}
		if (data == null) return "-1";
		Annex a = new Annex();
		a.id = nextAnnex++;
		a.fileName = fileName;
		a.data = data;
		a.muId = get(p, "mu_id");
		a.uuid = get(p, "UUID");
		a.created = LocalDate.now().format(DAY);
		annexes.put(a.id, a);
		files.put(fileName, data);
		return String.valueOf(a.id);
	}

	private static final class Part {
		String name, fileName;
		byte[] data;
	}

	private static List<Part> parts(byte[] body, String boundary) {
		List<Part> out = new ArrayList<>();
		byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blank = {'\r', '\n', '\r', '\n'};
		int pos = indexOf(body, first, 0);
		while (pos >= 0) {
			int start = pos + first.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing delimiter
			int headersEnd = indexOf(body, blank, start);
			if (headersEnd < 0) break;
			int end = indexOf(body, next, headersEnd + 4);
			if (end < 0) break;
			Part part = new Part();
			for (String line : new String(body, start, headersEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
				if (line.toLowerCase().startsWith("content-disposition:")) {
					part.name = headerParam(line, "name");
					part.fileName = headerParam(line, "filename");
				}
			}
			part.data = java.util.Arrays.copyOfRange(body, headersEnd + 4, end);
			out.add(part);
			pos = end + 2;
		}
		return out;
	}

	private static String headerParam(String header, String name) {
		Matcher m = Pattern.compile("(?i)[;\\s]" + name + "\\s*=\\s*(?:\"([^\"]*)\"|([^;\\s]*))").matcher(header);
		return !m.find() ? null : m.group(1) != null ? m.group(1) : m.group(2);
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
			return i;
		}
		return -1;
	}

	private String list(Map<String, String> p) {
		int page = Math.max(1, intOr(p.get("page"), 1)), rows = intOr(p.get("rows"), 10);
		if (rows < 1) rows = 10;
		String muId = get(p, "mu_id"), uuid = get(p, "UUID");
		List<Annex> mine = new ArrayList<>();
		for (Annex a : annexes.descendingMap().values()) {
			boolean owned = muId.isEmpty() ? uuid.equals(a.uuid) : muId.equals(a.muId);
			if (owned && a.state == 1) mine.add(a);
		}
		long from = (long) (page - 1) * rows;
		List<AnnexJson> out = new ArrayList<>();
		for (long i = from; i < Math.min(from + rows, mine.size()); i++) {
			Annex a = mine.get((int) i);
			out.add(new AnnexJson(String.valueOf(a.id), a.created, a.tableName, a.hospital, a.isNormal()));
		}
		String nexturl = from + rows < mine.size()
				? "annexController/getList?page=" + (page + 1) + "&rows=" + rows + "&UUID=" + uuid + "&mu_id=" + muId
				: "nonext";
		return GSON.toJson(new Page(nexturl, out));
	}

	// ---------------------------------------------------------------- readings

	/** The annex named by an_id when it has a valid reading, else the answer to give ("null", "1", "3"). */
	private Object reading(Map<String, String> p) {
		Annex a = annexes.get(intOr(p.get("an_id"), -1));
		if (a == null) return "null";
		if (a.state == 0) return "1";
		if (a.state == 2) return "3";
		return a;
	}

	private static ItemJson itemJson(Item it) {
		return new ItemJson(String.valueOf(it.id), String.valueOf(it.anId), it.proName, it.result, it.unit,
				it.reference, it.status, it.sequence);
	}

	private static List<ItemJson> abnormal(Annex a) {
		List<ItemJson> out = new ArrayList<>();
		for (Item it : a.items) if ("0".equals(it.status)) out.add(itemJson(it));
		return out;
	}

	private String details(Map<String, String> p) {
		Object r = reading(p);
		if (!(r instanceof Annex a)) return (String) r;
		List<ItemJson> all = new ArrayList<>();
		for (Item it : a.items) all.add(itemJson(it));
		return GSON.toJson(new Details(a.name, a.tableName, all));
	}

	private String abnormalWithAdvice(Map<String, String> p) {
		Object r = reading(p);
		if (!(r instanceof Annex a)) return (String) r;
		List<String> advice = new ArrayList<>();
		for (Item it : a.items) {
			if ("0".equals(it.status)) advice.add("0".equals(it.sequence) ? it.low : it.high);
		}
		List<ItemJson> bad = abnormal(a);
		return GSON.toJson(new Abnormal(advice.isEmpty() ? "" : advice, bad.isEmpty() ? "" : bad));
	}

	private String abnormalOnly(Map<String, String> p) {
		Object r = reading(p);
		if (!(r instanceof Annex a)) return (String) r;
		List<ItemJson> bad = abnormal(a);
		return bad.isEmpty() ? "0" : GSON.toJson(bad);
	}

	private String item(Map<String, String> p) {
		Item it = items.get(intOr(p.get("id"), -1));
		if (it == null) return "null";
		return GSON.toJson(new ItemInfo(String.valueOf(it.id), it.proName, it.unit, it.reference, it.description,
				it.high, it.low));
	}

	/** The operator's call standing in for the OCR: records the reading of one annex. */
	private Reply analysis(Map<String, String> p, byte[] body) {
		Annex a = annexes.get(intOr(p.get("an_id"), -1));
		if (a == null) return text(404, "null");
		Map<?, ?> reading;
		List<Item> parsed = new ArrayList<>();
		try {
			reading = (Map<?, ?>) GSON.fromJson(new String(body, StandardCharsets.UTF_8), Object.class);
			if (!Boolean.TRUE.equals(reading.get("invalid"))) {
				Object list = reading.get("items");
				for (Object o : list == null ? List.of() : (List<?>) list) {
					Map<?, ?> m = (Map<?, ?>) o;
					Item it = new Item();
					it.proName = str(m.get("pro_name"));
					it.result = str(m.get("result"));
					it.unit = str(m.get("unit"));
					it.reference = str(m.get("reference"));
					it.description = str(m.get("itemDescription"));
					it.high = str(m.get("itemValueHigh"));
					it.low = str(m.get("itemValueLow"));
					parsed.add(it);
				}
			}
		} catch (RuntimeException e) {
			return text(400, "bad");
		}
		for (Item old : a.items) items.remove(old.id);
		a.items = new ArrayList<>();
		if (Boolean.TRUE.equals(reading.get("invalid"))) {
			a.state = 2;
			a.name = a.tableName = a.hospital = "";
			return text("ok");
		}
		a.state = 1;
		a.name = str(reading.get("name"));
		a.tableName = str(reading.get("table_name"));
		a.hospital = str(reading.get("hospital"));
		for (Item it : parsed) {
			it.id = nextItem++;
			it.anId = a.id;
			classify(it);
			a.items.add(it);
			items.put(it.id, it);
		}
		return text("ok");
	}

	/** status 0 = outside [low, high]; sequence 0 = below, 1 = above, empty when normal or unreadable. */
	private static void classify(Item it) {
		Matcher r = RANGE.matcher(it.reference), v = NUMBER.matcher(it.result);
		if (!r.matches() || !v.matches()) return;
		double low = Double.parseDouble(r.group(1)), high = Double.parseDouble(r.group(2));
		double value = Double.parseDouble(v.group(1));
		if (value < low) {
			it.status = "0";
			it.sequence = "0";
		} else if (value > high) {
			it.status = "0";
			it.sequence = "1";
		}
	}

	// ---------------------------------------------------------------- helpers

	static String md5(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return HexFormat.of().formatHex(md.digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String str(Object o) {
		return o == null ? "" : o.toString();
	}
}
