/*
 * Carries one unit of parsed spreadsheet data through the import queue: the JSON of a bill, or of
 * one entry batch of a bill, with the sheet rows it came from and the mapping used to build it.
 * startIndex and endIndex are sheet row numbers. dataIndex numbers the bill, batches split from
 * one bill share it, and startRowIndex gives a batch's row offset within its bill. emptyRowNum
 * counts the empty rows seen in that bill. isEmpty is true for a null or empty data object, which
 * is how a placeholder for a failed bill appears.
 */
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPlugin;

@SdkPlugin(name = "导入流程JSON数据对象")
public class ImportBillData {
    private int dataIndex;  //单据序号
    private int startRowIndex;  //本批数据在单据内的起始行偏移
    private int startIndex;
    private int endIndex;
    private int emptyRowNum;
    private JSONObject data;
    /**
     * Null when the object is built by one of the constructors without a mapping.
     */
    private ImportEntityMapping entityMapping;

    @ScriptDeprecated
    public int getDataIndex() {
        return dataIndex;
    }

    @ScriptDeprecated
    public void setDataIndex(int dataIndex) {
        this.dataIndex = dataIndex;
    }

    @ScriptDeprecated
    public int getStartRowIndex() {
        return startRowIndex;
    }

    @ScriptDeprecated
    public void setStartRowIndex(int startRowIndex) {
        this.startRowIndex = startRowIndex;
    }

    public int getStartIndex() {
        return startIndex;
    }

    @ScriptDeprecated
    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    @ScriptDeprecated
    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    @ScriptDeprecated
    public int getEmptyRowNum() {
        return emptyRowNum;
    }

    @ScriptDeprecated
    public void setEmptyRowNum(int emptyRowNum) {
        this.emptyRowNum = emptyRowNum;
    }

    @ScriptDeprecated
    @Deprecated
    public ImportBillData(JSONObject data, int startIndex, int endIndex) {
        this.data = data;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    @ScriptDeprecated
    @Deprecated
    public ImportBillData(JSONObject data, int startIndex, int endIndex, boolean errorData) {
        this(data, startIndex, endIndex);
        if (errorData) {
            // This constructor marks an error inside the JSON itself, so data must not be null
            // when errorData is true.
            data.put("_ERROR_DATA_", Boolean.TRUE);
        }
    }

    public ImportBillData(JSONObject data, int startIndex, int endIndex, ImportEntityMapping entityMapping) {
        this(data, startIndex, endIndex);
        this.entityMapping = entityMapping;
    }

    public boolean isEmpty() {
        return this.data == null || this.data.isEmpty();
    }

    public ImportEntityMapping getEntityMapping() {
        return entityMapping;
    }
}
