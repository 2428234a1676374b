/*
 * Small HTTP client the filters use to call the SSO center, built on HttpURLConnection. createGet
 * or createPost makes a RequestWrap, headers and a JSON body are added by chaining, and execute
 * sends the request and reads the whole reply into a ResponseWrap holding the status and raw
 * bytes. A reply with any status, 4xx and 5xx included, comes back as a ResponseWrap; only an I/O
 * failure is logged and turned into null, so callers must check for null before reading the
 * status.
 */
package com.ralvalor.uaas.sso.client.filter;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 调用SSO中心接口的HTTP工具, 基于 HttpURLConnection
 */
public class HttpUtils {

    private static final Logger log = LoggerFactory.getLogger(HttpUtils.class);

    public static RequestWrap createGet(String url) {
        return new RequestWrap("GET", url);
    }

    public static RequestWrap createPost(String url) {
        return new RequestWrap("POST", url);
    }

    public static class RequestWrap {
        private final String method;
        private final String url;
        /**
         * Headers are sent in the order added; a later put of the same name replaces the earlier
         * one, so addJsonBody overrides a Content-Type given to addHeaders before it, and a later
         * addHeaders overrides it back.
         */
        private final Map<String, String> headers = new LinkedHashMap<>();
        /**
         * Null means no body, and execute then never opens the output stream.
         */
        private byte[] body;

        private RequestWrap(String method, String url) {
            this.method = method;
            this.url = url;
        }

        public RequestWrap addHeaders(Map<String, String> headers) {
            // Passing a null map throws NullPointerException from putAll.
            this.headers.putAll(headers);
            return this;
        }

        public RequestWrap addJsonBody(Object object) {
            // The body is stored as UTF-8 bytes to match the charset named in the header; a second
            // call replaces both.
            this.body = JSON.toJSONString(object).getBytes(StandardCharsets.UTF_8);
            this.headers.put("Content-Type", "application/json;charset=UTF-8");
            return this;
        }

        /**
         * Any HTTP status gives a ResponseWrap. Null means no answer came (connection refused, I/O error).
         */
        public ResponseWrap execute() {
            try {
                // Only http and https URLs yield an HttpURLConnection; a malformed URL throws
                // MalformedURLException, an IOException, and so ends in null.
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod(method);
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                if (body != null) {
                    // getOutputStream throws unless output has been enabled first.
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body);
                    }
                }
                // This sends the request if it has not gone yet and reads the status line, giving
                // -1 when the reply is not valid HTTP.
                int statusCode = connection.getResponseCode();
                // getInputStream throws for a status of 400 or more, so the error stream is read
                // instead; a 500 from the center with a JSON body becomes ResponseWrap(500, that
                // body).
                InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                // The error stream is null when the server sent no body, which leaves the content
                // empty.
                if (in != null) {
                    try (InputStream stream = in) {
                        byte[] buffer = new byte[4096];
                        // Reads in 4096-byte chunks until read returns -1 at end of stream.
                        for (int n; (n = stream.read(buffer)) != -1; ) {
                            content.write(buffer, 0, n);
                        }
                    }
                }
                // No timeouts are set, so the JDK's connect and read timeout defaults apply.
                return new ResponseWrap(statusCode, content.toByteArray());
            } catch (IOException e) {
                log.error("HTTP请求失败,url:【{}】", url, e);
                return null;
            }
        }
    }

    /**
     * Status and body bytes of one reply; only execute creates it.
     */
    public static class ResponseWrap {
        private final int statusCode;
        private final byte[] content;

        private ResponseWrap(int statusCode, byte[] content) {
            this.statusCode = statusCode;
            this.content = content;
        }

        public int statusCode() {
            return statusCode;
        }

        /**
         * Always decodes as UTF-8, whatever charset the reply declared.
         */
        public String getString() {
            return new String(content, StandardCharsets.UTF_8);
        }
    }
}
