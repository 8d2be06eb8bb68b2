package kd.bos.utils;

import kd.bos.dataentity.utils.StringUtils;

/**
 * Helpers of the bill import's plug-ins and settings.
 */
public class ImportPluginUtils {

    /**
     * The text as an int, or the default when it is blank or no int: "8" gives 8, "x" the default.
     */
    public static int parseInt(String text, int defaultValue) {
        if (StringUtils.isBlank(text)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
