/*
 * Drives FastDfsClient against a FastDfsStandIn tracker/storage server and an UpYunStandIn HTTP
 * server. The http.proxyHost and http.proxyPort properties route the client's plain-HTTP calls to
 * UpYunStandIn, so CDN copies land there. One static client is configured and initialised once.
 * Each test sets useImgZip and useCdn itself, because those flags persist between tests. Uploaded
 * paths are checked by downloading them back through the client and comparing bytes.
 */
package com.alvivio.component.distributed.file;

import static com.alvivio.component.TestSupport.await;
import static com.alvivio.component.TestSupport.errorOf;
import static com.alvivio.component.TestSupport.freePort;
import static com.alvivio.component.TestSupport.image;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alvivio.component.exception.UnknowImageTypeException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.FastDfsStandIn;
import stubs.UpYunStandIn;

/**
 * Runs against the FastDFS and UpYun stand-ins from stubs/.
 */
public class FastDfsClientTest {

	private static FastDfsStandIn fastDfs;
	private static UpYunStandIn upYun;
	private static FastDfsClient client;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the server choose a free port, which is read back with getPort().
		fastDfs = new FastDfsStandIn(0, Files.createTempDirectory("fastdfs").toFile());
		upYun = new UpYunStandIn();
		// These JVM-wide properties must be set before the client is used; UpYun URLs then resolve
		// through the proxy, not the network.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(upYun.getPort()));
		client = new FastDfsClient();
		client.setTrackerServerAddr("127.0.0.1:" + fastDfs.getPort());
		client.setStaticServerUrl("http://img.example");
		client.init();
	}

	@AfterClass
	public static void stop() throws Exception {
		fastDfs.close();
		upYun.close();
	}

	/**
	 * Downloads into a fresh temp file and returns its bytes; the assertion fails the test if
	 * downloadFile reports failure.
	 */
	private static byte[] download(String path) throws Exception {
		File out = File.createTempFile("download", ".bin");
		assertTrue(client.downloadFile(path, out));
		return Files.readAllBytes(out.toPath());
	}

	@Test
	public void initRefusesTrackerThatAcceptsNoConnection() throws Exception {
		FastDfsClient dead = new FastDfsClient();
		// freePort returns a port that nothing is listening on, so init's connectivity check fails
		// with this address in the message.
		String addr = "127.0.0.1:" + freePort();
		dead.setTrackerServerAddr(addr);
		assertEquals("IP:" + addr + "连接异常", errorOf(dead::init));
	}

	@Test
	public void uploadKeepsBytesAndMetadataCopiesToCdnAndDeletes() throws Exception {
		client.setUseImgZip(false);
		client.setUseCdn(true);
		byte[] jpeg = image(40, 30, "jpeg");
		Map<String, String> meta = new HashMap<>();
		meta.put("author", "loan");
		meta.put("width", "40");
		String path = client.uploadByByte(jpeg, "photo.jpg", meta);
		// The stored path keeps the ".jpg" extension of the given file name; the path is also used
		// as the failure message.
		assertTrue(path, path.matches("group1/M00/.+\\.jpg"));
		assertEquals(meta, client.getFileMetadata(path));
		assertArrayEquals(jpeg, download(path));
		// This request goes through the proxy to UpYunStandIn, proving that useCdn copied the same
		// bytes under the bucket path.
		assertArrayEquals(jpeg, IOUtils.toByteArray(new URL("http://v0.api.upyun.com/your-bucket/" + path)));
		assertEquals("http://img.example/" + path, client.assembleImageUrl(path));

		// deleteFile returns 0 on success; a second delete of the same path gives a non-zero code.
		assertEquals(0, client.deleteFile(path));
		assertNotEquals(0, client.deleteFile(path));
	}

	@Test
	public void uploadCompressesLargeImagesWhenUseImgZip() throws Exception {
		client.setUseImgZip(true);
		client.setUseCdn(false);
		String path = client.uploadByByte(image(2000, 1500, "png"), "wide.png");
		// For a 2000 x 1500 image the scale ratio is min(1024/2000, 1024/1500) = 0.512, so the
		// stored width is 1024.
		assertEquals(1024, ImageIO.read(new ByteArrayInputStream(download(path))).getWidth());
	}

	@Test
	public void uploadByFileSendsTheFileAndTextIsRefused() throws Exception {
		client.setUseImgZip(false);
		client.setUseCdn(false);
		File file = File.createTempFile("upload", ".png");
		Files.write(file.toPath(), image(5, 5, "png"));
		String path = client.uploadByFile(file, "upload.png");
		assertArrayEquals(Files.readAllBytes(file.toPath()), download(path));
		try {
			// Text bytes are checked as an image before upload and rejected with
			// UnknowImageTypeException.
			client.uploadByByte("not an image".getBytes(StandardCharsets.UTF_8), "note.txt");
			fail("text uploaded as an image");
		} catch (UnknowImageTypeException expected) {
		}
	}

	@Test
	public void destroyClosesTrackerAndStorageConnections() throws Exception {
		FastDfsClient other = new FastDfsClient();
		other.setTrackerServerAddr("127.0.0.1:" + fastDfs.getPort());
		// The shared client already holds connections, so the count is taken as a baseline instead
		// of assumed to be zero.
		int before = fastDfs.openConnections();
		other.init();
		// init opens one tracker connection and one storage connection, so the count rises by
		// exactly 2; the wait covers their asynchronous setup.
		await(() -> fastDfs.openConnections() == before + 2, "tracker and storage connections");
		assertEquals(before + 2, fastDfs.openConnections());
		other.destroy();
		// destroy must close both connections, bringing the count back to the baseline.
		await(() -> fastDfs.openConnections() == before, "connections closed");
		assertEquals(before, fastDfs.openConnections());
	}
}
