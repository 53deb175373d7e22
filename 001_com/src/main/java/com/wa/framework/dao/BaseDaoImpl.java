/*
 * Implements the generic DAO on the current Hibernate session. Entity finds build a Criteria of
 * equality restrictions. Native SQL and HQL helpers bind parameters and page the results. Each
 * paged query runs the data query with an offset and limit, runs a separate count query, and wraps
 * the rows, the page numbers and the totals in a SimplePageable.
 */
package com.wa.framework.dao;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.criterion.Restrictions;
import org.hibernate.transform.Transformers;
import org.springframework.stereotype.Repository;

import com.wa.framework.Page;
import com.wa.framework.Pageable;
import com.wa.framework.QueryCondition;
import com.wa.framework.QueryConditions;
import com.wa.framework.SimplePageable;

/**
 * 通用Dao实现（Hibernate）
 */
@Repository("baseDao")
public class BaseDaoImpl extends BaseDaoSupport implements BaseDao {

	public void save(Object entity) {
		getSession().save(entity);
	}

	public void update(Object entity) {
		getSession().update(entity);
	}

	public void delete(Object entity) {
		getSession().delete(entity);
	}

	@SuppressWarnings("unchecked")
	public <T> T get(Class<T> clazz, Serializable id) {
		return (T) getSession().get(clazz, id);
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> getAll(Class<T> clazz) {
		return getSession().createCriteria(clazz).list();
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> find(Class<T> clazz, QueryCondition... conditions) {
		return criteria(clazz, conditions).list();
	}

	public <T> List<T> find(Class<T> clazz, QueryConditions conditions) {
		// Turns the collection into an array and delegates, so an empty collection gives an
		// unfiltered query.
		return find(clazz, conditions.getConditions().toArray(new QueryCondition[0]));
	}

	@SuppressWarnings("unchecked")
	public <T> T unique(Class<T> clazz, QueryCondition... conditions) {
		// Hibernate's uniqueResult returns null when nothing matches and throws when more than one
		// row matches.
		return (T) criteria(clazz, conditions).uniqueResult();
	}

	public <T> T unique(Class<T> clazz, QueryConditions conditions) {
		return unique(clazz, conditions.getConditions().toArray(new QueryCondition[0]));
	}

	/**
	 * Each condition adds an equality restriction, and all of them are joined with AND. With no
	 * conditions, every row of the class is returned.
	 */
	private Criteria criteria(Class<?> clazz, QueryCondition... conditions) {
		Criteria criteria = getSession().createCriteria(clazz);
		for (QueryCondition c : conditions) {
			criteria.add(Restrictions.eq(c.getPropertyName(), c.getValue()));
		}
		return criteria;
	}

	public <T> List<T> findBySql(String sql, Class<T> entity) {
		// Null params skip binding entirely.
		return findBySql(sql, null, entity);
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> findBySql(String sql, Map<String, ?> params, Class<T> entity) {
		return createSqlQuery(sql, params).addEntity(entity).list();
	}

	public long countBySql(String sql, Map<String, ?> params) {
		Object count = createSqlQuery(sql, params).uniqueResult();
		// The count SQL must return one numeric value. A null result counts as zero.
		return count == null ? 0 : ((Number) count).longValue();
	}

	public int executeUpdateSql(String sql, Map<String, ?> params) {
		return createSqlQuery(sql, params).executeUpdate();
	}

	/**
	 * Rows come back as column-to-value maps. The count query runs with the same params.
	 */
	public Pageable<Map<String, Object>> findBySqlWithPage(String sql, String countSql, Page page, Map<String, ?> params) {
		SQLQuery query = createSqlQuery(sql, params);
		query.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
		return page(query, countBySql(countSql, params), page);
	}

	public <T> Pageable<T> findBySqlWithPage(String sql, String countSql, Page page, Map<String, ?> params, Class<T> entity) {
		SQLQuery query = createSqlQuery(sql, params);
		query.addEntity(entity);
		return page(query, countBySql(countSql, params), page);
	}

	public <T> Pageable<T> findByHqlWithPage(String hql, String countHql, Page page, List<?> params) {
		Query query = getSession().createQuery(hql);
		Query countQuery = getSession().createQuery(countHql);
		// Binds positional parameters by index on both the data query and the count query, so both
		// HQL strings must use the same parameters in the same order.
		for (int i = 0; params != null && i < params.size(); i++) {
			query.setParameter(i, params.get(i));
			countQuery.setParameter(i, params.get(i));
		}
		// The count HQL must return a single number.
		return page(query, ((Number) countQuery.uniqueResult()).longValue(), page);
	}

	/**
	 * 取一页数据；每页条数小于等于0时返回全部
	 */
	@SuppressWarnings("unchecked")
	private <T> Pageable<T> page(Query query, long total, Page page) {
		// A null, zero or negative current page becomes 1.
		int currentPage = currentPage(page);
		int pageSize = page.getPageSize() == null ? 0 : page.getPageSize();
		// Sets the offset and max only when pageSize is above 0, so otherwise the query returns
		// every row.
		limit(query, page);
		Pageable<T> pageable = new SimplePageable<T>();
		pageable.addData(query.list());
		pageable.setCurrentPage(currentPage);
		pageable.setPageSize(pageSize);
		pageable.setTotalRecords((int) total);
		// Example: total 23 with pageSize 10 gives (23+9)/10 = 3 pages. With no size limit, any
		// rows make one page and no rows make zero.
		pageable.setTotalPages(pageSize > 0 ? (int) ((total + pageSize - 1) / pageSize) : (total > 0 ? 1 : 0));
		return pageable;
	}
}
