package com.wa.framework.dictionary.dao;

import java.util.List;
import java.util.Map;

import com.wa.framework.dao.BaseDao;

/**
 * 数据字典Dao
 */
public interface SysDictionaryDao extends BaseDao {

	/**
	 * 按字典组取字典项（DICT_KEY、DICT_VALUE），按顺序
	 */
	List<Map<String, Object>> getDicByGroupKey(String groupKey);
}
