/*
 * Servlet filter that decides whether a request may continue or must go to the login server. A
 * request passes when its URI is whitelisted or when it carries a non-blank user credential; the
 * credential is only checked for presence here, not validated. Otherwise the filter builds a login
 * URL that carries this request's service URL, answering Ajax calls with a 401 and a JSON body and
 * others with an HTTP redirect.
 */
package com.ralvalor.uaas.sso.client.filter;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 认证过滤器
 */
@Deprecated
public class AuthenticationFilter extends AbstractCasFilter {

    @Override
    protected void initInternal(final FilterConfig filterConfig) throws ServletException {
        super.initInternal(filterConfig);
    }

    @Override
    public void init() {
        super.init();
    }

    /**
     * Casts assume an HTTP servlet container; a non-HTTP request would throw ClassCastException.
     */
    public final void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse, final FilterChain filterChain) throws IOException, ServletException {
        final HttpServletRequest request = (HttpServletRequest) servletRequest;
        final HttpServletResponse response = (HttpServletResponse) servletResponse;

        // 白名单
        List<String> whiteList = getWhiteList();
        // 白名单的地址不需要验证是否登录
        if (null != whiteList && !whiteList.isEmpty()
                && whiteList.contains(request.getRequestURI())) {
            // The match is exact on getRequestURI, which includes the context path and excludes
            // the query string.
            filterChain.doFilter(request, response);
            return;
        }

        // 用户凭证,先在参数里找,然后cookie里找,最后请求头里找
        String userCredential = CommonUtils.safeGetParameter(request,
                USER_CREDENTIAL);
        // Each later source is consulted only while the credential is still blank, so a request
        // parameter wins over a cookie, and a cookie wins over a header.
        if (CommonUtils.isBlank(userCredential)) {
            userCredential = CookieUtils.getCookieValue(request,
                    USER_CREDENTIAL, false);
        }
        if (CommonUtils.isBlank(userCredential)) {
            userCredential = request.getHeader(USER_CREDENTIAL);
        }

        if (CommonUtils.isNotBlank(userCredential)) {
            filterChain.doFilter(request, response);
        } else {
            log.debug("没有用户凭证信息");
            // The service URL is the address passed to the login server under the service
            // parameter name.
            final String serviceUrl = constructServiceUrl(request, response);
            if (log.isDebugEnabled()) {
                log.debug("访问地址: " + serviceUrl);
            }
            final String urlToRedirectTo = CommonUtils.constructRedirectUrl(
                    casServerLoginUrl, getServiceParameterName(),
                    serviceUrl);

            if (log.isDebugEnabled()) {
                log.debug("重定向到 \"" + urlToRedirectTo + "\"");
            }

            // An Ajax caller gets the login URL as ssoUrl in the JSON body so its script can
            // navigate there itself.
            if (isAjaxReq(request)) {
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                AuthOrValiError error = new AuthOrValiError();
                error.setMessage("Ajax请求重定向");
                error.setSsoUrl(urlToRedirectTo);
                ServletOutputStream outputStream = response.getOutputStream();
                outputStream.write(JSON.toJSONString(error).getBytes("UTF-8"));
                outputStream.flush();
                outputStream.close();
                // Returning here keeps sendRedirect from running on an already committed response.
                return;
            }

            response.sendRedirect(urlToRedirectTo);
        }
    }


}
