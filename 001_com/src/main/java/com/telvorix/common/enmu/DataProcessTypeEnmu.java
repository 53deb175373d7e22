/*
 * Processing-type constant with its key, plus a static map for looking the constant up by key.
 */
package com.telvorix.common.enmu;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * 数据处理类型，即 DP_PROCESS_PROCEDURE_LOG.DEAL_TYPE
 */
public enum DataProcessTypeEnmu {

	//1数据上报
	数据上报("1")
	;

	private String key;

	private DataProcessTypeEnmu(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	/**
	 * Only key "1" is present. CollectionTaskServiceImpl keeps deal types "2" and "3" as its own
	 * constants, so getByKey returns null for them.
	 */
	private static final Map<String, DataProcessTypeEnmu> lookup = new HashMap<String, DataProcessTypeEnmu>();
	static {
		for (DataProcessTypeEnmu s : EnumSet.allOf(DataProcessTypeEnmu.class))
			lookup.put(s.getKey(), s);
	}

	/**
	 * 按key查找，没有对应的返回null
	 */
	public static DataProcessTypeEnmu getByKey(String value) {
		return lookup.get(value);
	}

	/**
	 * 获取对应的key值
	 */
	public String key() {
		return this.key;
	}

}
