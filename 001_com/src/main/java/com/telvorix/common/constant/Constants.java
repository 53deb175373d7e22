package com.telvorix.common.constant;

/**
 * 系统常量
 */
public class Constants {

	/**
	 * 接口上报时记录的操作用户（与错误表 CREATE_USER 的默认值一致）
	 */
	public static final String ADMIN = "admin";
}
