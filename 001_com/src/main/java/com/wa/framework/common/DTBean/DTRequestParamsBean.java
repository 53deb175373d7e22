/*
 * Carries one DataTables paging request: the draw value sent by the table and the Page that says
 * which rows to fetch.
 */
package com.wa.framework.common.DTBean;

import com.wa.framework.Page;

/**
 * DataTables 分页请求参数
 */
public class DTRequestParamsBean {

	/**
	 * Kept as the raw string from the request.
	 */
	private String draw;

	private Page page;

	public String getDraw() {
		return draw;
	}

	public void setDraw(String draw) {
		this.draw = draw;
	}

	public Page getPage() {
		return page;
	}

	public void setPage(Page page) {
		this.page = page;
	}
}
