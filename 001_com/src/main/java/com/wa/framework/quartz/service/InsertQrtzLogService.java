/*
 * Writes one scheduled-job execution record (job name, description, status) through
 * InsertQrtzLogDao, and catches any failure.
 */
package com.wa.framework.quartz.service;

import com.wa.framework.log.ExpLog;
import com.wa.framework.quartz.dao.InsertQrtzLogDao;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 插入定时任务执行日志Service。
 */
@ExpLog(type = "插入定时任务执行日志")
@Service
public class InsertQrtzLogService {
	private Logger log = Logger.getLogger(InsertQrtzLogService.class);

	@Autowired
	private InsertQrtzLogDao insertQrtzLogDao;

	public void insertLog(String jobName, String jobDesc, String status) {
		try {
			insertQrtzLogDao.insertLog(jobName, jobDesc, status);
		} catch (Exception e) {
			// Only the exception's string form is logged, with no stack trace, and the caller
			// never sees the failure.
			log.error("定时任务【" + jobName + "】执行日志，插入失败：" + e);
		}
	}
}
