/*
 * Mutable result holder for a submission: counts of total, succeeded and failed records, an error
 * code, message and tips, plus a list of per-record maps and an error count, all exposed through
 * getters and setters.
 */
package com.telvorix.gov.webservice.model;

import java.util.List;
import java.util.Map;

public class ResponseJson {
	private int totalSize;	//报送总条数
	private int successSize;//成功总条数
	private int failSize;//失败总条数
	private String errorCode;
	private String errorMsg;
	private String tips;
	/**
	 * Each entry is a free-form map from string to value; the field stays null until
	 * setErrorJsonList is called, so reading it earlier yields null.
	 */
	private List<Map<String,Object>> errorJsonList;
	/**
	 * Kept apart from failSize; the class holds no link between the two, so each must be set on
	 * its own.
	 */
	private int errorSize;
	public int getErrorSize() {
		return errorSize;
	}
	public void setErrorSize(int errorSize) {
		this.errorSize = errorSize;
	}
	public String getTips() {
		return tips;
	}
	public void setTips(String tips) {
		this.tips = tips;
	}
	public int getSuccessSize() {
		return successSize;
	}
	public void setSuccessSize(int successSize) {
		this.successSize = successSize;
	}
	public int getFailSize() {
		return failSize;
	}
	public void setFailSize(int failSize) {
		this.failSize = failSize;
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
	public int getTotalSize() {
		return totalSize;
	}
	public void setTotalSize(int totalSize) {
		this.totalSize = totalSize;
	}
	public List<Map<String, Object>> getErrorJsonList() {
		return errorJsonList;
	}
	public void setErrorJsonList(List<Map<String, Object>> errorJsonList) {
		this.errorJsonList = errorJsonList;
	}
}
