// Stand-in for the SSO center (a sign-in service, not rebuilt here): it only lets the library's filters run.
// Credentials live in memory. Run: java stubs/SsoCenter.java [port]   (default 8081)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SsoCenter {
    private static final Map<String, String> USERS = new ConcurrentHashMap<>();
    private static final Pattern CREDENTIAL = Pattern.compile("\"userCredential\"\\s*:\\s*\"([^\"]*)\"");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/login", SsoCenter::login);
        server.createContext("/validate", exchange -> {
            String user = USERS.get(String.valueOf(exchange.getRequestHeaders().getFirst("userCredential")));
            answer(exchange, 200, "application/json", user == null ? failure("用户凭证无效")
                    : "{\"code\":\"0\",\"identifyPersonInfo\":{\"personCode\":\"" + escape(user) + "\"}}");
        });
        server.createContext("/logout", exchange -> {
            Matcher matcher = CREDENTIAL.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            boolean known = matcher.find() && USERS.remove(URLDecoder.decode(matcher.group(1), StandardCharsets.UTF_8)) != null;
            answer(exchange, 200, "application/json", known ? "{\"code\":\"0\"}" : failure("用户凭证无效"));
        });
        server.start();
        System.out.println("SSO center stand-in on http://localhost:" + port);
    }

    private static void login(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String redirect = query.getOrDefault("redirect_url", "");
        String user = query.get("user");
        if (user == null || user.isEmpty()) {
            answer(exchange, 200, "text/html", "<form action=\"/login\"><input type=\"hidden\" name=\"redirect_url\" value=\""
                    + redirect.replace("&", "&amp;").replace("\"", "&quot;") + "\">User: <input name=\"user\"><button>Log in</button></form>");
            return;
        }
        String credential = UUID.randomUUID().toString().replace("-", "");
        USERS.put(credential, user);
        exchange.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "userCredential=" + credential);
        answer(exchange, 302, "text/plain", "");
    }

    private static String failure(String message) {
        return "{\"code\":\"1\",\"message\":\"" + message + "\"}";
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void answer(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + ";charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
