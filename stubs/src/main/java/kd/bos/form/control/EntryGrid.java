// Stand-in for the host platform: the grid of an entry of the page's model (its key is the entry's key).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.standin.ConsoleControl;

public class EntryGrid extends Control implements ConsoleControl {
    private final Map<String, Map<String, Object>> columnProperties = new LinkedHashMap<>();
    private int[] selectedRows = new int[0];
    private boolean stopUpdateCell;

    /** Stops sending changed cells to the client, as while many rows are added at once. */
    public void setStopUpdateCell(boolean stopUpdateCell) {
        this.stopUpdateCell = stopUpdateCell;
    }

    /** Sets a property of a column as the client shows it, such as its "header". */
    public void setColumnProperty(String column, String property, Object value) {
        columnProperties.computeIfAbsent(column, k -> new LinkedHashMap<>()).put(property, value);
    }

    /** The user selects rows; the last one becomes the entry's current row. */
    @Override
    public void select(int[] rows) {
        int count = getView().getModel().getEntryEntity(getKey()).size();
        for (int row : rows) {
            if (row < 0 || row >= count) {
                throw new IllegalArgumentException(getKey() + " has no row " + row + " (" + count + " rows)");
            }
        }
        selectedRows = rows.clone();
        if (rows.length > 0) {
            getView().getModel().setEntryCurrentRowIndex(getKey(), rows[rows.length - 1]);
        }
    }

    @Override
    public String describe() {
        List<String> parts = new ArrayList<>();
        if (selectedRows.length > 0) {
            parts.add("selected rows " + Arrays.toString(selectedRows));
        }
        for (Map.Entry<String, Map<String, Object>> column : columnProperties.entrySet()) {
            parts.add("column " + column.getKey() + " " + column.getValue());
        }
        if (stopUpdateCell) {
            parts.add("cell updates stopped");
        }
        return parts.isEmpty() ? null : String.join("; ", parts);
    }
}
