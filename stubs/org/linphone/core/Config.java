// Stand-in for the Linphone SDK (org.linphone.core), written from this project's callers only.
package org.linphone.core;

import java.util.HashMap;
import java.util.Map;

/** The core's settings, by section and key. */
public class Config {
    private final Map<String, Integer> ints = new HashMap<>();

    Config() {
    }

    public synchronized void setInt(String section, String key, int value) {
        ints.put(section + "/" + key, value);
    }

    public synchronized int getInt(String section, String key, int defaultValue) {
        Integer value = ints.get(section + "/" + key);
        return value != null ? value : defaultValue;
    }
}
