/*
 * Immutable snapshot of one instrument's index, enabled flag, location, short name and time of
 * last data, as built by Instrument.getStatus.
 */
package org.galvirio.ccs.subsystem.airwatch.main;

import java.time.Instant;

public class InstrumentStatus {
    public final int index;
    public final boolean enabled;
    public final String location;
    public final String shortName;
    public final Instant lastDataTime;

    public InstrumentStatus(
            final int index,
            final boolean enabled,
            final String location,
            final String shortName,
            final Instant lastDataTime) {
        this.index = index;
        this.enabled = enabled;
        this.location = location;
        this.shortName = shortName;
        this.lastDataTime = lastDataTime;
    }
}
