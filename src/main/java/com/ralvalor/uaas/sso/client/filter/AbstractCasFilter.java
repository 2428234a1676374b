/*
 * Base servlet filter that reads its settings from filter init parameters once, at start-up, then
 * gives subclasses helpers for building the return address and spotting Ajax calls.
 * init(FilterConfig) reads five values: the local service address, the redirect parameter name,
 * the encoding switch, the login URL and a comma-separated white list. It then calls initInternal
 * so a subclass can read its own parameters, and finally init() to check the required values.
 * Subclasses reach the stored values through getters and the protected login URL.
 */
package com.ralvalor.uaas.sso.client.filter;

import java.util.Arrays;
import java.util.List;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractCasFilter extends AbstractConfigurationFilter {

    private static final String X_REQUEST_WITH = "x-requested-with";
    private static final String XML_HTTP_REQUEST = "XMLHttpRequest";

    public static final String SSO_SERVER_VALIDATION_URL = "casServerValidationUrl";
    public static final String SSO_SERVER_LOGOUT_URL = "casServerLogoutUrl";
    public static final String SSO_SERVER_LOGIN_URL = "casServerLoginUrl";
    public static final String SERVER_INDEX_URL = "serverIndexUrl";
    public static final String WHITE_URL = "whiteList";
    /**
     * Starts true, but init(FilterConfig) overwrites it with the parsed parameter, whose own
     * default is also "true".
     */
    private boolean encodeServiceUrl = true;
    /**
     * 本地服务地址
     */
    private String service;
    /**
     * UAAS 为本地应用下发的用户凭证标识名称
     */
    public static final String USER_CREDENTIAL = "userCredential";
    /**
     * 本地服务跳转地址标识名称
     */
    private String serviceParameterName = "redirect_url";

    /* 访问白名单 */
    private List<String> whiteList;

    /**
     * 登陆地址
     */
    protected String casServerLoginUrl;

    /**
     * 初始化参数
     */
    public final void init(final FilterConfig filterConfig) throws ServletException {
        //从web.xml中加载本地服务地址
        setService(getPropertyFromInitParams(filterConfig, SERVER_INDEX_URL, null));
        log.trace("加载本地服务跳转地址: " + this.service);

        //从web.xml中加载重定向参数名称
        setServiceParameterName(getPropertyFromInitParams(filterConfig, "serviceParameterName", "redirect_url"));
        log.trace("加载重定向参数名称: " + this.serviceParameterName);

        //从web.xml中加载URL转码
        setEncodeServiceUrl(parseBoolean(getPropertyFromInitParams(filterConfig, "encodeServiceUrl", "true")));
        log.trace("加载URL地址是否转码: " + this.encodeServiceUrl);

        // The login URL has no default, so a missing parameter leaves it null and init() rejects
        // it.
        setCasServerLoginUrl(getPropertyFromInitParams(filterConfig, SSO_SERVER_LOGIN_URL, null));
        log.trace("加载casServerLoginUrl: " + this.casServerLoginUrl);

        //从web.xml中加载白名单
        String whiteListStr = getPropertyFromInitParams(filterConfig, WHITE_URL, null);
        log.trace("加载whiteList: " + whiteListStr);
        // An absent or empty parameter leaves whiteList null, which ValidationFilter treats as no
        // white list. Entries are not trimmed: "/health,/ping" gives ["/health", "/ping"], but
        // "/health, /ping" gives " /ping", which matches no servlet path.
        if (whiteListStr != null && whiteListStr.length() > 0) {
            setWhiteList(Arrays.asList(whiteListStr.split(",")));
        }
        // initInternal must run before init(), so that values a subclass loads there are set
        // before the checks run.
        initInternal(filterConfig);
        init();
    }

    /**
     * Allows subclasses to modify the initialization.
     */
    protected void initInternal(final FilterConfig filterConfig) throws ServletException {
        // nothing to do
    }

    /**
     * Subclasses override this to add checks and call super first. serviceParameterName is only
     * null if the setter was given null, since init(FilterConfig) defaults it to "redirect_url".
     */
    public void init() {
        CommonUtils.assertNotNull(this.serviceParameterName, "重定向参数名称不能为null.");
        CommonUtils.assertNotNull(this.casServerLoginUrl, "casServerLoginUrl不能是空.");
    }

    public void destroy() {
    }

    /**
     * Passes the configured service address, the credential parameter name and the encoding switch
     * to CommonUtils.constructServiceUrl. ValidationFilter uses the result as the return address
     * in the login redirect.
     */
    protected final String constructServiceUrl(final HttpServletRequest request, final HttpServletResponse response) {
        return CommonUtils.constructServiceUrl(request, response, this.service, USER_CREDENTIAL,
                this.encodeServiceUrl);
    }

    public final void setService(final String service) {
        this.service = service;
    }

    public final void setEncodeServiceUrl(final boolean encodeServiceUrl) {
        this.encodeServiceUrl = encodeServiceUrl;
    }

    public String getServiceParameterName() {
        return serviceParameterName;
    }

    public void setServiceParameterName(String serviceParameterName) {
        this.serviceParameterName = serviceParameterName;
    }

    public List<String> getWhiteList() {
        return whiteList;
    }

    public void setWhiteList(List<String> whiteList) {
        this.whiteList = whiteList;
    }

    public final void setCasServerLoginUrl(final String casServerLoginUrl) {
        this.casServerLoginUrl = casServerLoginUrl;
    }

    /**
     * True only when the x-requested-with header equals XMLHttpRequest, ignoring case. For
     * example, "xmlhttprequest" gives true, while a missing header or "fetch" gives false.
     */
    public boolean isAjaxReq(HttpServletRequest request) {
        if (request.getHeader(X_REQUEST_WITH) != null
                && request.getHeader(X_REQUEST_WITH).equalsIgnoreCase(XML_HTTP_REQUEST)) {
            return true;
        }
        return false;
    }
}
