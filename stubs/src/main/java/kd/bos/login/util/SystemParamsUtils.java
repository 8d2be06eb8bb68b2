// Stand-in for the host platform: reads custom parameters from the stand-in's settings.
package kd.bos.login.util;

import kd.bos.standin.Settings;

public class SystemParamsUtils {

    /** The custom parameter as text, or null when it is not set. */
    public static String getCustomParam(String key) {
        Object value = Settings.get(key);
        return value == null ? null : value.toString();
    }
}
