/*
 * Adds native-SQL helpers on top of HibernateDaoSupport. createSqlQuery opens a query on the
 * current session and binds named parameters by their Java type. limit turns a Page into an offset
 * and a maximum. The find methods chain these steps and return each row as a map keyed by column
 * alias.
 */
package com.wa.framework.dao;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.SessionFactory;
import org.hibernate.transform.Transformers;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

import com.wa.framework.Page;

/**
 * 原生SQL查询支持：命名参数，结果为按列名（大写）取值的Map
 */
public class BaseDaoSupport extends HibernateDaoSupport {

	/**
	 * Autowired hook that hands the injected factory to HibernateDaoSupport; getSession depends on
	 * it.
	 */
	@Autowired
	public void setSessionFactoryBean(SessionFactory sessionFactory) {
		setSessionFactory(sessionFactory);
	}

	public List<Map<String, Object>> findBySql(String sql) {
		return findBySql(sql, (Map<String, ?>) null);
	}

	public List<Map<String, Object>> findBySql(String sql, Map<String, ?> params) {
		return findPageBySql(sql, params, null);
	}

	/**
	 * 按页取结果；page 为空或每页条数小于等于0时取全部
	 */
	@SuppressWarnings("unchecked")
	protected List<Map<String, Object>> findPageBySql(String sql, Map<String, ?> params, Page page) {
		SQLQuery query = createSqlQuery(sql, params);
		// ALIAS_TO_ENTITY_MAP makes each row a map keyed by the result column aliases.
		query.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
		limit(query, page);
		return query.list();
	}

	/**
	 * 当前页，从1开始
	 */
	protected static int currentPage(Page page) {
		// Null, zero and negative values fall back to page 1.
		return page.getCurrentPage() != null && page.getCurrentPage() > 0 ? page.getCurrentPage() : 1;
	}

	/**
	 * 按页限定查询；page 为空或每页条数小于等于0时不限定
	 */
	protected static void limit(Query query, Page page) {
		if (page != null && page.getPageSize() != null && page.getPageSize() > 0) {
			// Example: page 3 with size 20 gives an offset of 40 and at most 20 rows.
			query.setFirstResult((currentPage(page) - 1) * page.getPageSize());
			query.setMaxResults(page.getPageSize());
		}
	}

	/**
	 * 建立原生查询并绑定SQL中出现的命名参数，未出现的参数忽略
	 */
	protected SQLQuery createSqlQuery(String sql, Map<String, ?> params) {
		SQLQuery query = getSession().createSQLQuery(sql);
		bind(query, params);
		return query;
	}

	protected void bind(Query query, Map<String, ?> params) {
		if (params == null) {
			return;
		}
		// Loops over the names found in the SQL. Extra map entries are therefore ignored, and
		// names missing from the map bind as null.
		for (String name : query.getNamedParameters()) {
			Object value = params.get(name);
			if (value == null) {
				// A null needs an explicit type, so it is bound as a string-typed null.
				query.setParameter(name, null, StandardBasicTypes.STRING);
			} else if (value instanceof Collection) {
				// Collections and arrays expand into a value list, as used in IN (:name).
				query.setParameterList(name, (Collection<?>) value);
			} else if (value instanceof Object[]) {
				query.setParameterList(name, (Object[]) value);
			} else if (value instanceof Date) {
				// Dates bind as timestamps and keep their time part.
				query.setTimestamp(name, (Date) value);
			} else if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Character) {
				query.setParameter(name, value);
			} else {
				// 其他类型（如UUID）按文本绑定
				query.setString(name, value.toString());
			}
		}
	}
}
