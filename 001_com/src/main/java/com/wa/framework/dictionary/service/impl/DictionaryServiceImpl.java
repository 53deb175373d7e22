/*
 * Turns the DAO's row maps for a dictionary group into value objects and keeps the DAO's order.
 */
package com.wa.framework.dictionary.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import com.wa.framework.dictionary.dao.SysDictionaryDao;
import com.wa.framework.dictionary.service.DictionaryService;
import com.wa.framework.dictionary.vo.SysDictionaryVo;

@Service("dictionaryService")
public class DictionaryServiceImpl implements DictionaryService {

	@Autowired
	@Qualifier("dictionaryDao")
	private SysDictionaryDao dictionaryDao;

	public List<SysDictionaryVo> queryByGroupKey(String groupKey) {
		List<SysDictionaryVo> list = new ArrayList<SysDictionaryVo>();
		for (Map<String, Object> m : dictionaryDao.getDicByGroupKey(groupKey)) {
			SysDictionaryVo vo = new SysDictionaryVo();
			// MapUtils.getString returns null for a missing key and the string form of any
			// non-string value. The keys must match the column names the query returns.
			vo.setDictKey(MapUtils.getString(m, "DICT_KEY"));
			vo.setDictValue(MapUtils.getString(m, "DICT_VALUE"));
			list.add(vo);
		}
		// Always a new list, so an empty group gives an empty list, not null.
		return list;
	}
}
