/*
 * Connects DataTables server-side paging to the framework's page objects: the request's draw,
 * start and length become a page request, and a page result goes back as JSON with draw echoed and
 * the record counts and rows filled in.
 */
package com.wa.framework.utils;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.math.NumberUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.wa.framework.Page;
import com.wa.framework.Pageable;
import com.wa.framework.SimplePage;
import com.wa.framework.common.DTBean.DTRequestParamsBean;

/**
 * DataTables 服务端分页
 */
public class PageUtils {

	public static final String DEFAULT_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

	public static DTRequestParamsBean getDTParams(HttpServletRequest request) {
		DTRequestParamsBean bean = new DTRequestParamsBean();
		bean.setDraw(request.getParameter("draw"));
		bean.setPage(buildPage(request));
		return bean;
	}

	/**
	 * 由 start、length 得到从1开始的页码
	 */
	public static Page buildPage(HttpServletRequest request) {
		// A missing or non-numeric start or length falls back to 0 and 10.
		int start = NumberUtils.toInt(request.getParameter("start"), 0);
		int length = NumberUtils.toInt(request.getParameter("length"), 10);
		// The page number is start / length + 1, so start 20 with length 10 gives page 3, and
		// start 25 also gives page 3 because of integer division; a length of 0 or less gives page
		// 1.
		return new SimplePage(length > 0 ? start / length + 1 : 1, length);
	}

	public static String buildDTData(Pageable<?> pageable, HttpServletRequest request) {
		return buildDTData(pageable, request, DEFAULT_DATE_PATTERN);
	}

	public static String buildDTData(Pageable<?> pageable, HttpServletRequest request, String datePattern) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("draw", NumberUtils.toInt(request.getParameter("draw"), 0));
		map.put("recordsTotal", pageable.getTotalRecords());
		// recordsFiltered repeats recordsTotal, so the grid never shows a separate filtered count.
		map.put("recordsFiltered", pageable.getTotalRecords());
		map.put("data", pageable.getList());
		return JSON.toJSONStringWithDateFormat(map, datePattern, SerializerFeature.DisableCircularReferenceDetect);
	}

	public static String toJSONString(Object o) {
		return JSON.toJSONStringWithDateFormat(o, DEFAULT_DATE_PATTERN, SerializerFeature.DisableCircularReferenceDetect);
	}
}
