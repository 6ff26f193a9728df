/*
 * Starts a JDK HttpServer on a free loopback port whose one handler answers every path with status
 * 200 and the given content type and body. It records each request's path and raw query in
 * queries; url() gives the base address and close() stops it.
 */
package com.garvirio.fifteenmin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A loopback HTTP server for tests: answers every request with one body and keeps the queries. */
public class LocalServer implements AutoCloseable {

    /**
     * Copy-on-write because the handler adds entries on the server's thread while the test reads
     * them.
     */
    public final List<String> queries = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public LocalServer(String contentType, byte[] body) throws IOException {
        // Port 0 lets the system pick a free port; url() reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // getRawQuery keeps percent-encoding such as %20 intact; a request with no query is
            // recorded ending in ?null.
            queries.add(exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getRawQuery());
            exchange.getResponseHeaders().add("Content-Type", contentType);
            // For an empty body the length 0 makes HttpServer send a chunked response.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** A small PNG image, for the share and push pictures. */
    public static byte[] png() {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
