/*
 * Scans imported source rows and their nested entry and subentry rows for a text field holding
 * exactly CANCEL_INIT, and adds a localized cancel message for each match. initImportData walks
 * the rows by index and passes each row map to checkHead and then to checkEntry. checkEntry calls
 * checkSubEntry for each entry object and passes the row and entry indices down, so every message
 * carries its full position. The source data itself is never changed.
 */
package kd.bos.form.plugin.test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

@Deprecated
public class TestInitImportDataCancelPlugin extends AbstractFormPlugin {

    /**
     * Matched with equals on the field's toString, so case and surrounding spaces must match
     * exactly.
     */
    private static final String CANCEL_TAG = "CANCEL_INIT";
    private static final String CHECK_FIELD_FROM_HEAD = "textfield";
    private static final String CHECK_FIELD_FROM_ENTRY = "entry_textfield";
    private static final String CHECK_FIELD_FROM_SUBENTRY = "subentry_textfield";

    @Override
    public void initImportData(InitImportDataEventArgs e) {
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        for (int row = 0; row < sourceDataList.size(); row++) {
            Map<String, Object> sourceData = sourceDataList.get(row);
            checkHead(e, row, sourceData);
            checkEntry(e, row, sourceData);
        }
    }

    public void checkHead(InitImportDataEventArgs e, int row, Map<String, Object> sourceData) {
        Object field = sourceData.get(CHECK_FIELD_FROM_HEAD);
        // A missing key or any other value returns without a message; a head match is reported at
        // entry and subentry position 0, 0.
        if (field == null || !field.toString().equals(CANCEL_TAG)) {
            return;
        }
        e.addCancelMessage(row, 0, 0, ResManager.loadKDString("检测到单头中 CANCEL_INIT 标识, 此行取消导入", "TestInitImportDataCancelPlugin_0", "bos-import"));
    }

    public void checkEntry(InitImportDataEventArgs e, int row, Map<String, Object> sourceData) {
        Object entryEntity = sourceData.get("entryentity");
        // Entries are read only when the value is a fastjson JSONArray; a null or any other
        // collection type skips the whole entry check.
        if (!(entryEntity instanceof JSONArray)) {
            return;
        }
        for (int entryRow = 0; entryRow < ((JSONArray) entryEntity).size(); entryRow++) {
            Object entryObj = ((JSONArray) entryEntity).get(entryRow);
            if (!(entryObj instanceof JSONObject)) {
                continue;
            }
            Object entryField = ((JSONObject) entryObj).get(CHECK_FIELD_FROM_ENTRY);
            if (entryField != null && entryField.toString().equals(CANCEL_TAG)) {
                e.addCancelMessage(row, entryRow, 0, ResManager.loadKDString("检测到分录中 CANCEL_INIT 标识, 此行取消导入", "TestInitImportDataCancelPlugin_1", "bos-import"));
            }
            // Subentries are checked for every JSON entry object whether or not the entry matched,
            // so one row can collect several messages.
            checkSubEntry(e, row, entryRow, (JSONObject) entryObj);
        }
    }

    public void checkSubEntry(InitImportDataEventArgs e, int row, int entryRow, JSONObject entryObj) {
        Object subEntryEntity = entryObj.get("subentryentity");
        if (!(subEntryEntity instanceof JSONArray)) {
            return;
        }
        for (int subEntryRow = 0; subEntryRow < ((JSONArray) subEntryEntity).size(); subEntryRow++) {
            Object subEntryObj = ((JSONArray) subEntryEntity).get(subEntryRow);
            if (!(subEntryObj instanceof JSONObject)) {
                continue;
            }
            Object subEntryField = ((JSONObject) subEntryObj).get(CHECK_FIELD_FROM_SUBENTRY);
            // Reuses the entry message key, so entry and subentry matches differ only by the third
            // index; a match in subentry 3 of entry 1 of row 2 is reported as (2, 1, 3).
            if (subEntryField != null && subEntryField.toString().equals(CANCEL_TAG)) {
                e.addCancelMessage(row, entryRow, subEntryRow, ResManager.loadKDString("检测到分录中 CANCEL_INIT 标识, 此行取消导入", "TestInitImportDataCancelPlugin_1", "bos-import"));
            }
        }
    }
}
