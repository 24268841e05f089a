/*
 * Lists the readout channels: seven particle-counter size bins plus temperature and humidity, each
 * with the text key used in records.
 */
package org.galvirio.ccs.subsystem.airwatch.main;

import java.util.Optional;
import java.util.stream.Stream;

public enum InstrumentChannel {

    COUNTER_0_3  ("0.3", true),
    COUNTER_0_5  ("0.5", true),
    COUNTER_1_0  ("1.0", true),
    COUNTER_2_5  ("2.5", true),
    COUNTER_3_0  ("3.0", true),
    COUNTER_5_0  ("5.0", true),
    COUNTER_10_0("10.0", true),

    TEMPERATURE ("temp", false),
    HUMIDITY    ("humid",false);

    private final String key;
    private final boolean particle;

    InstrumentChannel(final String key, final boolean particle) {
        this.key = key;
        this.particle = particle;
    }

    public String getKey() {
        return key;
    }

    public boolean isParticleChannel() {
        return particle;
    }

    /**
     * Matches ignoring case, so "TEMP" finds TEMPERATURE. The keys are distinct, so at most one
     * channel matches; an unknown key gives empty, and a null key throws NullPointerException.
     */
    public static Optional<InstrumentChannel> parse(final String key) {
        return Stream.of(InstrumentChannel.values())
            .filter(chan -> key.equalsIgnoreCase(chan.getKey()))
            .findAny();
    }
}
