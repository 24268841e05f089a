package org.galvirio.ccs.subsystem.airwatch.main;

import org.galvirio.ccs.bus.data.KeyValueDataList;
import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.services.alert.AlertService;

/**
 * One channel's reading at one location, as the server reports it. Immutable; the subclasses add
 * the values of their kind of channel.
 */
public abstract class DataPoint {

    /**
     * Whether the server found the reading outside the channel's limits.
     */
    private final boolean limitViolation;

    /**
     * Whether the server reports the instrument as malfunctioning.
     */
    private final boolean malfunction;

    /**
     * The server's quality word; only "Good" points are published.
     */
    private final String quality;

    /**
     * The server's time stamp of the reading, as text.
     */
    private final String time;

    protected DataPoint(final boolean limitViolation, final boolean malfunction,
            final String quality, final String time) {
        this.limitViolation = limitViolation;
        this.malfunction = malfunction;
        this.quality = quality;
        this.time = time;
    }

    public final String getQuality() {
        return quality;
    }

    public final boolean hasMalfunction() {
        return malfunction;
    }

    /**
     * Raises the limit alert as ALARM and the malfunction alert as WARNING, for an enabled
     * location only.
     *
     * @param alertSvc Where the alerts go.
     * @param location The location's name.
     * @param chanName The channel's name.
     * @param enabled Whether the location is checked at all.
     */
    public final void checkData(final AlertService alertSvc, final String location,
            final String chanName, final boolean enabled) {
        if (!enabled) {
            return;
        }
        String point = location + "/" + chanName + " at " + time;
        if (limitViolation) {
            Alerts.LIMIT_VIOLATION.raise(alertSvc, AlertState.ALARM, point + " is outside its limits.",
                    AlertService.RaiseAlertStrategy.ON_SEVERITY_CHANGE);
        }
        if (malfunction) {
            Alerts.MALFUNCTION.raise(alertSvc, AlertState.WARNING, point + " reports a malfunction.",
                    AlertService.RaiseAlertStrategy.ON_SEVERITY_CHANGE);
        }
    }

    /**
     * @param location The location's name.
     * @param chanName The channel's name.
     * @return The point's values under the keys location/channel/name.
     */
    public final KeyValueDataList makeKvdList(final String location, final String chanName) {
        String prefix = location + "/" + chanName + "/";
        KeyValueDataList kvd = new KeyValueDataList();
        kvd.addData(prefix + "limitViolation", limitViolation);
        addValues(kvd, prefix);
        return kvd;
    }

    /**
     * Adds the values of this kind of point, each key being the prefix and the value's name.
     */
    protected abstract void addValues(KeyValueDataList kvd, String prefix);
}
