/*
 * Resolves Spring placeholders and also keeps the loaded properties in a static map, so plain code
 * can read them through getValue. After Spring processes the files, a system property with the
 * same name replaces each key's value. If getValue runs before Spring has loaded anything, it
 * loads jdbc.properties and config.properties from the classpath itself.
 */
package com.wa.framework.common;

import java.io.IOException;
import java.util.Properties;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

/**
 * 占位符配置，同时保留已加载的属性供静态读取；同名的系统属性优先
 */
public class PropertyConfigurer extends PropertyPlaceholderConfigurer {

	/**
	 * Shared by every instance and replaced as a whole map, never edited in place.
	 */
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
			// Only keys found in the files are copied, so a system property with no matching file
			// key is not added.
			loaded.setProperty(key, System.getProperty(key, properties.getProperty(key)));
		}
		return loaded;
	}

	public static synchronized String getValue(String key) {
		// An empty map starts the classpath load, whether nothing was loaded yet or the files had
		// no keys.
		if (props.isEmpty()) {
			// 未经 Spring 加载（如单独运行 main）时，从 classpath 读取上下文所列的同样文件
			PropertyConfigurer configurer = new PropertyConfigurer();
			configurer.setLocations(new Resource[] { new ClassPathResource("jdbc.properties"),
					new ClassPathResource("config.properties") });
			try {
				props = withSystemProperties(configurer.mergeProperties());
			} catch (IOException e) {
				// A file that cannot be read surfaces as an unchecked error.
				throw new IllegalStateException(e);
			}
		}
		return props.getProperty(key);
	}
}
