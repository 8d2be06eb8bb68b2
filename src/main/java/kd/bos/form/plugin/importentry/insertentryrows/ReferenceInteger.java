package kd.bos.form.plugin.importentry.insertentryrows;

/**
 * The source row number that a check logs its messages under. A row without a number (a null
 * rowNum) logs under row 0, the row of the import as a whole.
 */
public class ReferenceInteger {
    private final int value;

    public ReferenceInteger(Integer value) {
        this.value = value == null ? 0 : value;
    }

    public int getValue() {
        return value;
    }
}
