// Stand-in for the ibase users API, a server that can't be had here. It serves
// GET /users/{id}: with "Authorization: Bearer <token>" the JSON of that user
// (login, name, emails, roles, avatar) read from the users file of the Security
// service, 404 for an unknown id, 401 without a bearer token. The token itself is
// not checked. JDK only. Run: java stubs/UsersApi.java PORT USERS_FILE
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class UsersApi {
    public static void main(String[] args) throws Exception {
        File file = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/users/", exchange -> {
            String id = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring("/users/".length()), StandardCharsets.UTF_8);
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            Properties users = new Properties();
            if (file.exists()) {
                try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {
                    users.load(reader);
                }
            }
            int status = 200;
            String body = "";
            if (authorization == null || !authorization.startsWith("Bearer ") || authorization.length() == 7) {
                status = 401;
            } else if (users.getProperty(id + ".name") == null) {
                status = 404;
            } else {
                body = "{\"login\":" + string(id) + ",\"name\":" + string(users.getProperty(id + ".name"))
                        + ",\"emails\":" + array(users.getProperty(id + ".emails")) + ",\"roles\":" + array(users.getProperty(id + ".roles"))
                        + ",\"avatar\":" + string(users.getProperty(id + ".avatar")) + "}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    static String string(String value) {
        return value == null ? "null" : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String array(String list) {
        StringBuilder json = new StringBuilder("[");
        for (String item : list == null || list.isEmpty() ? new String[0] : list.split(",")) {
            json.append(json.length() > 1 ? "," : "").append(string(item));
        }
        return json.append("]").toString();
    }
}
