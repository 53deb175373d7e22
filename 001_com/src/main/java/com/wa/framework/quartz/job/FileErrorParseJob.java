/*
 * Runs the scheduled parse of question-data files as a Quartz job. It calls
 * FileErrorParseService.parseErrorDataFile between a start row "1" and an end row "2" in the job
 * log. That service catches its own per-file and DAO errors, so exceptions that reach here come
 * mostly from the bean lookup or the logging itself.
 */
package com.wa.framework.quartz.job;

import com.wa.framework.exception.LicenseException;
import com.wa.framework.quartz.service.FileErrorParseService;
import com.wa.framework.quartz.service.InsertQrtzLogService;
import com.wa.framework.web.SpringContext;

import org.apache.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.scheduling.quartz.QuartzJobBean;
import org.springframework.transaction.UnexpectedRollbackException;

public class FileErrorParseJob extends QuartzJobBean{

	private Logger log = Logger.getLogger(FileErrorParseJob.class);

	@Override
	protected void executeInternal(JobExecutionContext context)
			throws JobExecutionException {

		
		InsertQrtzLogService insertQrtzLogService = null;
		FileErrorParseService fileErrorParseService = null;
		try{
			insertQrtzLogService = (InsertQrtzLogService) SpringContext.getBean("insertQrtzLogService");
			fileErrorParseService = (FileErrorParseService) SpringContext.getBean("fileErrorParseService");
			insertQrtzLogService.insertLog("FileErrorParseJob", "定时解析疑问数据开始","1");

			fileErrorParseService.parseErrorDataFile();

			insertQrtzLogService.insertLog("FileErrorParseJob", "定时解析疑问数据结束","2");

		} catch (LicenseException licenseException) {
			log.error("The license is not valid or expired!!");
			log.error(licenseException.getMessage(), licenseException);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// An UnexpectedRollbackException is recorded as a normal end "2", not as exception
			// "3". Any other exception gets row "3".
			if(e instanceof UnexpectedRollbackException){
				insertQrtzLogService.insertLog("FileErrorParseJob", "定时解析疑问数据结束","2");
			}else{
				insertQrtzLogService.insertLog("FileErrorParseJob", "定时解析疑问数据异常","3");
			}
		}
		
		
	}

}
