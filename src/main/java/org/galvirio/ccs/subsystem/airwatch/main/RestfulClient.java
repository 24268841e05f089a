package org.galvirio.ccs.subsystem.airwatch.main;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.time.Duration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Gets a URL, gets its data, and returns it in Java-friendly form.
 */
public class RestfulClient {

    private final URL serverUrl;
    private final Duration connectionTimeout;
    private final Duration readTimeout;
    
    public RestfulClient(final URL serverUrl, final Duration connectionTimeout,
            final Duration readTimeout) {
        this.serverUrl = serverUrl;
        this.connectionTimeout = connectionTimeout;
        this.readTimeout = readTimeout;
    }

    /**
     * Used mainly for development, this returns the raw text of an actual
     * server package.
     *
     * @return The server content as JSON lines.
     * @throws IOException If anything goes wrong during server connection or
     * content retrieval.
     */
    public final String dumpData() throws IOException {
        URLConnection connection = serverUrl.openConnection();
        // The int cast wraps for durations beyond Integer.MAX_VALUE ms, about 24.8 days. A
        // negative result makes URLConnection throw IllegalArgumentException, and zero means wait
        // forever.
        connection.setConnectTimeout((int) connectionTimeout.toMillis());
        connection.setReadTimeout((int) readTimeout.toMillis());
        connection.connect();
        // This uses the platform default charset. readLine also turns any line ending into the \n
        // used by the join.
        BufferedReader sensorStream = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        List<String> sensorLines = new LinkedList<>();
        try {
            String line;
            while ((line = sensorStream.readLine()) != null) {
                sensorLines.add(line);
            }
        } finally {
            sensorStream.close();
        }
        // The empty last element makes join end the text with a newline: ["a","b",""] becomes
        // "a\nb\n".
        sensorLines.add(""); // Need an extra newline at the end.
        return String.join("\n", sensorLines);
    }

    /**
     * Obtain and convert the server's JSON to a Java-useful object. The inner
     * maps preserve the key order from the original text, though which we
     * ignore for now.
     *
     * @return The server content.
     * @throws IOException If anything goes wrong during server connection,
     * content retrieval, or interpretation.
     */
    public final List<Map<String, Object>> fetchData() throws IOException {
        String data = dumpData();
        ObjectMapper mapper = new ObjectMapper();
        // The top level must be a JSON object whose values are all objects; otherwise this throws
        // an IOException subtype. The outer keys are dropped.
        Map<String, Map<String, Object>> result = mapper.readValue(data, new TypeReference<Map<String, Map<String, Object>>>() {
        });
        // Jackson builds a LinkedHashMap by default, so the values keep document order.
        return new LinkedList<>(result.values());
    }

    public static void main(final String[] args) throws MalformedURLException, IOException {

        RestfulClient client = new RestfulClient(new URL(args.length > 0 ? args[0] : "http://203.0.113.18:8080/sensors"),
                Duration.ofSeconds(10), Duration.ofSeconds(10));

        // Fetch the data.
        List<Map<String, Object>> data = client.fetchData();

        // Show how specific contents are accessed.
        for (Map<String, Object> cluster : data) {
            System.out.println("----------");
            for (String key : cluster.keySet()) {
                System.out.println(key);
                if (key.equals("location")) {
                    System.out.println("    " + cluster.get(key));
                } else {
                    // Every key except "location" must hold a JSON object, or the cast throws
                    // ClassCastException.
                    Map<String, Object> channel = (Map<String, Object>) cluster.get(key);
                    for (String key2 : channel.keySet()) {
                        System.out.printf("    %s(%s): %s%n", key2, channel.get(key2).getClass().getSimpleName(), channel.get(key2));
                    }
                }
            }
        }
        // Show what we can get back from it when we ask.
        System.out.println(client.dumpData());
    }
}
