/*
 * Builds a range query that includes both bounds and leaves a blank bound open.
 */
package com.wa.framework.elastic;

import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;

/**
 * 查询条件构造
 */
public class EsQueryBuilders {

	/**
	 * 范围查询，上下界都包含；界为空表示该端不限。
	 * 值为与映射格式一致的时间串，如 "yyyy-MM-dd HH:mm:ss"
	 */
	public static RangeQueryBuilder rangeQuery(String field, String from, String to) {
		RangeQueryBuilder range = QueryBuilders.rangeQuery(field);
		// Example: a blank from with a set to gives only an upper bound, matching values up to and
		// including to.
		if (StringUtils.isNotBlank(from)) {
			range.gte(from);
		}
		if (StringUtils.isNotBlank(to)) {
			range.lte(to);
		}
		return range;
	}
}
