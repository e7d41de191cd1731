/*
 * Serves byte arrays registered per path from the JDK's built-in HTTP server on a free loopback
 * port. Every request path is recorded with its Range header, so tests can check what a player or
 * preloader asked for. Bodies may be added after the server has started, because the handler looks
 * each one up per request.
 */
package com.jalnelix.android.lib.vdplayer.exo;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** A small HTTP server on 127.0.0.1 serving fixed bodies by path, answering byte ranges. */
final class LocalHttpServer implements AutoCloseable {

    /**
     * Each entry is the path, followed by a space and the raw Range header when one was sent, e.g.
     * "/v/clip.mp4 bytes=0-131071". It is a copy-on-write list because server threads append while
     * the test thread reads.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final HttpServer server;

    LocalHttpServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back; backlog 0 asks for the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String range = exchange.getRequestHeaders().getFirst("Range");
            requests.add(path + (range == null ? "" : " " + range));
            byte[] body = bodies.get(path);
            if (body == null) {
                // An unregistered path gets 404 with no body, since a length of -1 means none.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            int start = 0;
            int end = body.length - 1;
            int status = 200;
            if (range != null && range.startsWith("bytes=")) {
                // split with limit -1 keeps a trailing empty part, so "bytes=100-" gives ["100",
                // ""] and the range runs to the last byte of the body.
                String[] parts = range.substring(6).split("-", -1);
                start = Integer.parseInt(parts[0]);
                if (!parts[1].isEmpty()) {
                    // An end past the body is clamped: on a 614400-byte body, bytes=0-131071 stays
                    // as asked, while on a 4096-byte body, bytes=0-999999 becomes 0-4095.
                    end = Math.min(end, Integer.parseInt(parts[1]));
                }
                status = 206;
                exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
            }
            // The length is inclusive of both ends: range 0-131071 sends 131072 bytes.
            exchange.sendResponseHeaders(status, end - start + 1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, start, end - start + 1);
            }
        });
        server.start();
    }

    /**
     * Registers or replaces the body for path and returns its full address on this server.
     */
    String url(String path, byte[] body) {
        bodies.put(path, body);
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
