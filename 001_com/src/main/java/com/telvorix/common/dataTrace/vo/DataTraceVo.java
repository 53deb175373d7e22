/*
 * Carrier of one credit-trace entry. Callers fill it before DataTraceDaoImpl.saveDataTrace writes
 * it. DataTraceDaoImpl.getDataTrace reads the ID from it and overwrites the other fields with the
 * newest indexed entry for that ID.
 */
package com.telvorix.common.dataTrace.vo;

import java.util.Map;

/**
 * 写入信用追溯索引的一条记录
 */
public class DataTraceVo {

	private String id; //主键ID
	/**
	 * Held by reference, so the map passed in or read from the index is the same one later code
	 * sees and changes.
	 */
	private Map<String, Object> content; //收集到的字段值
	private String taskCode; //任务编码
	private String tableName; //业务表名
	private String creditSubjectId; //信用主体ID
	/**
	 * DataTraceItemEnum keys equal the constant names, so the stored text is also the display
	 * text.
	 */
	private String item; //动作，DataTraceItemEnum的key
	private String itemType; //业务类型，DataTraceItemTypeEnum的key
	private String serviceNo; //信用服务

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Map<String, Object> getContent() {
		return content;
	}

	public void setContent(Map<String, Object> content) {
		this.content = content;
	}

	public String getTaskCode() {
		return taskCode;
	}

	public void setTaskCode(String taskCode) {
		this.taskCode = taskCode;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getCreditSubjectId() {
		return creditSubjectId;
	}

	public void setCreditSubjectId(String creditSubjectId) {
		this.creditSubjectId = creditSubjectId;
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

	public String getServiceNo() {
		return serviceNo;
	}

	public void setServiceNo(String serviceNo) {
		this.serviceNo = serviceNo;
	}

}
