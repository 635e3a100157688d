/*
 * Stand-in for the shop's backend, which does not exist here: a small in-process HTTP server (com.sun.net.httpserver)
 * on a free loopback port, written from what the client sends and reads. It serves form POSTs to
 * /emall/<module>/<action>.do with the envelope {"ret","status","msg","errormsg","obj"}, and the placeholder images
 * it hands out under /emall/image/. State lives in memory in Data, seeded from seed.json beside this file.
 * The modules (one class each, beside this file) register their actions in register().
 */
package com.torrotix.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class Backend {

	/** One action: reads the request's parameters and returns the envelope's obj, or throws Fail. */
	public interface Action {
		Object handle(Request request);
	}

	/** A refused request: the client shows msg. */
	public static class Fail extends RuntimeException {
		public Fail(String msg) {
			super(msg);
		}
	}

	public static class Request {
		public final Map<String, String> params = new HashMap<String, String>();
		/** Uploaded files of a multipart request, by field name. */
		public final Map<String, byte[]> files = new HashMap<String, byte[]>();

		public String get(String name) {
			String value = params.get(name);
			return value == null ? "" : value;
		}

		/** A parameter that must be there. */
		public String need(String name) {
			String value = get(name);
			if (value.isEmpty()) {
				throw new Fail("缺少参数" + name);
			}
			return value;
		}

		public int getInt(String name, int otherwise) {
			try {
				return Integer.parseInt(get(name).trim());
			} catch (NumberFormatException e) {
				return otherwise;
			}
		}

		public double getDouble(String name) {
			try {
				return Double.parseDouble(get(name).trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
	}

	public final Data data;
	private final Map<String, Action> actions = new HashMap<String, Action>();
	/** The paths of the actions answered so far, for the host to wait on. */
	private final Set<String> served = ConcurrentHashMap.newKeySet();
	private final Gson gson = new GsonBuilder().serializeNulls().create();
	private HttpServer server;

	public Backend() {
		data = new Data();
		HomeModule.register(this);
		UserModule.register(this);
		GoodsModule.register(this);
		StoreModule.register(this);
		CartModule.register(this);
		OrderModule.register(this);
	}

	/** Registers an action under "/<module>/<action>.do". */
	public void on(String path, Action action) {
		actions.put(path, action);
	}

	/** Starts a backend on a free port of 127.0.0.1. */
	public static Backend start() throws IOException {
		Backend backend = new Backend();
		backend.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		backend.server.createContext("/emall/", backend::serve);
		backend.server.setExecutor(Executors.newCachedThreadPool());
		backend.server.start();
		return backend;
	}

	public void stop() {
		server.stop(0);
	}

	/** Whether an action has been answered. */
	public boolean served(String path) {
		return served.contains(path);
	}

	/** What Define.NetworkPrefix and Define.ImagePrefix point at. */
	public String prefix() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/emall";
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring("/emall".length());
		try {
			if (path.startsWith("/image/") || path.startsWith("/download/")) {
				byte[] file = data.file(path);
				if (file == null) {
					reply(exchange, 404, "text/plain", new byte[0]);
				} else {
					reply(exchange, 200, path.endsWith(".apk") ? "application/vnd.android.package-archive" : "image/png", file);
				}
				return;
			}
			Action action = actions.get(path);
			if (action == null) {
				reply(exchange, 404, "text/plain", ("no action " + path).getBytes(StandardCharsets.UTF_8));
				return;
			}
			Request request = read(exchange);
			JsonObject envelope = new JsonObject();
			try {
				Object obj;
				synchronized (data) {
					// The head picture goes up through another HTTP client, which sends no token.
					if (!path.equals("/accesstoken/get.do") && !path.equals("/userinfo/modheadpic.do")
							&& !data.tokens.contains(request.get("token"))) {
						throw new Fail("token无效");
					}
					obj = action.handle(request);
				}
				envelope.addProperty("ret", "success");
				envelope.addProperty("status", "SUCCESS");
				envelope.addProperty("msg", "");
				envelope.add("obj", obj instanceof JsonElement ? (JsonElement) obj : gson.toJsonTree(obj));
			} catch (Fail fail) {
				envelope.addProperty("ret", "fail");
				envelope.addProperty("status", "FAIL");
				envelope.addProperty("msg", fail.getMessage());
				envelope.addProperty("errormsg", fail.getMessage());
			}
			reply(exchange, 200, "application/json;charset=UTF-8", gson.toJson(envelope).getBytes(StandardCharsets.UTF_8));
			served.add(path);
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static Request read(HttpExchange exchange) throws IOException {
		Request request = new Request();
		byte[] body = readAll(exchange.getRequestBody());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			parseForm(query, request.params);
		}
		if (type != null && type.startsWith("multipart/form-data")) {
			parseMultipart(body, type.substring(type.indexOf("boundary=") + "boundary=".length()), request);
		} else {
			parseForm(new String(body, StandardCharsets.UTF_8), request.params);
		}
		return request;
	}

	private static void parseForm(String form, Map<String, String> params) {
		for (String pair : form.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	/** Splits a multipart body at its boundary: text parts go to params, parts with a filename to files. */
	private static void parseMultipart(byte[] body, String boundary, Request request) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split("--" + boundary.replace("\"", ""))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			if (headerEnd < 0) {
				continue;
			}
			String headers = part.substring(0, headerEnd);
			String content = part.substring(headerEnd + 4);
			if (content.endsWith("\r\n")) {
				content = content.substring(0, content.length() - 2);
			}
			int nameAt = headers.indexOf("name=\"");
			if (nameAt < 0) {
				continue;
			}
			String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
			byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
			if (headers.contains("filename=")) {
				request.files.put(name, bytes);
			} else {
				request.params.put(name, new String(bytes, StandardCharsets.UTF_8));
			}
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
