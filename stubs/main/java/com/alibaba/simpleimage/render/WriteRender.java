/*
 * Stand-in for the writing step of com.alibaba:simpleimage, whose served jar cannot run on JDK 17
 * (it needs JAI). Writes the rendered image to the stream as JPEG with javax.imageio.
 */
package com.alibaba.simpleimage.render;

import com.alibaba.simpleimage.SimpleImageException;

import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class WriteRender {

	private final ScaleRender render;

	private final OutputStream output;

	public WriteRender(ScaleRender render, OutputStream output) {
		this.render = render;
		this.output = output;
	}

	public void render() throws SimpleImageException {
		try {
			if (!ImageIO.write(render.render(), "jpeg", output)) {
				throw new SimpleImageException("no JPEG writer", null);
			}
		} catch (IOException e) {
			throw new SimpleImageException("image write failed", e);
		}
	}

	/**
	 * The stream belongs to the caller, so nothing is left to release.
	 */
	public void dispose() {
	}
}
