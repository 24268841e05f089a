/* Stand-in for the host framework's class of this name: only what the airwatch subsystem calls. */
package org.galvirio.ccs.services.alert;

import java.util.HashMap;
import java.util.Map;

import org.galvirio.ccs.bus.data.Alert;
import org.galvirio.ccs.bus.states.AlertState;

public class AlertService {

    public enum RaiseAlertStrategy { ON_SEVERITY_CHANGE }

    private final Map<String, AlertState> states = new HashMap<>();

    public synchronized void registerAlert(final Alert alert) {
        states.putIfAbsent(alert.getAlertId(), AlertState.NOMINAL);
    }

    /** Prints the alert; under ON_SEVERITY_CHANGE only when its state changes. */
    public synchronized void raiseAlert(final Alert alert, final AlertState state, final String cause,
            final RaiseAlertStrategy strategy) {
        AlertState previous = states.put(alert.getAlertId(), state);
        if (previous != state) {
            System.out.println("alert " + alert.getAlertId() + " " + state + ": " + cause);
        }
    }
}
