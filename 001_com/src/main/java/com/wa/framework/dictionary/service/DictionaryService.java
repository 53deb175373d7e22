/*
 * Returns the key/value entries of one dictionary group, in the order the DAO gives.
 */
package com.wa.framework.dictionary.service;

import java.util.List;

import com.wa.framework.dictionary.vo.SysDictionaryVo;

/**
 * 数据字典Service
 */
public interface DictionaryService {

	List<SysDictionaryVo> queryByGroupKey(String groupKey);
}
