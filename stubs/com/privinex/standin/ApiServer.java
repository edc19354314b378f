/*
 * Stand-in for the offer history API server that com.privinex.sdk.rest.ApiClient calls, which
 * can't be had here. It listens on loopback, accepts one key and secret as HTTP basic
 * credentials (401 otherwise), serves GET /users/{userId}/transactions from a JSON object of
 * transaction arrays by user id ([] for an unknown user), and keeps each
 * POST /users/{userId}/support request body, answering 201.
 */
package com.privinex.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class ApiServer implements HttpHandler {
    /** The support requests received so far, each with the user id added as "userId". */
    public final List<JsonObject> supportRequests = new ArrayList<>();

    private final String authorization;
    private final JsonObject transactions;

    public ApiServer(String key, String secret, JsonObject transactions) {
        this.authorization = "Basic " + Base64.getEncoder().encodeToString((key + ":" + secret).getBytes(StandardCharsets.UTF_8));
        this.transactions = transactions;
    }

    public HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/users/", this);
        server.start();
        return server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String method = exchange.getRequestMethod();
        if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            reply(exchange, 401, "{\"error\":\"wrong key or secret\"}");
        } else if (path.length == 4 && path[3].equals("transactions") && method.equals("GET")) {
            JsonElement list = transactions.get(path[2]);
            reply(exchange, 200, (list == null ? new JsonArray() : list).toString());
        } else if (path.length == 4 && path[3].equals("support") && method.equals("POST")) {
            JsonObject request = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            request.addProperty("userId", path[2]);
            synchronized (supportRequests) {
                supportRequests.add(request);
            }
            System.out.println("support request: " + request);
            reply(exchange, 201, "{}");
        } else {
            reply(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Arguments: port, key, secret, and the JSON file of transactions by user id. Runs until killed. */
    public static void main(String[] args) throws Exception {
        JsonObject transactions = JsonParser.parseReader(new FileReader(args[3])).getAsJsonObject();
        new ApiServer(args[1], args[2], transactions).start(Integer.parseInt(args[0]));
        System.out.println("Offer history API stand-in on http://127.0.0.1:" + args[0] + "/");
        Thread.currentThread().join();
    }
}
