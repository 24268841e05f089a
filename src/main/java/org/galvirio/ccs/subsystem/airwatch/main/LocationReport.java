package org.galvirio.ccs.subsystem.airwatch.main;

import java.util.Formatter;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Data type for a status report on all locations.
 *
 */
public class LocationReport {

    /**
     * The status at every location we're monitoring.
     */
    public final List<LocationStatus> states;

    public LocationReport(final Map<String, Location> locations) {
        // The statuses are captured here, so later map replacements do not change the report.
        states = locations.values().stream().map(Location::getStatus)
                .collect(Collectors.toList());
    }

    /**
     * Converts the status to something useful. Should only be invoked in an
     * atomic way.
     *
     * @return A table showing for each location whether checks count be
     * performed correctly.
     */
    @Override
    public final String toString() {
        Formatter fmt = new Formatter();
        fmt.format("Location                        Enabled?  Last data time%n");
        fmt.format("------------------------------  --------  ---------------------------%n");
        for (LocationStatus sta : states) {
            // The widths 30 and 8 match the header dashes; a longer name pushes the columns right.
            // %b prints true or false.
            fmt.format("%-30s  %-8b  %s%n",
                    sta.location, sta.enabled, sta.lastDataTime);
        }
        return fmt.toString();
    }
}
