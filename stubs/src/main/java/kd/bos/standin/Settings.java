// Stand-in for the host platform: the system, custom and bill parameters, kept in one map.
package kd.bos.standin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Every parameter the host would read from its settings: public system parameters, custom
 * parameters and bill parameters. A bill parameter is kept under {@code <formId>.<name>}. There
 * are no defaults: a parameter that was never put reads as null.
 */
public class Settings {
    private static final Map<String, Object> VALUES = new TreeMap<>();

    static {
        // The stand-in platform is set up to check imported entry values before they are
        // converted, so rows with invalid or missing values are left out.
        VALUES.put("importpreinvalid", Boolean.TRUE);
    }

    public static synchronized Object get(String key) {
        return VALUES.get(key);
    }

    public static synchronized void put(String key, Object value) {
        if (value == null) {
            VALUES.remove(key);
        } else {
            VALUES.put(key, value);
        }
    }

    /** The parameters whose key starts with the prefix, under the rest of their key. */
    public static synchronized Map<String, Object> startingWith(String prefix) {
        Map<String, Object> found = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : VALUES.entrySet()) {
            if (e.getKey().startsWith(prefix)) {
                found.put(e.getKey().substring(prefix.length()), e.getValue());
            }
        }
        return found;
    }

    /** A text "true" or "false" as the Boolean a check box parameter holds; any other value as is. */
    public static Object typed(Object value) {
        if (value instanceof String) {
            String text = ((String) value).trim();
            if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
                return Boolean.valueOf(text);
            }
        }
        return value;
    }
}
