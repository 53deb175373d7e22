/*
 * Bean for one catalog's configuration within one report version, parent of that version's column
 * configurations and department grants. addTableConfig copies the catalog id, date-check flag and
 * both date column codes into a fresh instance, and saveBbFieldList overwrites the date settings
 * before rebuilding the column configurations.
 */
package com.telvorix.center.schema.model;

import java.io.Serializable;

/**
 * 版本-数据目录配置
 */
public class DpTableVersionConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;	//主键
	private String logicTableId;	//数据目录
	private String tableVersionId;	//版本
	private String isCheckDate;	//是否校验起止日期(1-是)
	private String beginDateCode;	//开始日期字段
	private String endDateCode;	//结束日期字段

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLogicTableId() {
		return logicTableId;
	}

	public void setLogicTableId(String logicTableId) {
		this.logicTableId = logicTableId;
	}

	public String getTableVersionId() {
		return tableVersionId;
	}

	public void setTableVersionId(String tableVersionId) {
		this.tableVersionId = tableVersionId;
	}

	public String getIsCheckDate() {
		return isCheckDate;
	}

	public void setIsCheckDate(String isCheckDate) {
		this.isCheckDate = isCheckDate;
	}

	public String getBeginDateCode() {
		return beginDateCode;
	}

	public void setBeginDateCode(String beginDateCode) {
		this.beginDateCode = beginDateCode;
	}

	public String getEndDateCode() {
		return endDateCode;
	}

	public void setEndDateCode(String endDateCode) {
		this.endDateCode = endDateCode;
	}
}
