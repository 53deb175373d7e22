/*
 * Serializable record of one interface call: who called which service from where, the raw request
 * body, the returned code and message, whether it succeeded, when, and for which task.
 */
package com.telvorix.gov.webservice.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 接口调用日志
 */
public class WebserviceLog implements Serializable {

	/**
	 * Fixed so that recompiling the class keeps serialized instances readable while the fields
	 * stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String id;	//主键
	private String errorCode;	//返回码
	private String errorMsg;	//返回信息
	private String url;	//服务名
	private String ip;	//调用方IP
	private String username;	//用户
	private String jsonBody;	//请求报文
	/**
	 * Held as text, so checks compare the strings "0" and "1", not numbers.
	 */
	private String logType;	//0-成功，1-失败
	/**
	 * The getter returns the stored Date object itself.
	 */
	private Date requestTime;	//请求时间
	private String taskCode;	//任务编号

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getJsonBody() {
		return jsonBody;
	}

	public void setJsonBody(String jsonBody) {
		this.jsonBody = jsonBody;
	}

	public String getLogType() {
		return logType;
	}

	public void setLogType(String logType) {
		this.logType = logType;
	}

	public Date getRequestTime() {
		return requestTime;
	}

	public void setRequestTime(Date requestTime) {
		this.requestTime = requestTime;
	}

	public String getTaskCode() {
		return taskCode;
	}

	public void setTaskCode(String taskCode) {
		this.taskCode = taskCode;
	}
}
