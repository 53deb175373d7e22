/*
 * Class annotation kept at run time that carries a business module name in type, readable through
 * reflection.
 */
package com.wa.framework.log;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 异常日志：业务模块名称
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ExpLog {

	String type();
}
