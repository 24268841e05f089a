/*
 * Reads the tests' JSON file through RestfulLocationSource, with one-second durations and a chosen
 * set of enabled location names. The locations are then fed to a Subsystem whose status-bus method
 * collects every published key. They are also fed to an AlertService that records the last state
 * raised for each alert id.
 */
package org.galvirio.ccs.subsystem.airwatch.main;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.Alert;
import org.galvirio.ccs.bus.data.KeyValueDataList;
import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.services.alert.AlertService;
import org.junit.Assert;
import org.junit.Test;

public class RestfulLocationSourceTest {

    /**
     * The set names the enabled locations, and any location not in it is read as disabled.
     */
    private static List<Location> read(final Set<String> enabled) throws Exception {
        return new RestfulLocationSource(RestfulLocationSourceTest.class.getResource("/locations.json"),
                Duration.ofSeconds(1), Duration.ofSeconds(1), enabled).getLocations();
    }

    @Test
    public void onlyGoodPointsArePublished() throws Exception {
        Map<String, Object> published = new HashMap<>();
        Subsystem bus = new Subsystem("test", AgentInfo.AgentType.WORKER) {
            @Override
            public void publishSubsystemDataOnStatusBus(final KeyValueDataList data) {
                published.putAll(data.getData());
            }
        };
        // Set.of() leaves every location disabled, yet the assertions below expect data, so
        // publishing does not depend on enablement.
        for (Location loc : read(Set.of())) {
            loc.publishGoodData(bus);
        }
        Assert.assertEquals(1200.0, published.get("CLEANROOM1/0.5/absolute"));
        Assert.assertEquals(40.0, published.get("CLEANROOM1/humid/value"));
        Assert.assertEquals(20.0, published.get("CLEANROOM2/temp/value"));
        Assert.assertFalse("bad quality", published.containsKey("CLEANROOM1/1.0/absolute"));
        Assert.assertFalse("malfunction", published.containsKey("CLEANROOM1/temp/value"));
        // The keys that init registers are the keys that a readout publishes.
        Assert.assertEquals(published.keySet().stream().filter(k -> k.startsWith("CLEANROOM1/0.5/")).count(),
                new CounterPoint().makeKvdList("CLEANROOM1", "0.5").getData().size());
    }

    private static Map<String, AlertState> raisedFor(final Set<String> enabled) throws Exception {
        Map<String, AlertState> raised = new HashMap<>();
        AlertService alerts = new AlertService() {
            @Override
            public void raiseAlert(final Alert alert, final AlertState state, final String cause,
                    final RaiseAlertStrategy strategy) {
                // Any alert whose cause names a location other than CLEANROOM1 fails the test.
                Assert.assertTrue(cause, cause.startsWith("CLEANROOM1/"));
                // Repeated raises of one alert keep only the last state under its id.
                raised.put(alert.getAlertId(), state);
            }
        };
        for (Location loc : read(enabled)) {
            loc.checkData(alerts);
        }
        return raised;
    }

    @Test
    public void checksRaiseAlertsForEnabledLocationsOnly() throws Exception {
        Assert.assertEquals(Map.of("AirwatchLimitViolation", AlertState.ALARM, "AirwatchMalfunction", AlertState.WARNING),
                raisedFor(Set.of("CLEANROOM1", "CLEANROOM2")));
        // With CLEANROOM1 disabled, no alert is raised at all, because checkData returns early for
        // disabled locations.
        Assert.assertEquals(Map.of(), raisedFor(Set.of("CLEANROOM2")));
    }
}
