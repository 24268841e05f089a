/* Stand-in for the host framework's class of this name: only what the airwatch subsystem calls. */
package org.galvirio.ccs.bootstrap;

import java.net.URL;

public class BootstrapResourceUtils {

    /** @return The class-path resource of that name, or null. */
    public static URL getResourceURL(final String name) {
        return BootstrapResourceUtils.class.getClassLoader().getResource(name);
    }
}
