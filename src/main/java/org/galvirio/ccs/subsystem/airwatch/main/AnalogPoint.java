package org.galvirio.ccs.subsystem.airwatch.main;

import org.galvirio.ccs.bus.data.KeyValueDataList;

/**
 * An analog channel, such as temperature or humidity: one value and the limits it is checked
 * against.
 */
public final class AnalogPoint extends DataPoint {

    private final double value;

    private final double lowBound;

    private final double highBound;

    /**
     * A placeholder with zero values, whose key-value list has the keys and types of a real one.
     */
    public AnalogPoint() {
        this(0.0, false, false, "", "", 0.0, 0.0);
    }

    public AnalogPoint(final double value, final boolean limitViolation,
            final boolean malfunction, final String quality, final String time,
            final double lowBound, final double highBound) {
        super(limitViolation, malfunction, quality, time);
        this.value = value;
        this.lowBound = lowBound;
        this.highBound = highBound;
    }

    public double getValue() {
        return value;
    }

    @Override
    protected void addValues(final KeyValueDataList kvd, final String prefix) {
        kvd.addData(prefix + "value", value);
        kvd.addData(prefix + "lowBound", lowBound);
        kvd.addData(prefix + "highBound", highBound);
    }
}
