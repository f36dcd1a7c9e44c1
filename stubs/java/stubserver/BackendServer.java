/*
 * Stand-in for the app's backend server (RequestURL.URL, e.g. http://127.0.0.1:PORT/ns), for runs and
 * tests on this machine. It also stands in for the outside services the app calls: the book lookup by
 * ISBN (Douban v2, HttpUtils_DouBan.URL), WeChat's OAuth pair (HttpUtils_wx.URL), the help page and
 * the update package. JDK only (com.sun.net.httpserver), data in memory, loopback only.
 * The README says what it serves and how to run it alone.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class BackendServer {
	/** Base of the server's own endpoints: baseUrl() = http://127.0.0.1:PORT + BASE_PATH. */
	public static final String BASE_PATH = "/ns";
	/** The update package UpdateManager downloads: RequestURL.URL + "/update/books.apk" (any prefix is served). */
	public static final String UPDATE_PATH = "/update/books.apk";
	/** Size of the update package body (bytes). */
	public static final int UPDATE_SIZE = 64 * 1024;
	/** The book lookup: GET <any prefix> + ISBN_PATH + isbn13|isbn10; covers at <prefix>/covers/<isbn13>.png. */
	public static final String ISBN_PATH = "/v2/book/isbn/";

	private static final Pattern ADMIN = Pattern.compile("/admin/([A-Za-z0-9_]+)\\.htm$");
	private static final String JSON = "application/json; charset=UTF-8";

	private final HttpServer server;
	private final ExecutorService pool;
	private final Store store;
	private final Map<String, Map<String, Object>> catalogue = new HashMap<>(); // isbn13 and isbn10 -> record

	private BackendServer(int port, String version) throws IOException {
		store = new Store(version);
		loadCatalogue();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-backend");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(pool);
		server.createContext("/", ex -> {
			try {
				serve(ex);
			} catch (RuntimeException e) {
				e.printStackTrace();
				send(ex, 200, JSON, Json.write(Store.fail("服务器内部错误")));
			} finally {
				ex.close();
			}
		});
		server.start();
	}

	/** Starts the stand-in on 127.0.0.1:port (0 = a free port); version = the versionName version_find reports. */
	public static BackendServer start(int port, String version) {
		try {
			return new BackendServer(port, version == null || version.trim().isEmpty() ? "1.0" : version.trim());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + getPort() + BASE_PATH;
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws InterruptedException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		BackendServer s = start(port, args.length > 1 ? args[1] : "1.0");
		System.out.println("Backend stand-in: " + s.baseUrl() + "  (help " + s.baseUrl() + "/help.html, update "
				+ s.baseUrl() + UPDATE_PATH + ", book lookup " + s.baseUrl() + ISBN_PATH + "<isbn>)");
		Thread.currentThread().join();
	}

	// ---- routing

	private void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getRawPath();
		Map<String, String> q = params(ex);
		Matcher admin = ADMIN.matcher(path);
		if (admin.find()) {
			Map<String, Object> reply = store.handle(admin.group(1), q);
			if (reply == null) notFound(ex);
			else send(ex, 200, JSON, Json.write(reply));
		} else if (path.endsWith("/help.html")) {
			send(ex, 200, "text/html; charset=UTF-8", HELP);
		} else if (path.contains(ISBN_PATH)) {
			isbn(ex, path);
		} else if (path.matches(".*/covers/[0-9X]+\\.png")) {
			String isbn = path.substring(path.lastIndexOf('/') + 1, path.length() - 4);
			if (catalogue.containsKey(isbn)) send(ex, 200, "image/png", cover(isbn));
			else notFound(ex);
		} else if (path.endsWith("/sns/oauth2/access_token")) {
			// Any non-empty code is accepted, and appid, secret and grant_type are ignored. The
			// token, refresh token, openid and unionid are all built from the code, so the same
			// code can be exchanged again and gives the same reply. WeChat, by contrast, checks
			// the app's credentials and accepts a code only once.
			String code = q.getOrDefault("code", "");
			send(ex, 200, JSON, Json.write(code.isEmpty() ? Store.m("errcode", 40029, "errmsg", "invalid code")
					: Store.m("access_token", "at_" + code, "expires_in", 7200, "refresh_token", "rt_" + code,
							"openid", "wx_" + code, "scope", "snsapi_userinfo", "unionid", "wx_" + code)));
		} else if (path.endsWith("/sns/userinfo")) {
			String openid = q.getOrDefault("openid", ""), token = q.getOrDefault("access_token", "");
			boolean valid = openid.startsWith("wx_") && openid.length() > 3 && token.equals("at_" + openid.substring(3));
			send(ex, 200, JSON, Json.write(!valid ? Store.m("errcode", 40003, "errmsg", "invalid openid")
					: Store.m("openid", openid, "nickname", "微信用户" + openid.substring(3), "sex", 0, "province", "",
							"city", "", "country", "CN", "headimgurl", "", "privilege", List.of(), "unionid", openid)));
		} else if (path.endsWith(UPDATE_PATH)) {
			// The package is 64 KiB of zero bytes, not an installable APK (which is a ZIP
			// archive), and it is served under any path prefix.
			send(ex, 200, "application/vnd.android.package-archive", new byte[UPDATE_SIZE]);
		} else {
			notFound(ex);
		}
	}

	private static void notFound(HttpExchange ex) throws IOException {
		send(ex, 404, JSON, Json.write(Store.fail("接口不存在")));
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) ex.getResponseBody().write(body);
	}

	/** Query string and form body (body wins), split on & and the first =, percent-decoded as UTF-8. */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<>();
		form(ex.getRequestURI().getRawQuery(), q);
		try (InputStream in = ex.getRequestBody()) {
			form(new String(in.readAllBytes(), StandardCharsets.UTF_8), q);
		}
		return q;
	}

	private static void form(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String k = decode(eq < 0 ? pair : pair.substring(0, eq)).trim(), v = eq < 0 ? "" : decode(pair.substring(eq + 1)).trim();
			into.put(k, v.equals("null") ? "" : v);
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	// ---- book lookup (Douban v2 shape) from stubs/resources/stubserver/catalogue.json

	@SuppressWarnings("unchecked")
	private void loadCatalogue() throws IOException {
		try (InputStream in = BackendServer.class.getResourceAsStream("catalogue.json")) {
			if (in == null) {
				System.err.println("stubserver: catalogue.json not on the classpath; the book lookup knows no book");
				return;
			}
			for (Object o : (List<Object>) Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8))) {
				Map<String, Object> b = (Map<String, Object>) o;
				String isbn13 = text(b.get("isbn13"));
				catalogue.put(isbn13, b);
				String isbn10 = isbn10(isbn13);
				if (!isbn10.isEmpty()) catalogue.put(isbn10, b);
			}
		}
	}

	private static String text(Object v) {
		if (v == null) return "";
		if (v instanceof Double && ((Double) v) == Math.rint((Double) v)) return String.valueOf(((Double) v).longValue());
		return v.toString();
	}

	private static String isbn10(String isbn13) {
		if (!isbn13.matches("978\\d{10}")) return "";
		int sum = 0;
		for (int i = 0; i < 9; i++) sum += (isbn13.charAt(3 + i) - '0') * (10 - i);
		int check = (11 - sum % 11) % 11;
		return isbn13.substring(3, 12) + (check == 10 ? "X" : String.valueOf(check));
	}

	private void isbn(HttpExchange ex, String path) throws IOException {
		int at = path.indexOf(ISBN_PATH);
		String isbn = decode(path.substring(at + ISBN_PATH.length())).replace("/", "").trim();
		Map<String, Object> b = catalogue.get(isbn);
		if (b == null) {
			send(ex, 404, JSON, Json.write(Store.m("msg", "book_not_found", "code", 6000, "request", "GET " + ISBN_PATH + isbn)));
			return;
		}
		String isbn13 = text(b.get("isbn13")), host = ex.getRequestHeaders().getFirst("Host");
		String image = "http://" + (host == null ? "127.0.0.1:" + getPort() : host) + path.substring(0, at) + "/covers/" + isbn13 + ".png";
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("id", isbn13);
		r.put("isbn10", isbn10(isbn13));
		r.put("isbn13", isbn13);
		for (String k : new String[] {"title", "subtitle", "origin_title"}) r.put(k, text(b.get(k)));
		r.put("author", b.getOrDefault("author", List.of()));
		r.put("translator", b.getOrDefault("translator", List.of()));
		for (String k : new String[] {"publisher", "pubdate", "pages", "price", "binding", "summary", "author_intro", "catalog"})
			r.put(k, text(b.get(k)));
		r.put("image", image);
		r.put("images", Store.m("small", image, "medium", image, "large", image));
		// Rating and tags are fixed here (no raters, an empty tag list), and the image links point
		// back at this server's generated covers. The Douban service gives each book's own rating,
		// tags and cover images.
		r.put("rating", Store.m("max", 10, "numRaters", 0, "average", "0.0", "min", 0));
		r.put("tags", List.of());
		send(ex, 200, JSON, Json.write(r));
	}

	/** A plain cover: a 90x120 PNG in a colour taken from the ISBN, with a darker spine. */
	private static byte[] cover(String isbn) throws IOException {
		int w = 90, h = 120, hash = isbn.hashCode();
		int[] rgb = {70 + (hash & 0x7f), 70 + ((hash >> 8) & 0x7f), 70 + ((hash >> 16) & 0x7f)};
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
			for (int y = 0; y < h; y++) {
				z.write(0);
				for (int x = 0; x < w; x++) for (int c : rgb) z.write(x < 12 ? c / 2 : c);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		d.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		new DataOutputStream(ihdr).writeInt(w);
		new DataOutputStream(ihdr).writeInt(h);
		ihdr.write(new byte[] {8, 2, 0, 0, 0});
		chunk(d, "IHDR", ihdr.toByteArray());
		chunk(d, "IDAT", pixels.toByteArray());
		chunk(d, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		d.writeInt(data.length);
		d.write(t);
		d.write(data);
		d.writeInt((int) crc.getValue());
	}

	private static final String HELP = "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>使用帮助</title></head><body>\n"
			+ "<h1>使用帮助</h1>\n"
			+ "<h2>登录与注册</h2><p>用用户名和密码登录，也可以用QQ、微信或新浪微博登录。第一次用第三方账号登录时，需要注册新账号或绑定已有账号。忘记密码时，可以用注册时填写的手机号找回。</p>\n"
			+ "<h2>书籍入库</h2><p>在“我的书”里扫描书背面的条形码或输入ISBN，系统会查出书名、作者和出版社。选择收藏、出借、出售或漂流，填写价格后保存。</p>\n"
			+ "<h2>借书、买书和漂流</h2><p>在“好友的书”里打开一本书，可以向书主发出借阅、购买或漂流申请。书主同意后，收到书时请在“收书确认”里确认。</p>\n"
			+ "<h2>还书</h2><p>在“在借书籍”里可以申请还书，书主也可以提醒借书人归还。书主确认收到后，这本书回到书主的书架。</p>\n"
			+ "<h2>好友</h2><p>在“好友”里查找用户并发出好友或家人申请，对方同意后就可以看到彼此的书。机构列出所有图书机构。</p>\n"
			+ "<h2>意见反馈</h2><p>在“我的”里选择意见反馈，把您的建议告诉我们。</p>\n"
			+ "</body></html>\n";
}
