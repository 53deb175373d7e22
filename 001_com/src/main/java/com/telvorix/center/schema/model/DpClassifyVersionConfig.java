/*
 * Bean pairing a data classification with a report version by id. SchemaServiceImpl creates these
 * when a version is added, updated or copied, skipping blank and repeated classification ids.
 */
package com.telvorix.center.schema.model;

import java.io.Serializable;

/**
 * 版本-数据分类配置
 */
public class DpClassifyVersionConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;	//主键
	private String logicClassifyId;	//数据分类
	private String tableVersionId;	//版本

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLogicClassifyId() {
		return logicClassifyId;
	}

	public void setLogicClassifyId(String logicClassifyId) {
		this.logicClassifyId = logicClassifyId;
	}

	public String getTableVersionId() {
		return tableVersionId;
	}

	public void setTableVersionId(String tableVersionId) {
		this.tableVersionId = tableVersionId;
	}
}
