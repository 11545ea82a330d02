package org.welvovan.mangawatchman;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Loopback HTTP server of hand-made pages for tests. A GET of a path is answered from the pages
 * given to put, else from the class-path folder given to the constructor, else with 404. In text
 * answers "{site}" stands for the server's own address (see url).
 */
public class TestSite implements Closeable {
	public final HttpServer server;
	final String resourceDir;
	final Map<String, byte[]> pages = new ConcurrentHashMap<>();

	public TestSite(String resourceDir) throws IOException {
		this.resourceDir = resourceDir;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), 0), 0);
		server.createContext("/", this::serve);
		server.start();
	}

	public String url(String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	public void put(String path, String content) {
		put(path, content.getBytes(StandardCharsets.UTF_8));
	}

	public void put(String path, byte[] content) {
		pages.put(path, content);
	}

	/**
	 * The text served at path, with "{site}" filled in; null when there is none.
	 */
	public String text(String path) throws IOException {
		byte[] body = body(path);
		return body == null ? null : new String(body, StandardCharsets.UTF_8).replace("{site}", url(""));
	}

	byte[] body(String path) throws IOException {
		byte[] body = pages.get(path);
		if (body == null) {
			InputStream in = getClass().getResourceAsStream("/" + resourceDir + path);
			if (in != null) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				in.transferTo(out);
				in.close();
				body = out.toByteArray();
			}
		}
		return body;
	}

	void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = body(path);
		String type = path.endsWith(".html") ? "text/html; charset=utf-8" : path.endsWith(".json") ? "application/json" : "application/octet-stream";
		if (body != null && !type.endsWith("octet-stream"))
			body = text(path).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
		}
		exchange.close();
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
