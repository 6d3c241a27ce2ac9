/*
 * Stands in for the app's content backend (client configuration and features, schedules, songs,
 * posts, the home feed, prerolls, report upload, push token), which cannot be reached here.
 * A plain HTTP server: GET /x answers the file dataDir/x (404 if none); POST /x keeps the body in
 * memory as /x and answers with it, and later GETs of /x answer what was kept. It knows no document.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class StubBackendServer {
    private final HttpServer server;
    private final File dataDir;
    private final Map<String, byte[]> posted = new ConcurrentHashMap<>();

    public StubBackendServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
    }

    public StubBackendServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        if ("POST".equals(exchange.getRequestMethod())) {
            body = exchange.getRequestBody().readAllBytes();
            posted.put(path, body);
        } else if (posted.containsKey(path)) {
            body = posted.get(path);
        } else {
            File file = new File(dataDir, path);
            if (!path.contains("..") && file.isFile()) body = Files.readAllBytes(file.toPath());
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
