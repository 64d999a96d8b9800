/*
 * Stand-in for the ad server, for the tests only: not the real service, just the requests that the
 * library sends (address, token, ad, click, location verify), answered over HTTPS on this machine's
 * port 443 with the key in adserver.p12. The tests point the library's fixed server names here with
 * the hosts file beside this one. Ads, publishers and country boxes come from inventory.json.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AdServerStandIn {
	static final String HOST = "localhost";
	static final String TEST_PUBLISHER = "12345";

	private final String prodSalt, testSalt;
	private final JSONObject inventory;
	private final HttpsServer server;
	private final Set<String> publishers = new HashSet<String>();
	private final Map<String, String> tokens = new HashMap<String, String>();
	private final Map<Integer, String> served = new HashMap<Integer, String>();
	private int lastServeId;

	/** Host header of each address request, the query of each ad request, the asID of each confirmed click. */
	public final List<String> addressHosts = new CopyOnWriteArrayList<String>();
	public final List<Map<String, String>> adRequests = new CopyOnWriteArrayList<Map<String, String>>();
	public final List<Integer> clicks = new CopyOnWriteArrayList<Integer>();

	public AdServerStandIn(File dir, String prodSalt, String testSalt) throws Exception {
		this.prodSalt = prodSalt;
		this.testSalt = testSalt;
		inventory = new JSONObject(new String(Files.readAllBytes(new File(dir, "inventory.json").toPath()), StandardCharsets.UTF_8));
		JSONArray known = inventory.getJSONArray("publishers");
		for (int i = 0; i < known.length(); i++) {
			publishers.add(known.getString(i));
		}
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(dir, "adserver.p12"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** SHA-512 in hex as the library writes it: all 128 digits, leading zeros kept. */
	public static String hex(String x) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-512");
		StringBuilder hash = new StringBuilder(new BigInteger(1, digest.digest(x.getBytes())).toString(16));
		while (hash.length() < 128) {
			hash.insert(0, '0');
		}
		return hash.toString();
	}

	private String salt(String publisher) {
		return TEST_PUBLISHER.equals(publisher) ? testSalt : prodSalt;
	}

	private synchronized void handle(HttpExchange exchange) {
		try {
			Map<String, String> query = new HashMap<String, String>();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&")) {
				int eq = pair.indexOf('=');
				query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			JSONObject reply = answer(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(),
					query, body, exchange.getRequestHeaders().getFirst("Host"));
			byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			exchange.close();
		}
	}

	private JSONObject answer(String request, Map<String, String> query, String body, String host) throws Exception {
		String publisher = query.get("ak");
		switch (request) {
		case "GET /client/server/ad":
			addressHosts.add(host);
			return status(1).put("hostname", HOST)
					.put("uris", new JSONObject().put("token", "/token").put("ad", "/ad").put("click", "/click"));
		case "GET /client/token":
			if (!publishers.contains(publisher)) {
				return status(-4);
			}
			String token = UUID.randomUUID().toString();
			tokens.put(token, publisher);
			return status(1).put("t", token).put("sc", hex(salt(publisher) + HOST + token));
		case "GET /client/ad":
			adRequests.add(query);
			String check = hex(salt(publisher) + publisher + query.get("time") + query.get("t"));
			if (publisher == null || !publisher.equals(tokens.get(query.get("t"))) || !check.equals(query.get("sc"))) {
				return status(-1);
			}
			JSONObject ad = fittingAd(Float.parseFloat(query.get("w")), Float.parseFloat(query.get("h")));
			if (ad == null) {
				return status(-5);
			}
			served.put(++lastServeId, publisher);
			return status(1).put("asID", lastServeId).put("sc", hex(salt(publisher) + HOST + lastServeId)).put("ad", ad.toString());
		case "PUT /client/click":
			JSONObject click = new JSONObject(body);
			publisher = click.optString("ak");
			int serveId = click.optInt("asID");
			if (!publisher.equals(served.get(serveId)) || !hex(salt(publisher) + publisher + serveId).equals(click.optString("sc"))) {
				return status(-1);
			}
			clicks.add(serveId);
			return status(1).put("sc", hex(salt(publisher) + serveId + HOST));
		case "GET /client/location/verify":
			return status(located(new JSONArray(query.get("tc")), query.get("ul")) ? 1 : 0);
		default:
			return status(0);
		}
	}

	private JSONObject fittingAd(float width, float height) throws Exception {
		JSONArray ads = inventory.getJSONArray("ads");
		for (int i = 0; i < ads.length(); i++) {
			JSONArray images = ads.getJSONObject(i).getJSONArray("images");
			for (int j = 0; j < images.length(); j++) {
				if (images.getJSONObject(j).getInt("width") <= width && images.getJSONObject(j).getInt("height") <= height) {
					return ads.getJSONObject(i);
				}
			}
		}
		return null;
	}

	private boolean located(JSONArray countries, String userLocation) throws Exception {
		if (userLocation == null) {
			return false;
		}
		JSONObject where = new JSONObject(userLocation);
		for (int i = 0; i < countries.length(); i++) {
			JSONObject box = inventory.getJSONObject("countries").optJSONObject(countries.getString(i));
			if (box != null && within(box.getJSONArray("lat"), where.getDouble("lat"))
					&& within(box.getJSONArray("long"), where.getDouble("long"))) {
				return true;
			}
		}
		return false;
	}

	private static boolean within(JSONArray range, double value) throws Exception {
		return range.getDouble(0) <= value && value <= range.getDouble(1);
	}

	private static JSONObject status(int status) throws Exception {
		return new JSONObject().put("status", status);
	}
}
