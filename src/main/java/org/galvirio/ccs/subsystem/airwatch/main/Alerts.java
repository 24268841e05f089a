/*
 * Each constant wraps one Alert built from its id and description. registerAll hands every
 * constant's Alert to an AlertService, and raise passes a state, a cause and a strategy to that
 * service for the constant's Alert.
 */
package org.galvirio.ccs.subsystem.airwatch.main;

import org.galvirio.ccs.bus.data.Alert;
import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.services.alert.AlertService;

/**
 * The alerts this subsystem raises.
 */
public enum Alerts {

    SENSOR_IO("AirwatchSensorIO", "The location-data server could not be read."),
    LIMIT_VIOLATION("AirwatchLimitViolation", "A data point is outside its limits."),
    MALFUNCTION("AirwatchMalfunction", "A location's instrument reports a malfunction.");

    /**
     * Built once per constant in the constructor, so registerAll and raise pass the same Alert
     * object to the service.
     */
    private final Alert alert;

    Alerts(final String id, final String description) {
        alert = new Alert(id, description);
    }

    public void raise(final AlertService alertSvc, final AlertState state, final String cause,
            final AlertService.RaiseAlertStrategy strategy) {
        alertSvc.raiseAlert(alert, state, cause, strategy);
    }

    public static void registerAll(final AlertService alertSvc) {
        for (Alerts a : values()) {
            alertSvc.registerAlert(a.alert);
        }
    }
}
