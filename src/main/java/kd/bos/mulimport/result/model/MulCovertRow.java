/*
 * One Excel row that conversion reached: its index, its own contact value (the key its child rows
 * name) and its parent's contact value, and whether it is still successful.
 */
package kd.bos.mulimport.result.model;

public class MulCovertRow {

    private final Integer rowIndex;

    private final String nextContactVal;

    private final String parentContactVal;

    private volatile boolean success;

    public MulCovertRow(Integer rowIndex, String nextContactVal, String parentContactVal, boolean success) {
        this.rowIndex = rowIndex;
        this.nextContactVal = nextContactVal;
        this.parentContactVal = parentContactVal;
        this.success = success;
    }

    public Integer getRowIndex() {
        return rowIndex;
    }

    public String getNextContactVal() {
        return nextContactVal;
    }

    public String getParentContactVal() {
        return parentContactVal;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
