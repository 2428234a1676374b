/*
 * Performs single sign-out against a central service. A logout URL is stored once in static state;
 * logout then reads the userCredential cookie, posts it URL-encoded in a JSON body to that URL,
 * and checks both the HTTP status and the business code in the parsed reply. Only when both show
 * success does it remove the SSO_USER session attribute and rewrite the two cookies; every failure
 * throws an Exception instead. initLogoutUrl must be called before logout.
 */
package com.ralvalor.uaas.sso.client.util;

import com.alibaba.fastjson.JSON;
import com.ralvalor.uaas.sso.client.filter.CookieUtils;
import com.ralvalor.uaas.sso.client.filter.HttpUtils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidationUtil {

    private static Logger log = LoggerFactory.getLogger(ValidationUtil.class);
    /**
     * Shared by all callers: set by initLogoutUrl and read by logout.
     */
    private static String logoutUrl;//退出单点登出地址


    /**
     * 初始化logoutUrl
     *
     * @param logoutUrl
     */
    public static void initLogoutUrl(String logoutUrl) {
        ValidationUtil.logoutUrl = logoutUrl;
    }


    /**
     * 退出单点登出, 从中心退出并清除缓存信息
     **/
    public static void logout(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // A null or empty URL fails fast, before any cookie is read or any request is sent.
        if(logoutUrl == null || logoutUrl.length() == 0){
            throw new Exception("系统退出失败，单点登出地址未初始化！");
        }
        String userCredential = CookieUtils.getCookieValue(request, "userCredential", true);
        // With no credential cookie there is nothing to sign out, so it returns quietly and leaves
        // the session and cookies untouched.
        if(userCredential == null || userCredential.length() == 0){
            return;
        }
        Map<String, String> param = new HashMap<>();
        // The credential is URL-encoded before it is placed in the JSON body.
        param.put("userCredential", URLEncoder.encode(userCredential, "UTF-8"));
        HttpUtils.ResponseWrap responseWrap = HttpUtils.createPost(logoutUrl).addJsonBody(param).execute();
        // A null response is treated as the service not replying.
        if(null == responseWrap) {
            log.error("调用接口失败:返回结果为空,url:【{}】,body:【{}】", logoutUrl, JSON.toJSONString(userCredential));
            throw new Exception("WEB应用认证服务无响应");
        }
        if (HttpServletResponse.SC_OK != responseWrap.statusCode()) {
            log.error("调用接口失败url:【{}】,body:【{}】,返回HTTP状态码错误{},", logoutUrl, JSON.toJSONString(userCredential), responseWrap.statusCode());
            throw new Exception("返回HTTP状态码错误"+responseWrap.statusCode());
        }
        String result = responseWrap.getString();
        ResultBean resultBean = JSON.parseObject(result, ResultBean.class);
        // Only code "0" counts as success; any other code throws with the server's message, so
        // local state is cleared only after the central logout succeeds.
        if(ResultBean.SUCCESS.equals(resultBean.getCode())) {
            if (log.isDebugEnabled()) {
                log.debug("调用接口失败:返回结果为空,url:【{}】,body:【{}】", logoutUrl, JSON.toJSONString(userCredential));
            }
        } else {
            log.error("调用接口失败:返回结果为空,url:【{}】,body:【{}】,返回业务状态码错误：{},错误信息：{}", logoutUrl, JSON.toJSONString(userCredential), resultBean.getCode(),resultBean.getMessage());
            throw new Exception(resultBean.getMessage());
        }

        //清除session和cookie信息
        request.getSession().removeAttribute("SSO_USER");
        // Both cookies are rewritten with age 0, after the session attribute has been removed.
        CookieUtils.addCookie(response, "cas_person_info", "", 0, true);
        CookieUtils.addCookie(response, "userCredential", userCredential, 0, false);
    }


    /**
     * Shape of the reply body, which fastjson fills through these setters.
     */
    public static class ResultBean{
        public static String SUCCESS = "0";
        private String code;//返回码
        private String message;//错误信息

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

    }


}
