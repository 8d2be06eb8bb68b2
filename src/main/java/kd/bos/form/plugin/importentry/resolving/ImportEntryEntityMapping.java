package kd.bos.form.plugin.importentry.resolving;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * The columns of an entry's sheet: each column's field, by field key, and the same for the
 * entry's sub-entries.
 */
public class ImportEntryEntityMapping {
    private final Map<String, ColInfo> cols = new LinkedHashMap<>();
    private final Map<String, ImportEntryEntityMapping> subEntries = new LinkedHashMap<>();

    public Map<String, ColInfo> getCols() {
        return cols;
    }

    public Map<String, ImportEntryEntityMapping> getSubEntries() {
        return subEntries;
    }

    /**
     * One column: the field, its caption in the sheet and whether it is mandatory (a "*" before
     * the caption, or a mandatory field).
     */
    public static class ColInfo {
        private final IDataEntityProperty property;
        private final String displayName;
        private final boolean mustInput;

        public ColInfo(IDataEntityProperty property, String displayName, boolean mustInput) {
            this.property = property;
            this.displayName = displayName;
            this.mustInput = mustInput;
        }

        public IDataEntityProperty getProperty() {
            return property;
        }

        public String getDisplayName() {
            return displayName;
        }

        public boolean isMustInput() {
            return mustInput;
        }
    }
}
