/*
 * Fetches the NamedParameterJdbcTemplate bean named "jdbcTemplate1" from the context that
 * SpringContext holds.
 */
package com.wa.framework.utils;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

import com.wa.framework.web.SpringContext;

/**
 * 数据源工具：原始库（YSK）的模板
 */
public class DataSourceUtil {

	public static NamedParameterJdbcTemplate getYSK() {
		return (NamedParameterJdbcTemplate) SpringContext.getBean("jdbcTemplate1");
	}
}
