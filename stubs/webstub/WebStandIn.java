package webstub;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

/**
 * Stand-in for the cafeteria's menu server and the academic calendar server, which can't be
 * reached here. It is a small HTTP proxy on 127.0.0.1 that answers every request from a folder of
 * files: http://host/path is served from folder/host/path (a path ending in "/" from its
 * index.html), anything else gets 404. The JVM's http.proxyHost and http.proxyPort point jsoup at
 * it, so the app's URLs stay as written.
 */
public class WebStandIn {

    private final HttpServer server;

    public WebStandIn(final File pages) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Through a proxy the request line holds the whole URL; a direct request only its path.
            URI uri = exchange.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
            String path = uri.getPath().endsWith("/") ? uri.getPath() + "index.html" : uri.getPath();
            File file = new File(new File(pages, host), path);
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : "Not found".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** Sends the JVM's plain-HTTP requests through this server. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }
}
