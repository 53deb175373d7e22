/*
 * Holds the base names, without the .properties suffix, of the log4j, jdbc and app resource files,
 * plus the code constant SRSJ.
 */
package com.telvorix.center.schema.util;

/**
 * 所有资源配置文件类
 */
public interface PropertyFiles {

	/**
	 * log4j.properties
	 */
	public static final String LOG4J = "log4j";
	
	/**
	 * jdbc.properties
	 */
	public static final String JDBC = "jdbc";
	/**
	 * app.properties
	 */
	public static final String APP = "app";
	
	public static final String SRSJ = "0001";
}
