/*
 * Tests FileMetadataExtractorUtil: image detection on raw bytes, conversion of a
 * degree-minute-second string to decimal degrees, and the printed report for a JPEG test resource
 * carrying size, capture time and GPS tags. The report is printed rather than returned, so the
 * test captures standard output to check it.
 */
package com.alvivio.component.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alvivio.component.TestSupport;
import com.alvivio.component.exception.UnknowImageTypeException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class FileMetadataExtractorUtilTest {

	@Test
	public void checkIsPicTakesImagesAndRefusesText() throws Exception {
		// A generated 4 x 3 PNG counts as an image.
		assertTrue(FileMetadataExtractorUtil.checkIsPic(TestSupport.image(4, 3, "png")));
		try {
			// Non-image bytes throw, not return false; the message is checked below.
			FileMetadataExtractorUtil.checkIsPic("plain text".getBytes(StandardCharsets.UTF_8));
			fail("text accepted as an image");
		} catch (UnknowImageTypeException e) {
			assertEquals("不是正确的图片类型", e.getMessage());
		}
	}

	@Test
	public void pointToLatlongGivesDecimalDegrees() {
		// 30 + 15/60 + 36/3600 = 30 + 0.25 + 0.01 = 30.26.
		assertEquals("30.26", FileMetadataExtractorUtil.pointToLatlong("30° 15' 36\""));
	}

	@Test
	public void testExtractorPrintsSizeDateAndPosition() throws Exception {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		PrintStream err = System.err;
		// Both streams are captured, so the check does not depend on which one the report is
		// printed to.
		PrintStream capture = new PrintStream(printed, true, "UTF-8");
		System.setOut(capture);
		System.setErr(capture);
		try {
			// The resource is turned into a file-system path because testExtractor takes a path
			// string.
			FileMetadataExtractorUtil.testExtractor(new File(getClass().getResource("/gps.jpg").toURI()).getPath());
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		String text = printed.toString("UTF-8");
		assertTrue(text, text.contains("图片高度: 6 pixels"));
		assertTrue(text, text.contains("图片宽度: 8 pixels"));
		assertTrue(text, text.contains("拍摄时间: 2018:05:24 10:30:00"));
		assertTrue(text, text.contains("纬度(度分秒格式) : 30.26"));
		assertTrue(text, text.contains("经度(度分秒格式): 120.155"));
	}
}
