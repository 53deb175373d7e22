package com.wa.framework.common;

import java.util.Properties;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

/**
 * 占位符配置，同时保留已加载的属性供静态读取
 */
public class PropertyConfigurer extends PropertyPlaceholderConfigurer {

	private static Properties props = new Properties();

	@Override
	protected void processProperties(ConfigurableListableBeanFactory beanFactory, Properties properties)
			throws BeansException {
		super.processProperties(beanFactory, properties);
		props = properties;
	}

	public static String getValue(String key) {
		return props.getProperty(key);
	}
}
