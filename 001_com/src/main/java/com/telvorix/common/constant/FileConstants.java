package com.telvorix.common.constant;

/**
 * 上报文件常量
 */
public class FileConstants {

	/**
	 * 标准模板第一行（标题行）。第二行是对应的值：表编号（不带JC_）、表名称、部门编号、部门名称。
	 * 上传校验把上传文件第一行转成大写后与它比较，所以这里用大写。
	 */
	public static final String[] firstLineTmp = { "TABLECODE", "TABLENAME", "DEPARTMENTCODE", "DEPARTMENTNAME" };
}
