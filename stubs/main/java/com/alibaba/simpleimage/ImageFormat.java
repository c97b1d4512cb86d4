/*
 * Stand-in for the image format type of com.alibaba:simpleimage, whose served jar cannot run on
 * JDK 17 (it needs JAI). Only the members FastDfsClient calls.
 */
package com.alibaba.simpleimage;

public enum ImageFormat {
	JPEG, BMP, GIF, PNG, TIFF, UNKNOWN;

	/**
	 * Maps a file extension, in any case, to its format; anything else is UNKNOWN.
	 */
	public static ImageFormat getImageFormat(String suffix) {
		if (suffix == null) {
			return UNKNOWN;
		}
		switch (suffix.toUpperCase()) {
		case "JPEG":
		case "JPG":
			return JPEG;
		case "BMP":
			return BMP;
		case "GIF":
			return GIF;
		case "PNG":
			return PNG;
		case "TIFF":
		case "TFF":
			return TIFF;
		default:
			return UNKNOWN;
		}
	}
}
