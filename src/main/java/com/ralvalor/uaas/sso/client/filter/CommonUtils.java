/*
 * Helpers shared by the SSO filters: null and blank checks, a plain parameter read, and the two
 * URL builders that send a browser to the SSO login page. constructServiceUrl gives the local
 * address the center should send the browser back to, and its result is the serviceUrl that
 * constructRedirectUrl URL-encodes and appends to the login URL. Neither builder keeps state, so
 * they can be called in either order or more than once per request.
 */
package com.ralvalor.uaas.sso.client.filter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 过滤器公用方法
 */
public class CommonUtils {

    /**
     * Throws IllegalArgumentException with the message when the object is null.
     */
    public static void assertNotNull(final Object object, final String message) {
        if (object == null) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Null, empty or only white space.
     */
    public static boolean isBlank(final String string) {
        // trim() strips characters up to U+0020, so "  \t" counts as blank but a string of other
        // Unicode spaces does not.
        return string == null || string.trim().isEmpty();
    }

    public static boolean isNotBlank(final String string) {
        return !isBlank(string);
    }

    /**
     * Gives null when the parameter is absent, as getParameter does; a repeated parameter gives
     * its first value.
     */
    public static String safeGetParameter(final HttpServletRequest request, final String parameter) {
        return request.getParameter(parameter);
    }

    /**
     * The configured service when set, else the request's own URL, with the artifact parameter taken
     * out of its query so a rejected credential is not sent back round.
     */
    public static String constructServiceUrl(final HttpServletRequest request, final HttpServletResponse response,
                                             final String service, final String artifactParameterName,
                                             final boolean encode) {
        String serviceUrl = service;
        if (isBlank(serviceUrl)) {
            final StringBuilder buffer = new StringBuilder(request.getRequestURL());
            final String queryString = request.getQueryString();
            // No query leaves the bare URL; if every pair is dropped, no "?" is added either.
            if (queryString != null) {
                String separator = "?";
                // Example: "a=1&userCredential=bad&b=2" with artifact name userCredential gives
                // "?a=1&b=2"; the separator only turns to "&" after a pair is kept, so dropping
                // the first pair still leaves a leading "?".
                for (final String pair : queryString.split("&")) {
                    // A pair matches only as the exact name or as name followed by "=", so
                    // "userCredentialX=1" is kept.
                    if (!pair.equals(artifactParameterName) && !pair.startsWith(artifactParameterName + "=")) {
                        buffer.append(separator).append(pair);
                        separator = "&";
                    }
                }
            }
            serviceUrl = buffer.toString();
        }
        // encodeURL may add the session id to the URL when the container does not track the
        // session by cookie.
        return encode ? response.encodeURL(serviceUrl) : serviceUrl;
    }

    /**
     * 登陆地址 + 重定向参数名称 + URL编码后的本地服务地址
     */
    public static String constructRedirectUrl(final String casServerLoginUrl, final String serviceParameterName,
                                              final String serviceUrl) {
        try {
            return casServerLoginUrl + (casServerLoginUrl.contains("?") ? "&" : "?") + serviceParameterName + "="
                    + URLEncoder.encode(serviceUrl, "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this only turns the checked exception
            // into an unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
