/*
 * Holds a file's location, its task, target table and department, its parse status, times and
 * counts, and the hosts that stored and parsed it. Each private field has a getter that returns it
 * as held and a setter that assigns it, with no validation, defaults or copying of Date objects.
 */
package com.telvorix.common.dataReport.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 待解析的疑问数据文件
 */
public class QrtzErrorFileParse implements Serializable {

	/**
	 * Stays 1 across field changes; serialized objects carry this value and deserialization fails
	 * when it differs from the loaded class.
	 */
	private static final long serialVersionUID = 1L;

	private String id;	//主键
	private String taskCode;	//任务编号
	private String taskName;	//任务名称
	private String filePath;	//文件路径
	private String fileName;	//文件名
	private String tableCode;	//目录编码
	private String deptCode;	//部门编码
	private String deptName;	//部门名称
	private String loginTableId;	//数据目录id
	/**
	 * Kept as one joined string, e.g. two codes give "A,B"; splitting and order are left to the
	 * code that reads it.
	 */
	private String tableColumnCode;	//字段编码，逗号分隔
	private Date createTime;	//创建时间
	private String createUser;	//创建人
	/**
	 * Boxed, so it starts null; unboxing an unset status to int throws NullPointerException.
	 */
	private Integer status;	//状态(FileParseStatsEnmu)
	private Date parseTimeStart;	//解析开始时间
	private Date parseTimeEnd;	//解析结束时间
	/**
	 * Both counts start null rather than 0 until a setter assigns them.
	 */
	private Integer parseCntSuccess;	//解析成功条数
	private Integer parseCntFail;	//解析失败条数
	private String fileStorageHostName;	//文件存储主机名
	private String fileStorageHostAddress;	//文件存储主机地址
	private String fileParseHostName;	//解析主机名
	private String fileParseHostAddress;	//解析主机地址

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTaskCode() {
		return taskCode;
	}

	public void setTaskCode(String taskCode) {
		this.taskCode = taskCode;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getTableCode() {
		return tableCode;
	}

	public void setTableCode(String tableCode) {
		this.tableCode = tableCode;
	}

	public String getDeptCode() {
		return deptCode;
	}

	public void setDeptCode(String deptCode) {
		this.deptCode = deptCode;
	}

	public String getDeptName() {
		return deptName;
	}

	public void setDeptName(String deptName) {
		this.deptName = deptName;
	}

	public String getLoginTableId() {
		return loginTableId;
	}

	public void setLoginTableId(String loginTableId) {
		this.loginTableId = loginTableId;
	}

	public String getTableColumnCode() {
		return tableColumnCode;
	}

	public void setTableColumnCode(String tableColumnCode) {
		this.tableColumnCode = tableColumnCode;
	}

	/**
	 * Returns the stored Date itself, so changing it through the returned reference changes this
	 * object's time.
	 */
	public Date getCreateTime() {
		return createTime;
	}

	/**
	 * Keeps the caller's Date instance; later changes to that instance show here as well.
	 */
	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getCreateUser() {
		return createUser;
	}

	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}

	public Integer getStatus() {
		return status;
	}

	/**
	 * Any Integer is stored; nothing checks it against the status values.
	 */
	public void setStatus(Integer status) {
		this.status = status;
	}

	public Date getParseTimeStart() {
		return parseTimeStart;
	}

	/**
	 * The same shared-reference behavior as createTime applies to parseTimeStart and parseTimeEnd.
	 */
	public void setParseTimeStart(Date parseTimeStart) {
		this.parseTimeStart = parseTimeStart;
	}

	public Date getParseTimeEnd() {
		return parseTimeEnd;
	}

	public void setParseTimeEnd(Date parseTimeEnd) {
		this.parseTimeEnd = parseTimeEnd;
	}

	public Integer getParseCntSuccess() {
		return parseCntSuccess;
	}

	/**
	 * Accepts null as well as any negative value; no range is enforced.
	 */
	public void setParseCntSuccess(Integer parseCntSuccess) {
		this.parseCntSuccess = parseCntSuccess;
	}

	public Integer getParseCntFail() {
		return parseCntFail;
	}

	public void setParseCntFail(Integer parseCntFail) {
		this.parseCntFail = parseCntFail;
	}

	public String getFileStorageHostName() {
		return fileStorageHostName;
	}

	public void setFileStorageHostName(String fileStorageHostName) {
		this.fileStorageHostName = fileStorageHostName;
	}

	public String getFileStorageHostAddress() {
		return fileStorageHostAddress;
	}

	public void setFileStorageHostAddress(String fileStorageHostAddress) {
		this.fileStorageHostAddress = fileStorageHostAddress;
	}

	public String getFileParseHostName() {
		return fileParseHostName;
	}

	public void setFileParseHostName(String fileParseHostName) {
		this.fileParseHostName = fileParseHostName;
	}

	public String getFileParseHostAddress() {
		return fileParseHostAddress;
	}

	/**
	 * Like the other setters, it neither trims nor checks the address format.
	 */
	public void setFileParseHostAddress(String fileParseHostAddress) {
		this.fileParseHostAddress = fileParseHostAddress;
	}
}
