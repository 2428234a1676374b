/*
 * Static helpers for reading a request cookie and for writing one through a hand-built Set-Cookie
 * header. addCookie turns non-String values into JSON, optionally URL-encodes them, and drops any
 * value that fails the character check instead of sending it.
 */
package com.ralvalor.uaas.sso.client.filter;

import com.alibaba.fastjson.JSON;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CookieUtils {
	
	private static final Logger logger = LoggerFactory.getLogger(CookieUtils.class);

	public static String getCookieValue(HttpServletRequest request, String cookieName, boolean isDecoder){
		Cookie[] cookieList = request.getCookies();
		// A request with no cookies, or a null name, gives null.
		if (cookieList == null || cookieName == null) {  
			return null;  
		}
		String retValue = null;
		try {
			for (int i = 0; i < cookieList.length; i++) {
				// The first cookie whose name matches exactly wins. Its value is URL-decoded as
				// UTF-8 only when isDecoder is set.
				if (cookieList[i].getName().equals(cookieName)) {
					if (isDecoder) {
						retValue = URLDecoder.decode(cookieList[i].getValue(), "UTF-8");
						break;
					} else {
						retValue = cookieList[i].getValue();
						break;
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8. If this branch were reached, retValue stays
			// null.
			e.printStackTrace();
		}
		return retValue;
	}
	
	public static void addCookie(HttpServletResponse response, String name, Object object, Integer maxAge, boolean isEncode){
		try{
			String tmp = null;
			if (object instanceof String) {
				tmp = (String)object;	
			} else {
				tmp = JSON.toJSONString(object);				
			}
			// Encoding is what lets JSON pass the check below. For example, {"a":1} becomes
			// %7B%22a%22%3A1%7D, while the raw form fails on the quote.
			String v = isEncode ? URLEncoder.encode(tmp, "UTF-8") : tmp;
			if (!isValidCookieValue(v)) {
				logger.error(" -------添加cookie 失败！--------cookie值包含非法字符: " + name);
				return;
			}
			// path=/ makes the cookie apply to every path on the host.
			String cookieValue = name + "=" + v + ";path=/";

			// A null maxAge leaves a session cookie. Zero sends Max-Age=0, which tells the browser
			// to delete the cookie.
			if(maxAge != null){
				cookieValue += ";Max-Age=" + maxAge;
			}
			response.addHeader("Set-Cookie", cookieValue);
		} catch (Exception e) {
			// Errors are logged, not thrown, so the caller carries on without the cookie.
			logger.error(" -------添加cookie 失败！--------" + e.getMessage());
		}
	}

	private static boolean isValidCookieValue(String value) {
		if (value == null) {
			return false;
		}
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Rejects control characters, space, DEL, anything outside ASCII, and the quote,
			// comma, semicolon and backslash. "a b" fails on the space, while "a%20b" passes.
			if (c <= 0x20 || c >= 0x7f || c == '"' || c == ',' || c == ';' || c == '\\') {
				return false;
			}
		}
		return true;
	}

}
