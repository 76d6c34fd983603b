/*
 * Runs an HTTP server on a loopback port chosen at construction, for tests that need LIVE mode
 * without a real collector. Every GET is recorded in configRequests and answered with config JSON
 * for a new session. Every other request has its body read in full and is answered with whatever
 * postReply holds at that moment. Tests read configRequests and set postReply from their own
 * thread while the server's threads handle requests, which is why both are concurrent types.
 */
package com.ixmefen.android;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A collection server of the tests' own on loopback. Each configuration request is granted a new
 * session (numbered from 1) with the config flags and exception rules given; each event POST is
 * answered with postReply.
 */
class LoopbackCollector implements HttpHandler {

    final List<String> configRequests = new CopyOnWriteArrayList<String>();
    final AtomicReference<String> postReply = new AtomicReference<String>("");
    private final AtomicInteger sessions = new AtomicInteger();
    private final String configExtra;
    private final HttpServer server;

    /** configExtra: further members of the config JSON, e.g. "\"configFlags\":2". */
    LoopbackCollector(String configExtra) throws IOException {
        this.configExtra = configExtra;
        // Port 0 lets the system pick a free loopback port, and a backlog of 0 leaves the queue
        // length at the system default; url() reports the port that was picked.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String reply;
        if ("GET".equals(exchange.getRequestMethod())) {
            configRequests.add(exchange.getRequestURI().toString());
            // The first GET gets sessionNumber 1 and sessionKey "key1", the second gets 2 and
            // "key2"; the idle-timeout test relies on this numbering.
            int session = sessions.incrementAndGet();
            // configExtra is added after a comma only when it is non-empty, so an empty string
            // still gives valid JSON.
            reply = "{\"config\":{\"sessionNumber\":" + session + ",\"csaNumber\":7,\"licenceId\":\"9\","
                    + "\"databaseId\":\"4\",\"realTimeId\":\"5\",\"sessionKey\":\"key" + session + "\""
                    + (configExtra.isEmpty() ? "" : "," + configExtra) + "}}";
        } else {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The request body is drained byte by byte before the reply is sent.
            for (int b; (b = in.read()) != -1; ) {
                body.write(b);
            }
            reply = postReply.get();
        }
        byte[] bytes = reply.getBytes("UTF-8");
        // A length of -1 tells HttpServer there is no body, whereas 0 would mean chunked output.
        // An empty postReply therefore gets a bare 200 and no body is written.
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }
}
