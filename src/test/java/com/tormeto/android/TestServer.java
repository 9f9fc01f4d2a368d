/*
 * A local HTTP server set as the JVM's HTTP proxy. Each request is recorded, URL and headers, then
 * answered from the route registered for that exact URL, or with an empty 404 if there is none.
 * Because the server is reached as a proxy, the request URI is the full absolute URL, and that is
 * the form both the route keys and the recorded list use. Create it before the app sends anything
 * and close it with try-with-resources, so the proxy properties are cleared afterwards.
 */
package com.tormeto.android;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the publisher's servers in tests: a local HTTP server on 127.0.0.1 set as the JVM's HTTP
 * proxy, so the app's absolute URLs reach it; close() clears the proxy settings.
 */
public class TestServer implements AutoCloseable {

    /** A canned response of a route: status, body and header name/value pairs. */
    private static final class Route {
        final int status;
        final byte[] body;
        /**
         * A flat array of name and value pairs, such as {"Content-Type", "text/plain"}.
         */
        final String[] headers;

        Route(int status, byte[] body, String[] headers) {
            this.status = status;
            this.body = body;
            this.headers = headers;
        }
    }

    private final HttpServer server;
    /**
     * Keyed by the absolute URL. The handler reads this map on the server's own thread while the
     * test thread writes to it.
     */
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    /** Absolute URLs asked for, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** Request headers, in the same order. */
    public final List<Headers> requestHeaders = Collections.synchronizedList(new ArrayList<>());

    public TestServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below; a backlog of 0 keeps
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String url = exchange.getRequestURI().toString();
            requests.add(url);
            requestHeaders.add(exchange.getRequestHeaders());
            Route route = routes.get(url);
            if (route == null) {
                route = new Route(404, new byte[0], new String[0]);
            }
            // Stepping by two while i + 1 < length means an unpaired trailing name is ignored.
            for (int i = 0; i + 1 < route.headers.length; i += 2) {
                exchange.getResponseHeaders().add(route.headers[i], route.headers[i + 1]);
            }
            // For HttpExchange, -1 means no body, whereas 0 would mean a chunked body of unknown
            // length.
            exchange.sendResponseHeaders(route.status, route.body.length == 0 ? -1 : route.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(route.body);
            }
        });
        server.start();
        // Only the http.* properties are set, so plain-HTTP connections go through this server and
        // HTTPS connections do not.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public TestServer route(String url, int status, byte[] body, String... headers) {
        // Registering the same URL again replaces the earlier route; returning this allows calls
        // to be chained.
        routes.put(url, new Route(status, body, headers));
        return this;
    }

    public TestServer route(String url, String body, String... headers) {
        // Sends status 200 with the body encoded as UTF-8 bytes.
        return route(url, 200, body.getBytes(StandardCharsets.UTF_8), headers);
    }

    @Override
    public void close() {
        // stop(0) does not wait for exchanges still running; clearing the properties lets later
        // code connect directly.
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
