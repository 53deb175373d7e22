/*
 * Carrier for one step in a single record's trace history: the field values at that step, when the
 * step was inserted, and its action and business type.
 */
package com.telvorix.common.dataTrace.vo;

import java.util.Map;

/**
 * 单条数据追溯中的一个节点
 */
public class RecordTraceVo {

	private Map<String, Object> content; //字段值
	private String insertTime; //时间 yyyy-MM-dd HH:mm:ss
	/**
	 * Holds the action as display text, like DataTraceVo.item.
	 */
	private String item; //动作
	private String itemType; //业务类型

	public Map<String, Object> getContent() {
		return content;
	}

	public void setContent(Map<String, Object> content) {
		this.content = content;
	}

	public String getInsertTime() {
		return insertTime;
	}

	public void setInsertTime(String insertTime) {
		this.insertTime = insertTime;
	}

	public String getItem() {
		return item;
	}

	public void setItem(String item) {
		this.item = item;
	}

	public String getItemType() {
		return itemType;
	}

	public void setItemType(String itemType) {
		this.itemType = itemType;
	}

}
