package com.telvorix.gov.webservice;

import javax.jws.WebService;

/**
 * webservice接口定义
 */
@WebService
public interface IWebService {

	/**
	 * 接收业务数据
	 *
	 * @param json
	 * @return
	 */
	public String execute(String json);

	/**
	 * 接收修复数据
	 *
	 * @param json
	 * @return
	 */
	public String repairData(String json);

}
