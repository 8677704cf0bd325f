/*
 * HTTP server for tests on a free loopback port. serve registers a fixed reply for each path
 * prefix, and url builds addresses to it. asHttpProxy can route the JVM's plain-HTTP traffic
 * through the server until close clears the proxy settings and stops it.
 */
package com.mivorio.dev628627.app685498;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * A small HTTP server on loopback for tests: each path answers with a fixed status, content type and body.
 */
public class LocalHttpServer implements AutoCloseable {
    private final HttpServer server;

    public LocalHttpServer() throws IOException {
        // Port 0 lets the OS pick a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
    }

    public LocalHttpServer serve(String path, int status, String contentType, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // A length of -1 tells HttpServer that no body follows, which is how an empty body is
            // sent; 0 would mean a chunked body.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            // Closing the response stream ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return this;
    }

    public LocalHttpServer serve(String path, String contentType, String body) {
        // String bodies are encoded as UTF-8 and always served with status 200.
        return serve(path, 200, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    /** Routes the JVM's plain-HTTP requests, whatever their host, to this server until close(). */
    public LocalHttpServer asHttpProxy() {
        // These are JVM-wide settings used by every HttpURLConnection, so close must run or later
        // tests keep the proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
        return this;
    }

    @Override
    public void close() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // stop(0) returns without waiting for exchanges still in progress.
        server.stop(0);
    }
}
