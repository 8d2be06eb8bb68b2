// Stand-in for the host platform: the configuration items; the stand-in's configuration never changes.
package kd.bos.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConfigurationUtil {
    private static final Map<String, List<ConfigurationChangeListener>> LISTENERS = new LinkedHashMap<>();

    /** Keeps the listener of the key; nothing changes in the stand-in, so it is never called. */
    public static synchronized void observeChange(String key, ConfigurationChangeListener listener) {
        LISTENERS.computeIfAbsent(key, k -> new ArrayList<>()).add(listener);
    }
}
