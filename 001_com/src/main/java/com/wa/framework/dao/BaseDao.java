/*
 * Declares generic entity persistence: save, update, delete, lookup by id, loading every row of a
 * class, and equality-filtered finds that return a list or one result. The QueryConditions forms
 * take the same conditions as a collection.
 */
package com.wa.framework.dao;

import java.io.Serializable;
import java.util.List;

import com.wa.framework.QueryCondition;
import com.wa.framework.QueryConditions;

/**
 * 通用Dao
 */
public interface BaseDao {

	void save(Object entity);

	void update(Object entity);

	void delete(Object entity);

	<T> T get(Class<T> clazz, Serializable id);

	<T> List<T> getAll(Class<T> clazz);

	<T> List<T> find(Class<T> clazz, QueryCondition... conditions);

	<T> List<T> find(Class<T> clazz, QueryConditions conditions);

	<T> T unique(Class<T> clazz, QueryCondition... conditions);

	<T> T unique(Class<T> clazz, QueryConditions conditions);
}
