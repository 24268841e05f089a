/* Stand-in for the host framework's class of this name: only what the airwatch subsystem calls. */
package org.galvirio.ccs.bus.data;

public class Alert {

    private final String alertId;
    private final String description;

    public Alert(final String alertId, final String description) {
        this.alertId = alertId;
        this.description = description;
    }

    public String getAlertId() {
        return alertId;
    }
}
