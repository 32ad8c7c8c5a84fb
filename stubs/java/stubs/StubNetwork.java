/*
 * Reroutes https to loopback plain http, keeping path and query, so no TLS handshake takes place
 * and the app gets an HttpURLConnection rather than an HttpsURLConnection.
 */
package stubs;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

/**
 * The phone's network stand-in: an https handler, set with URL.setURLStreamHandlerFactory, that
 * sends requests for the app's three hosts, path kept, to the StubServer on this machine at the
 * port held in the system property stub.port. Other hosts are unknown, as on a phone with no
 * other server in reach.
 */
public final class StubNetwork extends URLStreamHandler {

    private static final String PORT_PROPERTY = "stub.port";
    private static final List<String> HOSTS =
            Arrays.asList("catalog-api.example", "updates.example", "catalogue-host.example");

    /** Points the app's hosts at this port. The factory can be set once per JVM; later calls only move the port. */
    public static void connectTo(int port) {
        System.setProperty(PORT_PROPERTY, String.valueOf(port));
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new StubNetwork() : null);
        } catch (Error alreadySet) {
            // The handler is in place already and reads the port on each request.
        }
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        if (!HOSTS.contains(url.getHost())) throw new UnknownHostException(url.getHost());
        int port = Integer.parseInt(System.getProperty(PORT_PROPERTY));
        return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
    }
}
