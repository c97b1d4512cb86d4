/*
 * Stand-in for the exception of com.alibaba:simpleimage, whose served jar cannot run on JDK 17
 * (it needs JAI).
 */
package com.alibaba.simpleimage;

public class SimpleImageException extends Exception {

	private static final long serialVersionUID = 1L;

	public SimpleImageException(String message, Throwable cause) {
		super(message, cause);
	}
}
