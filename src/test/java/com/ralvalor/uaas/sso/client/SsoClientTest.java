/*
 * Runs ValidationFilter and AuthenticationFilter in an embedded Jetty against a JDK HttpServer
 * that plays the SSO center. The center starts once per class; each test starts its own Jetty
 * server. Requests go through Jetty's LocalConnector as raw HTTP/1.1 text, and the tests match
 * exact lines of the raw response, such as Set-Cookie and Location headers. The center's handlers
 * record in static fields how many validations came in, the appCredential header and the logout
 * body, and the tests compare these before and after a request. start must run before get, and a
 * test that restarts with new settings stops the running server first.
 */
package com.ralvalor.uaas.sso.client;

import com.ralvalor.uaas.sso.client.filter.AuthenticationFilter;
import com.ralvalor.uaas.sso.client.filter.ValidationFilter;
import com.ralvalor.uaas.sso.client.util.ValidationUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.BufferUtil;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The filters in Jetty, as web.xml maps them on /app/*, against a small SSO center: credential
 * "good" is alice's, "down" makes the center fail, anything else is unknown.
 */
class SsoClientTest {
    private static final String LOGIN = "Location: http://sso/login?redirect_url=http%3A%2F%2Fapp%2Fapp%2Fpage\r\n";

    private static HttpServer center;
    /**
     * Volatile because the center's handlers write these on the HttpServer's threads while the
     * test thread reads them.
     */
    private static volatile int validations;
    private static volatile String appCredential;
    private static volatile String logoutBody;

    private Server server;
    private LocalConnector connector;

    @BeforeAll
    static void startCenter() throws IOException {
        // Port 0 takes any free port, which start reads back through getAddress().
        center = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        center.createContext("/validate", exchange -> {
            String credential = exchange.getRequestHeaders().getFirst("userCredential");
            validations++;
            appCredential = exchange.getRequestHeaders().getFirst("appCredential");
            // "down" gets status 500 with the failure body, "good" gets 200 with alice, and any
            // other value, a missing header included, gets 200 with code "1".
            answer(exchange, "down".equals(credential) ? 500 : 200, "good".equals(credential)
                    ? "{\"code\":\"0\",\"identifyPersonInfo\":{\"personCode\":\"alice\"}}"
                    : "{\"code\":\"1\",\"message\":\"凭证无效\"}");
        });
        center.createContext("/logout", exchange -> {
            // Only the first line of the body is read, and it must equal that JSON exactly, with
            // no spaces, to count as a good logout.
            logoutBody = new BufferedReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).readLine();
            answer(exchange, 200, logoutBody.equals("{\"userCredential\":\"good\"}")
                    ? "{\"code\":\"0\"}" : "{\"code\":\"1\",\"message\":\"凭证无效\"}");
        });
        center.start();
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        // Sending the headers with the exact length fixes Content-Length, and it must come before
        // getResponseBody is written.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @AfterAll
    static void stopCenter() {
        center.stop(0);
    }

    /** Starts the filter with the center's URLs; each pair of params overrides one, a null value leaves it out. */
    private void start(Class<? extends Filter> filter, String... params) throws Exception {
        // The login URL points at a host that is never contacted; it only has to appear in
        // Location headers and ajax replies.
        String centerUrl = "http://127.0.0.1:" + center.getAddress().getPort();
        Map<String, String> init = new HashMap<>();
        init.put("casServerLoginUrl", "http://sso/login");
        init.put("casServerValidationUrl", centerUrl + "/validate");
        init.put("casServerLogoutUrl", centerUrl + "/logout");
        // Values come in name/value pairs, so an odd number of params throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < params.length; i += 2) {
            init.put(params[i], params[i + 1]);
        }
        // Removes one entry whose value is null, so passing "casServerLogoutUrl", null drops that
        // setting altogether; each test passes at most one null.
        init.values().remove(null);
        server = new Server();
        connector = new LocalConnector(server);
        server.addConnector(connector);
        // Sessions are on so the Page servlet can read SSO_USER.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        FilterHolder holder = context.addFilter(filter, "/app/*", EnumSet.of(DispatcherType.REQUEST));
        holder.setInitParameters(init);
        context.addServlet(Page.class, "/");
        server.setHandler(context);
        server.start();
    }

    private String get(String uri, String... headers) throws Exception {
        StringBuilder request = new StringBuilder("GET " + uri + " HTTP/1.1\r\nHost: app\r\n");
        for (String header : headers) {
            request.append(header).append("\r\n");
        }
        // Connection: close ends the exchange after a single response, so getResponse returns that
        // one complete response.
        request.append("Connection: close\r\n\r\n");
        return BufferUtil.toString(connector.getResponse(BufferUtil.toBuffer(request.toString(), StandardCharsets.UTF_8)),
                StandardCharsets.UTF_8);
    }

    @AfterEach
    void stopServer() throws Exception {
        server.stop();
    }

    /** The application behind the filter; /logout (in /app or not) logs out first. */
    public static class Page extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            response.setCharacterEncoding("UTF-8");
            try {
                // Matches both /app/logout, which passes the filter first, and /logout, which does
                // not.
                if (request.getRequestURI().endsWith("/logout")) {
                    ValidationUtil.logout(request, response);
                }
                // getSession creates a session if none exists, so a request with no validated user
                // prints "page null".
                response.getWriter().print("page " + request.getSession().getAttribute("SSO_USER"));
            } catch (Exception e) {
                // The exception message becomes the body with the default status, which
                // logoutFailures matches on.
                response.getWriter().print(e.getMessage());
            }
        }
    }

    @Test
    void validationFilterLetsValidatedUserThrough() throws Exception {
        start(ValidationFilter.class);
        // The credential comes as a query parameter, and appCredential as a header that the filter
        // passes on to the center.
        String response = get("/app/page?userCredential=good", "appCredential: app-1");
        assertTrue(response.startsWith("HTTP/1.1 200"), response);
        assertTrue(response.endsWith("page alice"), response);
        assertEquals("app-1", appCredential);
        // cas_person_info holds the URL-encoded JSON {"personCode":"alice"}.
        assertTrue(response.contains("Set-Cookie: cas_person_info=%7B%22personCode%22%3A%22alice%22%7D;path=/\r\n"), response);
        assertTrue(response.contains("Set-Cookie: userCredential=good;path=/\r\n"), response);
    }

    @Test
    void rejectedOrMissingCredentialGoesToLogin() throws Exception {
        start(ValidationFilter.class);
        String rejected = get("/app/page", "Cookie: userCredential=bad");
        assertTrue(rejected.startsWith("HTTP/1.1 302"), rejected);
        assertTrue(rejected.contains(LOGIN), rejected);
        // A rejected credential expires both cookies with Max-Age=0; cas_person_info is written
        // with the value "null".
        assertTrue(rejected.contains("Set-Cookie: cas_person_info=null;path=/;Max-Age=0\r\n"), rejected);
        assertTrue(rejected.contains("Set-Cookie: userCredential=bad;path=/;Max-Age=0\r\n"), rejected);

        // Snapshot of the count: requests with no credential must go to login without asking the
        // center.
        int asked = validations;
        assertTrue(get("/app/page").contains(LOGIN));
        String ajax = get("/app/page", "X-Requested-With: XMLHttpRequest");
        assertTrue(ajax.startsWith("HTTP/1.1 401"), ajax);
        // An XMLHttpRequest gets 401 with a JSON body naming the login URL instead of a 302.
        assertTrue(ajax.endsWith("{\"message\":\"Ajax请求重定向\",\"ssoUrl\":\"http://sso/login?redirect_url=http%3A%2F%2Fapp%2Fapp%2Fpage\"}"), ajax);
        assertEquals(asked, validations);
    }

    @Test
    void serviceUrlDropsTheCredentialAndFollowsSettings() throws Exception {
        start(ValidationFilter.class, "casServerLoginUrl", "http://sso/login?tenant=1");
        // The login URL already has "?", so "&" joins; userCredential is dropped and a=1&b=2 is
        // kept, encoded as %3Fa%3D1%26b%3D2.
        assertTrue(get("/app/page?a=1&userCredential=bad&b=2").contains(
                "Location: http://sso/login?tenant=1&redirect_url=http%3A%2F%2Fapp%2Fapp%2Fpage%3Fa%3D1%26b%3D2\r\n"));
        // start replaces server and connector, and stopServer stops only the last one, so the
        // first server is stopped here.
        server.stop();
        // serverIndexUrl replaces the request URL as the service, and serviceParameterName renames
        // redirect_url to back.
        start(ValidationFilter.class, "serverIndexUrl", "http://app/home", "serviceParameterName", "back");
        assertTrue(get("/app/page").contains("Location: http://sso/login?back=http%3A%2F%2Fapp%2Fhome\r\n"));
    }

    @Test
    void whiteListedServletPathPassesUntouched() throws Exception {
        // whiteList is a comma-separated list; /app/public passes with no validation, no cookie
        // change and no user in the session.
        start(ValidationFilter.class, "whiteList", "/app/other,/app/public");
        int asked = validations;
        String response = get("/app/public", "Cookie: userCredential=bad");
        assertTrue(response.endsWith("page null"), response);
        assertFalse(response.contains("Set-Cookie: userCredential"), response);
        assertEquals(asked, validations);
    }

    @Test
    void centerFailureIsAnError() throws Exception {
        // Nothing listens on port 1, so execute gives null; with "down" the center answers 500;
        // both end in a ValidationException shown as a 500 page.
        start(ValidationFilter.class, "casServerValidationUrl", "http://127.0.0.1:1/validate");
        assertTrue(get("/app/page?userCredential=good").contains("500 com.ralvalor.uaas.sso.client.filter.ValidationException"));
        server.stop();
        start(ValidationFilter.class);
        assertTrue(get("/app/page?userCredential=down").contains("500 com.ralvalor.uaas.sso.client.filter.ValidationException"));
    }

    @Test
    void initRejectsMissingValidationUrl() {
        // Leaving out the validation URL makes filter init fail, and the failure comes out of
        // server.start.
        assertThrows(Exception.class, () -> start(ValidationFilter.class, "casServerValidationUrl", null));
    }

    @Test
    void cookieValueFailingTheCheckIsNotSent() throws Exception {
        start(ValidationFilter.class);
        // "%20" decodes to "bad one"; the center rejects it and the filter sends the browser to
        // login, but a cookie value with a space is not written back.
        String response = get("/app/page?userCredential=bad%20one");
        assertTrue(response.contains(LOGIN), response);
        assertFalse(response.contains("Set-Cookie: userCredential"), response);
    }

    @Test
    void authenticationFilterLetsAnyCredentialThrough() throws Exception {
        // AuthenticationFilter only looks for a credential in a header and never asks the center,
        // so any value passes but no user reaches the session.
        start(AuthenticationFilter.class, "whiteList", "/app/public");
        int asked = validations;
        assertTrue(get("/app/page", "userCredential: whatever").endsWith("page null"));
        assertTrue(get("/app/page").contains(LOGIN));
        String ajax = get("/app/page", "X-Requested-With: XMLHttpRequest");
        assertTrue(ajax.startsWith("HTTP/1.1 401"), ajax);
        assertTrue(ajax.contains("\"ssoUrl\":\"http://sso/login?redirect_url="), ajax);
        assertTrue(get("/app/public").endsWith("page null"));
        assertEquals(asked, validations);
    }

    @Test
    void logoutAtTheCenterClearsSessionAndCookies() throws Exception {
        start(ValidationFilter.class);
        // The filter first validates "good" from the cookie, then Page logs out, which posts the
        // credential to the center and leaves no SSO_USER in the session.
        String response = get("/app/logout", "Cookie: userCredential=good");
        assertEquals("{\"userCredential\":\"good\"}", logoutBody);
        assertTrue(response.endsWith("page null"), response);
        assertTrue(response.contains("Set-Cookie: cas_person_info=;path=/;Max-Age=0\r\n"), response);
        assertTrue(response.contains("Set-Cookie: userCredential=good;path=/;Max-Age=0\r\n"), response);
    }

    @Test
    void logoutFailures() throws Exception {
        start(ValidationFilter.class);
        // /logout skips the filter; the center rejects "bad" and its message becomes the body.
        assertTrue(get("/logout", "Cookie: userCredential=bad").endsWith("凭证无效"));
        // Reset so the next assertion proves no logout call reached the center.
        logoutBody = null;
        // With the credential only in a header and no cookie, the filter admits alice but logout
        // posts nothing and alice stays in the session.
        assertTrue(get("/app/logout", "userCredential: good").endsWith("page alice"));
        assertNull(logoutBody);
        server.stop();
        // Without a logout URL, logout fails with its own message and does not call the center.
        start(ValidationFilter.class, "casServerLogoutUrl", null);
        assertTrue(get("/logout", "Cookie: userCredential=good").endsWith("系统退出失败，单点登出地址未初始化！"));
    }
}
