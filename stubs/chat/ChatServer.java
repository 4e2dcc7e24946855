/*
 * Stand-in for the chat server http://chat.example that the app talks to, which can't
 * be had. A small working server written from the client's calls, keeping the messages
 * in memory. The app reaches it through the JVM's http.proxyHost/http.proxyPort.
 *
 *   GET /message/send?from=A&to=B&message=TEXT   stores a message
 *   GET /message/?from=A&to=B                    lists the messages between A and B
 *
 * Usage: java chat.ChatServer PORT   (listens on 127.0.0.1)
 */
package chat;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ChatServer {

    private final List<Map<String, String>> messages = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new ChatServer()::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        Map<String, String> query = parse(uri.getRawQuery());
        String from = query.get("from");
        String to = query.get("to");
        JSONObject answer = new JSONObject().put("success", true);
        int status = 200;
        if (uri.getPath().equals("/message/send")) {
            Map<String, String> message = new HashMap<>();
            message.put("_id", String.valueOf(messages.size() + 1));
            message.put("from", from);
            message.put("to", to);
            message.put("content", query.get("message"));
            messages.add(message);
        } else if (uri.getPath().equals("/message/")) {
            JSONArray list = new JSONArray();
            for (Map<String, String> m : messages) {
                boolean sent = m.get("from").equals(from) && m.get("to").equals(to);
                if (sent || m.get("from").equals(to) && m.get("to").equals(from)) {
                    list.put(new JSONObject().put("_id", m.get("_id")).put("content", m.get("content"))
                            .put("from", sent ? "You" : m.get("from")));
                }
            }
            answer.put("data", new JSONObject().put("messages", list));
        } else {
            answer.put("success", false);
            status = 404;
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The query's parameters, each URL-decoded after the split. */
    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }
}
