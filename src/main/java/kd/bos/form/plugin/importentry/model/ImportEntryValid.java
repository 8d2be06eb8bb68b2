package kd.bos.form.plugin.importentry.model;

/**
 * What a read-ahead of an entry import file keeps for the sheet being read: how many rows of it
 * have been looked at, and whether it has the error column in front (a failed-rows file). The
 * reader resets both before each sheet.
 */
public class ImportEntryValid {
    private int validSeq;
    private boolean hasErrorCol;

    public void setValidSeq(int validSeq) {
        this.validSeq = validSeq;
    }

    public void setHasErrorCol(boolean hasErrorCol) {
        this.hasErrorCol = hasErrorCol;
    }
}
