/*
 * Fetches the server's JSON once, while constructing, through a RestfulClient, and turns each
 * top-level entry into a RestfulLocation that is enabled only if its name is in the given set;
 * getLocations just hands back that list.
 */
package org.galvirio.ccs.subsystem.airwatch.main;

import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Gets data from the RESTful server, then makes locations out of it.
 *
 */
public class RestfulLocationSource implements LocationSource {

    private final RestfulClient client;

    private final List<Location> locations;

    public RestfulLocationSource(final URL restfulUrl,
            final Duration connectionTimeout, final Duration readTimeout,
            final Set<String> enabled) throws IOException {
        client = new RestfulClient(restfulUrl, connectionTimeout, readTimeout);
        // Any connection, read or JSON parse failure leaves the constructor as an IOException, so
        // no partly built source is returned.
        List<Map<String, Object>> locData = client.fetchData();
        locations = locData.stream()
                .map(loc -> new RestfulLocation(loc, enabled))
                .collect(Collectors.toList());
    }

    @Override
    public final List<Location> getLocations() {
        // Callers get a read-only view and cannot add or remove locations.
        return Collections.unmodifiableList(locations);
    }
}
