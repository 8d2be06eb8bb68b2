/*
 * The import result of one sheet's rule: the data rows of the sheet, the rows conversion reached
 * and their state, and the error messages per Excel row. A row counts as failed when it was
 * marked with setFailedRow (which also sets its converted row unsuccessful) or its converted row
 * was set unsuccessful; every failed-row query joins the two.
 */
package kd.bos.mulimport.result.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import kd.bos.entity.EntityType;

public class MulEntityImportResult {

    private String entityName;

    private String dataSheetName;

    private EntityType entityType;

    /**
     * 本sheet的全部数据行
     */
    private final Set<Integer> totalRowsIndex = new LinkedHashSet<>();

    /**
     * 已转换的行
     */
    private final List<MulCovertRow> covertRows = new ArrayList<>();

    private final Set<Integer> failedRowsIndex = new TreeSet<>();

    /**
     * 行号-错误信息
     */
    private final Map<Integer, List<String>> rowErrorInfos = new TreeMap<>();

    /**
     * 更新导入时预先判定失败的行号及原因
     */
    private final Map<Integer, String> updateImportFailRow = new HashMap<>();

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getDataSheetName() {
        return dataSheetName;
    }

    public void setDataSheetName(String dataSheetName) {
        this.dataSheetName = dataSheetName;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }

    public Set<Integer> getTotalRowsIndex() {
        return totalRowsIndex;
    }

    public List<MulCovertRow> getCovertRows() {
        return covertRows;
    }

    public List<MulCovertRow> getCovertRowsByContactVal(String contactVal) {
        List<MulCovertRow> rows = new ArrayList<>();
        for (MulCovertRow row : covertRows) {
            if (contactVal != null && Objects.equals(contactVal, row.getNextContactVal())) {
                rows.add(row);
            }
        }
        return rows;
    }

    public List<MulCovertRow> getCovertRowsByParentContactVal(String parentContactVal) {
        List<MulCovertRow> rows = new ArrayList<>();
        for (MulCovertRow row : covertRows) {
            if (parentContactVal != null && Objects.equals(parentContactVal, row.getParentContactVal())) {
                rows.add(row);
            }
        }
        return rows;
    }

    public List<MulCovertRow> getFailedRowsByContactVal(String contactVal) {
        List<MulCovertRow> rows = new ArrayList<>();
        for (MulCovertRow row : getCovertRowsByContactVal(contactVal)) {
            if (isFailed(row)) {
                rows.add(row);
            }
        }
        return rows;
    }

    public List<MulCovertRow> getFailedRows() {
        List<MulCovertRow> rows = new ArrayList<>();
        for (MulCovertRow row : covertRows) {
            if (isFailed(row)) {
                rows.add(row);
            }
        }
        return rows;
    }

    public List<Integer> getFailedRowsIndex() {
        Set<Integer> indexes = new TreeSet<>(failedRowsIndex);
        for (MulCovertRow row : covertRows) {
            if (!row.isSuccess()) {
                indexes.add(row.getRowIndex());
            }
        }
        return new ArrayList<>(indexes);
    }

    public int getFailed() {
        return getFailedRowsIndex().size();
    }

    /**
     * Marks the row failed, and its converted row unsuccessful.
     */
    public void setFailedRow(int rowIndex) {
        failedRowsIndex.add(rowIndex);
        for (MulCovertRow row : covertRows) {
            if (row.getRowIndex() == rowIndex) {
                row.setSuccess(false);
            }
        }
    }

    /**
     * Adds the message to the row's messages; the same message is kept once per row.
     */
    public void recodeErrorInfo(int rowIndex, String errorInfo) {
        List<String> infos = rowErrorInfos.computeIfAbsent(rowIndex, k -> new ArrayList<>());
        if (!infos.contains(errorInfo)) {
            infos.add(errorInfo);
        }
    }

    public Map<Integer, List<String>> getRowErrorInfos() {
        return rowErrorInfos;
    }

    public Map<Integer, String> getUpdateImportFailRow() {
        return updateImportFailRow;
    }

    private boolean isFailed(MulCovertRow row) {
        return !row.isSuccess() || failedRowsIndex.contains(row.getRowIndex());
    }
}
