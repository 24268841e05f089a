/*
 * Contract for an instrument kept as immutable values: enable, disable and read return the updated
 * instance, which exposes its last error, status and readings.
 */
package org.galvirio.ccs.subsystem.airwatch.main;

import java.util.Optional;
import java.util.stream.Stream;

import org.galvirio.ccs.HardwareException;

public interface Instrument {
    Optional<HardwareException> getLastException();

    int getIndex();

    Stream<TrendableRecord> getTrendables();

    InstrumentStatus getStatus();

    Instrument disable();

    Instrument enable();

    /**
     * Reads the instrument.
     *
     * @return a new immutable Instrument instance.
     */
    Instrument read();
}
