package org.galvirio.ccs.subsystem.airwatch.main;

import java.time.Instant;

/**
 * For returning as a result of location status queries.
 *
 */
public class LocationStatus {

    /**
     * Whether we presently do alert watching on this location.
     */
    public final boolean enabled;

    /**
     * The location name.
     */
    public final String location;

    /**
     * The time of the last data in this location's package.
     */
    public final Instant lastDataTime;

    /**
     * All fields are final and immutable, so each instance is a fixed snapshot.
     */
    public LocationStatus(final boolean enabled, final String location,
            final Instant lastDataTime) {
        this.enabled = enabled;
        this.location = location;
        this.lastDataTime = lastDataTime;
    }
}
