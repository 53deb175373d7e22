/*
 * Shared service contract for sequence values, the current user's department check, and lookup of
 * users and departments by ID.
 */
package com.telvorix.common.service;

import javax.servlet.http.HttpServletRequest;

import com.wa.framework.user.model.SysDepartment;
import com.wa.framework.user.model.SysUser;

/**
 * 公共Service
 */
public interface CreditCommonService {

	/**
	 * 取序列的下一个值
	 */
	String getSequenceNextValue(String sequenceName);

	/**
	 * 当前用户的部门放入请求属性 deptId，是否中心部门放入 isCenterDept
	 */
	void checkDept(HttpServletRequest request);

	/**
	 * The shown implementation returns null for a null ID.
	 */
	SysUser findUserById(String userId);

	SysDepartment findDeptById(String deptId);
}
