/*
 * Stand-in for the app's backend server, which can't be had: a small server on the JDK's HTTP
 * server with the two calls the app makes. A question response is a success when every field the
 * app sends is there; a score update is answered with the mean of the submitted scores and the
 * last submitted position. Run it with main(port); tests start it on a free port.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class MapMyStressBackend {
    private static final String[] RESPONSE_FIELDS = {"welrinex_user_id", "device_model", "welrinex_api_key",
            "q_id", "response", "notif_sent_t", "app_open_t", "dismissed_notif", "response_t"};

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/MapMyStressBackend/receiveQuestionResponse", exchange -> {
            Map<String, String> form = readForm(exchange);
            int success = 1;
            for (String field : RESPONSE_FIELDS) {
                if (form.getOrDefault(field, "").isEmpty()) {
                    success = 0;
                }
            }
            answer(exchange, 200, "{\"success\":" + success + "}");
        });
        server.createContext("/MapMyStressBackend/receiveUpdateStressScore", exchange -> {
            Map<String, String> form = readForm(exchange);
            try {
                String[] scores = form.get("score").split(",");
                double sum = 0;
                for (String score : scores) {
                    sum += Double.parseDouble(score);
                }
                String[] latitudes = form.get("lat").split(",");
                String[] longitudes = form.get("lon").split(",");
                answer(exchange, 200, "{\"score\":{\"value\":\"" + Math.round(sum / scores.length) + "\"},"
                        + "\"latitude\":\"" + latitudes[latitudes.length - 1] + "\","
                        + "\"longitude\":\"" + longitudes[longitudes.length - 1] + "\"}");
            } catch (RuntimeException e) {
                answer(exchange, 400, "{\"error\":\"score, lat and lon are required\"}");
            }
        });
        server.start();
        return server;
    }

    /**
     * The form fields of a POST body or a GET query.
     */
    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        String form = exchange.getRequestURI().getRawQuery();
        if ("POST".equals(exchange.getRequestMethod())) {
            try (InputStream in = exchange.getRequestBody()) {
                form = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        Map<String, String> fields = new HashMap<>();
        for (String pair : form == null ? new String[0] : form.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("Backend listening on http://127.0.0.1:" + args[0]);
    }
}
