package kd.bos.form.plugin.importentry.model;

/**
 * The import types of an entry import: append the file's rows, replace the entry's rows, or
 * update the rows matched by $matchid$ and append the rest.
 */
public enum ImportEntryTypeEnum {
    NEW("new"), OVERRIDE("override"), OVERRIDE_AND_NEW("override_and_new");

    private final String type;

    ImportEntryTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * The type of the start page's import_type value; null for an unknown value.
     */
    public static ImportEntryTypeEnum getImportTypeEnum(String type) {
        for (ImportEntryTypeEnum value : values()) {
            if (value.type.equals(type)) {
                return value;
            }
        }
        return null;
    }
}
