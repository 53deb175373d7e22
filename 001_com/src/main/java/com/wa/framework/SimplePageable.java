/*
 * Mutable Pageable whose counters start at 0 and whose list starts empty. Nothing ties the
 * counters to the list, so callers set every total themselves.
 */
package com.wa.framework;

import java.util.ArrayList;
import java.util.List;

public class SimplePageable<T> implements Pageable<T> {

	private List<T> list = new ArrayList<T>();

	private Integer currentPage = 0;

	private Integer pageSize = 0;

	private Integer totalPages = 0;

	private Integer totalRecords = 0;

	/**
	 * Returns the internal list itself, so changes made through it show up here.
	 */
	public List<T> getList() {
		return list;
	}

	/**
	 * Appends rather than replaces: two calls with three rows each leave six. A null argument is
	 * ignored.
	 */
	public void addData(List<T> data) {
		if (data != null) {
			list.addAll(data);
		}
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

	public Integer getTotalPages() {
		return totalPages;
	}

	public void setTotalPages(Integer totalPages) {
		this.totalPages = totalPages;
	}

	public Integer getTotalRecords() {
		return totalRecords;
	}

	public void setTotalRecords(Integer totalRecords) {
		this.totalRecords = totalRecords;
	}
}
