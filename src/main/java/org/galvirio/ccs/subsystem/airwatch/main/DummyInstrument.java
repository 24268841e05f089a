/*
 * Simulates an instrument without hardware. Each instance is immutable: enable, disable and read
 * return a new instance with the operation count raised by one. Every fifth operation, whatever
 * its kind, carries a simulated HardwareException. A successful read sleeps briefly and then
 * produces three records stamped with the current time: a particle counter value taken from a
 * cosine of the clock, and fixed temperature and humidity values. Callers must keep the returned
 * instance, since the old one never changes.
 */
package org.galvirio.ccs.subsystem.airwatch.main;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.galvirio.ccs.HardwareException;

public class DummyInstrument implements Instrument {

    private final int index;
    private final boolean enabled;
    private final String location;
    private final String shortName;
    private final Instant lastDataTime;

    /**
     * Counts the enable, disable and read calls made along this chain of instances, and drives the
     * failure on every fifth call.
     */
    private final long nops;
    private final Optional<HardwareException> lastExc;
    private final List<TrendableRecord> lastData;


    public DummyInstrument(final InstrumentConfig config) {
        this.index = config.index;
        this.enabled = config.working;
        this.location = config.loc;
        this.shortName = config.shortName;
        // Instant.MIN marks that no data has been read yet; only a successful read replaces it.
        this.lastDataTime = Instant.MIN;
        this.nops = 0;
        this.lastExc = Optional.empty();
        this.lastData = Collections.emptyList();
    }

    private DummyInstrument(
            final int index,
            final boolean enabled,
            final String location,
            final String shortName,
            final Instant lastDataTime,
            final long nops,
            final Optional<HardwareException> exc,
            final List<TrendableRecord> data) {
        this.index = index;
        this.enabled = enabled;
        this.location = location;
        this.shortName = shortName;
        this.lastDataTime = lastDataTime;
        this.nops = nops;
        this.lastExc = exc;
        this.lastData = data;
    }

    @Override
    public Optional<HardwareException> getLastException() {
        return lastExc;
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public InstrumentStatus getStatus() {
        return new InstrumentStatus(
                index,
                enabled,
                location,
                shortName,
                lastDataTime);
    }

    @Override
    public Stream<TrendableRecord> getTrendables() {
        return lastData.stream();
    }

    @Override
    public Instrument disable() {
        // Example: after four earlier operations nops is 4, so n is 5, and this disable still
        // switches the instrument off but reports an exception.
        final long n = nops + 1;
        final Optional<HardwareException> exc;
        if ((n % 5) == 0) {
            //Simulate a HardwareException
            exc = Optional.of(new HardwareException("Simulated exception during disable.", null));
        } else {
            exc = Optional.empty();
        }

        // Earlier readings and their time are carried over unchanged.
        return new DummyInstrument(index, false, location, shortName, lastDataTime, n, exc, lastData);
    }

    @Override
    public Instrument enable() {
        final long n = nops + 1;
        final Optional<HardwareException> exc;
        if ((n % 5) == 0) {
            //Simulate a HardwareException
            exc = Optional.of(new HardwareException("Simulated exception during enable.", null));
        } else {
            exc = Optional.empty();
        }

        return new DummyInstrument(index, true, location, shortName, lastDataTime, n, exc, lastData);
    }

    @Override
    public Instrument read() {
        final long n = nops + 1;
        // On a failing read the exception is recorded and the previous readings are replaced by an
        // empty list, while lastDataTime keeps its old value.
        if ((n % 5) == 0) {
            //Simulate a HardwareException and drop the data.
            return new DummyInstrument(
                    index,
                    enabled,
                    location,
                    shortName,
                    lastDataTime,
                    n,
                    Optional.of(new HardwareException(false, "Simulated exception during read.")),
                    Collections.<TrendableRecord>emptyList());
        }
        try {
            //Wait a bit, thread sleep.
            TimeUnit.MILLISECONDS.sleep(100);
        } catch (final InterruptedException exc) {
            // Restores the interrupt flag and returns no data and no exception, while the call is
            // still counted.
            Thread.currentThread().interrupt();
            return new DummyInstrument(index, enabled, location, shortName, lastDataTime, n, Optional.empty(), Collections.<TrendableRecord>emptyList());
        }

        final List<TrendableRecord> tr = new ArrayList<>();
        final Instant now = Instant.now();
        // The cosine of whole epoch seconds lies between -1 and 1 and changes once per second; for
        // example, 0.9 gives a counter value of 9.0 and sets the flag tested by density > 0.8.
        final double density = Math.cos(now.getEpochSecond());
        final Map<String, Serializable> items = new TreeMap<>();

        items.put(InstrumentChannel.COUNTER_1_0.getKey(), new CounterPoint(
                density * 10,
                density,
                density > 0.8,
                false));
        tr.add(new TrendableDummyRecord(location, now, items));

        items.clear();
        // Temperature and humidity are the constants 30.0 and 60.0 on every read.
        items.put(InstrumentChannel.TEMPERATURE.getKey(), new AnalogPoint(30.0, false, false));
        tr.add(new TrendableDummyRecord(location, now, items));

        items.clear();
        items.put(InstrumentChannel.HUMIDITY.getKey(), new AnalogPoint(60.0, false, false));
        tr.add(new TrendableDummyRecord(location, now, items));

        // The read time becomes the new lastDataTime.
        return new DummyInstrument(index, enabled, location, shortName, now, n, Optional.empty(), tr);
    }
}
