/*
 * Ordered list of equality conditions built by chaining, as in addEq("a", 1).addEq("b", 2).
 * getConditions returns the live list, and adding the same property twice keeps both entries.
 */
package com.wa.framework;

import java.util.ArrayList;
import java.util.List;

/**
 * 多个查询条件（并且）
 */
public class QueryConditions {

	private List<QueryCondition> conditions = new ArrayList<QueryCondition>();

	public QueryConditions addEq(String propertyName, Object value) {
		conditions.add(QueryCondition.eq(propertyName, value));
		return this;
	}

	public List<QueryCondition> getConditions() {
		return conditions;
	}
}
