// Stand-in for the web services the app calls by fixed URLs: licence check, mobile action log, SMS
// gateway, update download, image upload/serve/delete, inspection upload and report page, link
// shortener, VIN decode (aaia.asp), licence-plate decode and the repair-information service
// (ProDemandHelper). One server on 127.0.0.1, http on port 80 and https on 443, for every host in
// stubs/hosts. The app's JVM finds it through -Djdk.net.hosts.file=stubs/hosts and trusts it through
// -Djavax.net.ssl.trustStore=<p12 made by stubs/make-cert.sh>, which is also this server's key store.
// What was sent is kept in memory (the public fields); decodes answer from the files in stubs/data.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebStandIn {

	// Folders answers are read from (relative to the project folder); tests may point them elsewhere
	public static File Data = new File("stubs/data");
	public static File Update = new File("stubs/update");

	// What the app sent: the query parameters of each call, in order
	public static final List<Map<String, String>> MobileActions = new CopyOnWriteArrayList<Map<String, String>>();
	public static final List<Map<String, String>> TextMessages = new CopyOnWriteArrayList<Map<String, String>>();
	// Stored uploads: image bytes by GUID, inspection XML by id, link by short key
	public static final Map<String, byte[]> Images = new ConcurrentHashMap<String, byte[]>();
	public static final Map<String, String> Inspections = new ConcurrentHashMap<String, String>();
	public static final Map<String, String> ShortLinks = new ConcurrentHashMap<String, String>();

	private static final Set<String> Sessions = ConcurrentHashMap.newKeySet();
	private static final AtomicInteger LastId = new AtomicInteger();
	private static HttpServer Http;

	public static void main(String[] args) throws Exception {
		Start(args.length > 0 ? Integer.parseInt(args[0]) : 80, args.length > 1 ? Integer.parseInt(args[1]) : 443);
		System.out.println("WebStandIn: serving");
	}

	public static void Start() throws Exception {
		Start(80, 443);
	}

	// Starts once per class loader; later calls do nothing
	public static synchronized void Start(int HttpPort, int HttpsPort) throws Exception {
		if (Http != null) {
			return;
		}
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			store.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);

		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", HttpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", HttpPort), 0);
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", WebStandIn::Handle);
			server.start();
		}
		Http = http;
	}

	private static void Handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = Query(exchange.getRequestURI().getRawQuery());
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String request = query.getOrDefault("request", "");

		if (path.endsWith("/mobilecheck.asp")) {
			Answer(exchange, 200, "False");
		} else if (path.endsWith("/mobileaction.asp")) {
			Record(exchange, "mobile action", MobileActions, query);
		} else if (path.equals("/sms.aspx")) {
			Record(exchange, "text message", TextMessages, query);
		} else if (path.startsWith("/updates/")) {
			File file = new File(Update, new File(path).getName());
			Answer(exchange, file.isFile() ? 200 : 404, "application/octet-stream", file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
		} else if (request.equals("imageupload")) {
			String guid = UUID.randomUUID().toString();
			Images.put(guid, Base64.getMimeDecoder().decode(Between(body, "<image>", "</image>")));
			Answer(exchange, 200, guid);
		} else if (path.startsWith("/images/")) {
			byte[] image = Images.get(path.substring("/images/".length()).replace(".png", ""));
			Answer(exchange, image == null ? 404 : 200, "image/png", image == null ? new byte[0] : image);
		} else if (request.equals("imagedelete")) {
			Images.remove(query.getOrDefault("guid", ""));
			Answer(exchange, 200, "True");
		} else if (request.equals("inspectionupload")) {
			String id = String.valueOf(LastId.incrementAndGet());
			Inspections.put(id, body);
			Answer(exchange, 200, id);
		} else if (path.equals("/inspection.aspx")) {
			String xml = Inspections.get(query.getOrDefault("inspectionid", ""));
			Answer(exchange, xml == null ? 404 : 200, xml == null ? "" : "<html><body><h1>Multipoint Inspection</h1><pre>"
					+ xml.replace("&", "&amp;").replace("<", "&lt;") + "</pre></body></html>");
		} else if (path.equals("/shorten.aspx")) {
			String key = "s" + LastId.incrementAndGet();
			ShortLinks.put(key, query.get("url"));
			Answer(exchange, 200, key);
		} else if (ShortLinks.containsKey(path.substring(1))) {
			exchange.getResponseHeaders().set("Location", ShortLinks.get(path.substring(1)));
			Answer(exchange, 302, "");
		} else if (path.equals("/niv/aaia.asp")) {
			// Unknown VIN: an empty answer, which decodes to no vehicle
			String aaia = Lookup("vin.txt", query.getOrDefault("vin", ""));
			Answer(exchange, 200, aaia == null ? "" : aaia);
		} else if (path.equals("/1")) {
			// Licence plate decode (CarfaxHelper): no quickvinplus element when the plate is unknown
			String vin = Lookup("plates.txt", Between(body, "<license-plate>", "</license-plate>") + " " + Between(body, "<state>", "</state>"));
			Answer(exchange, 200, "text/xml", ("<carfax-response>" + (vin == null ? "" : "<quickvinplus><vin-info><vin>" + vin
					+ "</vin></vin-info></quickvinplus>") + "</carfax-response>").getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/Authenticate/Login")) {
			Login(exchange, Query(body));
		} else if (path.startsWith("/img/")) {
			Answer(exchange, 200, "image/png", Picture(path));
		} else {
			RepairInformation(exchange, path, query);
		}
	}

	// Repair information login: the password is the data file's "login <user>" entry
	private static void Login(HttpExchange exchange, Map<String, String> form) throws IOException {
		String password = Lookup("prodemand.txt", "login " + form.getOrDefault("UserName", ""));
		if (password == null || !password.equals(form.get("Password"))) {
			Answer(exchange, 200, "<html><body><div class=\"validation-summary-errors\">Login was unsuccessful. Please correct the errors and try again.</div></body></html>");
			return;
		}
		String session = UUID.randomUUID().toString();
		Sessions.add(session);
		exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; path=/");
		Answer(exchange, 200, "<html><body>Welcome " + form.get("UserName") + "</body></html>");
	}

	// Repair information pages and JSON, for a logged-in session: the data file's entry keyed by the path
	// and the vehicle's vin (or the bulletin's referenceNumber, or the diagram's infoObjectId)
	private static void RepairInformation(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookie == null || !Sessions.contains(Between(cookie + ";", "session=", ";"))) {
			Answer(exchange, 401, "");
			return;
		}
		String key = path;
		for (String name : new String[] { "vin", "referenceNumber", "infoObjectId" }) {
			if (query.containsKey(name)) {
				key += " " + query.get(name);
			}
		}
		String answer = Lookup("prodemand.txt", key);
		Answer(exchange, answer == null ? 404 : 200, answer == null ? "" : answer);
	}

	// A plain picture for a repair-information image name, its colour taken from the name
	private static byte[] Picture(String Name) throws IOException {
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		int[] pixels = new int[64 * 64];
		Arrays.fill(pixels, Name.hashCode());
		image.setRGB(0, 0, 64, 64, pixels, 0, 64);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static void Record(HttpExchange exchange, String What, List<Map<String, String>> Sent, Map<String, String> query) throws IOException {
		Sent.add(query);
		System.out.println("WebStandIn: " + What + " " + query);
		Answer(exchange, 200, "True");
	}

	// Data files hold entries split by blank lines: the first line is the key, the lines under it the answer
	private static String Lookup(String FileName, String Key) throws IOException {
		for (String entry : Files.readString(new File(Data, FileName).toPath()).split("\n\\s*\n")) {
			int end = entry.indexOf('\n');
			if (end > 0 && entry.substring(0, end).trim().equals(Key)) {
				return entry.substring(end + 1).trim();
			}
		}
		return null;
	}

	private static Map<String, String> Query(String Raw) {
		Map<String, String> values = new LinkedHashMap<String, String>();
		if (Raw != null && !Raw.equals("")) {
			for (String pair : Raw.split("&")) {
				String[] parts = pair.split("=", 2);
				values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
			}
		}
		return values;
	}

	private static String Between(String Text, String Start, String End) {
		int start = Text.indexOf(Start);
		int end = start < 0 ? -1 : Text.indexOf(End, start + Start.length());
		return end < 0 ? "" : Text.substring(start + Start.length(), end);
	}

	private static void Answer(HttpExchange exchange, int Code, String Text) throws IOException {
		Answer(exchange, Code, Text.startsWith("<") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8", Text.getBytes(StandardCharsets.UTF_8));
	}

	private static void Answer(HttpExchange exchange, int Code, String Type, byte[] Body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", Type);
		exchange.sendResponseHeaders(Code, Body.length == 0 ? -1 : Body.length);
		exchange.getResponseBody().write(Body);
		exchange.close();
	}
}
