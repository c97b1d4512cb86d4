/*
 * Tests FastDfsClient.processImg, which writes the given bytes under the temp folder at the given
 * relative path. With compression on, the file is scaled to fit 1024 x 1024 and re-encoded as
 * JPEG. With compression off, the bytes are copied unchanged. A path that climbs out of the temp
 * folder is rejected with an IOException.
 */
package com.alvivio.component.distributed.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.alvivio.component.TestSupport;

public class ProcessImgTest {

	@Test
	public void compressScalesToJpegAndPlainCopyKeepsBytes() throws Exception {
		byte[] png = TestSupport.image(2000, 1500, "png");
		// 2000 x 1500 scales by min(1024/2000, 1024/1500) = 0.512, giving 1024 x 768.
		File scaled = FastDfsClient.processImg("process-img/big.png", png, true);
		BufferedImage read = ImageIO.read(scaled);
		assertEquals(1024, read.getWidth());
		assertEquals(768, read.getHeight());
		// The output is JPEG even though the input was PNG; the format is read from the file's
		// contents, not from its ".png" name.
		assertEquals("JPEG", ImageIO.getImageReaders(ImageIO.createImageInputStream(scaled)).next().getFormatName().toUpperCase());

		// A leading slash is accepted and still resolves inside the temp folder.
		File copy = FastDfsClient.processImg("/process-img/copy.png", png, false);
		assertArrayEquals(png, Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void pathLeavingTempFolderIsRefused() throws Exception {
		try {
			// "../" would leave the temp folder, so processImg throws before it writes anything.
			FastDfsClient.processImg("../outside.jpg", new byte[] { 1 }, false);
			fail("path outside the temp folder accepted");
		} catch (IOException e) {
			assertEquals("invalid file path: ../outside.jpg", e.getMessage());
		}
	}
}
