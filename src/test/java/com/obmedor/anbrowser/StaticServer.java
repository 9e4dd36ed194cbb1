/*
 * Serves files from one folder over HTTP on a local port for tests. A single handler maps the
 * request path onto the root and answers 404 for anything outside it or not a regular file.
 * Otherwise it sends the file with a guessed content type. Each answered request bumps a counter
 * that tests poll.
 */
package com.obmedor.anbrowser;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;

/** A plain static HTTP server on this machine over one folder (GET and HEAD), for the tests. */
class StaticServer implements AutoCloseable {
	private final HttpServer server;
	volatile int requests;
	volatile Headers lastHeaders;

	StaticServer(int port, Path root) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			lastHeaders = exchange.getRequestHeaders();
			// Dropping the leading slash makes the path relative to root; normalize then
			// startsWith keeps "../" paths from escaping it.
			Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
			if (!file.startsWith(root) || !Files.isRegularFile(file)) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				byte[] body = Files.readAllBytes(file);
				String type = URLConnection.guessContentTypeFromName(file.toString());
				exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
				boolean head = exchange.getRequestMethod().equals("HEAD");
				// A length of -1 sends no body, which HEAD needs.
				exchange.sendResponseHeaders(200, head ? -1 : body.length);
				if (!head) {
					try (OutputStream out = exchange.getResponseBody()) {
						out.write(body);
					}
				}
			}
			exchange.close();
			// Counted only after the exchange is closed, so a test seeing the count knows the
			// response went out.
			requests++;
		});
		server.start();
	}

	int port() {
		return server.getAddress().getPort();
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
