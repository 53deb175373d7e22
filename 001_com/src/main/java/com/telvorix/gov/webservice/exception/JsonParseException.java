/*
 * Checked exception with no message or cause, so callers must catch or declare it.
 */
package com.telvorix.gov.webservice.exception;

/**
 * 接口请求json解析失败
 */
public class JsonParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public JsonParseException() {
		super();
	}
}
