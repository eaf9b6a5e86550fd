/*
 * Stand-in for the SDK's cloud servers, which cannot be reached from here: one small HTTP server that the
 * SDK's ".example" URLs reach through the JVM's HTTP proxy setting
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>).
 *   POST /get_device_info  answers the device config of the request's brand and model from
 *                          device_info.properties beside this file ("default" when the device is not listed);
 *   POST /GetLiveAccess    is the licence check: it always refuses (JSON retcode 403);
 *   GET  /report           records the report's query and answers 200.
 * Every request is recorded as "METHOD /path?query body" for the caller to read.
 * Run alone: java CloudStandIn.java <port> (prints "cloud stand-in on <port>").
 */
package com.selvalio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CloudStandIn {

    public static final Path DATA = Paths.get(System.getProperty("ulive.stubs", "stubs"), "cloud", "device_info.properties");

    private final HttpServer server;
    private final Properties devices = new Properties();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public CloudStandIn(int port) throws IOException {
        try (InputStream in = Files.newInputStream(DATA)) {
            devices.load(in);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The requests so far whose path is the given one. */
    public List<String> requests(String path) {
        List<String> found = new ArrayList<String>();
        synchronized (requests) {
            for (String request : requests) {
                if (request.split(" ")[1].split("\\?")[0].equals(path)) {
                    found.add(request);
                }
            }
        }
        return found;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query) + " " + body);
        int status = 200;
        String answer;
        if (path.endsWith("/get_device_info")) {
            answer = devices.getProperty(field(body, "brand") + "/" + field(body, "model"), devices.getProperty("default"));
        } else if (path.endsWith("/GetLiveAccess")) {
            answer = "{\"retcode\":403,\"message\":\"access refused by the licence stand-in\"}";
        } else if (path.endsWith("/report")) {
            answer = "ok";
        } else {
            status = 404;
            answer = "";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    public static void main(String[] args) throws IOException {
        CloudStandIn standIn = new CloudStandIn(Integer.parseInt(args[0]));
        System.out.println("cloud stand-in on " + standIn.port());
    }
}
