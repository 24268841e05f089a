/* Stand-in for the RESTful location-data server: serves the current contents of a JSON file over
 * HTTP on localhost, read again at each request. */
package locationserver;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public final class LocationServer {

    private LocationServer() {
    }

    /** Arguments: the port and the JSON file. */
    public static void main(final String[] args) throws Exception {
        Path file = Path.of(args[1]);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            byte[] body = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Serving " + file + " on http://localhost:" + args[0] + "/sensors");
    }
}
