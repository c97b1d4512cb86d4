/*
 * Tests NetState's reachability checks and HttpUtil's JSON requests against an in-process
 * HttpServer on a loopback port. Each route answers with a fixed status and body and records the
 * last request body. NetState accepts a list of addresses and passes if any one of them answers.
 * Otherwise it throws with the failing address in the message. HttpUtil calls onSuccess only when
 * the JSON reply has success=true and reports every other outcome through onError.
 */
package com.alvivio.component.util;

import static com.alvivio.component.TestSupport.errorOf;
import static com.alvivio.component.TestSupport.freePort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HttpAndNetStateTest {

	private static HttpServer server;
	private static String base;
	/**
	 * volatile because the server's handler thread writes it and the test thread reads it.
	 */
	private static volatile String lastBody;

	@BeforeClass
	public static void start() throws IOException {
		// Port 0 picks a free port; base is built from the actual port after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		answer("/ok", 200, "{\"success\":true,\"data\":7}");
		answer("/fail", 200, "{\"success\":false,\"message\":\"额度不足\"}");
		answer("/text", 200, "not json");
		answer("/missing", 404, "");
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private static void answer(String path, int status, String body) {
		server.createContext(path, exchange -> {
			lastBody = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// In HttpServer, a length of -1 means no response body, while 0 would mean a chunked
			// body, so an empty body must use -1.
			exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	@Test
	public void tcpCheckPassesWhenOneAddressListensAndThrowsOtherwise() throws Exception {
		try (ServerSocket open = new ServerSocket(0)) {
			String listening = "127.0.0.1:" + open.getLocalPort();
			// ";" is the separator; one listening address is enough to pass.
			NetState.testTcpConnect(listening, ";");
			// The first address is closed, yet the check still passes because the second one
			// listens.
			NetState.testTcpConnect("127.0.0.1:" + freePort() + ";" + listening, ";");
		}
		String closed = "127.0.0.1:" + freePort();
		assertEquals("IP:" + closed + "连接异常", errorOf(() -> NetState.testTcpConnect(closed, ";")));
	}

	@Test(timeout = 15000)
	public void tcpCheckGivesUpOnAPortThatDropsConnects() throws Exception {
		// Backlog 1 with no accept() call means the queue fills after a few connects.
		try (ServerSocket full = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			InetSocketAddress target = new InetSocketAddress("127.0.0.1", full.getLocalPort());
			try {
				// Nothing accepts, so once the backlog is full the kernel drops further connects.
				while (true) {
					new Socket().connect(target, 500);
				}
			} catch (SocketTimeoutException dropped) {
			}
			String addr = "127.0.0.1:" + full.getLocalPort();
			// The check must time out and throw instead of hanging; the 15 s test timeout enforces
			// this.
			assertEquals("IP:" + addr + "连接异常", errorOf(() -> NetState.testTcpConnect(addr, ";")));
		}
	}

	@Test
	public void httpCheckNeedsStatus200FromOneUrl() throws Exception {
		NetState.testHttpConnect(base + "/ok");
		// URLs are comma-separated; the 404 is skipped because another URL returns 200.
		NetState.testHttpConnect(base + "/missing," + base + "/ok");
		NetState.testHttpConnect(base + "/ok," + base + "/ok," + base + "/ok");
		// The message names the failing URL after the "地址:" prefix.
		assertEquals("地址:" + base + "/missing连接异常", errorOf(() -> NetState.testHttpConnect(base + "/missing")));
	}

	private static class Recorder implements HttpCallBack {
		/**
		 * Counted down by either callback, so the async test can wait for whichever one comes.
		 */
		final CountDownLatch done = new CountDownLatch(1);
		volatile String success;
		volatile String error;

		@Override
		public void onSuccess(String result) {
			success = result;
			done.countDown();
		}

		@Override
		public void onError(String message) {
			error = message;
			done.countDown();
		}
	}

	@Test
	public void synRequestPostsJsonAndReportsSuccessFlag() throws IOException {
		Map<Object, Object> params = new HashMap<>();
		params.put("loanAmt", 100);
		Recorder ok = new Recorder();
		// synRequest calls back before returning, so the result can be asserted right away.
		new HttpUtil(base + "/ok").synRequest(params, ok);
		assertEquals("{\"success\":true,\"data\":7}", ok.success);
		// The parameters arrive as a JSON body, with the value still a number.
		assertEquals(100, JSON.parseObject(lastBody).getIntValue("loanAmt"));

		Recorder refused = new Recorder();
		// A reply with success=false goes to onError with its "message" field, and onSuccess is
		// not called.
		new HttpUtil(base + "/fail").synRequest(params, refused);
		assertNull(refused.success);
		assertEquals("额度不足", refused.error);

		Recorder garbled = new Recorder();
		new HttpUtil(base + "/text").synRequest(params, garbled);
		// A body that is not JSON reports an error starting "json transform error!!".
		assertTrue(garbled.error, garbled.error.startsWith("json transform error!!"));

		Recorder down = new Recorder();
		// No server on that port, so the request itself fails and the error starts "request
		// exception!".
		new HttpUtil("http://127.0.0.1:" + freePort() + "/ok").synRequest(params, down);
		assertTrue(down.error, down.error.startsWith("request exception!"));
	}

	@Test
	public void asyRequestReportsOnOkHttpThread() throws InterruptedException {
		Recorder ok = new Recorder();
		// asyRequest returns at once; the callback runs later on an OkHttp thread, so the test
		// waits on the latch.
		new HttpUtil(base + "/ok").asyRequest(new HashMap<>(), ok);
		assertTrue(ok.done.await(10, TimeUnit.SECONDS));
		assertEquals("{\"success\":true,\"data\":7}", ok.success);
	}
}
