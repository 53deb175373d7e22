/*
 * Serializable department record holding an id, a code and a name.
 */
package com.wa.framework.user.model;

import java.io.Serializable;

/**
 * 部门
 */
public class SysDepartment implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Property name for building conditions on the department name; it must stay equal to the
	 * field name.
	 */
	public static final String PROP_DEPARTMENT_NAME = "departmentName";

	private String id;	//主键
	private String code;	//部门编码
	private String departmentName;	//部门名称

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

	public String getDepartmentName() {
		return departmentName;
	}

	public void setDepartmentName(String departmentName) {
		this.departmentName = departmentName;
	}
}
