/*
 * Bean for an industry template; saveTable uses its id, held in DpLogicTable.templateId, to find
 * template columns and copy them into a new catalog.
 */
package com.telvorix.center.schema.model;

import java.io.Serializable;

/**
 * 行业模板
 */
public class DpLogicTableTemplate implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;	//主键
	private String code;	//模板编码
	private String name;	//模板名称

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
