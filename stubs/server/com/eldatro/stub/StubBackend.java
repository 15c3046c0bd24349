// Stand-in for the app's JSON-over-HTTP backend: a small working replacement on 127.0.0.1 and a
// free port. It answers /wzqserver/wzqservice?serviceName=…&method=…&parmJson=… (GET or a POST
// form) from in-memory state that the app's own requests fill, and serves the update file, the
// update download and the files that reach the FTP stand-in. Each service registers its methods in
// a class of its own (UserService, …).
package com.eldatro.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.codehaus.jettison.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class StubBackend {

	/** One backend method: takes the request's parmJson, answers the whole response. */
	public interface Method {
		JSONObject call(JSONObject parm) throws Exception;
	}

	public final State state = new State();
	private final Map<String, Method> methods = new HashMap<String, Method>();
	private final HttpServer server;
	/** The version that app_version.json offers; 0 offers none newer than the app. */
	public int offeredVersionCode;
	public String offeredVersionName = "9.9.9";
	public boolean forceUpdate;
	/** The update download's bytes. */
	public byte[] updateFile = new byte[64 * 1024];
	/** Folder whose files are served under /files/ (the FTP stand-in's root). */
	public File filesRoot;
	/** The query strings of the backend requests, as they came (what a server log would hold). */
	public final java.util.List<String> queries = java.util.Collections.synchronizedList(new java.util.ArrayList<String>());

	public StubBackend() throws IOException {
		UserService.install(this);
		ProfileMethods.install(this);
		ShareMethods.install(this);
		AppMethods.install(this);
		IndexService.install(this);
		MessageService.install(this);
		MapMethods.install(this);
		EquipmentMethods.install(this);
		ContactMethods.install(this);
		DailyService.install(this);
		ElectronFenceService.install(this);
		ObdMethods.install(this);
		ObdTripMethods.install(this);
		ObdFaultMethods.install(this);
		ObdDeviceMethods.install(this);
		ObdRecordMethods.install(this);
		ObdShareMethods.install(this);
		ObdCarMethods.install(this);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::serve);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-backend");
			t.setDaemon(true);
			return t;
		}));
		server.start();
		for (int i = 0; i < updateFile.length; i++) {
			updateFile[i] = (byte) i;
		}
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void register(String service, String method, Method m) {
		methods.put(service + "." + method, m);
	}

	/** Handlers of other paths (map web services, SOAP), by exact path. */
	private final Map<String, com.sun.net.httpserver.HttpHandler> paths = new HashMap<String, com.sun.net.httpserver.HttpHandler>();

	/** Answers requests to one path (other than the backend's own) with a handler. */
	public void registerPath(String path, com.sun.net.httpserver.HttpHandler handler) {
		paths.put(path, handler);
	}

	/** The method that answers a service's method now, or null (to extend another class's method). */
	public Method method(String service, String method) {
		return methods.get(service + "." + method);
	}

	/** Whether a method is already answered (by another service class). */
	public boolean registered(String service, String method) {
		return methods.containsKey(service + "." + method);
	}

	public void stop() {
		server.stop(0);
	}

	public static JSONObject ok(JSONObject result) throws Exception {
		return new JSONObject().put("code", 2).put("result", result);
	}

	public static JSONObject fail(String desc) throws Exception {
		return new JSONObject().put("code", 4).put("desc", desc);
	}

	private void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try {
			if (path.endsWith("/wzqserver/wzqservice")) {
				queries.add(String.valueOf(ex.getRequestURI().getRawQuery()));
				Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
				if ("POST".equals(ex.getRequestMethod())) {
					q.putAll(parse(new String(readAll(ex.getRequestBody()), "UTF-8")));
				}
				Method m = methods.get(q.get("serviceName") + "." + q.get("method"));
				if (m == null) {
					send(ex, 404, "text/plain", ("no method " + q.get("method")).getBytes("UTF-8"));
					return;
				}
				String parm = q.get("parmJson");
				JSONObject answer;
				synchronized (state) {
					// a parmJson that is an array (batches of records) reaches the method as {"list": [...]}
					answer = m.call(new JSONObject(parm == null || parm.isEmpty() ? "{}"
							: parm.trim().startsWith("[") ? "{\"list\":" + parm + "}" : parm));
				}
				send(ex, 200, "application/json; charset=UTF-8", answer.toString().getBytes("UTF-8"));
			} else if (path.endsWith("/app_version.json")) {
				String json = "[" + new JSONObject().put("appName", "weizhiquan")
						.put("force_update", forceUpdate).put("versionName", offeredVersionName)
						.put("versionCode", String.valueOf(offeredVersionCode))
						.put("downloadServer", url() + "/download/").put("apkFile", "weizhitong.apk")
						.put("versiondescribed", "new version") + "]";
				send(ex, 200, "application/json; charset=UTF-8", json.getBytes("UTF-8"));
			} else if (paths.containsKey(path)) {
				paths.get(path).handle(ex);
			} else if (path.startsWith("/download/")) {
				sendRange(ex, updateFile);
			} else if (filesRoot != null) {
				// The image hosts' paths (…/x.jpg, …/x_small_2.jpg, also under /files/) name files of
				// the FTP root.
				File f = new File(filesRoot, path.startsWith("/files/") ? path.substring("/files/".length()) : path);
				File small = FtpStandIn.original(f);
				if (f.isFile() && f.getCanonicalPath().startsWith(filesRoot.getCanonicalPath())) {
					send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
				} else if (small != null && small.getCanonicalPath().startsWith(filesRoot.getCanonicalPath())) {
					send(ex, 200, "image/jpeg", FtpStandIn.thumbnail(small));
				} else {
					send(ex, 404, "text/plain", new byte[0]);
				}
			} else {
				send(ex, 404, "text/plain", new byte[0]);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
		}
	}

	private static void sendRange(HttpExchange ex, byte[] data) throws IOException {
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range == null) {
			send(ex, 200, "application/octet-stream", data);
			return;
		}
		String[] r = range.replace("bytes=", "").split("-");
		int from = Integer.parseInt(r[0]);
		int to = r.length > 1 && !r[1].isEmpty() ? Math.min(Integer.parseInt(r[1]), data.length - 1) : data.length - 1;
		byte[] part = new byte[to - from + 1];
		System.arraycopy(data, from, part, 0, part.length);
		ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
		send(ex, 206, "application/octet-stream", part);
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		if ("HEAD".equals(ex.getRequestMethod())) {
			// The image loaders ask with HEAD whether a file exists: headers only.
			ex.sendResponseHeaders(status, -1);
			ex.close();
			return;
		}
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static Map<String, String> parse(String query) throws IOException {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (query == null) {
			return map;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return map;
	}
}
