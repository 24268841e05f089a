/*
 * Holds the airwatch configuration parameters and turns them into typed objects.
 * makeConfigurationObjects parses the readout interval, then builds one InstrumentConfig per entry
 * of the parallel instrument arrays, each given this object and the alert service. The getters
 * hand out those results, or read-only views of the raw arrays and map. init fails if the
 * configuration service lookup is empty. getReadoutInterval and getInstrumentConfigs return null
 * until makeConfigurationObjects has run.
 */
package org.galvirio.ccs.subsystem.airwatch.main;

import java.time.DateTimeException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.galvirio.ccs.ConfigurationService;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.services.alert.AlertService;

public class CCSConfiguration implements LocalConfigService, HasLifecycle {

    @LookupField(strategy = LookupField.Strategy.TREE)
    private volatile ConfigurationService ccsConfig;

    @LookupField(strategy = LookupField.Strategy.TREE)
    private volatile AlertService ccsAlert;


    private volatile Duration readoutInterval;
    private volatile List<InstrumentConfig> instConfigs;

    private static final int MAX_INSTRUMENTS = 10;


    @Override
    public void makeConfigurationObjects() {
        try {
            // Duration.parse takes ISO-8601 text, so the default PT1H gives one hour; a parse
            // failure is rethrown as IllegalArgumentException and the instrument configs are then
            // not built.
            readoutInterval = Duration.parse(readoutIntervalString);
        }
        catch (DateTimeException exc) {
            throw new IllegalArgumentException("Bad configuration. Invalid readout interval.");
        }
        makeInstrumentConfigs();
    }

    private void makeInstrumentConfigs() {
        // The number of locations sets the expected count, and every other instrument array must
        // match it, so 3 locations with 2 types is rejected before any type is parsed.
        final int numInstruments = instrumentLocations.length;
        if ((instrumentConnections.length != numInstruments)
            || (instrumentShortNames.length != numInstruments)
            || (instrumentTypes.length != numInstruments)
            || (instrumentWorking.length != numInstruments)) {
            throw new IllegalArgumentException("Bad configuration. Not all the instrumentXxx arrays are the same length."); 
        }
        // Checked after the length test, so arrays that are all empty pass that test and fail
        // here.
        if (numInstruments == 0) {
            throw new IllegalArgumentException("Bad configuration. No instruments defined!");
        }

        final List<InstrumentType> types;
        {
            types = new ArrayList<>(numInstruments);
            // Each type string must parse; the first bad one aborts the whole build and leaves
            // instConfigs as it was.
            for (final String configType : instrumentTypes) {
                final Optional<InstrumentType> enumType = InstrumentType.parse(configType);
                if (!enumType.isPresent()) {
                    throw new IllegalArgumentException(String.format("\"%s\" is not a valid instrument type.", configType));
                }
                types.add(enumType.get());
            }
        }
        // Index i ties together the i-th entry of every array; a working value of 0 means not
        // working, and any other value, such as 2, means working.
        instConfigs = IntStream.range(0, numInstruments)
            .mapToObj(i ->
                    new InstrumentConfig(
                        i, types.get(i), instrumentConnections[i], instrumentLocations[i], instrumentShortNames[i], instrumentWorking[i] != 0, this, ccsAlert) )
            .collect(Collectors.toList()); 
        // The list is published as read-only, so every caller of getInstrumentConfigs shares one
        // list it cannot change.
        instConfigs = Collections.unmodifiableList(instConfigs);
    }

    @Override
    public List<InstrumentConfig> getInstrumentConfigs() {
        return instConfigs;
    }

    @Override
    public List<String> getDewShortNames() {
        // Builds a new read-only view over the configured array on each call.
        return Collections.unmodifiableList(Arrays.asList(dewShortNames));
    }

    @Override
    public Duration getReadoutInterval() {
        return readoutInterval;
    }

    @Override
    public String getEmailSender() {
        return emailSender;
    }

    @Override
    public String getEmailBounceAddress() {
        return emailBounceTo;
    }

    @Override
    public String getSMTPServer() {
        return SMTPServer;
    }

    @Override
    public List<String> getEmailRecipients() {
        return Collections.unmodifiableList(Arrays.asList(emailRecipients));
    }

    @Override
    public List<String> getOPCServerInfo(final String serverKey) {
        // A key that is not in the map yields null, which Collections.unmodifiableList rejects
        // with NullPointerException.
        return Collections.unmodifiableList(opcServers.get(serverKey));
    }

    @Override
    public void init() {
        List<String> missing = new ArrayList<>();
        // Only the configuration service is checked; missing names are gathered first so the
        // message lists all of them.
        if(ccsConfig == null) {
            missing.add("CCS configuration service");
        }
        if (!missing.isEmpty()) {
            throw new RuntimeException("Can't find " + String.join(", ", missing));
        }
    }

    @ConfigurationParameter(
            name = "readoutInterval",
            description = "The time between readouts.")
    private volatile String readoutIntervalString = "PT1H";

    /**
     * Each instrument array may hold at most MAX_INSTRUMENTS (10) entries, and the i-th entries of
     * all the instrument arrays describe the same instrument.
     */
    @ConfigurationParameter(
            description = "Instrument make and/or model.",
            maxLength = MAX_INSTRUMENTS)
    private volatile String[] instrumentTypes = new String[0];

    @ConfigurationParameter(
            description = "How to open a connection to the instrument.",
            maxLength = MAX_INSTRUMENTS)
    private volatile String[] instrumentConnections = new String[0];

    @ConfigurationParameter(
            description = "Locations of instruments.",
            maxLength = MAX_INSTRUMENTS)
    private volatile String[] instrumentLocations = new String[0];

    @ConfigurationParameter(
            description = "Short names of instruments.",
            maxLength = MAX_INSTRUMENTS)
    private volatile String[] instrumentShortNames = new String[0];

    @ConfigurationParameter(
            description = "Short names of instruments to use for dew point calaculation.",
            maxLength = MAX_INSTRUMENTS)
    private volatile String[] dewShortNames = new String[0];

    /**
     * Turned into a boolean in makeInstrumentConfigs, where 0 means not working and anything else
     * means working.
     */
    @ConfigurationParameter(
            description = "Which instruments are working? 0 = not working.",
            maxLength = MAX_INSTRUMENTS)
    private volatile int[] instrumentWorking = new int[0];

    @ConfigurationParameter(
            description = "The name or IPv4 address of the SMTP server.")
    private volatile String SMTPServer = "";

    @ConfigurationParameter(
            description = "Email address, possibly fake, used as email sender.")
    private volatile String emailSender = "";

    @ConfigurationParameter(
            description = "Real email address which receives bounced messages.")
    private volatile String emailBounceTo = "";

    @ConfigurationParameter(
            description = "List of recipients of alarm emails.",
            maxLength = MAX_INSTRUMENTS)
    private volatile String[] emailRecipients = new String[0];

    /**
     * Maps a server key to its connection strings, which getOPCServerInfo returns as a read-only
     * list.
     */
    @ConfigurationParameter(
            description = "Connection information for LMS Express OPC servers.",
            maxLength = MAX_INSTRUMENTS)
    private volatile Map<String,List<String>> opcServers = Collections.<String,List<String>>emptyMap();
}
