/*
 * Unchecked exception for an invalid or expired license, so callers need not declare it.
 */
package com.wa.framework.exception;

/**
 * 许可无效或过期
 */
public class LicenseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public LicenseException() {
		super();
	}

	public LicenseException(String message) {
		super(message);
	}
}
