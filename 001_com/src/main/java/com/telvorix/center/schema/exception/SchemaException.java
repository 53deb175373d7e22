/*
 * Unchecked, so service methods throw it without declaring it in their signatures.
 */
package com.telvorix.center.schema.exception;

/**
 * 资源目录操作不允许时抛出，消息直接显示给用户
 */
public class SchemaException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SchemaException(String message) {
		super(message);
	}
}
