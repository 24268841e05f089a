/* Stand-in for the host framework's class of this name: only what the airwatch subsystem calls. */
package org.galvirio.ccs.bus.data;

import java.util.LinkedHashMap;
import java.util.Map;

public class KeyValueDataList {

    private final Map<String, Object> data = new LinkedHashMap<>();

    public void addData(final String key, final Object value) {
        data.put(key, value);
    }

    public Map<String, Object> getData() {
        return data;
    }

    @Override
    public String toString() {
        return data.toString();
    }
}
