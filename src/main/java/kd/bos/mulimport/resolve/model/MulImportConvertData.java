/*
 * One converted row: the data it was converted into, the entity and Excel row it came from, and
 * its contact value. A head row's data is the whole bill; its entry rows that have a contact value
 * are registered with addEntryData, so a sub-entry row finds the entry row it belongs to. A row
 * stays successful until a conversion, a check or the save fails it.
 */
package kd.bos.mulimport.resolve.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.exception.KDBizException;

public class MulImportConvertData {

    private final String entityNumber;

    private final String contactValue;

    private final DynamicObject data;

    private final Integer excelRow;

    private volatile boolean success = true;

    /**
     * 有联系字段的分录行数据
     */
    private final List<MulImportConvertData> entryDatas = new ArrayList<>();

    public MulImportConvertData(String entityNumber, String contactValue, DynamicObject data, Integer excelRow) {
        this.entityNumber = entityNumber;
        this.contactValue = contactValue;
        this.data = data;
        this.excelRow = excelRow;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getContactValue() {
        return contactValue;
    }

    public DynamicObject getData() {
        return data;
    }

    public int getExcelRow() {
        return excelRow;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void addEntryData(MulImportConvertData entryData) {
        entryDatas.add(entryData);
    }

    /**
     * The rows that a row of the entity type goes into: an entry's rows on this data, or the
     * sub-entry rows of the entry row whose contact value is parentContactValue.
     */
    public DynamicObjectCollection getEntryCollection(EntityType entityType, String parentContactValue) {
        if (!(entityType instanceof SubEntryType)) {
            return data.getDynamicObjectCollection(entityType.getName());
        }
        for (MulImportConvertData entryData : entryDatas) {
            if (parentContactValue != null && parentContactValue.equals(entryData.getContactValue())) {
                return entryData.getData().getDynamicObjectCollection(entityType.getName());
            }
        }
        throw new KDBizException(String.format(ResManager.loadKDString("找不到联系字段值为“%s”的单据体行。",
                "MulImportConvertData_0", "bos-import"), parentContactValue));
    }
}
