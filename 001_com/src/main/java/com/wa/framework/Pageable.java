/*
 * Result of a paged query: the rows plus the current page, page size, page count and total record
 * count. addData takes more rows.
 */
package com.wa.framework;

import java.util.List;

/**
 * 分页结果
 */
public interface Pageable<T> {

	List<T> getList();

	void addData(List<T> data);

	Integer getCurrentPage();

	void setCurrentPage(Integer currentPage);

	Integer getPageSize();

	void setPageSize(Integer pageSize);

	Integer getTotalPages();

	void setTotalPages(Integer totalPages);

	Integer getTotalRecords();

	void setTotalRecords(Integer totalRecords);
}
