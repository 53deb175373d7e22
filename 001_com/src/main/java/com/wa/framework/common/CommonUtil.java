/*
 * Reads the id of the logged-in user from the current Shiro subject's principal, using the
 * principal's string form as the id.
 */
package com.wa.framework.common;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;

public class CommonUtil {

	/**
	 * 当前登录用户的id
	 */
	public static String getCurrentUserId() {
		Subject subject = SecurityUtils.getSubject();
		Object principal = subject.getPrincipal();
		// Returns null when the subject has no principal, that is, when no one is logged in.
		return principal == null ? null : principal.toString();
	}
}
