/*
 * Serves an HTTP server whose single root context sends every request to handle. Handle dispatches
 * on method and path: POST bodies are stored per path name and printed, and GET serves rewards,
 * click redirects or the icon. Anything else gets 404. The config, rewards, base URL and stored
 * bodies are shared between the handler threads and the test thread under the instance lock. start
 * must run before any config request, since the "{base}" replacement uses the base URL that start
 * sets.
 */
package com.cybeto.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A plain local stand-in for the SDK's ad backend, not the real service. It serves the
 * configuration (every "{base}" in the file replaced by this server's base URL, 304 when the
 * client already has that configuration), redirects click URLs to the store, hands out server
 * rewards once, serves a placeholder icon for a GET of any path that ends in ".png", and keeps and
 * prints every body the SDK posts (config, events, conversions, queries, clear) so a run shows what
 * the SDK sent. It binds 127.0.0.1 only. Set as the JVM's http proxy (http.proxyHost/proxyPort), it
 * also serves the SDK's plain-http default offer icon, whose host no run here can reach.
 * <p>
 * Run: {@code java stubs/backend/com/cybeto/stub/BackendStub.java stubs/backend/config.json
 * stubs/backend/rewards.json [port]}. Tests use {@link #fromFiles} or the String constructor and
 * {@code start(0)}.
 */
public class BackendStub {

    private static final Pattern REQUEST_TIMESTAMP = Pattern.compile("\"configTimestamp\"\\s*:\\s*(-?\\d+)");
    private static final Pattern CONFIG_TIMESTAMP = Pattern.compile("\"configurationTimestamp\"\\s*:\\s*(-?\\d+)");

    private final Path iconFile;
    private final Map<String, List<String>> received = new HashMap<>();
    private String config;
    private String rewards;
    private HttpServer server;
    private String baseUrl;

    /**
     * The icon is read from stubs/backend/icon.png relative to the working directory.
     */
    public BackendStub(String configJson, String rewardsJson) {
        this(configJson, rewardsJson, Paths.get("stubs", "backend", "icon.png"));
    }

    private BackendStub(String configJson, String rewardsJson, Path iconFile) {
        this.config = configJson;
        this.rewards = rewardsJson;
        this.iconFile = iconFile;
    }

    /**
     * Reads both files; the icon is icon.png in the configuration file's folder.
     */
    public static BackendStub fromFiles(Path config, Path rewards) throws IOException {
        Path folder = config.toAbsolutePath().getParent();
        return new BackendStub(Files.readString(config, StandardCharsets.UTF_8),
                Files.readString(rewards, StandardCharsets.UTF_8), folder.resolve("icon.png"));
    }

    /**
     * Starts serving on 127.0.0.1; port 0 takes a free port. Returns the port.
     */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        int boundPort = server.getAddress().getPort();
        baseUrl = "http://127.0.0.1:" + boundPort + "/";
        return boundPort;
    }

    /**
     * The base URL ending in "/", set by start.
     */
    public synchronized String baseUrl() {
        return baseUrl;
    }

    /**
     * Stops outside the lock: stopping waits for a running handler, which may wait for the lock.
     */
    public void stop() {
        HttpServer running;
        synchronized (this) {
            running = server;
            server = null;
        }
        if (running != null) {
            running.stop(0);
        }
    }

    public synchronized void setConfig(String json) {
        config = json;
    }

    /**
     * The next GET rewards hands out this text once.
     */
    public synchronized void setRewards(String json) {
        rewards = json;
    }

    /**
     * The bodies kept for "config", "events", "clear", "queries" and "conversions", or the request
     * URIs kept for "click", oldest first.
     */
    public synchronized List<String> received(String path) {
        List<String> kept = received.get(path);
        return kept == null ? new ArrayList<>() : new ArrayList<>(kept);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            if ("POST".equals(method)) {
                String name = path.substring(1);
                switch (name) {
                    case "config":
                        answerConfig(exchange, keep(name, readBody(exchange)));
                        return;
                    case "clear":
                    case "queries":
                    case "conversions":
                    case "events":
                        keep(name, readBody(exchange));
                        send(exchange, 200, "application/json; charset=utf-8",
                                "{}".getBytes(StandardCharsets.UTF_8));
                        return;
                    default:
                        break;
                }
            } else if ("GET".equals(method)) {
                if ("/rewards".equals(path)) {
                    send(exchange, 200, "application/json; charset=utf-8", takeRewards().getBytes(StandardCharsets.UTF_8));
                    return;
                } else if (path.startsWith("/click/") && path.length() > "/click/".length()) {
                    answerClick(exchange, path.substring("/click/".length()));
                    return;
                } else if (path.endsWith(".png") && Files.isRegularFile(iconFile)) {
                    send(exchange, 200, "image/png", Files.readAllBytes(iconFile));
                    return;
                }
            }
            send(exchange, 404, null, null);
        } finally {
            exchange.close();
        }
    }

    private void answerConfig(HttpExchange exchange, String requestBody) throws IOException {
        String current;
        String base;
        synchronized (this) {
            current = config;
            base = baseUrl;
        }
        Matcher requested = REQUEST_TIMESTAMP.matcher(requestBody);
        Matcher served = CONFIG_TIMESTAMP.matcher(current);
        if (requested.find() && served.find() && requested.group(1).equals(served.group(1))) {
            send(exchange, 304, null, null);
            return;
        }
        send(exchange, 200, "application/json; charset=utf-8",
                current.replace("{base}", base).getBytes(StandardCharsets.UTF_8));
    }

    private void answerClick(HttpExchange exchange, String appId) throws IOException {
        keep("click", exchange.getRequestURI().toString());
        String publisherId = "";
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("publisherId=")) {
                    publisherId = pair.substring("publisherId=".length());
                    break;
                }
            }
        }
        exchange.getResponseHeaders().set("Location", "market://details?id=" + appId + "&referrer=" + publisherId);
        send(exchange, 302, null, null);
    }

    private synchronized String takeRewards() {
        String out = rewards;
        rewards = "{}";
        return out;
    }

    private String keep(String name, String body) {
        synchronized (this) {
            received.computeIfAbsent(name, k -> new ArrayList<>()).add(body);
        }
        System.out.println(name + " " + body);
        return body;
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Args: config file, rewards file, optional port (default 8080). Prints the base URL and keeps
     * serving until the process ends.
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: BackendStub <config.json> <rewards.json> [port]");
            System.exit(2);
        }
        BackendStub stub = fromFiles(Paths.get(args[0]), Paths.get(args[1]));
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 8080;
        stub.start(port);
        System.out.println(stub.baseUrl());
    }
}
