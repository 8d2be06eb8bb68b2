// Stand-in for the host platform: an entry shown as one card per row; each card's controls can be styled.
package kd.bos.form.cardentry;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    private final Map<Integer, Map<String, Object>> rowProperties = new TreeMap<>();

    /**
     * Sets how the controls of one card look: control key to its properties (such as "bc", the
     * back colour), merged over what the row had.
     */
    public void setCustomProperties(String entryKey, int row, Map<String, Object> properties) {
        if (!getKey().equals(entryKey)) {
            throw new IllegalArgumentException(getKey() + " is not the card entry " + entryKey);
        }
        rowProperties.computeIfAbsent(row, k -> new TreeMap<>()).putAll(properties);
    }

    @Override
    public String describe() {
        String grid = super.describe();
        String cards = rowProperties.isEmpty() ? null : "card styles " + rowProperties;
        return grid == null ? cards : cards == null ? grid : grid + "; " + cards;
    }
}
