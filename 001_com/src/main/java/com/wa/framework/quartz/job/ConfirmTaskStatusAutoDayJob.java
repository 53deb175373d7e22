/*
 * Automatically confirms collection tasks that are still unconfirmed after the period set by
 * report.valid.days, as a Quartz job. On each run it looks up two Spring beans and writes a start
 * row to the job log. It then sets the automatic-confirm status on each task that
 * getNullStatusCollections returns, and writes an end row.
 */
package com.wa.framework.quartz.job;

import com.telvorix.common.enmu.ReportConfirmStatusEnmu;
import com.telvorix.common.taskManage.service.CollectionTaskService;
import com.wa.framework.common.PropertyConfigurer;
import com.wa.framework.exception.LicenseException;
import com.wa.framework.quartz.service.InsertQrtzLogService;
import com.wa.framework.web.SpringContext;

import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * 定时处理到日批次自动确认
 */
public class ConfirmTaskStatusAutoDayJob extends QuartzJobBean {
	private Logger log = Logger.getLogger(ConfirmTaskStatusAutoDayJob.class);
	@Override
	protected void executeInternal(JobExecutionContext context)
			throws JobExecutionException {
		InsertQrtzLogService insertQrtzLogService = null;
		CollectionTaskService collectionTaskService = null;
		try{
			// Beans are fetched from SpringContext on every run, not injected into the job
			// instance.
			insertQrtzLogService = (InsertQrtzLogService) SpringContext.getBean("insertQrtzLogService");
			collectionTaskService = (CollectionTaskService) SpringContext.getBean("collectionTaskService");
	    		// Status codes used across these jobs: "1" start, "2" end, "3" exception. Between
	    		// them, batches left unconfirmed past report.valid.days are confirmed automatically.
	    		insertQrtzLogService.insertLog("ConfirmTaskStatusAutoDayJob", "批次自动确认开始","1");
	    		// An exception on any task stops the loop. The remaining tasks wait for a later
	    		// run, and no end row is written for this run.
	    		for (Map<String, Object> task : collectionTaskService.getNullStatusCollections(PropertyConfigurer.getValue("report.valid.days"))) {
	    			// The task is matched by its TASK_CODE column. MapUtils.getString yields null
	    			// when that column is absent.
	    			collectionTaskService.updateConfirmStatus(MapUtils.getString(task, "TASK_CODE"), ReportConfirmStatusEnmu.自动确认.getKey());
	    		}
	    		insertQrtzLogService.insertLog("ConfirmTaskStatusAutoDayJob", "批次自动确认结束","2");
		} catch (LicenseException licenseException) {
			log.error("The license is not valid or expired!!");
			log.error(licenseException.getMessage(), licenseException);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			insertQrtzLogService.insertLog("ConfirmTaskStatusAutoDayJob", "批次自动确认异常","3");
		}
		
	}
}
