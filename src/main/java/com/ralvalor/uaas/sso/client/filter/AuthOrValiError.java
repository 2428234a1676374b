/*
 * Body that ValidationFilter writes as JSON for an Ajax request that must log in, carrying a
 * message and the login URL the client should open.
 */
package com.ralvalor.uaas.sso.client.filter;

public class AuthOrValiError {
    public AuthOrValiError() {
    }

    private final Boolean authFlag = false;

    private String message;

    private String ssoUrl;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSsoUrl() {
        return ssoUrl;
    }

    public void setSsoUrl(String ssoUrl) {
        this.ssoUrl = ssoUrl;
    }
}
