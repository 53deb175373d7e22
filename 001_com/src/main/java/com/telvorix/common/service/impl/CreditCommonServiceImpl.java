/*
 * Implements the shared service by delegating to CreditCommonDao. checkDept chains findUserById
 * and findDeptById and publishes the result as two request attributes.
 */
package com.telvorix.common.service.impl;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.telvorix.common.dao.CreditCommonDao;
import com.telvorix.common.service.CreditCommonService;
import com.wa.framework.common.CommonUtil;
import com.wa.framework.common.PropertyConfigurer;
import com.wa.framework.user.model.SysDepartment;
import com.wa.framework.user.model.SysUser;

@Service
public class CreditCommonServiceImpl implements CreditCommonService {

	@Autowired
	private CreditCommonDao creditCommonDao;

	public String getSequenceNextValue(String sequenceName) {
		return String.valueOf(creditCommonDao.getSequenceNextValue(sequenceName));
	}

	public void checkDept(HttpServletRequest request) {
		SysUser user = findUserById(CommonUtil.getCurrentUserId());
		// A missing user leaves deptId null and skips the department lookup, so isCenterDept ends
		// up false.
		String deptId = user == null ? null : user.getDepartmentId();
		SysDepartment dept = deptId == null ? null : findDeptById(deptId);
		request.setAttribute("deptId", deptId);
		// True only when the user's department code equals the configured center.dept.code.
		request.setAttribute("isCenterDept", dept != null && dept.getCode().equals(PropertyConfigurer.getValue("center.dept.code")));
	}

	public SysUser findUserById(String userId) {
		// A null ID returns null without querying; findDeptById has no such check.
		return userId == null ? null : creditCommonDao.get(SysUser.class, userId);
	}

	public SysDepartment findDeptById(String deptId) {
		return creditCommonDao.get(SysDepartment.class, deptId);
	}
}
