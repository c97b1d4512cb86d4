package com.alvivio.component;

import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Helpers shared by the tests.
 */
public class TestSupport {

	public interface Check {
		void run() throws Exception;
	}

	/**
	 * The message of the exception the check throws, or null when it passes.
	 */
	public static String errorOf(Check check) {
		try {
			check.run();
			return null;
		} catch (Exception e) {
			return e.getMessage();
		}
	}

	/**
	 * A loopback port that nothing listens on.
	 */
	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Waits up to 30 s for the condition, and fails the test when it never holds.
	 */
	public static void await(BooleanSupplier condition, String what) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(100);
		}
	}

	public static byte[] image(int width, int height, String format) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, out);
		return out.toByteArray();
	}
}
