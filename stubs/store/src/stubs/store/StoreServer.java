/*
 * Stand-in for the game store's server, which can't be had: a small HTTP server on loopback that
 * serves the paths the client calls (R.string.api_host, http://127.0.0.1:18080), from its own
 * catalogue (stubs/store/catalogue.json). JDK only. Start in-process with start(port)/stop(), or
 * run main([port [catalogue]]).
 *
 * Bodies: gzip and Base64 are read as formats. Bodies the client passes through its own cipher
 * (cn.lorrivel.ByteCipher, AppEnvironmentUtil.decryptKey) are opened and sealed with that same
 * class and key when the client's classes are on the class path; no cipher is written here, and
 * fields the client hides inside a body stay opaque. Without those classes such bodies are treated
 * as opaque and replies carry the plain frame that AppEnvironmentUtil.getDecodeRange skips.
 */
package stubs.store;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.*;

public class StoreServer {

	private static HttpServer server;
	private static java.util.concurrent.ExecutorService workers;
	private static long startTime, recommendColumn;
	private static Map<String, Object> client, template, splash;
	private static List<Map<String, Object>> games, gifts, events, params;
	private static final Map<String, byte[]> files = new HashMap<>();
	/** gift id -> codes not yet handed out / user -> code; subscriptions are "user:giftId" */
	private static final Map<Long, Deque<String>> freeCodes = new HashMap<>();
	private static final Map<Long, Map<String, String>> givenCodes = new HashMap<>();
	private static final Set<String> subscriptions = new HashSet<>();
	private static final Map<String, List<Map<String, Object>>> kept = new HashMap<>();

	public static void main(String[] args) throws Exception {
		if (args.length > 1) System.setProperty("store.catalogue", args[1]);
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("store.port", 18080);
		start(port);
		System.out.println("store stand-in on http://127.0.0.1:" + port);
	}

	public static synchronized void start(int port) throws IOException {
		if (server != null) return;
		startTime = System.currentTimeMillis();
		load(new File(System.getProperty("store.catalogue", "stubs/store/catalogue.json")));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
		workers = Executors.newFixedThreadPool(8, r -> { Thread t = new Thread(r, "store-stand-in"); t.setDaemon(true); return t; });
		server.setExecutor(workers);
		server.createContext("/", StoreServer::handle);
		server.start();
	}

	public static synchronized void stop() {
		if (server == null) return;
		server.stop(0);
		workers.shutdownNow();
		server = null;
	}

	/** What the server kept: "device", "comment", "feedback", "report", "stat", "crash". */
	public static synchronized List<Map<String, Object>> kept(String kind) {
		return new ArrayList<>(kept.getOrDefault(kind, Collections.emptyList()));
	}

	// ---- catalogue ----

	@SuppressWarnings("unchecked")
	private static synchronized void load(File file) throws IOException {
		Map<String, Object> c = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		client = (Map<String, Object>) c.get("client");
		template = (Map<String, Object>) c.get("template");
		splash = (Map<String, Object>) c.get("splash");
		games = (List<Map<String, Object>>) c.get("games");
		gifts = (List<Map<String, Object>>) c.get("gifts");
		events = (List<Map<String, Object>>) c.get("events");
		params = (List<Map<String, Object>>) c.get("params");
		recommendColumn = num(c, "recommendColumn");
		freeCodes.clear(); givenCodes.clear(); subscriptions.clear(); kept.clear(); files.clear();
		for (Map<String, Object> g : gifts) {
			freeCodes.put(num(g, "id"), new ArrayDeque<>((List<String>) g.get("codes")));
			givenCodes.put(num(g, "id"), new LinkedHashMap<>());
		}
		ApkMaker apks = new ApkMaker();
		for (Map<String, Object> g : games) {
			files.put("/files/apk/" + g.get("pkg") + ".apk", apks.make((String) g.get("pkg"), num(g, "versionCode"), (String) g.get("versionName"), (String) g.get("alias")));
			Map<String, Object> d = (Map<String, Object>) g.get("datapkg");
			if (d != null) files.put("/files/datapkg/" + d.get("id") + ".zip", dataPacket(d, g));
		}
		files.put("/files/apk/client.apk", apks.make((String) client.get("packageName"), num(client, "versionCode"), (String) client.get("versionName"), (String) client.get("label")));
		File tpl = new File((String) template.get("source"));
		byte[] tplZip = tpl.isFile() ? templateZip(tpl) : null;
		if (tplZip != null) files.put("/files/template.zip", tplZip);
	}

	private static long num(Map<String, Object> m, String key) {
		Object v = m.get(key);
		return v instanceof Number ? ((Number) v).longValue() : v == null ? 0 : Long.parseLong(v.toString().trim());
	}

	private static long at(Map<String, Object> m, String hoursKey) {
		return startTime + num(m, hoursKey) * 3600000L;
	}

	private static Map<String, Object> game(long id) {
		for (Map<String, Object> g : games) if (num(g, "id") == id) return g;
		return null;
	}

	private static Map<String, Object> gameByPkg(String pkg) {
		for (Map<String, Object> g : games) if (g.get("pkg").equals(pkg)) return g;
		return null;
	}

	private static Map<String, Object> gift(long id) {
		for (Map<String, Object> g : gifts) if (num(g, "id") == id) return g;
		return null;
	}

	private static Map<String, Object> event(long id) {
		for (Map<String, Object> e : events) if (num(e, "id") == id) return e;
		return null;
	}

	/** A data packet: a zip whose one root entry holds the game's obb file. */
	private static byte[] dataPacket(Map<String, Object> d, Map<String, Object> g) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(bos)) {
			zos.putNextEntry(new ZipEntry(d.get("root") + "/main." + g.get("versionCode") + "." + g.get("pkg") + ".obb"));
			for (int i = 0; i < 2048; i++) zos.write((d.get("name") + " " + i + "\n").getBytes(StandardCharsets.UTF_8));
		}
		return bos.toByteArray();
	}

	/** The template the server offers: the client's template archive (a zip) one version on. */
	private static byte[] templateZip(File source) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		long version = -1;
		int entries = 0;
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(source)); ZipOutputStream zos = new ZipOutputStream(bos)) {
			for (ZipEntry e; (e = zis.getNextEntry()) != null; entries++) {
				if (e.getName().equals("version")) { version = parseLong(utf8(zis.readAllBytes())); continue; }
				zos.putNextEntry(new ZipEntry(e.getName()));
				zis.transferTo(zos);
			}
			if (version < 0 || entries < 2) return null;
			template.put("version", version + 1);
			zos.putNextEntry(new ZipEntry("version"));
			zos.write(String.valueOf(version + 1).getBytes(StandardCharsets.UTF_8));
		} catch (ZipException notZip) {
			return null;
		}
		return bos.toByteArray();
	}

	// ---- HTTP ----

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			String base = "http://" + ex.getRequestHeaders().getFirst("Host");
			byte[] body = ex.getRequestBody().readAllBytes();
			if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) body = gunzip(body);
			String user = q.getOrDefault("uuid", "");
			synchronized (StoreServer.class) {
				if (path.startsWith("/files/")) {
					byte[] f = path.startsWith("/files/icon/") || path.startsWith("/files/splash/") ? image(path) : files.get(path);
					if (f == null) send(ex, 404, new byte[0]); else sendFile(ex, f);
				} else if (path.startsWith("/api/") || path.equals("/tclient/checkappisgame.html")) {
					// the client gzips these bodies and passes them through its cipher
					Object sent = Json.parse(utf8(gunzip(Cipher.open(body))));
					Map<String, Object> reply;
					if (path.startsWith("/api/")) {
						Map<String, Object> req = asMap(sent);
						if (user.isEmpty()) user = String.valueOf(asMap(req.get("client")).getOrDefault("uuid", ""));
						reply = api(path, asMap(req.get("data")), req, user, base);
						reply.put("id", req.get("id"));
					} else {
						// package names sent -> the ones that are games (all of the catalogue's if the body is opaque)
						List<Object> pkgs = new ArrayList<>();
						for (Map<String, Object> g : games) if (!(sent instanceof List) || ((List<?>) sent).contains(g.get("pkg"))) pkgs.add(g.get("pkg"));
						reply = Map.of("pkg_names", pkgs, "effective_time", 86400000L);
					}
					send(ex, 200, Cipher.seal(gzip(Json.write(reply).getBytes(StandardCharsets.UTF_8))));
				} else {
					Object reply = page(path, q, body, user, base);
					if (reply == null) { send(ex, 404, new byte[0]); return; }
					byte[] out = (reply instanceof String ? (String) reply : Json.write(reply)).getBytes(StandardCharsets.UTF_8);
					// these the client always reads through GZIPInputStream
					boolean gz = path.equals("/tclient/getupdatableapps.html") || path.equals("/getgameinfos.html")
							|| path.equals("/tclient/getgameidforpkg.html") || path.equals("/tclient/getdatapkginfo.html");
					send(ex, 200, gz ? gzip(out) : out);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	@SuppressWarnings("unchecked")
	private static Object page(String path, Map<String, String> q, byte[] body, String user, String base) throws IOException {
		long now = System.currentTimeMillis();
		switch (path) {
		case "/init.html": {
			// data = Base64(gzip("imei=..&imsi=..&model=..&mac=.."))
			String form = new String(body, StandardCharsets.US_ASCII);
			String b64 = form.startsWith("data=") ? form.substring(5) : form;
			Map<String, Object> device = new LinkedHashMap<>(query(new String(gunzip(Base64.getMimeDecoder().decode(b64.trim())), StandardCharsets.UTF_8)));
			device.put("uuid", user);
			keep("device", device);
			return Map.of("status", "000000");
		}
		case "/upgrade.html": {
			long vc = Long.parseLong(q.getOrDefault("vc", "0"));
			if (num(client, "versionCode") <= vc) return "{}";
			Map<String, Object> r = new LinkedHashMap<>();
			r.put("versionName", client.get("versionName"));
			r.put("versionCode", client.get("versionCode"));
			r.put("description", client.get("description"));
			r.put("appUrl", base + "/files/apk/client.apk");
			r.put("size", files.get("/files/apk/client.apk").length);
			r.put("force", vc < num(client, "minVersionCode"));
			return r;
		}
		case "/upgrade_templates.html": {
			long tv = Long.parseLong(q.getOrDefault("tv", "0"));
			boolean has = files.containsKey("/files/template.zip") && num(template, "version") > tv;
			return has ? Map.of("upgrade", true, "version", template.get("version"), "url", base + "/files/template.zip") : Map.of("upgrade", false);
		}
		case "/tclient/splashupdate.html": {
			Matcher m = Pattern.compile("(\\d+)\\D+(\\d+)").matcher(q.getOrDefault("res", ""));
			String size = m.find() ? m.group(1) + "x" + m.group(2) : "480x800";
			return Map.of("img_url", base + "/files/splash/" + size + "/" + hex(splash.get("color")) + ".png",
					"background_url", base + "/files/splash/" + size + "/" + hex(splash.get("background")) + ".png",
					"start_time", at(splash, "startHours"), "expire_time", at(splash, "expireHours"));
		}
		case "/tclient/getgameidforpkg.html": {
			Map<String, Object> r = new LinkedHashMap<>();
			for (String pkg : asMap(Json.parse(utf8(body))).keySet()) {
				Map<String, Object> g = gameByPkg(pkg);
				r.put(pkg, g == null ? Map.of("game_id", -1) : Map.of("game_id", g.get("id"), "game_name", g.get("name")));
			}
			r.put("max_effective_time", 7 * 86400000L);
			r.put("min_effective_time", 86400000L);
			return r;
		}
		case "/tclient/getupdatableapps.html": {
			Map<String, Object> r = new LinkedHashMap<>();
			for (Object o : (List<Object>) Json.parse(utf8(body))) {
				Map<String, Object> app = asMap(o);
				Map<String, Object> g = gameByPkg(String.valueOf(app.get("pkg_name")));
				if (g != null && num(g, "versionCode") > num(app, "version_code")) r.put((String) g.get("pkg"), upgradeEntry(g, base));
			}
			return r;
		}
		case "/getgameinfos.html": {
			Map<String, Object> r = new LinkedHashMap<>();
			for (Object id : (List<Object>) Json.parse(utf8(body))) {
				Map<String, Object> g = game(((Number) id).longValue());
				if (g == null) continue;
				int kaFlag = 0;
				for (Map<String, Object> k : gifts)
					if (num(k, "gameId") == num(g, "id") && at(k, "getStartHours") <= now && !freeCodes.get(num(k, "id")).isEmpty()) kaFlag++;
				r.put(String.valueOf(g.get("id")), Map.of("flag", 4 | 2 | (Boolean.TRUE.equals(g.get("forum")) ? 1 : 0),
						"modifyTime", at(g, "strategiesHours"), "kaFlag", kaFlag));
			}
			return r;
		}
		case "/tclient/getdatapkginfo.html": {
			List<Object> list = new ArrayList<>();
			for (String entry : q.getOrDefault("datapkgInstallPaths", "").split(";")) {
				int colon = entry.lastIndexOf(':');
				if (colon < 0) continue;
				for (Map<String, Object> g : games) {
					Map<String, Object> d = asMap(g.get("datapkg"));
					if (d.isEmpty() || !d.get("root").equals(entry.substring(colon + 1))) continue;
					Map<String, Object> p = new LinkedHashMap<>();
					p.put("apkpkgId", d.get("id"));
					p.put("gameId", g.get("id"));
					p.put("apkpkgName", g.get("pkg"));
					p.put("gameName", g.get("name"));
					p.put("datapkgRootEntries", d.get("root"));
					p.put("datapkgInstallPath", entry.substring(0, colon));
					p.put("logoImagePath", icon(g, base));
					p.put("datapkgFileSize", files.get("/files/datapkg/" + d.get("id") + ".zip").length);
					list.add(p);
				}
			}
			return Map.of("datapkgApkpkgs", list);
		}
		case "/autocomplete.html": {
			String kwd = q.getOrDefault("kwd", "").trim().toLowerCase(Locale.ROOT);
			List<Object> r = new ArrayList<>();
			for (Map<String, Object> g : games)
				if (!kwd.isEmpty() && (((String) g.get("name")).toLowerCase(Locale.ROOT).contains(kwd)
						|| ((String) g.get("alias")).toLowerCase(Locale.ROOT).contains(kwd)))
					r.add(Map.of("name", g.get("name"), "gameid", g.get("id")));
			return r;
		}
		case "/comment.html": {
			String comment = q.getOrDefault("comment", "").trim();
			if (comment.isEmpty() || game(parseLong(q.get("game_id"))) == null) return "0";
			keep("comment", new LinkedHashMap<>(q));
			return "1";
		}
		case "/tpl/android/tclient/evolution/other/report.html": {
			// the feedback page sends content and email; a game report adds reporttype=1 and gameid
			boolean report = "1".equals(q.get("reporttype"));
			if (q.getOrDefault("content", "").trim().isEmpty() || (report && game(parseLong(q.get("gameid"))) == null))
				return Map.of("status", "100001", "msg", "content or game missing");
			keep(report ? "report" : "feedback", new LinkedHashMap<>(q));
			return Map.of("status", "000000");
		}
		case "/stat.html":
		case "/crash.html":
			// stat lines (one a line) or one crash report; the client's uploader may gzip the body
			for (String line : path.equals("/stat.html") ? utf8(body).split("\n") : new String[] {utf8(body)})
				if (!line.trim().isEmpty()) keep(path.substring(1, path.indexOf('.')), new LinkedHashMap<>(Map.of("uuid", user, "text", line.trim())));
			return Map.of("status", "000000");
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> api(String path, Map<String, Object> data, Map<String, Object> req, String user, String base) {
		long now = System.currentTimeMillis();
		Map<String, Object> out = new LinkedHashMap<>();
		Map<String, Object> d = new LinkedHashMap<>();
		String fail = null;
		long sceneId = parseLong(String.valueOf(data.get("sceneId")));
		Map<String, Object> gift = gift(sceneId);
		switch (path) {
		case "/api/op.collection.column.getGameList": {
			Map<String, Object> page = asMap(req.get("page"));
			long pageNo = Math.max(1, page.isEmpty() ? 1 : num(page, "page")), size = page.isEmpty() ? 20 : num(page, "size");
			if (num(data, "columnId") != recommendColumn) { fail = "no such column"; break; }
			List<Object> list = new ArrayList<>();
			for (int i = (int) ((pageNo - 1) * size); i < games.size() && list.size() < size; i++) {
				Map<String, Object> g = games.get(i);
				Map<String, Object> gi = new LinkedHashMap<>(), pk = new LinkedHashMap<>();
				gi.put("id", g.get("id")); gi.put("name", g.get("name")); gi.put("logourl", icon(g, base));
				gi.put("issimple", g.get("issimple")); gi.put("category", g.get("category"));
				pk.put("id", g.get("id")); pk.put("packageName", g.get("pkg")); pk.put("versionName", g.get("versionName"));
				pk.put("versionCode", g.get("versionCode")); pk.put("downUrl", base + "/files/apk/" + g.get("pkg") + ".apk");
				pk.put("signMD5", ""); pk.put("fileSize", files.get("/files/apk/" + g.get("pkg") + ".apk").length); pk.put("type", 0);
				if (g.get("datapkg") != null) pk.put("dataPkgsField", List.of(dataPkgField(g, base)));
				list.add(Map.of("game", gi, "gpkg", pk));
			}
			d.put("list", list);
			d.put("total", games.size());
			break;
		}
		case "/api/op.ka.activity.subscribe":
			if (gift == null) { fail = "礼包不存在"; break; }
			subscriptions.add(user + ":" + sceneId);
			d.put("getStartTime", at(gift, "getStartHours"));
			break;
		case "/api/op.ka.activity.cancel":
			for (String id : String.valueOf(data.get("sceneIds")).split(",")) subscriptions.remove(user + ":" + id.trim());
			break;
		case "/api/op.ka.activity.get":
		case "/api/op.ka.activity.register": {
			// a code is handed out once; the same user asking again gets the code they were given
			if (gift == null) { fail = "礼包不存在"; break; }
			boolean register = path.endsWith("register");
			String account = String.valueOf(data.getOrDefault("content", "")).trim();
			if (register && account.isEmpty()) { fail = "请输入游戏账号"; break; }
			String code = givenCodes.get(sceneId).get(user);
			if (code == null) {
				if (at(gift, "getStartHours") > now) { fail = "还未到领取时间"; break; }
				if (freeCodes.get(sceneId).isEmpty()) { fail = "礼包已领完"; break; }
				code = freeCodes.get(sceneId).poll();
				givenCodes.get(sceneId).put(user, code);
			}
			if (register) d.put("转存账号", account); else d.put("激活码", code);
			break;
		}
		case "/api/op.ka.activity.dredge": {
			// dredging hands out a code that was already given to someone
			if (gift == null) { fail = "礼包不存在"; break; }
			List<String> used = new ArrayList<>(givenCodes.get(sceneId).values());
			if (used.isEmpty()) { fail = "暂无可淘的号"; break; }
			d.put("激活码", used.get(new Random().nextInt(used.size())));
			break;
		}
		case "/api/op.ka.basic.listByKaIds":
			for (String id : String.valueOf(data.get("sceneIds")).split(",")) {
				Map<String, Object> k = gift(parseLong(id.trim()));
				if (k == null) continue;
				d.put(String.valueOf(k.get("id")), Map.of("exchangeValid", at(k, "exchangeStartHours") <= now && now < at(k, "exchangeEndHours"),
						"exchangeStarttime", at(k, "exchangeStartHours"), "exchangeEndtime", at(k, "exchangeEndHours"),
						"subscribeValid", subscriptions.contains(user + ":" + k.get("id"))));
			}
			break;
		case "/api/op.ka.msg.listByKaIds":
			// a reminder's scene: a gift's, or a followed game's event
			for (Object o : (List<Object>) data.getOrDefault("list", List.of())) {
				Map<String, Object> item = asMap(o);
				Map<String, Object> k = gift(num(item, "sceneId")), e = event(num(item, "sceneId"));
				if (k != null)
					d.put(String.valueOf(k.get("id")), Map.of("timeChanged", num(item, "getStarttime") != at(k, "getStartHours"),
							"getStarttime", at(k, "getStartHours"), "msg", Map.of("title", k.get("name"), "body", k.get("body"))));
				else if (e != null)
					d.put(String.valueOf(e.get("id")), Map.of("msg", Map.of("title", e.get("msg1"), "body", e.get("msg2"))));
			}
			break;
		case "/api/game.msg.getNetGameInfoList": {
			// news for followed games since lastTime: opened gifts, coming events, packages released
			long last = num(data, "lastTime");
			List<Object> scenes = new ArrayList<>(), evs = new ArrayList<>(), apks = new ArrayList<>();
			for (Object o : (List<Object>) data.getOrDefault("gameList", List.of())) {
				Map<String, Object> f = asMap(o), g = game(num(f, "gameId"));
				if (g == null) continue;
				for (Map<String, Object> k : gifts)
					if (num(k, "gameId") == num(g, "id") && at(k, "getStartHours") > last && at(k, "getStartHours") <= now)
						scenes.add(Map.of("sceneId", k.get("id"), "gameId", g.get("id"), "msg1", g.get("name"), "msg2", k.get("name")));
				for (Map<String, Object> e : events)
					if (num(e, "gameId") == num(g, "id") && at(e, "beginHours") > now)
						evs.add(Map.of("eventId", e.get("id"), "gameId", g.get("id"), "beginTime", at(e, "beginHours"), "msg1", e.get("msg1"), "msg2", e.get("msg2")));
				if (num(f, "hasPkg") == 0 && at(g, "releasedHours") > last)
					apks.add(Map.of("gameId", g.get("id"), "apkName", g.get("pkg"), "msg1", g.get("name"), "msg2", g.get("name") + " " + g.get("versionName")));
			}
			d.put("sceneList", scenes); d.put("eventList", evs); d.put("apkList", apks); d.put("reqTime", now);
			break;
		}
		case "/api/client.basic.config.list":
			d.put("list", params);
			d.put("time", now);
			break;
		default:
			fail = "no such api";
		}
		out.put("state", fail == null ? Map.of("code", 2000000, "msg", "ok") : Map.of("code", 4000000, "msg", fail));
		if (fail == null) out.put("data", d);
		return out;
	}

	private static Map<String, Object> upgradeEntry(Map<String, Object> g, String base) {
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("pkgName", g.get("pkg")); r.put("gameId", g.get("id")); r.put("packageId", g.get("id"));
		r.put("versionName", g.get("versionName")); r.put("versionCode", g.get("versionCode"));
		r.put("description", g.get("description")); r.put("size", files.get("/files/apk/" + g.get("pkg") + ".apk").length);
		r.put("iconUrl", icon(g, base)); r.put("appUrl", base + "/files/apk/" + g.get("pkg") + ".apk"); r.put("sig", "");
		r.put("gameType", Boolean.TRUE.equals(g.get("issimple")) ? 0 : 1); r.put("category", g.get("category"));
		return r;
	}

	private static Map<String, Object> dataPkgField(Map<String, Object> g, String base) {
		Map<String, Object> d = asMap(g.get("datapkg")), r = new LinkedHashMap<>();
		r.put("id", d.get("id")); r.put("gameId", g.get("id")); r.put("name", d.get("name")); r.put("type", 1);
		r.put("versionName", g.get("versionName")); r.put("downUrl", base + "/files/datapkg/" + d.get("id") + ".zip");
		r.put("fileSize", files.get("/files/datapkg/" + d.get("id") + ".zip").length);
		r.put("datapkgInstallPath", d.get("installDir")); r.put("datapkgRootEntries", d.get("root"));
		return r;
	}

	private static String icon(Map<String, Object> g, String base) {
		return base + "/files/icon/" + hex(g.get("color")) + ".png";
	}

	private static String hex(Object color) {
		return String.valueOf(color).replace("#", "");
	}

	/** /files/icon/RRGGBB.png (72x72) and /files/splash/WxH/RRGGBB.png, one solid colour each. */
	private static byte[] image(String path) throws IOException {
		Matcher m = Pattern.compile("/files/(?:icon|splash/(\\d+)x(\\d+))/([0-9a-fA-F]{6})\\.png").matcher(path);
		if (!m.matches()) return null;
		int w = m.group(1) == null ? 72 : Math.min(2048, Integer.parseInt(m.group(1)));
		int h = m.group(2) == null ? 72 : Math.min(2048, Integer.parseInt(m.group(2)));
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D gr = img.createGraphics();
		gr.setColor(new Color(Integer.parseInt(m.group(3), 16)));
		gr.fillRect(0, 0, w, h);
		gr.dispose();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bos);
		return bos.toByteArray();
	}

	/** Whole file, or one "Range: bytes=a-b" slice as 206 (the client's download engine asks so). */
	private static void sendFile(HttpExchange ex, byte[] f) throws IOException {
		String range = ex.getRequestHeaders().getFirst("Range");
		Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range);
		if (m == null || !m.matches()) { send(ex, 200, f); return; }
		long start = m.group(1).isEmpty() ? Math.max(0, f.length - Long.parseLong(m.group(2))) : Long.parseLong(m.group(1));
		long end = m.group(1).isEmpty() || m.group(2).isEmpty() ? f.length - 1 : Math.min(f.length - 1, Long.parseLong(m.group(2)));
		if (start >= f.length || start > end) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + f.length);
			send(ex, 416, new byte[0]);
			return;
		}
		ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + f.length);
		send(ex, 206, Arrays.copyOfRange(f, (int) start, (int) end + 1));
	}

	private static void send(HttpExchange ex, int status, byte[] out) throws IOException {
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(status, head || out.length == 0 ? -1 : out.length);
		if (!head) ex.getResponseBody().write(out);
	}

	private static synchronized void keep(String kind, Map<String, Object> what) {
		what.put("time", System.currentTimeMillis());
		kept.computeIfAbsent(kind, k -> new ArrayList<>()).add(what);
	}

	// ---- formats ----

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new LinkedHashMap<>();
		if (raw == null) return q;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (pair.isEmpty()) continue;
			try {
				q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			} catch (IllegalArgumentException | UnsupportedEncodingException e) {
				q.put(pair.substring(0, Math.max(eq, 0)), eq < 0 ? "" : pair.substring(eq + 1));
			}
		}
		return q;
	}

	private static long parseLong(String s) {
		try { return Long.parseLong(s.trim()); } catch (Exception e) { return -1; }
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> asMap(Object o) {
		return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
	}

	private static String utf8(byte[] b) {
		return new String(b, StandardCharsets.UTF_8);
	}

	static byte[] gzip(byte[] b) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(bos)) { gz.write(b); }
		return bos.toByteArray();
	}

	static byte[] gunzip(byte[] b) throws IOException {
		if (b == null || b.length < 2 || (b[0] & 0xff) != 0x1f || (b[1] & 0xff) != 0x8b) return b == null ? new byte[0] : b;
		try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(b))) { return in.readAllBytes(); }
	}

	/**
	 * The client's own cipher, reached by reflection: opens request bodies and seals replies with
	 * cn.lorrivel.ByteCipher and the key the client holds (AppEnvironmentUtil.decryptKey). Without
	 * them a body is opaque ("{}") and a reply gets the 8-byte head and 2-byte tail that
	 * getDecodeRange skips.
	 */
	static final class Cipher {
		private static Class<?> cls;
		private static int[] key;

		static synchronized boolean available() {
			if (cls == null) {
				try {
					cls = Class.forName("cn.lorrivel.ByteCipher", true, StoreServer.class.getClassLoader());
					java.lang.reflect.Field f = Class.forName("cn.brivovia.gamemanager.util.AppEnvironmentUtil", true,
							StoreServer.class.getClassLoader()).getDeclaredField("decryptKey");
					f.setAccessible(true);
					key = (int[]) f.get(null);
				} catch (Throwable t) {
					cls = Void.class;
				}
			}
			return key != null;
		}

		static byte[] open(byte[] body) {
			try {
				if (available() && (int) cls.getMethod("decrypt", byte[].class, int[].class).invoke(null, body, key) == 0)
					return Arrays.copyOfRange(body, 8, body.length - 2);
			} catch (Exception ignored) {
			}
			return "{}".getBytes(StandardCharsets.UTF_8);
		}

		static byte[] seal(byte[] gz) {
			try {
				if (available()) return (byte[]) cls.getMethod("encrypt", int.class, byte[].class, int[].class).invoke(null, 5, gz, key);
			} catch (Exception ignored) {
			}
			byte[] framed = new byte[gz.length + 10];
			System.arraycopy(gz, 0, framed, 8, gz.length);
			return framed;
		}
	}

	/** Minimal JSON: objects become LinkedHashMap, arrays ArrayList, numbers Long or Double. */
	static final class Json {
		private final String s;
		private int i;

		private Json(String s) { this.s = s; }

		static Object parse(String text) {
			Json j = new Json(text);
			Object v = j.value();
			j.ws();
			if (j.i != text.length()) throw new IllegalArgumentException("trailing text at " + j.i);
			return v;
		}

		private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

		private Object value() {
			ws();
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<>();
				i++; ws();
				if (s.charAt(i) == '}') { i++; return m; }
				do { ws(); String k = string(); ws(); expect(':'); m.put(k, value()); ws(); } while (s.charAt(i++) == ',');
				if (s.charAt(i - 1) != '}') throw new IllegalArgumentException("} expected at " + i);
				return m;
			}
			if (c == '[') {
				List<Object> l = new ArrayList<>();
				i++; ws();
				if (s.charAt(i) == ']') { i++; return l; }
				do { l.add(value()); ws(); } while (s.charAt(i++) == ',');
				if (s.charAt(i - 1) != ']') throw new IllegalArgumentException("] expected at " + i);
				return l;
			}
			if (c == '"') return string();
			for (String word : new String[] {"true", "false", "null"})
				if (s.startsWith(word, i)) { i += word.length(); return word.equals("null") ? null : Boolean.valueOf(word); }
			int st = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
			String n = s.substring(st, i);
			if (n.isEmpty()) throw new IllegalArgumentException("value expected at " + st);
			return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
		}

		private void expect(char c) {
			if (s.charAt(i++) != c) throw new IllegalArgumentException(c + " expected at " + (i - 1));
		}

		private String string() {
			expect('"');
			StringBuilder b = new StringBuilder();
			for (char c; (c = s.charAt(i++)) != '"'; ) {
				if (c != '\\') { b.append(c); continue; }
				c = s.charAt(i++);
				switch (c) {
				case 'n': b.append('\n'); break;
				case 't': b.append('\t'); break;
				case 'r': b.append('\r'); break;
				case 'b': b.append('\b'); break;
				case 'f': b.append('\f'); break;
				case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
				default: b.append(c);
				}
			}
			return b.toString();
		}

		static String write(Object o) {
			StringBuilder b = new StringBuilder();
			write(o, b);
			return b.toString();
		}

		private static void write(Object o, StringBuilder b) {
			if (o instanceof Map) {
				b.append('{');
				String sep = "";
				for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
					b.append(sep); sep = ",";
					write(String.valueOf(e.getKey()), b);
					b.append(':');
					write(e.getValue(), b);
				}
				b.append('}');
			} else if (o instanceof Collection) {
				b.append('[');
				String sep = "";
				for (Object v : (Collection<?>) o) { b.append(sep); sep = ","; write(v, b); }
				b.append(']');
			} else if (o instanceof String) {
				b.append('"');
				for (char c : ((String) o).toCharArray()) {
					if (c == '"' || c == '\\') b.append('\\').append(c);
					else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
					else b.append(c);
				}
				b.append('"');
			} else {
				b.append(o);
			}
		}
	}

	/**
	 * Builds the catalogue's APK files with the build's own tools: aapt packs a manifest (package,
	 * versionCode, versionName, label) against framework-res, jarsigner signs it with a stand-in
	 * key. Kept in the temp dir, so each one is made once per machine.
	 */
	static final class ApkMaker {
		private final File dir = new File(System.getProperty("java.io.tmpdir"), "store-stand-in-apks");
		private final String framework = System.getProperty("store.framework", "/usr/share/android-framework-res/framework-res.apk");

		byte[] make(String pkg, long versionCode, String versionName, String label) throws IOException {
			File apk = new File(dir, pkg + "-" + versionCode + ".apk");
			if (!apk.isFile()) {
				dir.mkdirs();
				File keystore = new File(dir, "stand-in.keystore");
				if (!keystore.isFile())
					run("keytool", "-genkeypair", "-keystore", keystore.getPath(), "-storepass", "standin", "-keypass", "standin",
							"-alias", "standin", "-dname", "CN=store stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "36500");
				File work = Files.createTempDirectory(dir.toPath(), pkg).toFile();
				File manifest = new File(work, "AndroidManifest.xml");
				Files.write(manifest.toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
						+ "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg
						+ "\" android:versionCode=\"" + versionCode + "\" android:versionName=\"" + versionName + "\">\n"
						+ "  <uses-sdk android:minSdkVersion=\"8\" android:targetSdkVersion=\"19\"/>\n"
						+ "  <application android:label=\"" + label + "\"/>\n</manifest>\n").getBytes(StandardCharsets.UTF_8));
				File out = new File(work, "out.apk");
				run("aapt", "package", "-f", "-M", manifest.getPath(), "-I", framework, "-F", out.getPath());
				run("jarsigner", "-keystore", keystore.getPath(), "-storepass", "standin", "-sigalg", "SHA256withRSA",
						"-digestalg", "SHA-256", out.getPath(), "standin");
				Files.move(out.toPath(), apk.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				manifest.delete();
				work.delete();
			}
			return Files.readAllBytes(apk.toPath());
		}

		private static void run(String... cmd) throws IOException {
			try {
				Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
				String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
				if (p.waitFor() != 0) throw new IOException(String.join(" ", cmd) + " failed: " + out);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}
	}
}
