// Stand-in for the ad wall's server (an ad service, not rebuilt); named in README.md.
package standin;

import com.lantetix.utils.SdkUtils;
import com.lantetix.webstatus.manager.DownloadStatusManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the ad wall's server, an ad service that is not rebuilt: a small HTTP server on
 * the loopback address, on a free port, answering each request the SDK makes in the XML its
 * parsers read, from what it is sent and what it was given (apps with their points, offers).
 *
 * /aw/config              wall and points addresses; code 5 for an unknown app
 * /aw/config/report       start reports
 * /aw/integral/query      the app's points
 * /aw/integral/consume    spends all the app's points; code 10 when there are none
 * /aw/wall                the wall page, its offers as amsg: links
 * /aw/apk/AD              the offer's APK, with Range
 * /aw/activate            activation report: credits the offer's points once
 * /aw/mismatch            package-mismatch report
 */
public final class WallServer {

	/** An offer: its APK, package, points, and how it is served. */
	public static final class Offer {
		final String adId;
		final String name;
		final String packageName;
		final int points;
		final byte[] apk;
		/** the first answer breaks off after this many bytes (0: never) */
		public volatile int cutOnceAfter = 0;
		/** pause between 1 KB chunks, in ms */
		public volatile int chunkDelay = 0;

		Offer(String adId, String name, String packageName, int points, byte[] apk) {
			this.adId = adId;
			this.name = name;
			this.packageName = packageName;
			this.points = points;
			this.apk = apk;
		}
	}

	private final HttpServer server;
	private final String address;
	private final Map<String, Integer> balances = new ConcurrentHashMap<String, Integer>();
	private final Map<String, String> images = new ConcurrentHashMap<String, String>();
	private final Map<String, Offer> offers = Collections.synchronizedMap(new java.util.LinkedHashMap<String, Offer>());
	private final Set<String> credited = Collections.synchronizedSet(new HashSet<String>());
	private int sessions = 0;
	/** every request as path?query (and its Range header), in order */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	public WallServer() throws IOException {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		address = "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort();
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				exchange.close();
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public String address() {
		return address;
	}

	/** Points the SDK's address settings at this server. */
	public void pointSdkHere() {
		SdkUtils.configUrl = DownloadStatusManager.encodeBase64String(address + "/aw/config");
		SdkUtils.integralUrl = DownloadStatusManager.encodeBase64String(address + "/aw/integral");
		SdkUtils.reportUrl = DownloadStatusManager.encodeBase64String(address + "/aw/activate");
		SdkUtils.mismatchUrl = DownloadStatusManager.encodeBase64String(address + "/aw/mismatch");
	}

	public void addApp(String appId, int points) {
		balances.put(appId, points);
	}

	public void setImage(String appId, String base64Png) {
		images.put(appId, base64Png);
	}

	public Offer addOffer(String adId, String name, String packageName, int points, byte[] apk) {
		Offer offer = new Offer(adId, name, packageName, points, apk);
		offers.put(adId, offer);
		return offer;
	}

	public int balance(String appId) {
		return balances.get(appId);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String range = exchange.getRequestHeaders().getFirst("Range");
		requests.add(path + "?" + query + (range == null ? "" : " Range: " + range));
		Map<String, String> params = parse(query);
		String appId = params.get("app_id");
		boolean knownApp = appId != null && balances.containsKey(appId);
		switch (path) {
		case "/aw/config":
			if (!knownApp) {
				reply(exchange, "<code>5</code>");
			} else {
				String ssn;
				synchronized (this) {
					ssn = "s" + (++sessions);
				}
				String image = images.get(appId);
				reply(exchange, "<code>0</code><url>" + xml(address + "/aw/wall?app_id=" + enc(appId) + "&ssn=" + ssn)
						+ "</url><itgl>" + xml(address + "/aw/integral") + "</itgl>"
						+ (image == null ? "" : "<image>" + image + "</image>"));
			}
			break;
		case "/aw/config/report":
			reply(exchange, "<code>" + (knownApp ? 0 : 5) + "</code>");
			break;
		case "/aw/integral/query":
			reply(exchange, knownApp ? "<code>0</code><points>" + balances.get(appId) + "</points>" : "<code>5</code>");
			break;
		case "/aw/integral/consume":
			if (!knownApp) {
				reply(exchange, "<code>5</code>");
				break;
			}
			synchronized (balances) {
				int points = balances.get(appId);
				if (points <= 0) {
					reply(exchange, "<code>10</code>");
				} else {
					balances.put(appId, 0);
					reply(exchange, "<code>0</code><points>" + points + "</points>");
				}
			}
			break;
		case "/aw/wall":
			send(exchange, 200, "text/html; charset=utf-8", wallPage(appId, params.get("ssn")).getBytes(StandardCharsets.UTF_8));
			break;
		case "/aw/activate":
			Offer offer = offers.get(params.get("ad_id"));
			if (!knownApp || offer == null || params.get("mid") == null || params.get("mid").isEmpty()) {
				reply(exchange, "<code>1</code>");
			} else {
				if (credited.add(appId + "/" + offer.adId)) {
					balances.merge(appId, offer.points, Integer::sum);
				}
				reply(exchange, "<code>0</code>");
			}
			break;
		case "/aw/mismatch":
			reply(exchange, "<code>" + (knownApp && params.get("pn1") != null && params.get("pn2") != null ? 0 : 1) + "</code>");
			break;
		default:
			if (path.startsWith("/aw/apk/") && offers.containsKey(path.substring(8))) {
				sendApk(exchange, offers.get(path.substring(8)));
			} else {
				send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	private String wallPage(String appId, String ssn) {
		StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><script>\n"
				+ "window.AD_Notify = true;\n"
				+ "function drawUI(status, id, param) { var e = document.getElementById('s' + id);"
				+ " if (e) e.textContent = status + (param ? ' ' + param.progress + '%' : ''); }\n"
				+ "</script></head><body onload=\"location.href='amsg://status'\"><h3>积分墙</h3>\n");
		synchronized (offers) {
			for (Offer offer : offers.values()) {
				String id = enc(offer.adId);
				page.append("<p>").append(xml(offer.name)).append(" +").append(offer.points).append(" 积分 ")
						.append("<a href=\"").append(xml("amsg://download?id=" + id + "&url=" + enc(address + "/aw/apk/" + offer.adId)
								+ "&file=" + enc(offer.name + ".apk") + "&pkg=" + enc(offer.packageName) + "&ssn=" + enc(ssn)))
						.append("\">下载</a> <a href=\"amsg://pause?id=").append(id).append("\">暂停</a> ")
						.append("<a href=\"amsg://open?pkg=").append(enc(offer.packageName)).append("\">打开</a> ")
						.append("<span id=\"s").append(id).append("\"></span></p>\n");
			}
		}
		return page.append("</body></html>\n").toString();
	}

	private void sendApk(HttpExchange exchange, Offer offer) throws Exception {
		String range = exchange.getRequestHeaders().getFirst("Range");
		int from = range != null && range.startsWith("bytes=") ? Integer.parseInt(range.substring(6, range.indexOf('-'))) : 0;
		exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
		if (from > 0) {
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (offer.apk.length - 1) + "/" + offer.apk.length);
		}
		exchange.sendResponseHeaders(from > 0 ? 206 : 200, offer.apk.length - from);
		int cut = offer.cutOnceAfter;
		offer.cutOnceAfter = 0;
		OutputStream out = exchange.getResponseBody();
		for (int at = from; at < offer.apk.length; at += 1024) {
			if (cut > 0 && at - from >= cut) {
				return;
			}
			out.write(offer.apk, at, Math.min(1024, offer.apk.length - at));
			out.flush();
			if (offer.chunkDelay > 0) {
				Thread.sleep(offer.chunkDelay);
			}
		}
		out.close();
	}

	private static void reply(HttpExchange exchange, String body) throws IOException {
		send(exchange, 200, "text/xml; charset=utf-8",
				("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>" + body + "</response>").getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
	}

	private static Map<String, String> parse(String query) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return params;
	}

	private static String enc(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}
