package kd.bos.form.plugin.importentry.resolving;

import com.alibaba.fastjson.JSONObject;

/**
 * One entry row read from the import file, with its sub-entry rows: the row's values by field key
 * (a sub-entry key holds the array of its rows, each with its rowNum), and the range of sheet rows
 * it was read from.
 */
public class ImportEntryData {
    private final String entryName;
    private final JSONObject data;
    private final int startIndex;
    private final int endIndex;
    private final ImportEntryEntityMapping entryEntityMapping;

    public ImportEntryData(String entryName, JSONObject data, int startIndex, int endIndex,
            ImportEntryEntityMapping entryEntityMapping) {
        this.entryName = entryName;
        this.data = data;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.entryEntityMapping = entryEntityMapping;
    }

    public String getEntryName() {
        return entryName;
    }

    public JSONObject getData() {
        return data;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public ImportEntryEntityMapping getEntryEntityMapping() {
        return entryEntityMapping;
    }

    public boolean isEmpty() {
        return data == null || data.isEmpty();
    }
}
