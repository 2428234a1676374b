/*
 * Servlet filter that lets a request through only after a remote service confirms the user
 * credential. doFilter skips white-listed servlet paths, looks for the credential in a request
 * parameter, then a cookie, then a header, and sends requests without one to login. validate calls
 * the validation URL with the credentials as headers and returns the person info when the business
 * code is "0". On success the filter stores the person code in the session, refreshes both cookies
 * and continues the chain; otherwise it expires the cookies and redirects. Ajax callers get a 401
 * JSON body with the login URL instead of a redirect.
 */
package com.ralvalor.uaas.sso.client.filter;

import com.alibaba.fastjson.JSON;
import com.ralvalor.uaas.sso.client.util.ValidationUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ValidationFilter extends AbstractCasFilter {
    public static final String CAS_PERSON_INFO = "cas_person_info";

    private static final String APP_CREDENTIAL = "appCredential";
    /**
     * Business code in ValidationResp that marks an accepted credential.
     */
    private static final String SUCCESS = "0";
    /**
     * 认证地址
     */
    private String casServerValidationUrl;


    public String getCasServerValidationUrl() {
        return casServerValidationUrl;
    }

    public void setCasServerValidationUrl(String casServerValidationUrl) {
        this.casServerValidationUrl = casServerValidationUrl;
    }

    /**
     * Called from AbstractCasFilter.init before init(), so the validation URL is in place when
     * init() checks it. A missing logout URL is handed to ValidationUtil as null.
     */
    @Override
    protected void initInternal(FilterConfig filterConfig) throws ServletException {
        super.initInternal(filterConfig);
        setCasServerValidationUrl(getPropertyFromInitParams(filterConfig, SSO_SERVER_VALIDATION_URL, null));
        //登出地址
        ValidationUtil.initLogoutUrl(getPropertyFromInitParams(filterConfig, SSO_SERVER_LOGOUT_URL, null));
        log.trace("加载 CasServerValidationUrl: " + casServerValidationUrl);
    }

    @Override
    public void init() {
        super.init();
        CommonUtils.assertNotNull(casServerValidationUrl, "casServerValidationUrl不能为空.");
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;

        List<String> whiteList = getWhiteList();
        //跳过白名单url
        if (whiteList != null && !whiteList.isEmpty() && whiteList.contains(request.getServletPath())) {
            filterChain.doFilter(request, response);
            return;
        }

        // The cookie is read undecoded, matching addCookie below, which writes the credential
        // without encoding.
        String userCredential = CommonUtils.safeGetParameter(request, USER_CREDENTIAL);
        if (CommonUtils.isBlank(userCredential)) {
            userCredential = CookieUtils.getCookieValue(request, USER_CREDENTIAL, false);
        }
        if (CommonUtils.isBlank(userCredential)) {
            userCredential = request.getHeader(USER_CREDENTIAL);
        }

        // appCredential is optional; validate sends it only when it is non-empty.
        String appCredential = request.getHeader(APP_CREDENTIAL);
        if (CommonUtils.isBlank(userCredential)) {
            log.warn("没有用户凭证信息,校验失败");
            // 重定向
            redirectToLogin(request, response);
            return;
        }

        // A missing response or a non-200 status makes validate throw ValidationException rather
        // than return null, so that case skips the cookie handling below.
        ValidationResp.IdentifyPersonInfoDTO personInfo = validate(userCredential, appCredential);
        // 校验失败
        if (personInfo == null) {
            //放在cookie里面。
            CookieUtils.addCookie(response, CAS_PERSON_INFO, personInfo, 0, true);
            CookieUtils.addCookie(response, USER_CREDENTIAL, userCredential, 0, false);
            // fail runs before the redirect, while the response can still be changed.
            fail(request, response);
            redirectToLogin(request, response);
        } else {
            // getSession() creates a session if none exists, so the person code is stored even on
            // a first request.
            request.getSession().setAttribute("SSO_USER", personInfo.getPersonCode());
            // A null maxAge makes these session cookies. The person info is URL-encoded so that
            // its JSON passes the cookie character check.
            CookieUtils.addCookie(response, CAS_PERSON_INFO, personInfo, null, true);
            CookieUtils.addCookie(response, USER_CREDENTIAL, userCredential, null, false);
            // success runs before the rest of the chain sees the request.
            success(request, response, userCredential);
            filterChain.doFilter(request, response);
        }
    }

    /**
     * Empty hook for subclasses, given the credential that was accepted.
     */
    protected void success(HttpServletRequest request, HttpServletResponse response, String userCredential) {

    }

    /**
     * Empty hook for subclasses, called when the service rejects the credential.
     */
    protected void fail(HttpServletRequest request, HttpServletResponse response) {

    }

    private void redirectToLogin(HttpServletRequest request,
                                 HttpServletResponse response) throws IOException {
        final String serviceUrl = constructServiceUrl(request, response);
        if (log.isDebugEnabled()) {
            log.debug("访问地址: " + serviceUrl);
        }

        // The return address goes under the configured parameter name, "redirect_url" by default.
        final String urlToRedirectTo = CommonUtils.constructRedirectUrl(this.casServerLoginUrl, getServiceParameterName(), serviceUrl);

        if (log.isDebugEnabled()) {
            log.debug("重定向到 \"" + urlToRedirectTo + "\"");
        }
        // A browser cannot follow a redirect returned to a script, so Ajax callers get 401 and a
        // JSON body whose ssoUrl the client opens itself.
        if (isAjaxReq(request)) {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            response.setCharacterEncoding("UTF-8");
            response.setContentType("application/json;charset=UTF-8");
            AuthOrValiError error = new AuthOrValiError();
            error.setMessage("Ajax请求重定向");
            error.setSsoUrl(urlToRedirectTo);
            PrintWriter writer = null;
            try {
                writer = response.getWriter();
                writer.write(JSON.toJSONString(error));
                writer.flush();
            } finally {
                if (writer != null) {
                    writer.close();
                }
            }
        } else {
            // Other requests get a standard redirect to the login URL.
            response.sendRedirect(urlToRedirectTo);
        }
    }

    /**
     * Sends a GET with the credentials as headers. It throws ValidationException when there is no
     * response or the status is not 200. It returns null when the service answers with a business
     * code other than "0".
     */
    public ValidationResp.IdentifyPersonInfoDTO validate(String userCredential, String appCredential) throws ValidationException {
        final String validationUrl = casServerValidationUrl;
        Map<String, String> mapHeader = new HashMap<>(2);
        mapHeader.put(USER_CREDENTIAL, userCredential);
        if (appCredential != null && appCredential.length() > 0) {
            mapHeader.put(APP_CREDENTIAL, appCredential);
        }
        ValidationReq req = new ValidationReq();
        // 只记录请求头名称，不记录凭证内容
        if (log.isDebugEnabled()) {
            log.debug("校验用户凭证>>>url:【{}】,Header:【{}】,param:【{}】", validationUrl,
                    mapHeader.keySet(), JSON.toJSONString(req));
        }
        HttpUtils.ResponseWrap responseWrap = HttpUtils.createGet(validationUrl)
                .addHeaders(mapHeader)
                .execute();
        if (null == responseWrap) {
            log.error("调用接口失败:返回结果为空,url:【{}】,Header:【{}】,param:【{}】",
                    validationUrl, mapHeader.keySet(), JSON.toJSONString(req));
            throw new ValidationException("验证服务无响应");
        }
        //返回200，成功。
        if (HttpServletResponse.SC_OK != responseWrap.statusCode()) {
            log.error("调用接口失败url:【{}】,Header:【{}】,param:【{}】,:返回HTTP状态码错误{},",
                    validationUrl, mapHeader.keySet(), JSON.toJSONString(req), responseWrap.statusCode());
            throw new ValidationException("返回HTTP状态码错误" + responseWrap.statusCode());
        }
        String result = responseWrap.getString();
        ValidationResp resp = JSON.parseObject(result, ValidationResp.class);
        if (SUCCESS.equals(resp.getCode())) {
            if (log.isDebugEnabled()) {
                log.debug("校验用户凭证>>>url:【{}】,Header:【{}】,param:【{}】, 校验通过",
                        validationUrl, mapHeader.keySet(),
                        JSON.toJSONString(req));
            }
            return resp.getIdentifyPersonInfo();
        }
        log.error("调用接口失败url:【{}】,Header:【{}】,param:【{}】,:返回业务状态码错误：{},错误信息：{}",
                validationUrl, mapHeader.keySet(), JSON.toJSONString(req),
                resp.getCode(), resp.getMessage());
        // Null tells doFilter the credential was rejected, which leads it to expire the cookies
        // and redirect.
        return null;
    }

    private String constructValidationUrl(String userCredential, String serviceUrl) {
        final Map<String, String> urlParameters = new HashMap<String, String>(2);

        log.debug("Placing URL parameters in map.");
        urlParameters.put(USER_CREDENTIAL, userCredential);
        urlParameters.put(getServiceParameterName(), encodeUrl(serviceUrl));

        StringBuilder buffer = new StringBuilder((urlParameters.size() * 10)
                + this.casServerValidationUrl.length() + 1);
        buffer.append(this.casServerValidationUrl);

        int i = 0;
        for (final Map.Entry<String, String> entry : urlParameters.entrySet()) {
            final String key = entry.getKey();
            final String value = entry.getValue();

            if (value != null) {
                buffer.append(i++ == 0 && !this.casServerValidationUrl.contains("?") ? "?" : "&");
                buffer.append(key);
                buffer.append("=");
                buffer.append(value);
            }
        }
        return buffer.toString();
    }

    private String encodeUrl(String url) {
        if (url == null) {
            return null;
        } else {
            try {
                return URLEncoder.encode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return url;
            }
        }
    }
}
