/*
 * Checked exception carrying a message and a cause, raised when given bytes are not an image.
 */
package com.alvivio.component.exception;

/**
 * 未知的图片类型
 */
public class UnknowImageTypeException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnknowImageTypeException(String message, Throwable cause) {
		super(message, cause);
	}
}
