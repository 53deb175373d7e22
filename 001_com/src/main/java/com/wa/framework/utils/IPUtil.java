/*
 * Picks a client address from a request, trying a fixed list of forwarding headers in order and
 * falling back to the socket's remote address.
 */
package com.wa.framework.utils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * 客户端IP
 */
public class IPUtil {

	private static final String[] PROXY_HEADERS = { "X-Forwarded-For", "Proxy-Client-IP", "WL-Proxy-Client-IP",
			"HTTP_CLIENT_IP", "HTTP_X_FORWARDED_FOR", "X-Real-IP" };

	/**
	 * 先看代理头（X-Forwarded-For 取第一个），都没有时用 getRemoteAddr()；request 为空返回 null
	 */
	public static String getIpAddress(HttpServletRequest request) {
		if (request == null) {
			return null;
		}
		for (String header : PROXY_HEADERS) {
			String ip = request.getHeader(header);
			if (StringUtils.isNotBlank(ip) && !"unknown".equalsIgnoreCase(ip.trim())) {
				// For the header value "unknown, a, b" this loop returns "a": empty and "unknown"
				// parts are skipped, and a header with no part left falls through to the next
				// header.
				for (String part : ip.split(",")) {
					part = part.trim();
					if (part.length() > 0 && !"unknown".equalsIgnoreCase(part)) {
						return part;
					}
				}
			}
		}
		return request.getRemoteAddr();
	}
}
