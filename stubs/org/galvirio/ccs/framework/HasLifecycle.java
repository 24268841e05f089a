/* Stand-in for the host framework's class of this name: only what the airwatch subsystem calls. */
package org.galvirio.ccs.framework;

public interface HasLifecycle {

    default void init() {
    }

    default void postStart() {
    }
}
