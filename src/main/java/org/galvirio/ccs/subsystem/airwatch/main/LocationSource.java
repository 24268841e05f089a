package org.galvirio.ccs.subsystem.airwatch.main;

import java.util.List;

/**
 * Represents all the different actual sources these locations can come from.
 *
 */
public interface LocationSource {

    /**
     * RestfulLocationSource fetches in its constructor, so this returns data already read.
     */
    List<Location> getLocations();
}
