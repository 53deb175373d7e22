/*
 * Bean granting one catalog to one department in one report version, linked to that version's
 * catalog configuration. saveBbFieldList creates these from comma-separated department ids and
 * copies deptCode from the department record at that time. allocationUpdate deletes them along
 * with a removed configuration, and SchemaServiceImpl regenerates template files once per grant.
 */
package com.telvorix.center.schema.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 数据目录授权部门
 */
public class DpLogicTableDept implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * String equal to the deptId field's name, usable as a property name.
	 */
	public static final String DEPT_ID = "deptId";

	private String id;	//主键
	private String deptId;	//部门
	private String deptCode;	//部门编码
	private String logicTableId;	//数据目录
	private String versionId;	//版本
	private String versionConfigId;	//版本目录配置
	private Date createTime;	//创建时间
	private String createUser;	//创建人

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDeptId() {
		return deptId;
	}

	public void setDeptId(String deptId) {
		this.deptId = deptId;
	}

	public String getDeptCode() {
		return deptCode;
	}

	public void setDeptCode(String deptCode) {
		this.deptCode = deptCode;
	}

	public String getLogicTableId() {
		return logicTableId;
	}

	public void setLogicTableId(String logicTableId) {
		this.logicTableId = logicTableId;
	}

	public String getVersionId() {
		return versionId;
	}

	public void setVersionId(String versionId) {
		this.versionId = versionId;
	}

	public String getVersionConfigId() {
		return versionConfigId;
	}

	public void setVersionConfigId(String versionConfigId) {
		this.versionConfigId = versionConfigId;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getCreateUser() {
		return createUser;
	}

	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}
}
