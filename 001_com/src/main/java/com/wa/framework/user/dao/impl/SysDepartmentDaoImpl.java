/*
 * Department DAO bean with only the generic BaseDaoImpl operations; it adds no queries of its own.
 */
package com.wa.framework.user.dao.impl;

import org.springframework.stereotype.Repository;

import com.wa.framework.dao.BaseDaoImpl;
import com.wa.framework.user.dao.SysDepartmentDao;

@Repository
public class SysDepartmentDaoImpl extends BaseDaoImpl implements SysDepartmentDao {
}
