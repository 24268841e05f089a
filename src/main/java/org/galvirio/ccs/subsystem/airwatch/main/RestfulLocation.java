package org.galvirio.ccs.subsystem.airwatch.main;

import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.services.alert.AlertService;
import org.galvirio.ccs.utilities.logging.Logger;

/// @todo Make a test.
public class RestfulLocation implements Location {

    private static final Logger log = Logger.getLogger("org.galvirio.ccs.subsystem.airwatch");

    /**
     * Whether we are doing checks on this location at the moment.
     */
    private final boolean enabled;

    /**
     * The location's name, as it is known in the server database.
     */
    private final String location;

    /**
     * For seeing how long it's been since data was present in a point.
     */
    private final Instant lastDataTime;

    /**
     * Used to look up data points for this location. Key is the data type.
     */
    private final Map<String, DataPoint> points;

    public RestfulLocation(final Map<String, Object> locData, final Set<String> enabled) {
        // lastDataTime is the time this object was built, not a time taken from the server data.
        location = (String) locData.get("location");
        this.enabled = enabled.contains(location);
        lastDataTime = Instant.now();
        points = new HashMap<>();
        for (String key : locData.keySet()) {
            if (!key.equals("location")) {
                // Every key except "location" is treated as a channel and must hold a JSON object.
                makeDataPoint(key, (Map<String, Object>) locData.get(key));
            }
        }
    }

    /**
     * Copies made through this constructor share the same points map. Only the public constructor
     * fills that map.
     */
    private RestfulLocation(final boolean enabled, final String location,
            final Instant lastDataTime, final Map<String, DataPoint> points) {
        this.enabled = enabled;
        this.location = location;
        this.lastDataTime = lastDataTime;
        this.points = points;
    }

    /**
     * @return The present state of this object, as only literals and immutables
     * are involved in its construction.
     */
    @Override
    public final LocationStatus getStatus() {
        return new LocationStatus(enabled, location, lastDataTime);
    }

    @Override
    public final Map<String, DataPoint> getDataPoints() {
        return Collections.unmodifiableMap(points);
    }

    /**
     * Change the enablement of this object.
     *
     * @return A new location with the same contents as this one except that its
     * enablement status is false.
     */
    @Override
    public final Location disable() {
        return new RestfulLocation(false, location, lastDataTime, points);
    }

    /**
     * Change the enablement of this object.
     *
     * @return A new location with the same contents as this one except that its
     * enablement status is true.
     */
    @Override
    public final Location enable() {
        return new RestfulLocation(true, location, lastDataTime, points);
    }

    /**
     * Goes through the data points and checks them.
     *
     */
    @Override
    public final void checkData(final AlertService alertSvc) {
        for (String chanName : points.keySet()) {
            DataPoint p = points.get(chanName);
            // Disabled locations are still checked; the point receives the enabled flag.
            p.checkData(alertSvc, location, chanName, enabled);
        }
    }

    @Override
    public final void publishGoodData(final Subsystem subsys) {
        for (String chanName : points.keySet()) {
            DataPoint p = points.get(chanName);
            // Only points with quality exactly "Good" and no malfunction are published.
            if (!p.getQuality().equals("Good") || p.hasMalfunction()) {
                continue;
            }
            subsys.publishSubsystemDataOnStatusBus(p.makeKvdList(location, chanName));
        }
    }

    /**
     * Makes a data point from one of our inner objects.
     *
     * @param chanName The name of the channel for this data point, which comes
     * from the inner object's key.
     * @param chanData The inner objects of the top-level object that represents
     * one time-stamped window of all data points.
     */
    private void makeDataPoint(final String chanName, final Map<String, Object> chanData) {

        // This must match the digit rule in AirwatchMain.init. Jackson reads integral JSON numbers
        // as Integer or Long, so numeric fields are read as Number. Absent keys give null.
        if (Character.isDigit(chanName.charAt(0))) {
            points.put(chanName, new CounterPoint(
                    ((Number) chanData.get("absolute")).doubleValue(),
                    ((Number) chanData.get("density")).doubleValue(),
                    (Boolean) chanData.get("limitViolation"),
                    (Boolean) chanData.get("malfunction"),
                    (String) chanData.get("quality"),
                    (String) chanData.get("time")
            ));
        } else {
            points.put(chanName, new AnalogPoint(
                    ((Number) chanData.get("value")).doubleValue(),
                    (Boolean) chanData.get("limitViolation"),
                    (Boolean) chanData.get("malfunction"),
                    (String) chanData.get("quality"),
                    (String) chanData.get("time"),
                    ((Number) chanData.get("lowBound")).doubleValue(),
                    ((Number) chanData.get("highBound")).doubleValue()
            ));
        }
    }
}
