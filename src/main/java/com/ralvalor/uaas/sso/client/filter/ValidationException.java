/*
 * A ServletException carrying only a message; the tests see it surface as HTTP 500.
 */
package com.ralvalor.uaas.sso.client.filter;

import javax.servlet.ServletException;

/**
 * 校验服务无响应或返回HTTP状态码错误
 */
public class ValidationException extends ServletException {

    public ValidationException(String message) {
        super(message);
    }
}
