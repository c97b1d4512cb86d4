/*
 * Stand-in for the disconf configuration centre, which cannot be had here. It answers the three
 * calls that disconf-client 2.6.36 makes: /api/zoo/hosts (the ZooKeeper address it is given),
 * /api/zoo/prefix (/disconf), and /api/config/file (the named file's bytes from a folder).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class DisconfStandIn implements Closeable {

	private final HttpServer server;

	public DisconfStandIn(Path folder, String zookeeperHosts) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/api/zoo/hosts", exchange -> value(exchange, zookeeperHosts));
		server.createContext("/api/zoo/prefix", exchange -> value(exchange, "/disconf"));
		server.createContext("/api/config/file", exchange -> {
			String key = null;
			// Only the key parameter picks the file; every other query parameter is ignored here,
			// whereas the real disconf server also selects the file by app, version and
			// environment.
			for (String pair : exchange.getRequestURI().getQuery().split("&")) {
				if (pair.startsWith("key=")) {
					key = pair.substring(4);
				}
			}
			Path file = folder.resolve(key);
			if (Files.isRegularFile(file)) {
				send(exchange, 200, Files.readAllBytes(file));
			} else {
				send(exchange, 404, new byte[0]);
			}
		});
		server.start();
	}

	public String getHost() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private static void value(HttpExchange exchange, String value) throws IOException {
		String json = "{\"status\":1,\"message\":\"\",\"value\":\"" + value + "\"}";
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
