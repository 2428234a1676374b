<%@ page contentType="text/html;charset=UTF-8" import="com.ralvalor.uaas.sso.client.util.ValidationUtil" %>
<% ValidationUtil.logout(request, response); %>
<!DOCTYPE html>
<html><head><title>Logged out</title></head>
<body><p>You are logged out of the SSO center. <a href="index.html">Log in again</a></p></body></html>
