/*
 * Reply body of the center's validate call: the code and message fields come from
 * ValidationUtil.ResultBean, and a successful reply adds the person data naming the user. In the
 * tests code "0" means success.
 */
package com.ralvalor.uaas.sso.client.filter;

import com.ralvalor.uaas.sso.client.util.ValidationUtil;

/**
 * 校验接口返回结果: 返回码、错误信息和身份证明信息
 */
public class ValidationResp extends ValidationUtil.ResultBean {
    /**
     * 身份证明信息
     */
    private IdentifyPersonInfoDTO identifyPersonInfo;

    public IdentifyPersonInfoDTO getIdentifyPersonInfo() {
        return identifyPersonInfo;
    }

    public void setIdentifyPersonInfo(IdentifyPersonInfoDTO identifyPersonInfo) {
        this.identifyPersonInfo = identifyPersonInfo;
    }

    /**
     * In the tests a success carries {"personCode":"alice"} here, while a failure reply has no
     * identifyPersonInfo object at all.
     */
    public static class IdentifyPersonInfoDTO {
        /**
         * 用户编码, 存入session的 SSO_USER
         */
        private String personCode;

        public String getPersonCode() {
            return personCode;
        }

        public void setPersonCode(String personCode) {
            this.personCode = personCode;
        }
    }
}
