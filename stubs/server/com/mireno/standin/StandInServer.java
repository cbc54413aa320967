/*
 * Stand-in for the app's servers (tests only). One in-memory HTTP server on 127.0.0.1:80 answers every
 * host the code names (stubs/hosts points them here), and TLS on 127.0.0.1:443 for api.weixin.qq.com,
 * app.photobook.example and app.albumservice.example
 * (certificate stubs/standin-tls.p12, trusted through stubs/standin-trust.p12). It works from what it
 * is sent: it keeps devices, photos, customers, albums, short links, feedback and orders, issues ids
 * and serves stored files back. Orders are billing stand-ins: they stay unpaid until a test calls
 * markOrderPaid.
 */
package com.mireno.standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

	private static final String PASSWORD = "standin";
	private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
			.withZone(ZoneOffset.UTC);
	private static StandInServer running;

	/** The instance of the JVM's class loader, when this copy was loaded inside a Robolectric sandbox. */
	private final Object twin;
	private final Random random = new Random();
	private long counter;
	/** While set, a stored file's answer stops after its first 64 KB (see holdFiles). */
	private volatile boolean holdingFiles;
	private final Map<String, byte[]> files = new HashMap<>();
	private final Map<String, Map<String, Object>> devices = new HashMap<>();
	private final List<Map<String, Object>> photos = new ArrayList<>();
	private final Map<String, Map<String, Object>> orders = new HashMap<>();
	private final List<String> tokens = new ArrayList<>();
	private final Map<String, Map<String, Object>> customers = new LinkedHashMap<>();
	private final Map<String, Map<String, Object>> albums = new LinkedHashMap<>();
	private final List<Map<String, Object>> feedback = new ArrayList<>();
	private final Map<String, String> shortLinks = new HashMap<>();
	private final List<Map<String, Object>> templates = new ArrayList<>();
	private final List<Map<String, Object>> music = new ArrayList<>();

	private StandInServer(Object twin) {
		this.twin = twin;
	}

	/**
	 * Starts the server once per JVM and returns it. Inside a Robolectric sandbox the copy of the JVM's
	 * own class loader is the one that listens, so every sandbox shares one server and its data.
	 */
	public static synchronized StandInServer start() {
		if (running != null) return running;
		try {
			Class<?> own = Class.forName(StandInServer.class.getName(), true, ClassLoader.getSystemClassLoader());
			if (own != StandInServer.class) {
				running = new StandInServer(own.getMethod("start").invoke(null));
				return running;
			}
		} catch (ClassNotFoundException e) {
			// not on the JVM's class path: this copy listens
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		StandInServer server = new StandInServer(null);
		try {
			server.seed();
			server.listen();
		} catch (Exception e) {
			throw new IllegalStateException("stand-in server did not start", e);
		}
		running = server;
		return server;
	}

	// ---- what only a test plays: the store's billing and files put by hand ----

	/** Creates an unpaid order, as the store does when the buyer checks out; returns its _id. */
	public String createOrder(String title, double total) {
		if (twin != null) return (String) forward("createOrder", new Class<?>[] { String.class, double.class }, title, total);
		synchronized (this) {
			Map<String, Object> order = record();
			order.put("title", title);
			order.put("total", total);
			order.put("order_state", "UNPAID");
			order.put("trade_state", "");
			orders.put((String) order.get("_id"), order);
			return (String) order.get("_id");
		}
	}

	/** Marks an order paid, as the payment notice would: tradeState "0" (WeChat) or "TRADE_SUCCESS" (Alipay). */
	public void markOrderPaid(String id, String tradeState) {
		if (twin != null) {
			forward("markOrderPaid", new Class<?>[] { String.class, String.class }, id, tradeState);
			return;
		}
		synchronized (this) {
			Map<String, Object> order = orders.get(id);
			if (order == null) throw new IllegalArgumentException("no order " + id);
			order.put("order_state", "PAID");
			order.put("trade_state", tradeState);
		}
	}

	/** Stores a file (e.g. an .apk) served on every host at path, e.g. "apk/app.apk". */
	public void putFile(String path, byte[] bytes) {
		if (twin != null) {
			forward("putFile", new Class<?>[] { String.class, byte[].class }, path, bytes);
			return;
		}
		synchronized (this) {
			files.put(trim(path), bytes.clone());
		}
	}

	/** Holds stored files' answers after their first 64 KB until called with false, as a slow network would. */
	public void holdFiles(boolean hold) {
		if (twin != null) {
			forward("holdFiles", new Class<?>[] { boolean.class }, hold);
			return;
		}
		holdingFiles = hold;
	}

	/** The feedback received so far, oldest first (copies of the records). */
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> feedbackReceived() {
		if (twin != null) return (List<Map<String, Object>>) forward("feedbackReceived", new Class<?>[0]);
		synchronized (this) {
			List<Map<String, Object>> copy = new ArrayList<>();
			for (Map<String, Object> item : feedback) copy.add(new LinkedHashMap<>(item));
			return copy;
		}
	}

	private Object forward(String name, Class<?>[] types, Object... args) {
		try {
			return twin.getClass().getMethod(name, types).invoke(twin, args);
		} catch (ReflectiveOperationException e) {
			if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
			throw new IllegalStateException(e);
		}
	}

	// ---- listening ----

	private void listen() throws Exception {
		InetAddress loopback = InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
		HttpServer http = HttpServer.create();
		bind(http, new InetSocketAddress(loopback, 80));
		HttpsServer https = HttpsServer.create();
		https.setHttpsConfigurator(new HttpsConfigurator(tls()));
		bind(https, new InetSocketAddress(loopback, 443));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.setExecutor(Executors.newCachedThreadPool(task -> {
				Thread thread = new Thread(task, "stand-in server");
				thread.setDaemon(true);
				return thread;
			}));
			server.createContext("/", this::exchange);
			server.start();
		}
	}

	/** Binds, waiting while another JVM (another test run on this machine) holds the port. */
	private static void bind(HttpServer server, InetSocketAddress address) throws Exception {
		for (int tries = 0;; tries++) {
			try {
				server.bind(address, 50);
				return;
			} catch (BindException e) {
				if (tries == 600) throw e;
				if (tries == 0) System.err.println("stand-in server: " + address + " is busy, waiting");
				Thread.sleep(500);
			}
		}
	}

	private static SSLContext tls() throws Exception {
		File file = new File("stubs/standin-tls.p12");
		String trust = System.getProperty("javax.net.ssl.trustStore");
		if (!file.exists() && trust != null) file = new File(new File(trust).getParentFile(), "standin-tls.p12");
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) {
			store.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}

	private void exchange(HttpExchange ex) throws IOException {
		Reply reply;
		boolean stored = false;
		try {
			Request r = new Request(ex);
			synchronized (this) {
				reply = route(r);
			}
			if (reply == null) {
				reply = file(r);
				stored = reply.status < 300;
			}
		} catch (IllegalArgumentException e) { // e.g. a query that is not JSON
			reply = fail(String.valueOf(e.getMessage()));
			reply = new Reply(400, reply.type, reply.body);
		} catch (Exception e) {
			e.printStackTrace();
			reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		ex.getResponseHeaders().set("Content-Type", reply.type);
		ex.getResponseHeaders().putAll(reply.headers);
		boolean body = reply.body.length > 0 && !ex.getRequestMethod().equals("HEAD");
		ex.sendResponseHeaders(reply.status, body ? reply.body.length : -1);
		if (body) {
			int part = stored && holdingFiles ? Math.min(65536, reply.body.length) : reply.body.length;
			ex.getResponseBody().write(reply.body, 0, part);
			ex.getResponseBody().flush();
			while (part < reply.body.length && holdingFiles) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					break;
				}
			}
			ex.getResponseBody().write(reply.body, part, reply.body.length - part);
		}
		ex.close();
	}

	// ---- routes: host and path ----

	private Reply route(Request r) {
		boolean get = r.method.equals("GET"), post = r.method.equals("POST");
		String[] s = r.path.split("/");
		switch (r.host) {
		case "app.photobook.example":
			if (post && r.path.equals("v2/device")) return device(r);
			if (get && r.path.equals("v2/photo")) return ok(find(photos, r.query.get("query")));
			if (post && r.path.equals("v2/photo")) return uploadPhoto(r);
			if (get && r.path.equals("v2/music")) return ok(music);
			if (get && s.length == 3 && r.path.startsWith("v3/order/")) return order(s[2]);
			if (get && r.path.equals("v3/weixin")) return accessToken();
			if (get && s.length == 3 && r.path.startsWith("v1/mobile/")) return customerByMobile(s[2]);
			if (post && s[0].equals("customer")) {
				if (s.length == 1) return createCustomer(r);
				if (s.length == 3 && s[2].equals("album")) return createAlbum(s[1], r);
				if (s.length == 5 && s[2].equals("album") && s[4].equals("photo")) return albumPhoto(s[1], s[3], r);
				if (s.length == 5 && s[2].equals("album") && s[4].equals("application")) return build(s[1], s[3], null);
				if (s.length == 7 && s[2].equals("album") && s[4].equals("music") && s[6].equals("application"))
					return build(s[1], s[3], s[5]);
			}
			if (get && s.length == 2 && s[0].equals("app")) return sharePage(s[1]);
			break;
		case "app.album.example":
			if (get && s.length == 2 && s[0].equals("app")) return sharePage(s[1]);
			break;
		case "app.albumservice.example":
		case "app.service.example":
			if (get && r.path.equals("album")) return albumList(r);
			if (post && r.path.equals("feedback")) return feedback(r);
			break;
		case "app.sample-host.example":
			if (get && r.path.equals("template")) return ok(templates);
			break;
		case "short.example":
			if (post && r.path.equals("shorten")) return shorten(r);
			if (get && shortLinks.containsKey(r.path)) {
				Reply moved = new Reply(302, "text/plain", new byte[0]);
				moved.headers.set("Location", shortLinks.get(r.path));
				return moved;
			}
			break;
		case "api.weixin.qq.com":
			if (post && r.path.equals("pay/genprepay")) return prepay(r);
			break;
		}
		return null;
	}

	// POST v2/device (device, os, type, uuid): one record per uuid, with its short id.
	private Reply device(Request r) {
		String uuid = r.fields.get("uuid");
		if (empty(uuid)) return fail("uuid is required");
		Map<String, Object> device = devices.get(uuid);
		if (device == null) {
			device = record();
			device.put("short", newShort());
			devices.put(uuid, device);
		}
		device.put("device", r.fields.get("device"));
		device.put("os", r.fields.get("os"));
		device.put("type", r.fields.get("type"));
		device.put("uuid", uuid);
		return ok(device);
	}

	private String newShort() {
		String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		while (true) {
			StringBuilder id = new StringBuilder();
			for (int i = 0; i < 4; i++) id.append(alphabet.charAt(random.nextInt(alphabet.length())));
			boolean used = id.toString().equals("FYeQ"); // the app's "not registered" value
			for (Map<String, Object> d : devices.values()) used |= id.toString().equals(d.get("short"));
			if (!used) return id.toString();
		}
	}

	// POST v2/photo (multipart: length, md5, file). md5 is that of the original photo, the file a
	// compressed copy, so only the length can be checked against the bytes.
	private Reply uploadPhoto(Request r) {
		Upload upload = r.upload();
		if (upload == null) return fail("file is required");
		if (!String.valueOf(upload.bytes.length).equals(r.fields.get("length"))) return fail("length does not match the file");
		if (empty(r.fields.get("md5"))) return fail("md5 is required");
		Map<String, Object> photo = storePhoto(upload, "photo");
		photo.put("md5", r.fields.get("md5"));
		photos.add(photo);
		return ok(photo);
	}

	private Map<String, Object> storePhoto(Upload upload, String folder) {
		Map<String, Object> photo = record();
		String name = upload.filename;
		int dot = name.lastIndexOf('.');
		String extension = dot > 0 && dot < name.length() - 1 ? name.substring(dot + 1).toLowerCase() : "jpg";
		String path = folder + "/" + photo.get("_id") + "." + extension;
		files.put(path, upload.bytes);
		BufferedImage image = image(upload.bytes);
		photo.put("path", path);
		photo.put("name", name);
		photo.put("extension", extension);
		photo.put("width", image == null ? 0 : image.getWidth());
		photo.put("height", image == null ? 0 : image.getHeight());
		photo.put("length", upload.bytes.length);
		return photo;
	}

	// GET v3/order/<id>
	private Reply order(String id) {
		Map<String, Object> order = orders.get(id);
		return order == null ? fail("order not found") : ok(order);
	}

	// GET v3/weixin: a fresh WeChat access token, accepted by pay/genprepay.
	private Reply accessToken() {
		String token = hex(32);
		tokens.add(token);
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("access_token", token);
		// Here the token never lapses: prepay accepts every token in tokens for as long as the
		// server runs. WeChat's access tokens end after the expires_in seconds they are given
		// with.
		data.put("expires_in", 7200);
		return ok(data);
	}

	// POST https://api.weixin.qq.com/pay/genprepay?access_token=<t>, JSON body: answers a prepayid.
	private Reply prepay(Request r) {
		Map<String, Object> answer = new LinkedHashMap<>();
		Object args = null;
		try {
			args = Json.parse(new String(r.body, StandardCharsets.UTF_8));
		} catch (IllegalArgumentException e) {
			// answered below
		}
		if (!tokens.contains(r.query.get("access_token"))) {
			answer.put("errcode", 40001);
			answer.put("errmsg", "invalid credential");
		} else if (!(args instanceof Map)) {
			answer.put("errcode", 47001);
			answer.put("errmsg", "data format error");
		} else {
			// Any JSON object gets a prepayid here, and none of its fields is looked at. WeChat's
			// service, by contrast, checks the prepay order it is sent.
			answer.put("prepayid", "wx" + hex(30));
			answer.put("errcode", 0);
			answer.put("errmsg", "Success");
		}
		return json(answer);
	}

	// GET v1/mobile/<mobile>
	private Reply customerByMobile(String mobile) {
		for (Map<String, Object> c : customers.values()) {
			if (mobile.equals(c.get("mobile"))) return ok(c);
		}
		return fail("customer not found");
	}

	// POST customer (name, app_name, app_title, mobile, type, customer, shop [+ avatar file])
	private Reply createCustomer(Request r) {
		if (empty(r.fields.get("mobile"))) return fail("mobile is required");
		Map<String, Object> c = record();
		for (String key : new String[] { "name", "app_name", "app_title", "mobile", "type" }) c.put(key, r.fields.get(key));
		c.put("customer", parsed(r.fields.get("customer")));
		c.put("shop", parsed(r.fields.get("shop")));
		c.put("avatar", r.upload() == null ? "" : storePhoto(r.upload(), "avatar").get("path"));
		c.put("tls", r.tls);
		customers.put((String) c.get("_id"), c);
		return ok(c);
	}

	// POST customer/<cid>/album (name, shop, mobile, device [, video, template] [+ avatar file])
	private Reply createAlbum(String cid, Request r) {
		Map<String, Object> customer = customers.get(cid);
		if (customer == null) return fail("customer not found");
		if (empty(r.fields.get("name"))) return fail("name is required");
		Map<String, Object> album = record();
		album.put("name", r.fields.get("name"));
		album.put("customer", cid);
		album.put("device", r.fields.get("device"));
		album.put("mobile", parsed(r.fields.get("mobile")));
		album.put("shop", parsed(r.fields.get("shop")));
		album.put("video", Boolean.parseBoolean(r.fields.get("video")));
		if (r.fields.containsKey("template")) album.put("template", parsed(r.fields.get("template")));
		album.put("avatar", r.upload() != null ? storePhoto(r.upload(), "avatar").get("path") : customer.get("avatar"));
		Map<String, Object> application = new LinkedHashMap<>();
		application.put("public", hex(10));
		album.put("application", application);
		album.put("photos", new ArrayList<>());
		album.put("built", false);
		albums.put((String) album.get("_id"), album);
		return ok(album);
	}

	private Map<String, Object> album(String cid, String aid) {
		Map<String, Object> album = albums.get(aid);
		return album != null && album.get("customer").equals(cid) ? album : null;
	}

	// POST customer/<cid>/album/<aid>/photo (multipart: index, length, md5, file); md5 is the file's.
	@SuppressWarnings("unchecked")
	private Reply albumPhoto(String cid, String aid, Request r) {
		Map<String, Object> album = album(cid, aid);
		if (album == null) return fail("album not found");
		Upload upload = r.upload();
		if (upload == null) return fail("file is required");
		if (!String.valueOf(upload.bytes.length).equals(r.fields.get("length"))) return fail("length does not match the file");
		if (!md5(upload.bytes).equalsIgnoreCase(String.valueOf(r.fields.get("md5")))) return fail("md5 does not match the file");
		Map<String, Object> photo = storePhoto(upload, "photo");
		photo.put("md5", md5(upload.bytes));
		try {
			photo.put("index", Integer.parseInt(r.fields.get("index")));
		} catch (NumberFormatException e) {
			return fail("index is required");
		}
		((List<Object>) album.get("photos")).add(photo);
		return ok(photo);
	}

	// POST customer/<cid>/album/<aid>/application or .../music/<mid>/application: builds the album.
	@SuppressWarnings("unchecked")
	private Reply build(String cid, String aid, String musicId) {
		Map<String, Object> album = album(cid, aid);
		if (album == null) return fail("album not found");
		if (((List<Object>) album.get("photos")).isEmpty()) return fail("album has no photos");
		boolean known = musicId == null;
		for (Map<String, Object> track : music) known |= track.get("_id").equals(musicId);
		if (!known) return fail("music not found");
		album.put("music", musicId);
		album.put("built", true);
		return ok(album);
	}

	// GET album?query={"device":..., "video":...}: the built albums matching the query.
	private Reply albumList(Request r) {
		List<Map<String, Object>> built = new ArrayList<>();
		for (Map<String, Object> album : albums.values()) {
			if (Boolean.TRUE.equals(album.get("built"))) built.add(album);
		}
		return ok(find(built, r.query.get("query")));
	}

	// GET app/<public>: the album's page, as the share link opens it.
	@SuppressWarnings("unchecked")
	private Reply sharePage(String key) {
		for (Map<String, Object> album : albums.values()) {
			if (!key.equals(((Map<String, Object>) album.get("application")).get("public"))) continue;
			StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
					.append(escape(album.get("name"))).append("</title></head><body><h1>")
					.append(escape(album.get("name"))).append("</h1>");
			for (Object photo : (List<Object>) album.get("photos")) {
				html.append("<img src=\"/").append(((Map<String, Object>) photo).get("path")).append("\">");
			}
			return new Reply(200, "text/html; charset=utf-8", html.append("</body></html>").toString()
					.getBytes(StandardCharsets.UTF_8));
		}
		return null;
	}

	// POST feedback/ (phone, email, content, app, shop, device)
	private Reply feedback(Request r) {
		if (empty(r.fields.get("content"))) return fail("content is required");
		Map<String, Object> item = record();
		for (Map.Entry<String, String> field : r.fields.entrySet()) item.put(field.getKey(), parsed(field.getValue()));
		item.put("tls", r.tls);
		feedback.add(item);
		return ok(item);
	}

	// POST shorten (url): {"url": "http://short.example/<code>"}, which redirects to the url.
	private Reply shorten(Request r) {
		String url = r.fields.get("url");
		if (empty(url) || !url.matches("https?://.+")) return fail("url is required");
		String code = null;
		for (Map.Entry<String, String> link : shortLinks.entrySet()) {
			if (link.getValue().equals(url)) code = link.getKey();
		}
		if (code == null) {
			code = hex(6);
			shortLinks.put(code, url);
		}
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("url", "http://short.example/" + code);
		return json(answer);
	}

	// Any host: a stored file at its path, also under an API base ("v2/<path>"); "<path>/<width>"
	// gives it at that width, any other trailing segment is ignored. Honours "Range: bytes=a-[b]".
	private Reply file(Request r) {
		byte[] bytes;
		String path = r.path;
		synchronized (this) {
			if (path.matches("v\\d+/.+") && !files.containsKey(path)) path = path.substring(path.indexOf('/') + 1);
			bytes = files.get(path);
			int cut = path.lastIndexOf('/');
			if (bytes == null && cut > 0 && files.containsKey(path.substring(0, cut))) {
				String size = path.substring(cut + 1);
				path = path.substring(0, cut);
				bytes = files.get(path);
				if (size.matches("\\d{1,4}")) bytes = scaled(bytes, path, Integer.parseInt(size));
			}
		}
		if (bytes == null || !(r.method.equals("GET") || r.method.equals("HEAD"))) {
			return new Reply(404, "text/plain", ("not found: " + r.host + "/" + r.path).getBytes(StandardCharsets.UTF_8));
		}
		Reply reply = new Reply(200, type(path), bytes);
		// Only one range of the form "bytes=first-" or "bytes=first-last" is honoured. The suffix
		// form "bytes=-500" and lists such as "bytes=0-9,20-29" are both valid HTTP, but here they
		// fail the match, so the whole file comes back with status 200. Example for a 1000-byte
		// file: "bytes=990-2000" clips the end to 999 and answers 206 with 10 bytes and "bytes
		// 990-999/1000". "bytes=1000-" answers 416.
		Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(r.headers.getFirst("Range")));
		if (range.matches()) {
			long start = Long.parseLong(range.group(1));
			long end = range.group(2).isEmpty() ? bytes.length - 1 : Math.min(Long.parseLong(range.group(2)), bytes.length - 1);
			if (start >= bytes.length || start > end) {
				reply = new Reply(416, type(path), new byte[0]);
				reply.headers.set("Content-Range", "bytes */" + bytes.length);
			} else {
				reply = new Reply(206, type(path), Arrays.copyOfRange(bytes, (int) start, (int) end + 1));
				reply.headers.set("Content-Range", "bytes " + start + "-" + end + "/" + bytes.length);
			}
		}
		reply.headers.set("Accept-Ranges", "bytes");
		return reply;
	}

	private static byte[] scaled(byte[] bytes, String path, int width) {
		BufferedImage image = image(bytes);
		if (image == null || width <= 0 || width >= image.getWidth()) return bytes;
		boolean png = path.endsWith(".png");
		int height = Math.max(1, image.getHeight() * width / image.getWidth());
		BufferedImage out = new BufferedImage(width, height, png ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();
		return encode(out, png ? "png" : "jpg");
	}

	private static String type(String path) {
		String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
		switch (ext) {
		case "png": return "image/png";
		case "jpg": case "jpeg": return "image/jpeg";
		case "mp4": return "video/mp4";
		case "wav": return "audio/wav";
		case "apk": return "application/vnd.android.package-archive";
		default: return "application/octet-stream";
		}
	}

	// ---- seed data: templates with covers and demo videos, music tracks; all generated here ----

	private void seed() {
		String[] names = { "温馨时光", "青春纪念", "旅行日记" };
		Color[] colors = { new Color(0xE57373), new Color(0x64B5F6), new Color(0x81C784) };
		for (int i = 0; i < names.length; i++) {
			Map<String, Object> t = record();
			String base = "template/" + t.get("_id");
			BufferedImage cover = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = cover.createGraphics();
			g.setColor(colors[i]);
			g.fillRect(0, 0, 640, 360);
			g.dispose();
			files.put(base + "/cover.png", encode(cover, "png"));
			files.put(base + "/demo.mp4", demoVideo(i));
			t.put("name", names[i]);
			t.put("cover", base + "/cover.png");
			t.put("demo", "http://app.sample-host.example/" + base + "/demo.mp4");
			templates.add(t);
		}
		String[] tracks = { "轻音乐", "钢琴曲", "欢快节奏" };
		for (int i = 0; i < tracks.length; i++) {
			Map<String, Object> m = record();
			String path = "music/" + m.get("_id") + ".wav";
			files.put(path, tone(330 + 110 * i));
			m.put("name", tracks[i]);
			m.put("path", "http://app.photobook.example/" + path);
			music.add(m);
		}
	}

	/** An MP4 container start ("ftyp") and 96 KB of media data, enough for the player's download. */
	private static byte[] demoVideo(int seed) {
		ByteBuffer out = ByteBuffer.allocate(24 + 96 * 1024);
		out.putInt(24).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(0x200).put("isommp41".getBytes(StandardCharsets.US_ASCII));
		out.putInt(96 * 1024).put("mdat".getBytes(StandardCharsets.US_ASCII));
		while (out.hasRemaining()) out.put((byte) (out.position() * 31 + seed));
		return out.array();
	}

	/** Two seconds of a sine tone as an 8 kHz, 8-bit mono PCM WAV file. */
	private static byte[] tone(int hertz) {
		int rate = 8000, samples = rate * 2;
		ByteBuffer out = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
		out.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		out.putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8);
		out.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
		for (int i = 0; i < samples; i++) out.put((byte) (128 + (int) (60 * Math.sin(2 * Math.PI * hertz * i / rate))));
		return out.array();
	}

	// ---- helpers ----

	/** Records matching a Mongo-style query: {"key": value} or {"key": {"$ne": value}}. */
	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> find(List<Map<String, Object>> records, String query) {
		List<Map<String, Object>> found = new ArrayList<>();
		Object q = query == null ? new HashMap<>() : Json.parse(query);
		for (Map<String, Object> record : records) {
			boolean match = true;
			for (Map.Entry<String, Object> term : ((Map<String, Object>) q).entrySet()) {
				Object have = same(record.get(term.getKey()));
				// Only plain equality and $ne are understood. Any other operator object, such as
				// {"$gt": 1}, is compared as a whole value, so it matches only a field that holds
				// an equal map, where MongoDB would apply the operator. An array field is likewise
				// compared whole, not element by element as MongoDB does.
				if (term.getValue() instanceof Map && ((Map<String, Object>) term.getValue()).containsKey("$ne")) {
					match &= !Objects.equals(have, same(((Map<String, Object>) term.getValue()).get("$ne")));
				} else {
					match &= Objects.equals(have, same(term.getValue()));
				}
			}
			if (match) found.add(record);
		}
		return found;
	}

	private static Object same(Object value) {
		return value instanceof Number ? (Object) ((Number) value).doubleValue() : value;
	}

	private Map<String, Object> record() {
		Map<String, Object> record = new LinkedHashMap<>();
		// The _id has the 24 hex digits of a MongoDB ObjectId, but laid out as 8 digits of Unix
		// seconds and 16 digits of this server's counter, rather than ObjectId's 4-byte time, 5
		// random bytes and 3-byte counter. For example, seconds 0x5f000000 with counter 3 give
		// 5f0000000000000000000003.
		record.put("_id", String.format("%08x%016x", System.currentTimeMillis() / 1000, ++counter));
		record.put("created", ISO.format(Instant.now()));
		return record;
	}

	private String hex(int length) {
		StringBuilder out = new StringBuilder();
		while (out.length() < length) out.append(Integer.toHexString(random.nextInt(16)));
		return out.toString();
	}

	/** A JSON field value as the server keeps it: parsed when it is JSON, else the text. */
	private static Object parsed(String value) {
		if (value == null) return null;
		try {
			Object json = Json.parse(value);
			return json instanceof Map || json instanceof List ? json : value;
		} catch (IllegalArgumentException e) {
			return value;
		}
	}

	private static Reply ok(Object data) {
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("success", true);
		answer.put("data", data);
		return json(answer);
	}

	private static Reply fail(String message) {
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("success", false);
		answer.put("msg", message);
		answer.put("error", message);
		return json(answer);
	}

	private static Reply json(Object answer) {
		return new Reply(200, "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
	}

	private static BufferedImage image(byte[] bytes) {
		try {
			return ImageIO.read(new ByteArrayInputStream(bytes));
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	private static byte[] encode(BufferedImage image, String format) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, format, out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	static String md5(byte[] bytes) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean empty(String value) {
		return value == null || value.trim().isEmpty();
	}

	private static String escape(Object text) {
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String trim(String path) {
		path = path.startsWith("/") ? path.substring(1) : path;
		return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
	}

	// ---- one request and its reply ----

	private static final class Upload {
		final String filename;
		final byte[] bytes;

		Upload(String filename, byte[] bytes) {
			this.filename = filename;
			this.bytes = bytes;
		}
	}

	private static final class Request {
		final String method, host, path;
		final boolean tls;
		final Headers headers;
		final byte[] body;
		final Map<String, String> query, fields = new LinkedHashMap<>();
		final List<Upload> uploads = new ArrayList<>();

		Request(HttpExchange ex) throws IOException {
			method = ex.getRequestMethod();
			tls = ex instanceof HttpsExchange;
			headers = ex.getRequestHeaders();
			String host = String.valueOf(headers.getFirst("Host")).toLowerCase();
			this.host = host.contains(":") ? host.substring(0, host.indexOf(':')) : host;
			path = trim(ex.getRequestURI().getPath());
			query = form(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
			try (InputStream in = ex.getRequestBody()) {
				body = in.readAllBytes();
			}
			String type = String.valueOf(headers.getFirst("Content-Type"));
			Charset charset = charset(type);
			if (type.startsWith("application/x-www-form-urlencoded")) {
				fields.putAll(form(new String(body, charset), charset));
			} else if (type.startsWith("multipart/form-data")) {
				multipart(param(type, "boundary"));
			}
		}

		Upload upload() {
			return uploads.isEmpty() ? null : uploads.get(0);
		}

		private void multipart(String boundary) {
			byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			int at = indexOf(body, delimiter, 0);
			while (at >= 0) {
				int after = at + delimiter.length;
				if (after + 2 > body.length || body[after] == '-') break; // the closing delimiter
				int start = after + 2; // past the delimiter's CRLF
				int next = indexOf(body, delimiter, start);
				int head = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
				if (next < 0 || head < 0 || head > next) break;
				String headers = new String(body, start, head - start, StandardCharsets.UTF_8);
				byte[] content = Arrays.copyOfRange(body, head + 4, next - 2);
				String name = param(headers, "name"), filename = param(headers, "filename");
				if (filename != null) uploads.add(new Upload(filename, content));
				else if (name != null) fields.put(name, new String(content, charset(headers)));
				at = next;
			}
		}

		private static int indexOf(byte[] data, byte[] part, int from) {
			outer: for (int i = from; i <= data.length - part.length; i++) {
				for (int j = 0; j < part.length; j++) {
					if (data[i + j] != part[j]) continue outer;
				}
				return i;
			}
			return -1;
		}

		private static String param(String header, String name) {
			Matcher m = Pattern.compile("(?:^|[;\\s])" + name + "=(?:\"([^\"]*)\"|([^;\\s]+))").matcher(header);
			return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
		}

		private static Charset charset(String type) {
			String name = param(type, "charset");
			try {
				return name == null ? StandardCharsets.UTF_8 : Charset.forName(name);
			} catch (RuntimeException e) {
				return StandardCharsets.UTF_8;
			}
		}

		private static Map<String, String> form(String text, Charset charset) {
			Map<String, String> map = new LinkedHashMap<>();
			if (text == null || text.isEmpty()) return map;
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
				map.put(URLDecoder.decode(key, charset), URLDecoder.decode(value, charset));
			}
			return map;
		}
	}

	private static final class Reply {
		final int status;
		final String type;
		final byte[] body;
		final Headers headers = new Headers();

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}
}
