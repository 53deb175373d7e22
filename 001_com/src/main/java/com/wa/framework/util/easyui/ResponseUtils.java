/*
 * Turns objects into JSON with fastjson for web responses: page results become an object with
 * "total" and "rows", and boolean outcomes are wrapped as "result" with an optional "message".
 * Every method ends in toJSONString, so dates are written with fastjson's global date format, and
 * an object reached twice is written out in full each time rather than as a "$ref" pointer.
 */
package com.wa.framework.util.easyui;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.wa.framework.Pageable;

/**
 * JSON应答
 */
public class ResponseUtils {

	public static String toJSONString(Object o) {
		return JSON.toJSONString(o, SerializerFeature.WriteDateUseDateFormat, SerializerFeature.DisableCircularReferenceDetect);
	}

	/**
	 * 分页结果为 {"total":总数,"rows":[...]}，其他对象原样转换
	 */
	public static String buildJson(Object o) {
		if (o instanceof Pageable) {
			Pageable<?> pageable = (Pageable<?>) o;
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("total", pageable.getTotalRecords());
			map.put("rows", pageable.getList());
			return toJSONString(map);
		}
		return toJSONString(o);
	}

	public static String buildResultJson(boolean result) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("result", result);
		return toJSONString(map);
	}

	public static String buildResultJson(boolean result, String message) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("result", result);
		map.put("message", message);
		return toJSONString(map);
	}

	public static String buildResultJson(Map<String, Object> result) {
		return toJSONString(result);
	}
}
