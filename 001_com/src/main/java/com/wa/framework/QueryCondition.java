/*
 * One property-equals-value pair. The constructor is private and there are no setters, so eq is
 * the only way to make one and it cannot change afterwards.
 */
package com.wa.framework;

/**
 * 查询条件：实体属性等于某值
 */
public class QueryCondition {

	private String propertyName;

	private Object value;

	private QueryCondition(String propertyName, Object value) {
		this.propertyName = propertyName;
		this.value = value;
	}

	public static QueryCondition eq(String propertyName, Object value) {
		return new QueryCondition(propertyName, value);
	}

	public String getPropertyName() {
		return propertyName;
	}

	public Object getValue() {
		return value;
	}
}
