package org.galvirio.ccs.subsystem.airwatch.main;

import org.galvirio.ccs.bus.data.KeyValueDataList;

/**
 * A particle counter channel: the count and the count per volume for one particle size.
 */
public final class CounterPoint extends DataPoint {

    private final double absolute;

    private final double density;

    /**
     * A placeholder with zero values, whose key-value list has the keys and types of a real one.
     */
    public CounterPoint() {
        this(0.0, 0.0, false, false, "", "");
    }

    public CounterPoint(final double absolute, final double density,
            final boolean limitViolation, final boolean malfunction,
            final String quality, final String time) {
        super(limitViolation, malfunction, quality, time);
        this.absolute = absolute;
        this.density = density;
    }

    @Override
    protected void addValues(final KeyValueDataList kvd, final String prefix) {
        kvd.addData(prefix + "absolute", absolute);
        kvd.addData(prefix + "density", density);
    }
}
