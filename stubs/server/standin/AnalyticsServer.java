/*
 * Stand-in for the analytics server, which can't be had: a plain HTTP server on 127.0.0.1, on a
 * free port, started and stopped by whoever uses it (tests, the example). It hands out device ids
 * and keeps the reports that it receives. Every reply is made from the request.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnalyticsServer {
    private final HttpServer server;
    /** Device ids given out, by what identifies the device. */
    private final Map<String, String> deviceIds = new HashMap<>();
    private final List<JSONObject> reports = new ArrayList<>();

    public AnalyticsServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/devid", this::deviceId);
        server.createContext("/report", this::report);
        server.start();
    }

    public String deviceIdUrl() {
        return base() + "/devid";
    }

    public String reportUrl() {
        return base() + "/report";
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The reports received so far, oldest first. */
    public synchronized List<JSONObject> reports() {
        return new ArrayList<>(reports);
    }

    /** The body as JSON, or null when there is none or it can't be read. */
    private static JSONObject body(HttpExchange exchange) throws IOException {
        try {
            return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return null;
        }
    }

    private static void reply(HttpExchange exchange, String msgcode, String msg, String key, String value) throws IOException {
        byte[] data;
        try {
            JSONObject json = new JSONObject().put("msgcode", msgcode).put("msg", msg);
            data = (key == null ? json : json.put(key, value)).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    /** Gives the device an id made from the app id and what identifies the device, the same each time. */
    private void deviceId(HttpExchange exchange) throws IOException {
        String appId = exchange.getRequestHeaders().getFirst("Authorization");
        JSONObject body = body(exchange);
        JSONObject info = body == null ? null : body.optJSONObject("info");
        if (appId == null || appId.isEmpty() || info == null) {
            reply(exchange, "1", appId == null || appId.isEmpty() ? "missing app id" : "unreadable body", null, null);
            return;
        }
        String device = appId + "|" + body.optString("appid") + "|" + info.optString("imei") + "|" + info.optString("mac")
                + "|" + info.optString("brand") + "|" + info.optString("devtmodel");
        String id;
        synchronized (this) {
            id = deviceIds.get(device);
            if (id == null) {
                id = sha1(device);
                deviceIds.put(device, id);
            }
        }
        reply(exchange, "0", "ok", "devid", id);
    }

    /** Keeps the report; answers "0" only for a device id that this server gave out. */
    private void report(HttpExchange exchange) throws IOException {
        JSONObject body = body(exchange);
        if (body == null) {
            reply(exchange, "1", "unreadable body", null, null);
            return;
        }
        boolean known;
        synchronized (this) {
            reports.add(body);
            known = deviceIds.containsValue(body.optString("devid"));
        }
        reply(exchange, known ? "0" : "2", known ? "ok" : "unknown devid", null, null);
    }

    private static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
