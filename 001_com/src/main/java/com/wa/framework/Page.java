/*
 * Paging request read by queries; only the page size can be changed through it.
 */
package com.wa.framework;

/**
 * 分页请求：当前页（从1开始）与每页条数，每页条数小于等于0表示不分页
 */
public interface Page {

	Integer getCurrentPage();

	Integer getPageSize();

	void setPageSize(Integer pageSize);
}
