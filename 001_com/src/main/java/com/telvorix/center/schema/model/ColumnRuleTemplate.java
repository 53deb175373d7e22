/*
 * Plain bean pairing a template column id with a rule id; one instance holds one pairing, so a
 * column with several rules needs several instances.
 */
package com.telvorix.center.schema.model;

import java.io.Serializable;

/**
 * 模板字段校验规则
 */
public class ColumnRuleTemplate implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;	//主键
	private String columnId;	//模板字段
	private String ruleId;	//规则

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getColumnId() {
		return columnId;
	}

	public void setColumnId(String columnId) {
		this.columnId = columnId;
	}

	public String getRuleId() {
		return ruleId;
	}

	public void setRuleId(String ruleId) {
		this.ruleId = ruleId;
	}
}
