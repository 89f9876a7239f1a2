// Stand-in for the game's server (not here): a small HTTP server on 127.0.0.1 that runs and tests
// start in-process. It answers the plug-ins' JSON POSTs from what its starter gives it, records
// each request, and serves the placeholder image for any path under /img/.
package com.landetor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GameServer {
    public JSONObject properties = new JSONObject();
    public JSONArray experiments = new JSONArray();
    public JSONArray offers = new JSONArray();
    /** The answer to sdk.ad; null answers {} (no ad). */
    public JSONObject ad;
    /** How far the server's clock is ahead of this machine's, in ms. */
    public long clockOffset;
    /** Stands in for the store's check of a purchase: unpaid unless a test sets it. */
    public String verifyState = "invalid";

    public final List<Request> received = Collections.synchronizedList(new ArrayList<Request>());

    private HttpServer http;

    public static class Request {
        public final String command;
        public final JSONObject body;

        Request(String command, JSONObject body) {
            this.command = command;
            this.body = body;
        }

        @Override
        public String toString() {
            return command + " " + body;
        }
    }

    public String start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
        return url();
    }

    public void stop() {
        http.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String imageUrl(String name) {
        return url() + "/img/" + name;
    }

    /** The bodies received for one command, in order. */
    public List<JSONObject> bodies(String command) {
        List<JSONObject> result = new ArrayList<>();
        synchronized (received) {
            for (Request r : received) {
                if (r.command.equals(command)) result.add(r.body);
            }
        }
        return result;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            System.out.println("GameServer <- " + exchange.getRequestMethod() + " " + path + " " + body);

            if (exchange.getRequestMethod().equals("GET")) {
                if (path.startsWith("/img/")) {
                    respond(exchange, 200, "image/png", readAll(GameServer.class.getResourceAsStream("/placeholder.png")));
                } else {
                    respond(exchange, 404, "text/plain", new byte[0]);
                }
                return;
            }

            String command = path.substring(1);
            JSONObject request = new JSONObject(body);
            received.add(new Request(command, request));

            JSONObject answer = new JSONObject();
            switch (command) {
                case "sdk.init":
                    answer.put("time", System.currentTimeMillis() + clockOffset);
                    answer.put("properties", properties);
                    answer.put("experiments", experiments);
                    answer.put("offers", offers);
                    break;
                case "sdk.event":
                    if (request.optString("event").equals("purchase") && request.optBoolean("verify")) {
                        answer.put("verifyState", verifyState);
                    }
                    break;
                case "sdk.ad":
                    if (ad != null) answer = ad;
                    break;
                case "sdk.push":
                    break;
                default:
                    respond(exchange, 404, "text/plain", new byte[0]);
                    return;
            }
            respond(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            respond(exchange, 500, "text/plain", new byte[0]);
        }
    }

    private static void respond(HttpExchange exchange, int code, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
