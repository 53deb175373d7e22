/*
 * Serializable bean for a validation rule: a regular expression or other check chosen by ruleType,
 * the message shown when a value fails, an optional default value, and creation and update audit
 * fields. It has no behavior beyond get/set access, and getAllRuleList in SchemaServiceImpl
 * returns lists of it.
 */
package com.telvorix.center.rule.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 校验规则
 */
public class Rule implements Serializable {

	/**
	 * Fixed serial version; changing it makes previously serialized Rule objects fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private String id;	//主键
	private String ruleName;	//规则名称
	private String pattern;	//正则表达式
	private String msg;	//校验不通过的提示
	/**
	 * Starts as "0", so a Rule built without calling setRuleType is a regular-expression rule.
	 */
	private String ruleType = "0";	//规则类型(0-正则，2-默认值，3-日期不晚于今天，5-身份证)，规则页面维护的为正则规则
	private String defaultValue;	//默认值
	/**
	 * Primitive int, so an unset value reads as 0, which is not the edit value 1.
	 */
	private int type;	//1-编辑，否则新增(不入库)
	private String createId;
	private Date createTime;
	private String updateId;
	private Date updateTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getRuleName() {
		return ruleName;
	}

	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getRuleType() {
		return ruleType;
	}

	public void setRuleType(String ruleType) {
		this.ruleType = ruleType;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getCreateId() {
		return createId;
	}

	public void setCreateId(String createId) {
		this.createId = createId;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getUpdateId() {
		return updateId;
	}

	public void setUpdateId(String updateId) {
		this.updateId = updateId;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}
}
