package com.wa.framework.user.dao;

import com.wa.framework.dao.BaseDao;

/**
 * 部门Dao
 */
public interface SysDepartmentDao extends BaseDao {
}
