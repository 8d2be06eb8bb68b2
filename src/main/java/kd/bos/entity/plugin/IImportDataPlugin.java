package kd.bos.entity.plugin;

import java.util.List;
import java.util.Map;

/**
 * An import plug-in of a bill, named by the import's ImportPlugin parameter. The bill import runs
 * a plug-in that is no BatchImportPlugin the old way: it reads the file and saves the bills itself
 * and asks the plug-in about every bill before it converts it.
 */
public interface IImportDataPlugin {

    /**
     * Called with the import data of a bill (the header fields, the entries as arrays of rows)
     * before it is converted and saved; the plug-in may change the data. False leaves the bill
     * out, with the messages the plug-in adds to errors.
     */
    default boolean beforeImportData(Map<String, Object> billData, List<String> errors) {
        return true;
    }
}
