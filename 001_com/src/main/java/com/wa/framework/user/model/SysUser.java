/*
 * Serializable user record with a login name, a real name and the id of the user's department.
 */
package com.wa.framework.user.model;

import java.io.Serializable;

/**
 * 用户
 */
public class SysUser implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;	//主键
	private String username;	//登录名
	private String realName;	//姓名
	/**
	 * Holds the department as an id string, not as a SysDepartment reference.
	 */
	private String departmentId;	//所属部门

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getDepartmentId() {
		return departmentId;
	}

	public void setDepartmentId(String departmentId) {
		this.departmentId = departmentId;
	}
}
