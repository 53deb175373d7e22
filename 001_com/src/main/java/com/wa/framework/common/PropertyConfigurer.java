package com.wa.framework.common;

import java.io.IOException;
import java.io.InputStream;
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
		props = withSystemProperties(properties);
	}

	private static Properties withSystemProperties(Properties properties) {
		Properties loaded = new Properties();
		for (String key : properties.stringPropertyNames()) {
			loaded.setProperty(key, System.getProperty(key, properties.getProperty(key)));
		}
		return loaded;
	}

	public static synchronized String getValue(String key) {
		if (props.isEmpty()) {
			// 未经 Spring 加载（如单独运行 main）时，从 classpath 读取上下文所列的同样文件
			Properties properties = new Properties();
			for (String name : new String[] { "jdbc.properties", "config.properties" }) {
				InputStream in = PropertyConfigurer.class.getClassLoader().getResourceAsStream(name);
				if (in != null) {
					try {
						properties.load(in);
						in.close();
					} catch (IOException e) {
						throw new IllegalStateException(name, e);
					}
				}
			}
			props = withSystemProperties(properties);
		}
		return props.getProperty(key);
	}
}
