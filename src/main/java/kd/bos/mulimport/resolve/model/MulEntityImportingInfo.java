/*
 * The import counts of one entity as the progress and the end page show them: rows converted, the
 * data rows of its sheet (total), succeeded and failed rows, and the entity's row on the end page.
 * It travels serialized into the page cache and as JSON to the end page.
 */
package kd.bos.mulimport.resolve.model;

import java.io.Serializable;

public class MulEntityImportingInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private int covertDataSize;

    private String entityNumber;

    private String entityName;

    private int total;

    private int success;

    private int fail;

    private int rowIndex;

    public MulEntityImportingInfo() {
    }

    public MulEntityImportingInfo(int covertDataSize, String entityNumber, String entityName, int total, int success,
                                  int failed, int rowIndex) {
        this.covertDataSize = covertDataSize;
        this.entityNumber = entityNumber;
        this.entityName = entityName;
        this.total = total;
        this.success = success;
        this.fail = failed;
        this.rowIndex = rowIndex;
    }

    public int getCovertDataSize() {
        return covertDataSize;
    }

    public void setCovertDataSize(int covertDataSize) {
        this.covertDataSize = covertDataSize;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public int getFail() {
        return fail;
    }

    public void setFail(int fail) {
        this.fail = fail;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }
}
