/*
 * Trace action constants whose keys repeat their names, with a static lookup from key to constant.
 */
package com.telvorix.common.enmu;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * 信用追溯的动作，存入追溯索引的 item 字段，页面直接显示，所以key就是名称
 */
public enum DataTraceItemEnum {

	数据采集入库("数据采集入库"),
	业务数据入库("业务数据入库"),
	业务数据删除("业务数据删除"),
	数据周期结束("数据周期结束")
	;

	private String key;

	private DataTraceItemEnum(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	private static final Map<String, DataTraceItemEnum> lookup = new HashMap<String, DataTraceItemEnum>();
	static {
		for (DataTraceItemEnum s : EnumSet.allOf(DataTraceItemEnum.class))
			lookup.put(s.getKey(), s);
	}

	/**
	 * 按key查找，没有对应的返回null
	 */
	public static DataTraceItemEnum getByKey(String value) {
		// Because each key equals its name, this works like valueOf, except that an unknown or
		// null key yields null instead of an exception.
		return lookup.get(value);
	}

	/**
	 * 获取对应的key值
	 */
	public String key() {
		return this.key;
	}

}
