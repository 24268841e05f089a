/* Stand-in for the host framework's class of this name: only what the airwatch subsystem calls. */
package org.galvirio.ccs;

import java.util.HashMap;
import java.util.Map;

import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.KeyValueDataList;
import org.galvirio.ccs.utilities.scheduler.Scheduler;

public class Subsystem {

    private final String name;
    private final Map<Class<?>, Object> services = new HashMap<>();
    private final Scheduler scheduler = new Scheduler();

    public Subsystem(final String name, final AgentInfo.AgentType type) {
        this.name = name;
    }

    /** The subsystem's one instance of the service, made on first request. */
    public synchronized <T> T getAgentService(final Class<T> serviceClass) {
        return serviceClass.cast(services.computeIfAbsent(serviceClass, cls -> {
            try {
                return cls.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException exc) {
                throw new IllegalArgumentException("No service " + cls.getName(), exc);
            }
        }));
    }

    public Scheduler getScheduler() {
        return scheduler;
    }

    /** The status bus: one line on standard output per publication. */
    public void publishSubsystemDataOnStatusBus(final KeyValueDataList data) {
        System.out.println(name + " status: " + data);
    }
}
