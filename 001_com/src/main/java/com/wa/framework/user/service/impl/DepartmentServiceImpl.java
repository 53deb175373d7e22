/*
 * Registers the department service as a Spring bean; the interface declares no methods.
 */
package com.wa.framework.user.service.impl;

import org.springframework.stereotype.Service;

import com.wa.framework.user.service.DepartmentService;

@Service
public class DepartmentServiceImpl implements DepartmentService {
}
