package org.galvirio.ccs.subsystem.airwatch.main;

import java.time.Instant;
import java.util.Collections;
import java.util.Map;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.services.alert.AlertService;

/**
 * Stands for a configured location until the first readout replaces it. It has no data points,
 * so there is nothing to check or publish.
 */
public final class DummyLocation implements Location {

    private final String name;

    private final boolean enabled;

    public DummyLocation(final String name, final boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }

    @Override
    public Map<String, DataPoint> getDataPoints() {
        return Collections.emptyMap();
    }

    /**
     * Instant.MIN marks a location that has never produced data.
     */
    @Override
    public LocationStatus getStatus() {
        return new LocationStatus(enabled, name, Instant.MIN);
    }

    @Override
    public Location disable() {
        return new DummyLocation(name, false);
    }

    @Override
    public Location enable() {
        return new DummyLocation(name, true);
    }

    @Override
    public void checkData(final AlertService alertSvc) {
    }

    @Override
    public void publishGoodData(final Subsystem subsys) {
    }
}
