/*
 * Wraps one Lighthouse counter, reached over serial, FTDI or network, as an immutable Instrument:
 * disable, enable and read each return a new object and leave this one unchanged. enable and read
 * open a fresh client through parseConnectionInfo, stop recording, set the device clock and then
 * do their work; on exit ClientHolder restarts recording and closes the connection. read turns
 * device records into TrendableModbusRecord values through extractTrendables and moves
 * lastDataTime forward. Driver failures are stored in lastException instead of being thrown, while
 * any other exception becomes an Error.
 */
package org.galvirio.ccs.subsystem.airwatch.main;

import java.io.Serializable;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.galvirio.ccs.HardwareException;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.drivers.lighthouse.DataChannel;
import org.galvirio.ccs.drivers.lighthouse.DataRecord;
import org.galvirio.ccs.drivers.lighthouse.LighthouseClient;
import org.galvirio.ccs.drivers.lighthouse.RecordFlag;
import org.galvirio.ccs.utilities.logging.Logger;

/**
 * A Modbus-based Lighthouse particulate/hygrometer counter.
 *
 */
public class LighthouseModbus implements Instrument {

    private static final Logger log = Logger.getLogger("org.galvirio.ccs.subsystem.airwatch");

    private static final Duration DEVICE_TIMEOUT = Duration.ofSeconds(10L);
    private static final boolean DEVICE_DEBUG = false;
    /**
     * Passed to client.setClock at the start of both enable and read.
     */
    private static final Duration DEVICE_CLOCK_MAX_ERROR = Duration.ofSeconds(10L);

    private final int index;
    private final boolean enabled;
    private final String location;
    private final Instant lastDataTime;
    private final String connectionInfo;
    private final Optional<HardwareException> lastException;
    private final List<TrendableRecord> trendables;

    /**
     * Create an object from a raw configuration. Does no interaction with the
     * instrument.
     *
     * @param config The raw instrument configuration.
     */
    public LighthouseModbus(InstrumentConfig config) {
        index = config.index;
        // Objects built from configuration start disabled, with no exception and no trendables;
        // enable must succeed before the instrument counts as enabled.
        enabled = false;
        location = config.loc;  // Might not be known at this time
        lastDataTime = config.lastDataTime;
        connectionInfo = config.conn;
        lastException = Optional.empty();
        trendables = Collections.emptyList();
    }

    /**
     * Updated constructor.
     */
    private LighthouseModbus(int index, boolean enabled, String location, Instant lastDataTime,
            String connectionInfo, Optional<HardwareException> lastException, List<TrendableRecord> trendables) {
        this.index = index;
        this.enabled = enabled;
        this.location = location;
        this.lastDataTime = lastDataTime;
        this.connectionInfo = connectionInfo;
        this.lastException = lastException;
        this.trendables = trendables;
    }

    /**
     * @inheritDoc
     */
    @Override
    public Optional<HardwareException> getLastException() {
        return lastException;
    }

    /**
     * @inheritDoc
     */
    @Override
    public int getIndex() {
        return index;
    }

    /**
     * @inheritDoc
     */
    @Override
    public InstrumentStatus getStatus() {
        return new InstrumentStatus(index, enabled, location, lastDataTime);
    }

    /**
     * @inheritDoc
     */
    @Override
    public Stream<TrendableRecord> getTrendables() {
        return trendables.stream();
    }

    /**
     * Disable this instrument.
     *
     * @return A disabled copy of this instrument.
     */
    @Override
    public Instrument disable() {
        return new LighthouseModbus(index, false, location, lastDataTime, connectionInfo,
                lastException, trendables);
    }

    /**
     * Enable the instrument at a new location. The location is set and alarm
     * thresholds programmed. It may or may not have previously been enabled.
     *
     * @param loc New location configuration.
     *
     * @return the instrument in the new state, even if communication with the
     * hardware failed.
     */
    @Override
    public Instrument enable(LocationConfig loc) {
        // Start from the current flag and location so that a failure part way through leaves them
        // as they were; both change only once every channel has been programmed.
        boolean newEnabled = enabled;
        String newLocation = location;
        HardwareException hwexc = null;
        try (ClientHolder holder = new ClientHolder(parseConnectionInfo(connectionInfo))) {
            LighthouseClient client = holder.getClient();
            client.stopRecording();
            client.setClock(DEVICE_CLOCK_MAX_ERROR);
            // The device's location index is one higher than loc.index, so loc.index 0 is sent as
            // 1.
            client.setLocationIndex(loc.index + 1);
            String locCheck = client.getLocationName();
            // A name mismatch is recorded in hwexc but does not stop the method: thresholds are
            // still programmed and the instrument is still enabled at the new location, unless a
            // later DriverException replaces hwexc.
            if (!locCheck.equalsIgnoreCase(
                    loc.name)) {
                String msg = String.format(
                        "Location table error for instrument at '%s'.%n"
                        + "Location #%d is '%s', should be '%s'.",
                        location,
                        loc.index,
                        locCheck,
                        loc.name);
                hwexc = new HardwareException(true, msg);
            }
            for (DataChannel dchan : DataChannel.values()) {
                if (!dchan.isAnalog()) {
                    // Each non-analog DataChannel must parse to an InstrumentChannel. An empty
                    // result makes get() throw, and the generic catch below turns that into an
                    // Error.
                    InstrumentChannel ichan = InstrumentChannel.parse(dchan.getName()).get();
                    // Channels without a threshold for this location have their alarm switched
                    // off, so an alarm set for an earlier location does not stay active.
                    if (loc.thresholds.containsKey(ichan)) {
                        long thresh = loc.thresholds.get(ichan);
                        client.setAlarmThreshold(dchan, thresh);
                        client.setAlarmEnable(dchan, true);
                    } else {
                        client.setAlarmEnable(dchan, false);
                    }
                }
            }
            newEnabled = true;
            newLocation = loc.name;
        } catch (DriverException exc) {
            // Catches a DriverException from opening, from any device call, or from the close in
            // ClientHolder. If it is raised only at close, newEnabled and newLocation have already
            // been updated.
            hwexc = new HardwareException(true, exc);
        } catch (Exception exc) {
            throw new Error(exc);
        }
        // Trendables are always cleared here; only read fills them.
        return new LighthouseModbus(index, newEnabled, newLocation, lastDataTime, connectionInfo,
                Optional.ofNullable(hwexc), Collections.emptyList());
    }

    /**
     * Return an instrument where the trendable quantities have obtained a new
     * reading.
     *
     * @return An instrument with the quantities populated. If there was an
     * error communicating with the instrument, this is recorded in the
     * lastException field, and the returned instrument has no new trendables.
     */
    @Override
    public Instrument read() {
        HardwareException hwexc = null;
        // After a driver failure records stays empty, so the result has no trendables and
        // lastDataTime is unchanged.
        List<DataRecord> records = Collections.emptyList();
        Instant newLast = lastDataTime;
        try (ClientHolder holder = new ClientHolder(parseConnectionInfo(connectionInfo))) {
            LighthouseClient client = holder.getClient();
            client.stopRecording();
            client.setClock(DEVICE_CLOCK_MAX_ERROR);
            // lastDataTime is handed to the device to limit which records come back.
            records = client.getRecentRecords(lastDataTime);
        } catch (DriverException exc) {
            hwexc = new HardwareException(true, exc);
        } catch (Exception exc) {
            throw new Error(exc);
        }
        List<TrendableRecord> newData = extractTrendables(records.stream());
        if (newData.size() > 0) {
            // The first record's master timestamp becomes the new lastDataTime, which the next
            // read passes to getRecentRecords.
            newLast = newData.get(0).getMasterTimestamp();
        }
        // enabled and location are carried over unchanged; only the data time, exception and
        // trendables change.
        return new LighthouseModbus(index, enabled, location, newLast, connectionInfo,
                Optional.ofNullable(hwexc), Collections.unmodifiableList(newData));
    }

    /**
     * A wrapper class to handle resource management when the underlying
     * LighthouseClient object is used.
     */
    private static class ClientHolder implements AutoCloseable {

        private final LighthouseClient client;

        /**
         * Holds the client made by parseConnectionInfo. If parsing or opening throws, no holder
         * exists and close never runs.
         */
        public ClientHolder(LighthouseClient client) {
            this.client = client;
        }

        public LighthouseClient getClient() {
            return client;
        }

        @Override
        public void close() throws DriverException {
            // Recording is restarted before the connection is closed, undoing the stopRecording
            // calls in enable() and read(). The connection is closed even if the restart fails.
            try {
                client.startRecording();
            } finally {
                client.close();
            }
        }
    }

    private static LighthouseClient parseConnectionInfo(
            String info) throws DriverException {
        // The connection string is a method word and a parameter separated by whitespace. For
        // example, "NET host:502" gives method "net" and parameters "host:502". Words after the
        // second are ignored, and a single word makes words[1] throw, which enable and read turn
        // into an Error.
        String[] words = info.trim().split("\\s+");
        String method = words[0].toLowerCase();
        String parameters = words[1];
        LighthouseClient client = null;
        if (method.equals("serial")) {
            client = LighthouseClient.serialOpen(parameters, DEVICE_TIMEOUT, DEVICE_DEBUG);
        } else if (method.equals("ftdi")) {
            client = LighthouseClient.ftdiOpen(parameters, DEVICE_TIMEOUT, DEVICE_DEBUG);
        } else if (method.equals("net")) {
            words = parameters.split(":");
            String host = words[0];
            // parseUnsignedInt rejects a sign or a non-numeric port with NumberFormatException,
            // which is not a DriverException.
            int portNo = Integer.parseUnsignedInt(words[1]);
            client = LighthouseClient.netOpen(host, portNo, DEVICE_TIMEOUT, DEVICE_DEBUG);
        } else {
            // An unknown method is not a DriverException, so enable and read rethrow it as an
            // Error instead of storing it.
            throw new IllegalArgumentException("Illegal Lighthouse connection type: " + method);
        }
        return client;
    }

    private static List<TrendableRecord> extractTrendables(Stream<DataRecord> records) {
        return records
                .map(rec -> {
                    // The record's own location, lowercased, becomes the trendable key.
                    String key = rec.getLocation().toLowerCase();
                    Instant stamp = rec.getStartTime();
                    // Maps each channel name to its value; two data with the same channel name in
                    // one record make toMap throw IllegalStateException.
                    Map<String, Serializable> items = rec.getChannels()
                            .collect(Collectors.toMap(datum -> datum.getChannel().getName(),
                                    datum -> datum.getValue()));
                    // Works on a copy so that retainAll leaves the record's flags untouched.
                    // LIMIT_VIOLATION_KEY is 1 if HIGH or LOW is set, otherwise 0.
                    Set<RecordFlag> flags = EnumSet.copyOf(rec.getFlags());
                    flags.retainAll(EnumSet.of(RecordFlag.HIGH, RecordFlag.LOW));
                    items.put(TrendableModbusRecord.LIMIT_VIOLATION_KEY,
                            flags.isEmpty() ? 0 : 1);
                    // A new copy is needed because the first one was already reduced to HIGH and
                    // LOW. MALFUNCTION_KEY is 1 if any of the five fault flags is present.
                    flags = EnumSet.copyOf(rec.getFlags());
                    flags.retainAll(EnumSet.of(RecordFlag.FLOW_RATE,
                            RecordFlag.LASER, RecordFlag.MALFUNCTION, RecordFlag.OVERFLOW,
                            RecordFlag.SAMPLER));
                    items.put(TrendableModbusRecord.MALFUNCTION_KEY,
                            flags.isEmpty() ? 0 : 1);
                    return new TrendableModbusRecord(key, stamp, items);
                })
                .collect(Collectors.toList());
    }
}
