/*
 * Stand-in for the scaling step of com.alibaba:simpleimage, whose served jar cannot run on JDK 17
 * (it needs JAI). Decodes with javax.imageio and shrinks, keeping the aspect ratio, to fit the
 * parameter's bounds; a smaller image keeps its size.
 */
package com.alibaba.simpleimage.render;

import com.alibaba.simpleimage.SimpleImageException;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class ScaleRender {

	private final InputStream input;

	private final ScaleParameter param;

	public ScaleRender(InputStream input, ScaleParameter param) {
		this.input = input;
		this.param = param;
	}

	public BufferedImage render() throws SimpleImageException {
		BufferedImage src;
		try {
			src = ImageIO.read(input);
		} catch (IOException e) {
			throw new SimpleImageException("image read failed", e);
		}
		if (src == null) {
			throw new SimpleImageException("unsupported image", null);
		}
		double ratio = Math.min(1.0, Math.min((double) param.getMaxWidth() / src.getWidth(),
				(double) param.getMaxHeight() / src.getHeight()));
		int width = Math.max(1, (int) Math.round(src.getWidth() * ratio));
		int height = Math.max(1, (int) Math.round(src.getHeight() * ratio));
		// JPEG has no alpha channel, so the result is always plain RGB.
		BufferedImage dest = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = dest.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(src, 0, 0, width, height, null);
		g.dispose();
		return dest;
	}
}
