/*
 * Loads <name>.properties from the classpath on first request and caches a PropertiesHelper per
 * name in a static map. getPropertiesHelper holds the class lock across lookup, load and put, so
 * the shared HashMap stays consistent. A missing file yields an empty helper and a read error
 * keeps whatever was read; either result is cached, so the file is not reloaded.
 */
package com.telvorix.center.schema.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 按名称从classpath加载 &lt;name&gt;.properties（名称见 PropertyFiles），每个名称只加载一次
 */
public class PropertiesFactory {

	private static final Logger logger = Logger.getLogger(PropertiesFactory.class);

	private static final Map<String, PropertiesHelper> helpers = new HashMap<String, PropertiesHelper>();

	/**
	 * 文件不存在时返回一个空的helper，取值都为null
	 */
	public static synchronized PropertiesHelper getPropertiesHelper(String name) {
		PropertiesHelper helper = helpers.get(name);
		if (helper == null) {
			helper = new PropertiesHelper(load(name + ".properties"));
			helpers.put(name, helper);
		}
		return helper;
	}

	private static Properties load(String fileName) {
		Properties props = new Properties();
		// Context loader first so resources visible to the calling thread are found; falls back to
		// this class's loader when unset.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null) {
			loader = PropertiesFactory.class.getClassLoader();
		}
		InputStream in = loader.getResourceAsStream(fileName);
		if (in == null) {
			logger.warn("classpath中没有 " + fileName);
			return props;
		}
		try {
			// 属性文件中有中文注释，按UTF-8读
			props.load(new InputStreamReader(in, "UTF-8"));
		} catch (IOException e) {
			logger.error("读取 " + fileName + " 失败", e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		}
		return props;
	}
}
