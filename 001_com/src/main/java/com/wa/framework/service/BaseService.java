/*
 * Exposes generic BaseDao operations as the Spring bean baseService. Each method passes its call
 * straight to the injected DAO with no added logic.
 */
package com.wa.framework.service;

import java.io.Serializable;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.wa.framework.QueryCondition;
import com.wa.framework.QueryConditions;
import com.wa.framework.dao.BaseDao;

/**
 * 通用Service
 */
@Service("baseService")
public class BaseService {

	/**
	 * Several beans implement BaseDao, so Spring resolves this field by its name to the bean named
	 * baseDao. The field is protected so subclasses can make their own DAO calls.
	 */
	@Autowired
	protected BaseDao baseDao;

	public void add(Object entity) {
		baseDao.save(entity);
	}

	public <T> T findById(Class<T> clazz, Serializable id) {
		return baseDao.get(clazz, id);
	}

	public <T> List<T> findAll(Class<T> clazz) {
		return baseDao.getAll(clazz);
	}

	public <T> List<T> find(Class<T> clazz, QueryCondition... conditions) {
		return baseDao.find(clazz, conditions);
	}

	public <T> T unique(Class<T> clazz, QueryCondition... conditions) {
		return baseDao.unique(clazz, conditions);
	}

	public <T> T unique(Class<T> clazz, QueryConditions conditions) {
		return baseDao.unique(clazz, conditions);
	}
}
