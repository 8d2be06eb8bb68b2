// Stand-in for the host platform: the data model of a form, over one data entity.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    MainEntityType getDataEntityType();

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    Object createNewData();

    Object createNewData(Object dataEntity);

    IDataEntityProperty getProperty(String name);

    Object getValue(String name);

    Object getValue(String name, int rowIndex);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int rowIndex);

    void setFieldValueForWebApi(IDataEntityProperty prop, DynamicObject row, Object value, boolean checkImportable);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int rowIndex);

    int createNewEntryRow(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int rowCount);

    int insertEntryRow(String entryKey, int rowIndex);

    void deleteEntryRow(String entryKey, int rowIndex);

    void deleteEntryRows(String entryKey, int[] rowIndexes);

    void deleteEntryData(String entryKey);

    void clearNoDataRow();

    void updateEntryCache(DynamicObjectCollection entryRows);

    void beginInit();

    void endInit();

    void setDataChanged(boolean dataChanged);

    void putContextVariable(String key, Object value);

    Object getContextVariable(String key);

    void removeContextVariable(String key);

    <T> T getService(Class<T> serviceClass);
}
