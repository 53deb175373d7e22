/*
 * Updates the status of unassociated data as a Quartz job. It calls
 * WglDataUpdateService.updateWglDataStatus between a start row "1" and an end row "2" in the job
 * log. This method declares no checked exception, and every exception is caught and logged inside
 * it.
 */
package com.wa.framework.quartz.job;

import com.wa.framework.exception.LicenseException;
import com.wa.framework.quartz.service.InsertQrtzLogService;
import com.wa.framework.quartz.service.WglDataUpdateService;
import com.wa.framework.web.SpringContext;

import org.apache.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.springframework.scheduling.quartz.QuartzJobBean;
import org.springframework.transaction.UnexpectedRollbackException;

public class WglDataUpdateJob extends QuartzJobBean{

	private Logger log = Logger.getLogger(WglDataUpdateJob.class);

	@Override
	protected void executeInternal(JobExecutionContext context) {
		InsertQrtzLogService insertQrtzLogService = null;
		try{
			insertQrtzLogService = (InsertQrtzLogService) SpringContext.getBean("insertQrtzLogService");
			// The service bean is looked up inside the try, so a failed lookup falls into the
			// generic catch below.
			WglDataUpdateService wglDataUpdateService =(WglDataUpdateService) SpringContext.getBean("wglDataUpdateService");
			insertQrtzLogService.insertLog("WglDataUpdateJob", "未关联数据状态更新开始","1");

			wglDataUpdateService.updateWglDataStatus();

			insertQrtzLogService.insertLog("WglDataUpdateJob", "未关联数据状态更新结束","2");

		} catch (LicenseException licenseException) {
			log.error("The license is not valid or expired!!");
			log.error(licenseException.getMessage(), licenseException);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// UnexpectedRollbackException counts as a normal end "2". Any other exception is
			// stored as "3".
			if(e instanceof UnexpectedRollbackException){
				insertQrtzLogService.insertLog("WglDataUpdateJob", "未关联数据状态更新结束","2");
			}else{
				insertQrtzLogService.insertLog("WglDataUpdateJob", "未关联数据状态更新异常","3");
			}
		}
		
		
	}

}
