/*
 * Base for controllers, giving them the injected request, BaseService and CreditCommonService plus
 * helpers that resolve the current user id, then that user's department id, then the department
 * record.
 */
package com.telvorix.common.controller;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

import com.telvorix.common.service.CreditCommonService;
import com.wa.framework.common.CommonUtil;
import com.wa.framework.service.BaseService;
import com.wa.framework.user.model.SysDepartment;
import com.wa.framework.user.model.SysUser;

/**
 * 控制器基类：当前请求、当前用户及其部门
 */
public class SuperController {

	@Autowired
	protected HttpServletRequest request;

	@Autowired
	protected BaseService baseService;

	@Autowired
	protected CreditCommonService commonService;

	protected String getUserId() {
		return CommonUtil.getCurrentUserId();
	}

	protected String getUserDeptId() {
		// A null user gives a null dept id, and getUserDept then returns null without doing a
		// department lookup.
		SysUser user = commonService.findUserById(getUserId());
		return user == null ? null : user.getDepartmentId();
	}

	protected SysDepartment getUserDept() {
		String deptId = getUserDeptId();
		return deptId == null ? null : commonService.findDeptById(deptId);
	}
}
