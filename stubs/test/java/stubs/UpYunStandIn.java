/*
 * Stand-in for the UpYun CDN API, which cannot be had here. It keeps each PUT body under its path
 * and gives it back on GET. The SDK reaches it through the JVM's http.proxyHost and
 * http.proxyPort settings, so requests arrive with the absolute URL and only its path counts.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UpYunStandIn implements Closeable {

	private final HttpServer server;
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();

	public UpYunStandIn() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = new byte[0];
			int status = 200;
			if ("PUT".equals(exchange.getRequestMethod())) {
				files.put(path, exchange.getRequestBody().readAllBytes());
			} else if (files.containsKey(path)) {
				body = files.get(path);
			} else {
				status = 404;
			}
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
