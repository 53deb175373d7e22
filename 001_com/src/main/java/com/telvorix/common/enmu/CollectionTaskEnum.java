/*
 * Collection-task constants, each with a string key, plus a static map from key back to constant.
 */
package com.telvorix.common.enmu;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * 采集任务枚举。已完成是 DP_COLLECTION_TASK.STATUS 的值（"4" 为延期，见 CollectionTaskDao.findDelayTask）；
 * 校验数据是查询字段校验规则时传的用户类型。
 */
public enum CollectionTaskEnum {

	//任务状态：已完成
	已完成("5"),
	//规则查询的用户类型
	校验数据("校验数据")
	;

	private String key;

	private CollectionTaskEnum(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	private static final Map<String, CollectionTaskEnum> lookup = new HashMap<String, CollectionTaskEnum>();
	static {
		// Runs after every constant is built, because enum constants initialize before later
		// static fields; the keys here are distinct, so each constant can be found by its key.
		for (CollectionTaskEnum s : EnumSet.allOf(CollectionTaskEnum.class))
			lookup.put(s.getKey(), s);
	}

	/**
	 * 按key查找，没有对应的返回null
	 */
	public static CollectionTaskEnum getByKey(String value) {
		return lookup.get(value);
	}

	/**
	 * 获取对应的key值
	 */
	public String key() {
		return this.key;
	}

}
