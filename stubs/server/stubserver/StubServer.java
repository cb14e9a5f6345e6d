// Stand-in for the app's web hosts, not a real service: one HTTPS server on 127.0.0.1 that answers by
// Host header. lorrano.gov.co, meteo.example, weather-portal.example, rainwatch.example and data.example
// get files from stubs/data/<host>/<path> (GET and POST alike, query ignored, 404 if missing);
// api.twitter.com and twitpic.com get TwitterStandIn, registered at start with setHostHandler. The JVM reaches it
// through -Djdk.net.hosts.file=stubs/hosts and the trust store stubs/trust.p12 (surefire's argLine).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Records each request in a shared list before answering it, then sends it to the handler
 * registered for its Host if there is one, and otherwise to a file, checking replaceFile entries
 * before the disk. Requests get no answer until start has run, which also installs the Twitter
 * handlers.
 */
public class StubServer {

    public static final List<String> DATA_HOSTS = Arrays.asList(
            "lorrano.gov.co", "meteo.example", "weather-portal.example", "rainwatch.example", "data.example");

    /** One request as received; body is the raw bytes as ISO-8859-1 text ("" when empty). */
    public static class Request {
        public final String host, method, path, query, body;

        Request(String host, String method, String path, String query, String body) {
            this.host = host;
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " https://" + host + path + (query == null ? "" : "?" + query);
        }
    }

    private static final List<Request> requests = new ArrayList<Request>();
    private static final Map<String, HttpHandler> hostHandlers = new ConcurrentHashMap<String, HttpHandler>();
    private static final Map<String, byte[]> replaced = new ConcurrentHashMap<String, byte[]>();
    private static final byte[] MISSING = new byte[0];
    private static HttpsServer server;
    private static ExecutorService executor;

    public static void start() {
        start(443);
    }

    /** Starts once per JVM; later calls do nothing until stop(). */
    public static synchronized void start(int port) {
        if (server != null) {
            return;
        }
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            char[] password = "changeit".toCharArray();
            try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "stubs/server.p12"))) {
                keyStore.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keyStore, password);
            SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
            ssl.init(kmf.getKeyManagers(), null, null);

            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", StubServer::handle);
            executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            });
            server.setExecutor(executor);
            server.start();
            TwitterStandIn.install();
        } catch (Exception e) {
            server = null;
            throw new IllegalStateException("stub server could not start on port " + port, e);
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** The handler that answers every request for host (the Twitter stand-in registers here). */
    public static void setHostHandler(String host, HttpHandler handler) {
        hostHandlers.put(host, handler);
    }

    /** Answers host + path with body instead of its file; a null body answers 404. */
    public static void replaceFile(String host, String path, byte[] body) {
        replaced.put(host + path, body == null ? MISSING : body);
    }

    /** Drops every replaceFile. */
    public static void restoreFiles() {
        replaced.clear();
    }

    public static List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<Request>(requests);
        }
    }

    public static void clearRequests() {
        synchronized (requests) {
            requests.clear();
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            // Any port in the Host header is cut off, so every port of a host reads the same
            // folder.
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).toLowerCase();
            if (host.indexOf(':') >= 0) {
                host = host.substring(0, host.indexOf(':'));
            }
            URI uri = exchange.getRequestURI();
            byte[] body = exchange.getRequestBody().readAllBytes();
            synchronized (requests) {
                requests.add(new Request(host, exchange.getRequestMethod(), uri.getPath(), uri.getRawQuery(),
                        new String(body, StandardCharsets.ISO_8859_1)));
            }
            HttpHandler handler = hostHandlers.get(host);
            if (handler != null) {
                exchange.setStreams(new ByteArrayInputStream(body), null);
                handler.handle(exchange);
                return;
            }
            byte[] data = DATA_HOSTS.contains(host) ? readFile(host, uri.getPath()) : null;
            if (data == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", contentType(uri.getPath()));
            exchange.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        } finally {
            exchange.close();
        }
    }

    private static byte[] readFile(String host, String path) throws IOException {
        byte[] body = replaced.get(host + path);
        if (body != null) {
            return body == MISSING ? null : body;
        }
        Path base = Paths.get(System.getProperty("stub.data", "stubs/data")).toAbsolutePath().normalize();
        Path file = base.resolve(host + path).normalize();
        // Unlike a web server, a directory, or a path that climbs out of the host's own folder, is
        // answered 404.
        return file.startsWith(base.resolve(host)) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
    }

    private static String contentType(String path) {
        // The type comes from the extension alone, so a .php file is sent as JSON.
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "json": case "php": return "application/json";
            case "geojson": return "application/geo+json";
            case "gif": return "image/gif";
            case "jpeg": case "jpg": return "image/jpeg";
            case "png": return "image/png";
            case "html": return "text/html; charset=utf-8";
            default: return "application/octet-stream";
        }
    }
}
