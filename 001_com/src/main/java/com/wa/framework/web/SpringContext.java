/*
 * Keeps the ApplicationContext in a static field once Spring initialises this component, so code
 * that Spring did not create can look up beans by name.
 */
package com.wa.framework.web;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 持有Spring上下文，供非Spring创建的对象取Bean
 */
@Component
public class SpringContext implements ApplicationContextAware {

	private static ApplicationContext context;

	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		context = applicationContext;
	}

	/**
	 * Until Spring has called setApplicationContext, context is null and this call throws
	 * NullPointerException.
	 */
	public static Object getBean(String name) {
		return context.getBean(name);
	}
}
