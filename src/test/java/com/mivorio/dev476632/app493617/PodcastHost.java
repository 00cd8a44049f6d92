/*
 * Serves files from the stubs/podcast-host folder over HTTP on localhost:8765 for the feed and
 * episode tests. start keeps one static server and is synchronized, so repeated or concurrent
 * calls from tests create it at most once. If the port is already taken, start returns without a
 * server, and requests then go to whatever is already listening there. Every request maps its path
 * into the folder and returns the file with a content type based on its extension, or 404.
 */
package com.mivorio.dev476632.app493617;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Serves stubs/podcast-host on localhost:8765, as its README's http.server command does. When that
 * command already serves it, the running one is used.
 */
final class PodcastHost {
	static final String ROOT = "http://localhost:8765/";
	private static HttpServer server;

	private PodcastHost() {
	}

	/**
	 * If binding fails, server stays null, so a later call tries to bind again.
	 */
	static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		// Resolved against the working directory, so the tests expect to run from the project
		// root.
		Path folder = Paths.get("stubs/podcast-host").toAbsolutePath();
		try {
			server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
		} catch (BindException alreadyServed) {
			return;
		}
		server.createContext("/", exchange -> {
			// The leading slash is dropped so the path resolves inside the folder; normalizing
			// removes "..", so a request like /../x falls outside the folder and gets the 404
			// below.
			Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
			if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			String name = file.getFileName().toString();
			// For example, episode-3.wav is sent as audio/x-wav, a feed .xml file as text/xml, and
			// anything else as text/html.
			exchange.getResponseHeaders().set("Content-Type", name.endsWith(".wav") ? "audio/x-wav"
					: name.endsWith(".xml") ? "text/xml" : name.endsWith(".png") ? "image/png" : "text/html");
			byte[] body = Files.readAllBytes(file);
			// The full length is sent up front because the body is read into memory first.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}
}
