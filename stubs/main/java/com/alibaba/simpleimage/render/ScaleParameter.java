/*
 * Stand-in for the scale settings of com.alibaba:simpleimage, whose served jar cannot run on
 * JDK 17 (it needs JAI). The default bounds an image to 1024 x 1024.
 */
package com.alibaba.simpleimage.render;

public class ScaleParameter {

	private final int maxWidth = 1024;

	private final int maxHeight = 1024;

	public int getMaxWidth() {
		return maxWidth;
	}

	public int getMaxHeight() {
		return maxHeight;
	}
}
