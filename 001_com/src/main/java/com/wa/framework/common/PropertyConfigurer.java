package com.wa.framework.common;

import java.util.Properties;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

/**
 * 占位符配置，同时保留已加载的属性供静态读取；同名的系统属性优先
 */
public class PropertyConfigurer extends PropertyPlaceholderConfigurer {

	private static Properties props = new Properties();

	@Override
	protected void processProperties(ConfigurableListableBeanFactory beanFactory, Properties properties)
			throws BeansException {
		super.processProperties(beanFactory, properties);
		Properties loaded = new Properties();
		for (String key : properties.stringPropertyNames()) {
			loaded.setProperty(key, System.getProperty(key, properties.getProperty(key)));
		}
		props = loaded;
	}

	public static String getValue(String key) {
		return props.getProperty(key);
	}
}
