/*
 * Bean linking a catalog, by its code rather than its id, to the name of a business table; it has
 * only get/set accessors.
 */
package com.telvorix.center.schema.model;

import java.io.Serializable;

/**
 * 数据目录与业务表对应关系
 */
public class DpYsywRelation implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;	//主键
	private String tableCode;	//目录编码
	private String ywTableName;	//业务表名

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTableCode() {
		return tableCode;
	}

	public void setTableCode(String tableCode) {
		this.tableCode = tableCode;
	}

	public String getYwTableName() {
		return ywTableName;
	}

	public void setYwTableName(String ywTableName) {
		this.ywTableName = ywTableName;
	}
}
