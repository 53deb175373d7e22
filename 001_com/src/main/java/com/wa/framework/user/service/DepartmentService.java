package com.wa.framework.user.service;

/**
 * 部门Service
 */
public interface DepartmentService {
}
