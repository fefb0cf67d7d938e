// Stand-in for Facebook's Graph API, a sign-in service that can't be had here.
// It serves the two calls that the Security service makes:
//   GET /debug_token?input_token=USER_TOKEN&access_token=APP_TOKEN
//     {"data":{"is_valid":...,"app_id":...,"application":...}}, valid only for a
//     user token it knows and its own app's token;
//   GET /me?fields=name,email,picture&access_token=USER_TOKEN
//     {"name":...,"email":...,"picture":{"data":{"url":...}}} for a user token it knows.
// Its app and users come from a properties file (see stubs/facebook.properties).
// JDK only. Run: java stubs/FacebookGraphApi.java PORT FILE
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FacebookGraphApi {
    public static void main(String[] args) throws Exception {
        Properties graph = new Properties();
        try (Reader reader = new FileReader(args[1], StandardCharsets.UTF_8)) {
            graph.load(reader);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/debug_token", exchange -> {
            Map<String, String> query = query(exchange);
            boolean valid = graph.getProperty("user." + query.get("input_token") + ".name") != null
                    && graph.getProperty("app.token").equals(query.get("access_token"));
            answer(exchange, 200, "{\"data\":{\"is_valid\":" + valid + ",\"app_id\":" + string(graph.getProperty("app.id"))
                    + ",\"application\":" + string(graph.getProperty("app.name")) + "}}");
        });
        server.createContext("/me", exchange -> {
            String user = "user." + query(exchange).get("access_token");
            if (graph.getProperty(user + ".name") == null) {
                answer(exchange, 400, "{\"error\":{\"message\":\"Invalid OAuth access token.\"}}");
            } else {
                answer(exchange, 200, "{\"name\":" + string(graph.getProperty(user + ".name")) + ",\"email\":" + string(graph.getProperty(user + ".email"))
                        + ",\"picture\":{\"data\":{\"url\":" + string(graph.getProperty(user + ".picture")) + "}}}");
            }
        });
        server.start();
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
        }
        return query;
    }

    static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    static String string(String value) {
        return value == null ? "null" : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
