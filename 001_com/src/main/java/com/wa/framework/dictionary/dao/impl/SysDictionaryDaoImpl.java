/*
 * Reads the entries of one dictionary group. It joins entries to groups by group id, keeps the
 * rows whose group key matches, and orders them by entry order.
 */
package com.wa.framework.dictionary.dao.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

import com.wa.framework.dao.BaseDaoImpl;
import com.wa.framework.dictionary.dao.SysDictionaryDao;

@Repository("dictionaryDao")
public class SysDictionaryDaoImpl extends BaseDaoImpl implements SysDictionaryDao {

	public List<Map<String, Object>> getDicByGroupKey(String groupKey) {
		// The WHERE tests a column of the joined group, so entries with no matching group drop
		// out. Each row map holds DICT_KEY and DICT_VALUE.
		String sql = "SELECT D.DICT_KEY, D.DICT_VALUE FROM SYS_DICTIONARY D LEFT JOIN SYS_DICTIONARY_GROUP G ON D.GROUP_ID = G.ID "
				+ "WHERE G.GROUP_KEY = :groupKey ORDER BY D.DICT_ORDER";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("groupKey", groupKey);
		return findBySql(sql, params);
	}
}
