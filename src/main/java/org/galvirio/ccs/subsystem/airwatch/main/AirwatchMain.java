package org.galvirio.ccs.subsystem.airwatch.main;

import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bootstrap.BootstrapResourceUtils;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.KeyValueDataList;
import org.galvirio.ccs.bus.data.RunMode;
import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.command.annotations.Argument;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.framework.ClearAlertHandler;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.framework.Signal;
import org.galvirio.ccs.framework.SignalHandler;
import org.galvirio.ccs.framework.SignalLevel;
import org.galvirio.ccs.framework.TreeWalkerDiag;
import org.galvirio.ccs.services.DataProviderDictionaryService;
import org.galvirio.ccs.services.alert.AlertService;
import org.galvirio.ccs.utilities.logging.Logger;
import org.galvirio.ccs.utilities.scheduler.PeriodicTask;

/**
 * @todo More frequent readouts (check this)
 * @todo Always use dew point
 * @todo Use the Alert mask feature
 *
 */
public final class AirwatchMain extends Subsystem implements ClearAlertHandler, HasLifecycle, SignalHandler {

    /**
     * 2 × 60,000 ms = 120,000 ms (two minutes). The command timeouts below add 100 ms to this, so
     * a command gets its BUSY reply before the command timeout runs out.
     */
    private static final int BUSY_TIMEOUT = 2 * 60_000;
    private static final String SIM_DATA_FILE = "simData.json";

    /**
     * This is used as the fixed delay between the end of one readout and the start of the next,
     * converted to milliseconds.
     */
    @ConfigurationParameter(description = "The interval between readings of server data.", units = "s")
    private volatile Duration readoutInterval;

    /**
     * In postStart a nonzero value here builds the initial location with true, and zero builds it
     * with false.
     */
    @ConfigurationParameter(description = "Gives both the valid location names and whether each has a working particle counter (1) or a broken one (0).", maxLength = 10)
    private volatile Map<String, Integer> workingLocations;

    @ConfigurationParameter(description = "The set of valid channel names.", maxLength = 10)
    private volatile List<String> channelNames;

    @ConfigurationParameter(description = "The URL used to contact the RESTful location-data server.")
    private volatile URL restfulUrl;

    @ConfigurationParameter(description = "How long to wait for a connection to the server.", units = "s")
    private volatile Duration connectionTimeout;

    @ConfigurationParameter(description = "How long to wait for data from the server after making the connection.", units = "s")
    private volatile Duration readTimeout;

    /**
     * These names are matched exactly against the location keys, so their case must match the
     * keys.
     */
    @ConfigurationParameter(description = "Use these locations, when possible, to calculate a dew point temperature for the IR2 main clean room.", maxLength = 10)
    private volatile List<String> dewLocations;

    @LookupField(strategy = LookupField.Strategy.TREE)
    private volatile AlertService alertService = null;

    private final Logger log = Logger.getLogger(AirwatchMain.class.getName());

    /**
     * The ones we are actually monitoring.
     */
    private final AtomicReference<Map<String, Location>> locations;

    /**
     * Allows for locking out state-changing operations while another one is in
     * progress.
     */
    private final Lock stateChangeLock;

    /**
     * Sets the schedule of when we make new readings and do our data checking.
     */
    private PeriodicTask readoutTask = null;

    // Calculated data
    public static final String N_DEW_TEMPS_KEY = "calculated/nDewTemps";
    public static final String N_DEW_HUMIDS_KEY = "calculated/nDewHumids";
    public static final String DEW_POINT_KEY = "calculated/dewPoint";

    /**
     * Display on-demand status of all locations.
     *
     * @return A table showing for each location whether checks count be
     * performed correctly.
     */
    @Command(type = Command.CommandType.QUERY,
            description = "Displays a short report on location status.",
            level = 0
    )
    public String locations() {
        // This reads the map without the lock. This class always publishes a fresh map instead
        // of changing the published one, so the report sees a single consistent map.
        return new LocationReport(locations.get()).toString();
    }

    /**
     * Disable a location, leaving it unchecked.
     *
     * If the location is already disabled, sets the location status to
     * disabled, anyhow.
     *
     * @param locName The location name, case ignored.
     * @return 'OK', or 'BUSY' if another state-changing operation held the
     * lock for too long.
     * @throws Exception If the location name is invalid.
     */
    @Command(type = Command.CommandType.ACTION,
            description = "Suppresses counter check alerts for a location. Use if the counter is broken.",
            level = 1,
            timeout = BUSY_TIMEOUT + 100
    )
    public String disable(
            @Argument(description = "The location name. Case is ignored.") final String locName
    ) throws Exception {
        // This copies the map, replaces one entry and publishes the copy, all under the lock. A
        // readout cannot then overwrite the change, and the next readout picks it up through
        // enabledLocs.
        return callIfNotBusy(() -> {
            Map<String, Location> mylocs = new HashMap<>(locations.get());
            // Names are upper-cased before lookup, so only upper-case keys can be disabled or
            // enabled.
            Location loc = mylocs.get(locName.toUpperCase());
            if (loc == null) {
                throw new IllegalArgumentException("Invalid location name.");
            }
            // A Location does not change itself. disable returns a new object, which has to be put
            // back into the map.
            mylocs.put(locName.toUpperCase(), loc.disable());
            locations.set(mylocs);
            return "OK";
        });
    }

    /**
     * Enable a location, so that the system will check data on it.
     *
     * @param locName The location name, case ignored.
     * @return 'OK', or 'BUSY' if another state-changing operation held the
     * lock for too long.
     * @throws Exception If the location name is invalid.
     *
     */
    @Command(type = Command.CommandType.ACTION,
            description = "Enables data check alerts for a location.",
            level = 1,
            timeout = BUSY_TIMEOUT + 100)
    public String enable(
            @Argument(description = "The location name. Case is ignored.") final String locName
    ) throws Exception {
        return callIfNotBusy(() -> {
            Map<String, Location> mylocs = new HashMap<>(locations.get());
            Location loc = mylocs.get(locName.toUpperCase());
            if (loc == null) {
                throw new IllegalArgumentException("Invalid location name.");
            }
            // The same copy-and-replace scheme as disable.
            mylocs.put(locName.toUpperCase(), loc.enable());
            locations.set(mylocs);
            return "OK";
        });
    }

    /**
     * Responds to a signal. Cancels all repeating tasks if a STOP or HALT
     * signal is received. For a STOP signal, only cancels repeating tasks. For
     * a HALT signal, also interrupts any already-running readout task. This
     * attempts to keep the system from sending spurious alerts when it gets
     * restarted. The alert disabler also listens for some signals, but we don't
     * know if they all get sent in any particular order, so there's room for
     * spurious alerts.
     *
     * @param sig The signal in question.
     * @return The traversal diagnostic, which is always 'GO', meaning search
     * the full tree.
     */
    @Override
    public TreeWalkerDiag signal(Signal sig) {
        // STOP lets a readout in progress finish. HALT interrupts it, which ends a wait on the
        // lock or the two-second sleep in readoutTaskBody.
        if (sig.getLevel() == SignalLevel.STOP) {
            readoutTask.cancel(false);
        } else if (sig.getLevel() == SignalLevel.HALT) {
            readoutTask.cancel(true);
        }
        return TreeWalkerDiag.GO;
    }

    public AirwatchMain() {
        super("airwatch", AgentInfo.AgentType.WORKER);

        readoutTask = null;
        stateChangeLock = new ReentrantLock();
        // This holds null until postStart fills it.
        locations = new AtomicReference<>();
    }

    @Override
    public void init() {
        // Absent services are gathered so that one exception names them all.
        List<String> missing = new ArrayList<>();
        if (alertService == null) {
            missing.add("CCS alert service");
        }
        if (!missing.isEmpty()) {
            throw new RuntimeException("Can't find " + String.join(", ", missing));
        }
        DataProviderDictionaryService dictionary = getAgentService(DataProviderDictionaryService.class);
        // One dictionary entry is registered per location and channel, so 3 locations with 4
        // channels give 12. An empty channel name makes charAt throw
        // StringIndexOutOfBoundsException.
        for (String locName : workingLocations.keySet()) {
            for (String chanName : channelNames) {
                KeyValueDataList msg;
                // A channel whose name starts with a digit is a counter; any other channel is
                // analog. RestfulLocation.makeDataPoint uses the same rule, and the two must
                // agree.
                if (Character.isDigit(chanName.charAt(0))) {
                    msg = new CounterPoint().makeKvdList(locName, chanName);
                } else {
                    msg = new AnalogPoint().makeKvdList(locName, chanName);
                }
                dictionary.registerData(msg);
            }
        }
        // The placeholders 0, 0 and 0.0 match the types publishDewPoint sends under these keys:
        // two int counts and a double.
        KeyValueDataList dew = new KeyValueDataList();
        dew.addData(N_DEW_TEMPS_KEY, 0);
        dew.addData(N_DEW_HUMIDS_KEY, 0);
        dew.addData(DEW_POINT_KEY, 0.0);
        dictionary.registerData(dew);

        Alerts.registerAll(alertService);
    }

    @Override
    public void postStart() {
        // These starting locations come from the configuration and are keyed by their status name.
        // The first readout uses them to decide which locations are enabled.
        locations.set(workingLocations.entrySet().stream()
                .map(loc -> new DummyLocation(loc.getKey(), loc.getValue() != 0))
                .collect(Collectors.toMap(dummy -> dummy.getStatus().location, dummy -> dummy))
        );
        // The initial delay is zero, so the first readout runs at once.
        readoutTask = getScheduler().scheduleWithFixedDelay(this::readoutTaskBody,
                0, readoutInterval.toMillis(), TimeUnit.MILLISECONDS);
    }

    /**
     * The method that reads from the server and sends data to various sinks.
     * Without the lock stuff this could just be part of the lambda expression
     * for the task.
     */
    private void readoutTaskBody() {

        try {
            // The wait is interruptible so that HALT can abandon it. On interrupt this returns
            // before the try block, because finally would unlock a lock this thread does not hold.
            stateChangeLock.lockInterruptibly();
        } catch (InterruptedException exc) {
            Thread.currentThread().interrupt();
            return;
        }

        try {
            // At this point, no one can disable a counter faster than
            // we can create actual data points for existing enabled ones.
            // We have to wait until something fails to get a source of data.
            Set<String> enabledLocs = locations.get().entrySet().stream()
                    .filter(entry -> entry.getValue().getStatus().enabled)
                    .map(entry -> entry.getKey())
                    .collect(Collectors.toSet());
            // In simulation the data comes from a resource instead of the server. If the resource
            // is missing, a NullPointerException is thrown, which is not caught below.
            URL dataSource = RunMode.isSimulation()
                    ? Objects.requireNonNull(BootstrapResourceUtils.getResourceURL(SIM_DATA_FILE),
                            "Can't find resource " + SIM_DATA_FILE)
                    : restfulUrl;

            // Here's where we find out if our data source works. Probably needs
            // handling elsewhere.
            LocationSource source = new RestfulLocationSource(dataSource,
                    connectionTimeout, readTimeout, enabledLocs);
            // Again, no one can disable a counter that just provided bad data.
            Map<String, Location> newLocs
                    = source.getLocations().stream()
                            .collect(Collectors.toMap(loc -> loc.getStatus().location, loc -> loc));
            // Enablement carries over only through enabledLocs. A location that was missing from
            // the previous map, or that is new from the server, comes back disabled. Duplicate
            // location names in the response make toMap throw IllegalStateException.
            locations.set(newLocs);
            // The idea here is that the locations will know exactly the type of
            // their data points, so only the point object will know what to do
            // with itself.
            // Here's where we get dictionary failures if there are any---the
            // point tries to publish iteself.
            for (Location loc : locations.get().values()) {
                // Every point is checked for alerts, but only good points are published.
                loc.checkData(alertService);
                loc.publishGoodData(this);
            }
            // The alert mask doesn't know about locations, so it should work here.
            publishDewPoint();
            // The lock stays held for two more seconds, so waiting commands wait at least this
            // long. An interrupt ends the sleep early.
            TimeUnit.SECONDS.sleep(2);
        } catch (InterruptedException exc) {
            Thread.currentThread().interrupt();
        } catch (IOException exc) {
            // The map is set only after a successful fetch, so on IOException the previous
            // locations stay in place.
            Alerts.SENSOR_IO.raise(alertService, AlertState.WARNING, exc.getMessage(), AlertService.RaiseAlertStrategy.ON_SEVERITY_CHANGE);
        } finally {
            stateChangeLock.unlock();
        }
    }

    /**
     * Executed a provided command if no intervening activity does the same.
     *
     * @param cmd Do some particular stuff.
     * @return What the command returns, if its execution is not skipped.
     * @throws Exception If one is thrown from the command, which it might get
     * caught up in.
     */
    private String callIfNotBusy(final Callable<String> cmd) throws Exception {

        // This waits at most BUSY_TIMEOUT. If the lock is still held, cmd never runs. An interrupt
        // during the wait propagates as InterruptedException.
        if (!stateChangeLock.tryLock(BUSY_TIMEOUT, TimeUnit.MILLISECONDS)) {
            // No one should go past the timeout, if this is any code at all,
            // since the timeout for the methods calling this is 100 ms longer.
            return "BUSY";
        }

        try {
            // Exceptions from cmd, such as an unknown location name, propagate after the lock is
            // released.
            return cmd.call();
        } finally {
            stateChangeLock.unlock();
        }
    }

    /**
     * Try to calculate the dew point, for posting as a KVD.
     */
    private void publishDewPoint() {
        List<Double> temps = getGoodAnalogData("temp");
        List<Double> humids = getGoodAnalogData("humid");
        // Without at least one good temperature and one good humidity, nothing is published and
        // the previous values stay as they were.
        if (temps.isEmpty() || humids.isEmpty()) {
            log.log(Level.WARNING, "Cannot calculate dew point: nDewTemps = {0}, nDewHumids = {1}.",
                    new Object[]{temps.size(), humids.size()});
            return;
        }

        // average() cannot be empty here because of the check above. Each location counts equally,
        // so temperatures 20.0 and 22.0 give 21.0. The dew point comes from the two means, not
        // from per-location dew points.
        double tempMean = temps.stream().mapToDouble(Double::doubleValue).average().getAsDouble();
        double humidMean = humids.stream().mapToDouble(Double::doubleValue).average().getAsDouble();
        double tdp = Utility.dewPoint(tempMean, humidMean);
        KeyValueDataList calc = new KeyValueDataList();
        calc.addData(N_DEW_TEMPS_KEY, temps.size());
        calc.addData(N_DEW_HUMIDS_KEY, humids.size());
        calc.addData(DEW_POINT_KEY, tdp);
        publishSubsystemDataOnStatusBus(calc);
    }

    /**
     * Gets the good analog points for temperature or relative humidity for the
     * locations the user has designated as influencing the dew point for IR2
     * main clean room.
     *
     * @param chanName The point name of the channel in question.
     * @return The sequence of the online working particle counters' data
     * values.
     */
    private List<Double> getGoodAnalogData(final String chanName) {
        // One snapshot keeps the filtering and the lookups on the same map.
        Map<String, Location> locs = locations.get();
        return locs.keySet().stream()
                .filter(locName -> dewLocations.contains(locName))
                .map(locName -> locs.get(locName))
                .filter(loc -> loc.getDataPoints().containsKey(chanName))
                .map(loc -> loc.getDataPoints().get(chanName))
                .map(dp -> (AnalogPoint) dp)
                .filter(ap -> ap.getQuality().equals("Good") && !ap.hasMalfunction())
                .map(ap -> ap.getValue())
                .collect(Collectors.toList());
    }
}
