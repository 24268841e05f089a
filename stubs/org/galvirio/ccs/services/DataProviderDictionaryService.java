/* Stand-in for the host framework's class of this name: only what the airwatch subsystem calls. */
package org.galvirio.ccs.services;

import java.util.LinkedHashMap;
import java.util.Map;

import org.galvirio.ccs.bus.data.KeyValueDataList;

public class DataProviderDictionaryService {

    private final Map<String, Object> registered = new LinkedHashMap<>();

    /** Keeps the keys of the list, each with its placeholder value. */
    public synchronized void registerData(final KeyValueDataList data) {
        registered.putAll(data.getData());
    }
}
