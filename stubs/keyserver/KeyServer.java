// Stands in for the key server at https://www.keyserver.example, which can't be had. It serves
// GET /getConfig from config.json and GET /getKey from keys.json in its data directory, read afresh on
// every request, so a test can change the replies while it runs. The app reaches it through the
// system property keyserver.url (see app.keyfetch.KeyRepository.baseUrl), e.g. http://127.0.0.1:8080.
// Start: java stubs/keyserver/KeyServer.java [dataDir (default stubs/keyserver)] [port (default 8080)]
package keyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class KeyServer {

    public static final String DEFAULT_DATA_DIR = "stubs/keyserver";

    private static HttpServer server;

    private KeyServer() {
    }

    /**
     * Serves the files in dataDir on 127.0.0.1; port 0 picks a free port. Returns the port. A server
     * already running is stopped first.
     */
    public static synchronized int start(File dataDir, int port) throws IOException {
        stop();
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/getConfig", exchange -> reply(exchange, new File(dataDir, "config.json")));
        http.createContext("/getKey", exchange -> reply(exchange, new File(dataDir, "keys.json")));
        http.start();
        server = http;
        return http.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    // The app sends the headers version, platform and lang; the replies don't depend on them.
    private static void reply(HttpExchange exchange, File file) throws IOException {
        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
            } else if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        } finally {
            exchange.close();
        }
    }

    public static void main(String[] args) throws IOException {
        File dataDir = new File(args.length > 0 ? args[0] : DEFAULT_DATA_DIR);
        int port = start(dataDir, args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Key server on http://127.0.0.1:" + port + " serving " + dataDir.getAbsolutePath()
                + " (start the app with -Dkeyserver.url=http://127.0.0.1:" + port + ")");
    }
}
