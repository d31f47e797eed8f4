/*
 * Runs a JDK HTTP server on the loopback address, on a port the system picks, serving bodies
 * registered with put by exact request path. url builds addresses against the bound port, and the
 * two VAST builders embed such addresses. That lets a wrapper tag point at an inline tag that in
 * turn points at a video. An unregistered path gets 404 with no body, and HEAD gets the length
 * header but no body; close stops the server at once.
 */
package com.peltabex.mediation;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Serves the tests' videos and VAST tags on the loopback address only. */
public final class LoopbackServer implements AutoCloseable {
    private final HttpServer server;
    /**
     * Concurrent because the server's handler thread reads entries while a test may still add
     * them.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();

    public LoopbackServer() throws IOException {
        // Port 0 lets the system choose a free port; backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public LoopbackServer put(String path, String body) {
        // Bodies are kept as UTF-8 bytes, so the length sent is a byte count; putting the same
        // path again replaces the body.
        files.put(path, body.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    /** An inline VAST ad whose one media file is at the given path. */
    public String inlineVast(String videoPath) {
        return "<VAST version=\"3.0\"><Ad id=\"1\"><InLine><AdSystem>test</AdSystem><Creatives><Creative><Linear>"
                + "<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"320\" height=\"480\" bitrate=\"500\">"
                + "<![CDATA[" + url(videoPath) + "]]></MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";
    }

    public String wrapperVast(String tagPath) {
        return "<VAST version=\"3.0\"><Ad id=\"2\"><Wrapper><AdSystem>test</AdSystem><VASTAdTagURI><![CDATA["
                + url(tagPath) + "]]></VASTAdTagURI></Wrapper></Ad></VAST>";
    }

    private void serve(HttpExchange exchange) throws IOException {
        byte[] body = files.get(exchange.getRequestURI().getPath());
        if (body == null) {
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(404, -1);
        } else if ("HEAD".equals(exchange.getRequestMethod())) {
            // The length is set by hand because a -1 length sends no body; a HEAD request thus
            // learns the size, 16 for the tests' video.
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(200, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        // Reached on all three branches, so every exchange is closed.
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
