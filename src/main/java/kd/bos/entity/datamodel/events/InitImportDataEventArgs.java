package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Fired to the bill's plug-ins with the source data of the bills about to be imported, one map a
 * bill. A plug-in cancels a bill with a message naming the bill, entry row and sub-entry row.
 */
public class InitImportDataEventArgs extends EventObject {
    private final List<Map<String, Object>> sourceDataList;
    private final Map<Integer, List<String>> cancelMessages = new TreeMap<>();

    public InitImportDataEventArgs(Object source, List<Map<String, Object>> sourceDataList) {
        super(source);
        this.sourceDataList = sourceDataList;
    }

    public List<Map<String, Object>> getSourceDataList() {
        return sourceDataList;
    }

    /**
     * Cancels the import of the bill at the row of the source data list.
     */
    public void addCancelMessage(int row, int entryRow, int subEntryRow, String message) {
        cancelMessages.computeIfAbsent(row, k -> new ArrayList<>()).add(message);
    }

    /**
     * The messages of the cancelled bills, by their row in the source data list.
     */
    public Map<Integer, List<String>> getCancelMessages() {
        return cancelMessages;
    }
}
