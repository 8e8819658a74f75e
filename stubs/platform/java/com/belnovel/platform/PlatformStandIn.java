// Stand-in for the health platform server: authorizes users, refuses every licence, keeps the records uploaded.
package com.belnovel.platform;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A small HTTP server on this machine with the platform's user addresses below /v1/users:
 * <ul>
 * <li>POST /v1/users with {"orgId", "userId", "accessToken"}: 200 {"belnovelUserID"}, the same id for the same org
 * and user, a new one otherwise; the token given is the one uploads must carry.</li>
 * <li>GET /v1/users/{id}/license: always 403 {"features": []}, a refusal.</li>
 * <li>POST /v1/users/{id}/records with "Authorization: Bearer token" and a JSON array: 200 {"received": n} for an
 * authorized id and its token, 401 otherwise. The records are kept; {@link #getReceivedRecords()} reads them back.</li>
 * </ul>
 * Start it with {@code java com.belnovel.platform.PlatformStandIn <port>}, or {@link #start(int)} from a run.
 */
public final class PlatformStandIn {

    private static final String USERS = "/v1/users";

    private final Map<String, String> userIds = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final List<String> receivedRecords = new ArrayList<>();
    private HttpServer server;

    /**
     * Starts a stand-in on localhost at the port.
     */
    public static PlatformStandIn start(int port) throws IOException {

        PlatformStandIn platform = new PlatformStandIn();
        platform.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        platform.server.createContext(USERS, platform::handle);
        platform.server.start();
        return platform;
    }

    public void stop() {

        server.stop(0);
    }

    /**
     * @return every record received so far, oldest first, each as its JSON text
     */
    public synchronized List<String> getReceivedRecords() {

        return new ArrayList<>(receivedRecords);
    }

    public static void main(String[] args) throws IOException {

        int port = Integer.parseInt(args[0]);
        start(port);
        System.out.println("Platform stand-in listening on http://localhost:" + port + USERS);
    }

    private void handle(HttpExchange exchange) throws IOException {

        try {
            String rest = exchange.getRequestURI().getPath().substring(USERS.length());
            String[] path = rest.split("/");
            String method = exchange.getRequestMethod();
            if ((rest.isEmpty() || rest.equals("/")) && method.equals("POST")) {
                authorize(exchange);
            } else if (path.length == 3 && path[2].equals("license") && method.equals("GET")) {
                reply(exchange, 403, "{\"features\":[],\"message\":\"The organisation holds no licence.\"}");
            } else if (path.length == 3 && path[2].equals("records") && method.equals("POST")) {
                receiveRecords(exchange, path[1]);
            } else {
                reply(exchange, 404, "{\"message\":\"Not found\"}");
            }
        } catch (RuntimeException e) {
            reply(exchange, 400, "{\"message\":\"Bad request\"}");
        }
    }

    private synchronized void authorize(HttpExchange exchange) throws IOException {

        JsonObject body = JsonParser.parseString(readBody(exchange)).getAsJsonObject();
        String orgId = text(body, "orgId");
        String userId = text(body, "userId");
        String token = text(body, "accessToken");
        if (orgId == null || userId == null || token == null) {
            reply(exchange, 400, "{\"message\":\"orgId, userId and accessToken are required\"}");
            return;
        }
        String key = orgId + "\n" + userId;
        String id = userIds.get(key);
        if (id == null) {
            id = "bu-" + (userIds.size() + 1);
            userIds.put(key, id);
        }
        tokens.put(id, token);
        JsonObject answer = new JsonObject();
        answer.addProperty("belnovelUserID", id);
        reply(exchange, 200, answer.toString());
    }

    private synchronized void receiveRecords(HttpExchange exchange, String id) throws IOException {

        String token = tokens.get(id);
        if (token == null || !("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            reply(exchange, 401, "{\"message\":\"Unauthorized\"}");
            return;
        }
        int count = 0;
        for (JsonElement record : JsonParser.parseString(readBody(exchange)).getAsJsonArray()) {
            receivedRecords.add(record.toString());
            count++;
        }
        reply(exchange, 200, "{\"received\":" + count + "}");
    }

    private static String text(JsonObject body, String name) {

        JsonElement value = body.get(name);
        return value == null || value.isJsonNull() || value.getAsString().isEmpty() ? null : value.getAsString();
    }

    private static String readBody(HttpExchange exchange) throws IOException {

        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void reply(HttpExchange exchange, int code, String json) throws IOException {

        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
