/*
 * Exposes two endpoints under /dataMigration. Each requires either of two permissions and calls
 * transmitData with a mode string, then writes a plain-text success message. The first uses mode
 * "1" with no date, and the second uses mode "2" with the request's date parameter. Exceptions are
 * logged and not rethrown, so a failed run writes no success text and raises no error to the
 * caller.
 */
package com.telvorix.common.dataReport.controller;

import com.telvorix.common.dataReport.service.EsDataMigrationService;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.shiro.authz.annotation.Logical;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping(value = "/dataMigration")
public class EsDataMigrationController {
	private final Logger logger = Logger.getLogger(EsDataMigrationController.class);
	@Autowired
	private EsDataMigrationService esDataMigrationService;
	
	@RequestMapping(value = "/execute")
	@RequiresPermissions(value={"dp.dataReport.query","dp.dataReport.dataReport"}, logical=Logical.OR)
	public void toDataReport(HttpServletRequest request, HttpServletResponse response, Writer writer) throws IOException{
		try{
			// Mode "1" is sent with a null date argument.
			esDataMigrationService.transmitData("1",null);
			String json = "Execute Successfully!";
			writer.write(json);			
		}catch(Exception e){
			logger.error(e.getMessage(), e);			
		}
	}
	
	@RequestMapping(value = "/deleteDataByDate")
	@RequiresPermissions(value={"dp.dataReport.query","dp.dataReport.dataReport"}, logical=Logical.OR)
	public void deleteDataByDate(HttpServletRequest request, HttpServletResponse response, Writer writer) throws IOException{
		try{
			// The date parameter is passed on as raw text without checks, and it is null when
			// absent from the request.
			String date = request.getParameter("date");
			esDataMigrationService.transmitData("2",date);
			String json = "Execute Successfully!";
			writer.write(json);			
		}catch(Exception e){
			logger.error(e.getMessage(), e);			
		}
	}
}
