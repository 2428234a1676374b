/*
 * Carries one flag, backInfo, which defaults to "0". ValidationFilter.validate writes it as JSON
 * into its log lines.
 */
package com.ralvalor.uaas.sso.client.filter;

/**
 * 校验接口入参
 * userCredential、appCredential 放在Header中
 */
public class ValidationReq {
    /**
     * 是否需要返回身份证明信息
     */
    private String backInfo = "0";

    public String getBackInfo() {
        return backInfo;
    }

    public void setBackInfo(String backInfo) {
        this.backInfo = backInfo;
    }
}
