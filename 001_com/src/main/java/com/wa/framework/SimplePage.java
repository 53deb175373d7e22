/*
 * Mutable Page that starts at page 1 with 10 rows. The two-argument constructor stores both values
 * as given, null included.
 */
package com.wa.framework;

public class SimplePage implements Page {

	private Integer currentPage = 1;

	private Integer pageSize = 10;

	public SimplePage() {
	}

	public SimplePage(Integer currentPage, Integer pageSize) {
		this.currentPage = currentPage;
		this.pageSize = pageSize;
	}

	public Integer getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(Integer currentPage) {
		this.currentPage = currentPage;
	}

	public Integer getPageSize() {
		return pageSize;
	}

	public void setPageSize(Integer pageSize) {
		this.pageSize = pageSize;
	}
}
