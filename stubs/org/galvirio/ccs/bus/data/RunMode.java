/* Stand-in for the host framework's class of this name: only what the airwatch subsystem calls. */
package org.galvirio.ccs.bus.data;

public class RunMode {

    /** The system property that selects the run mode; "simulation" is the simulation run mode. */
    public static final String PROPERTY = "org.galvirio.ccs.run.mode";

    public static boolean isSimulation() {
        return "simulation".equals(System.getProperty(PROPERTY));
    }
}
