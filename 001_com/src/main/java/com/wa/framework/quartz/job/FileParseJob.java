/*
 * Runs the scheduled parse of data files into the database as a Quartz job. It calls
 * FileParseService.parseDataFile between a start row "1" and an end row "2" in the job log, and
 * records exceptions as row "3".
 */
package com.wa.framework.quartz.job;

import com.wa.framework.exception.LicenseException;
import com.wa.framework.quartz.service.FileParseService;
import com.wa.framework.quartz.service.InsertQrtzLogService;
import com.wa.framework.web.SpringContext;

import org.apache.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.scheduling.quartz.QuartzJobBean;
import org.springframework.transaction.UnexpectedRollbackException;

public class FileParseJob extends QuartzJobBean{

	private Logger log = Logger.getLogger(FileParseJob.class);

	@Override
	protected void executeInternal(JobExecutionContext context)
			throws JobExecutionException {

		
		InsertQrtzLogService insertQrtzLogService = null;
		FileParseService fileParseService = null;
		try{
			insertQrtzLogService = (InsertQrtzLogService) SpringContext.getBean("insertQrtzLogService");
			fileParseService = (FileParseService) SpringContext.getBean("fileParseService");
			insertQrtzLogService.insertLog("FileParseJob", "定时解析数据文件，将数据入库开始","1");

			// If this throws, the end row just after it is skipped and the catch blocks below
			// decide which status is stored.
			fileParseService.parseDataFile();

			insertQrtzLogService.insertLog("FileParseJob", "定时解析数据文件，将数据入库结束","2");

		} catch (LicenseException licenseException) {
			log.error("The license is not valid or expired!!");
			log.error(licenseException.getMessage(), licenseException);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// A transaction rollback that surfaces as UnexpectedRollbackException is still stored
			// as a normal end "2". Other exceptions are stored as "3".
			if(e instanceof UnexpectedRollbackException){
				insertQrtzLogService.insertLog("FileParseJob", "定时解析数据文件，将数据入库结束","2");
			}else{
				insertQrtzLogService.insertLog("FileParseJob", "定时解析数据文件，将数据入库异常","3");
			}
		}
		
		
	}

}
