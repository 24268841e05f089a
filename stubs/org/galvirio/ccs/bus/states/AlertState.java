/* Stand-in for the host framework's class of this name: only what the airwatch subsystem calls. */
package org.galvirio.ccs.bus.states;

public enum AlertState { NOMINAL, WARNING, ALARM }
