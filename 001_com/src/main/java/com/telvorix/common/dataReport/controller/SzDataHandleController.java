/*
 * Exposes one endpoint, /dataHandle/execute, which requires either of two permissions. It runs
 * handleErrorData and then writes a plain-text success message. Any exception is logged and not
 * rethrown, so a failed run returns without the success text.
 */
package com.telvorix.common.dataReport.controller;

import com.telvorix.common.dataReport.service.SzDataHandleService;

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
@RequestMapping(value = "/dataHandle")
public class SzDataHandleController {
	private final Logger logger = Logger.getLogger(SzDataHandleController.class);
	@Autowired
	private SzDataHandleService szDataHandleService;
	
	@RequestMapping(value = "/execute")
	@RequiresPermissions(value={"dp.dataReport.query","dp.dataReport.dataReport"}, logical=Logical.OR)
	public void toDataReport(HttpServletRequest request, HttpServletResponse response, Writer writer) throws IOException{
		try{
			// The success text is written only after this call returns normally.
			szDataHandleService.handleErrorData();
			String json = "Execute Successfully!";
			writer.write(json);			
		}catch(Exception e){
			logger.error(e.getMessage(), e);			
		}
	}
	
}
