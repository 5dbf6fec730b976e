/*
 * Stand-in for the plugin's server, which is not to be had here: a small HTTP server on 127.0.0.1
 * that serves only what the plugin's clients call, keeping in memory what it is sent.
 *
 * Run: java stubs/ServerStandIn.java <port, 0 for a free one> [edge URL named by the check-in]
 *
 *   POST /access-keys    issues a new access key: {"key":...}
 *   POST /check-in       records the check-in (project id, headers): {"edge":...}
 *   GET  /check-ins      the recorded check-ins
 *   PUT  /cache/<key>    keeps a build cache entry; GET gives it back, 404 when unknown
 *   POST /builds         keeps a build's data: {"url":...}; GET /builds/<id> gives it back
 *
 * A request whose access key the stand-in did not issue is refused with a problem document.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ServerStandIn {

    private final Set<String> accessKeys = ConcurrentHashMap.newKeySet();
    private final List<String> checkIns = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> entries = new ConcurrentHashMap<>();
    private final Map<String, byte[]> builds = new ConcurrentHashMap<>();
    private final String base;
    private final String edge;

    private ServerStandIn(String base, String edge) {
        this.base = base;
        this.edge = edge;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        ServerStandIn standIn = new ServerStandIn(base, args.length > 1 ? args[1] : base);
        server.createContext("/", exchange -> {
            try (exchange) {
                standIn.handle(exchange);
            }
        });
        server.start();
        System.out.println("listening on " + base);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && !accessKeys.contains(authorization.replaceFirst("^Bearer ", ""))) {
            String problem = "{\"status\":401,\"type\":\"urn:stand-in:unknown-access-key\",\"title\":\"Unknown access key\",\"detail\":\"The access key was not issued by this server.\"}";
            send(exchange, 401, "application/problem+json", problem.getBytes(StandardCharsets.UTF_8));
        } else if (method.equals("POST") && path.equals("/access-keys")) {
            String key = UUID.randomUUID().toString();
            accessKeys.add(key);
            sendJson(exchange, "{\"key\":" + quote(key) + "}");
        } else if (method.equals("POST") && path.equals("/check-in")) {
            StringBuilder headers = new StringBuilder();
            exchange.getRequestHeaders().forEach((name, values) -> {
                if (name.toLowerCase().startsWith("x-")) {
                    headers.append(headers.length() == 0 ? "" : ",").append(quote(name.toLowerCase())).append(':').append(quote(values.get(0)));
                }
            });
            checkIns.add("{\"projectId\":" + quote(exchange.getRequestHeaders().getFirst("X-Project-Id")) + ",\"headers\":{" + headers + "}}");
            sendJson(exchange, "{\"edge\":" + quote(edge) + "}");
        } else if (method.equals("GET") && path.equals("/check-ins")) {
            sendJson(exchange, "[" + String.join(",", checkIns) + "]");
        } else if (method.equals("PUT") && path.startsWith("/cache/")) {
            entries.put(path, body);
            send(exchange, 200, "application/octet-stream", new byte[0]);
        } else if (method.equals("POST") && path.equals("/builds")) {
            String id = UUID.randomUUID().toString();
            builds.put("/builds/" + id, body);
            sendJson(exchange, "{\"url\":" + quote(base + "/builds/" + id) + "}");
        } else {
            byte[] kept = method.equals("GET") ? (path.startsWith("/cache/") ? entries : builds).get(path) : null;
            send(exchange, kept == null ? 404 : 200, "application/octet-stream", kept == null ? new byte[0] : kept);
        }
    }

    private static void sendJson(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }

    private static String quote(String value) {
        return value == null ? "null" : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

}
