/*
 * Bean for a shared indicator definition. saveCommonField trims and upper-cases the code, numbers
 * a new indicator after the existing ones when fieldSort is null, and on a code change removes the
 * link from catalog columns that referenced it; fieldSort sets the order after drag-and-drop.
 */
package com.telvorix.center.schema.model;

import java.io.Serializable;

/**
 * 公共指标
 */
public class DpLogicCommonColumn implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;	//主键
	private String code;	//指标编码
	private String name;	//指标名称
	private String type;	//字段类型
	private Integer len;	//字段长度
	private Integer fieldSort;	//排序号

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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Integer getLen() {
		return len;
	}

	public void setLen(Integer len) {
		this.len = len;
	}

	public Integer getFieldSort() {
		return fieldSort;
	}

	public void setFieldSort(Integer fieldSort) {
		this.fieldSort = fieldSort;
	}
}
