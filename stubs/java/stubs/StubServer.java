/*
 * Listens on a loopback port the system picks, which port() reports for StubNetwork.connectTo.
 * Unlike the real servers, it ignores query strings and request headers and sends no Content-Type.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the app's three servers, which can't be reached here: the catalogue API
 * (catalog-api.example), the update checker (updates.example) and the brochure host
 * (catalogue-host.example). A small HTTP server on 127.0.0.1 that answers from a data folder,
 * read anew on each request:
 * - GET /some/path serves the file some/path under the folder, or 404 when there is none;
 * - POST command=getArt to /catalogue/sys.php serves articles.json from the folder (404 without
 *   it); any other POST gets 404.
 * StubNetwork sends the app's https requests for those hosts here.
 */
public final class StubServer implements Closeable {

    private static final String API_PATH = "/catalogue/sys.php";

    private final HttpServer server;

    public StubServer(File dataDir) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File file = new File(dataDir, path);
            if ("POST".equals(exchange.getRequestMethod())) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                boolean getArt = API_PATH.equals(path) && "command=getArt".equals(body);
                file = new File(dataDir, getArt ? "articles.json" : "");
            }
            if (file.isFile()) {
                byte[] bytes = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
