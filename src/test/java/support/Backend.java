package support;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Test-only HTTP recorder on 127.0.0.1. Every https URL whose host ends in ".example" is sent to
 * it instead (a URLStreamHandlerFactory installed once per JVM; the port travels in a system
 * property because Robolectric loads this class once per sandbox). It records each request and
 * answers from the replies set by path prefix (200 with an empty body by default).
 */
public final class Backend implements AutoCloseable {
    public static final class Request {
        public final String method, host, path, query, body;

        Request(String method, String host, String path, String query, String body) {
            this.method = method; this.host = host; this.path = path; this.query = query; this.body = body;
        }

        @Override public String toString() {
            return method + " " + host + path + (query == null ? "" : "?" + query) + " " + body;
        }
    }

    private static final String PORT = "test.backend.port";
    private final HttpServer server;
    public final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Object[]> replies = Collections.synchronizedMap(new LinkedHashMap<>());

    public Backend() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String body;
            try (InputStream in = ex.getRequestBody()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                body = out.toString(StandardCharsets.UTF_8);
            }
            String path = ex.getRequestURI().getPath();
            requests.add(new Request(ex.getRequestMethod(), ex.getRequestHeaders().getFirst("X-Test-Host"),
                    path, ex.getRequestURI().getRawQuery(), body));
            Object[] reply = {200, new byte[0]};
            synchronized (replies) {
                for (Map.Entry<String, Object[]> e : replies.entrySet()) {
                    if (path.startsWith(e.getKey())) reply = e.getValue();
                }
            }
            byte[] bytes = (byte[]) reply[1];
            ex.sendResponseHeaders((Integer) reply[0], bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
        install();
    }

    /** Answers requests whose path starts with prefix. */
    public Backend reply(String prefix, int status, String body) {
        return reply(prefix, status, body.getBytes(StandardCharsets.UTF_8));
    }

    public Backend reply(String prefix, int status, byte[] body) {
        replies.put(prefix, new Object[]{status, body});
        return this;
    }

    /** Waits up to five seconds for a request whose path starts with prefix. */
    public Request await(String prefix) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            synchronized (requests) {
                for (Request r : requests) if (r.path.startsWith(prefix)) return r;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no request to " + prefix + "; got " + requests);
    }

    @Override public void close() {
        server.stop(0);
    }

    private static void install() {
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL u) throws IOException {
                    if (!u.getHost().endsWith(".example")) throw new IOException("no network in tests: " + u);
                    URL local = new URL("http", "127.0.0.1", Integer.parseInt(System.getProperty(PORT)), u.getFile());
                    URLConnection c = local.openConnection();
                    c.setRequestProperty("X-Test-Host", u.getHost());
                    return c;
                }
            });
        } catch (Error alreadyInstalled) {
            // installed by an earlier sandbox of this JVM; it reads the port from the property
        }
    }
}
