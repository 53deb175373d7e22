/*
 * Wraps one loaded Properties and returns values with surrounding whitespace trimmed, or null when
 * the key is absent.
 */
package com.telvorix.center.schema.util;

import java.util.Properties;

/**
 * 一个已加载的属性文件
 */
public class PropertiesHelper {

	private final Properties props;

	public PropertiesHelper(Properties props) {
		this.props = props;
	}

	/**
	 * 取值，没有该键时返回null
	 */
	public String getValue(String key) {
		String value = props.getProperty(key);
		return value == null ? null : value.trim();
	}
}
