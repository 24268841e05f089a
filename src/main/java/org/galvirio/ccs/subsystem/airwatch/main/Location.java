package org.galvirio.ccs.subsystem.airwatch.main;

import java.util.Map;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.services.alert.AlertService;

/**
 * There are multiple possible data sources available for our location data. 
 * They can differ in both implementation and interface. This interface gives
 * our data structures a common language.
 */
public interface Location {

    Map<String, DataPoint> getDataPoints();

    LocationStatus getStatus();

    /**
     * AirwatchMain stores the returned Location, so only the returned object counts.
     */
    Location disable();

    Location enable();

    void checkData(AlertService alertSvc);

    void publishGoodData(Subsystem subsys);
    
}
