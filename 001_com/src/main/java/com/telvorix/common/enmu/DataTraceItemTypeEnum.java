/*
 * Trace business-type constants keyed by their own names, with a static key-to-constant lookup.
 */
package com.telvorix.common.enmu;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * 信用追溯的业务类型，存入追溯索引的 itemtype 字段
 */
public enum DataTraceItemTypeEnum {

	数据采集("数据采集"),
	数据上报("数据上报"),
	信用修复("信用修复")
	;

	private String key;

	private DataTraceItemTypeEnum(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	private static final Map<String, DataTraceItemTypeEnum> lookup = new HashMap<String, DataTraceItemTypeEnum>();
	static {
		// Fills the lookup once at class load; three constants with three distinct keys give three
		// entries, so getByKey("信用修复") returns 信用修复.
		for (DataTraceItemTypeEnum s : EnumSet.allOf(DataTraceItemTypeEnum.class))
			lookup.put(s.getKey(), s);
	}

	/**
	 * 按key查找，没有对应的返回null
	 */
	public static DataTraceItemTypeEnum getByKey(String value) {
		return lookup.get(value);
	}

	/**
	 * 获取对应的key值
	 */
	public String key() {
		return this.key;
	}

}
