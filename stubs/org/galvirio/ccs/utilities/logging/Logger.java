/* Stand-in for the host framework's class of this name: only what the airwatch subsystem calls. */
package org.galvirio.ccs.utilities.logging;

import java.util.logging.Level;

public class Logger {

    private final java.util.logging.Logger logger;

    private Logger(final java.util.logging.Logger logger) {
        this.logger = logger;
    }

    public static Logger getLogger(final String name) {
        return new Logger(java.util.logging.Logger.getLogger(name));
    }

    public void log(final Level level, final String message, final Object... params) {
        logger.log(level, message, params);
    }
}
