package kd.bos.form.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The card-entry styles of an entry's row on the entry import and export progress pages.
 */
public class ImportAndExportEntryUtil {

    /** The row of an entry that is done: its label hidden, name and progress in the normal color. */
    public static Map<String, Object> getImportedOrExportedStyles(String labelKey, String nameKey, String progressKey) {
        return styles(labelKey, false, nameKey, progressKey, "#212121");
    }

    /** The row of an entry in progress: its label shown, name and progress highlighted. */
    public static Map<String, Object> getImportingOrExportingStyles(String labelKey, String nameKey, String progressKey) {
        return styles(labelKey, true, nameKey, progressKey, "#5582F3");
    }

    private static Map<String, Object> styles(String labelKey, boolean labelVisible, String nameKey, String progressKey, String color) {
        Map<String, Object> styles = new HashMap<>();
        styles.put(labelKey, style("vi", labelVisible));
        styles.put(nameKey, style("fc", color));
        styles.put(progressKey, style("fc", color));
        return styles;
    }

    private static Map<String, Object> style(String key, Object value) {
        Map<String, Object> style = new HashMap<>();
        style.put(key, value);
        return style;
    }
}
