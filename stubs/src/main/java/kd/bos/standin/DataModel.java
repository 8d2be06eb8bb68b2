// Stand-in for the host platform: the data model of a form, over one data entity, with entry rows and a current row per entry.
package kd.bos.standin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.service.ServiceFactory;

/**
 * Keeps a form's data in one data entity, set by setDataEntity or createNewData, and reads and
 * writes fields by name on the header or on an entry's row. Until a row is chosen, an entry's
 * current row is row 0, or -1 when the entry is empty. Values are converted to the property's type
 * by convert, so the text "12.50" becomes a BigDecimal for a decimal field. A change made outside
 * beginInit/endInit is passed to the event proxy as a property-changed event. Adding, inserting or
 * deleting entry rows numbers seq again from 1 and moves or clears the entry's current row.
 */
public class DataModel implements IBillModel {
    private final MainEntityType type;
    private final ModelEventProxy eventProxy;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, Object> contextVariables = new HashMap<>();
    private int initDepth;
    private boolean dataChanged;

    public DataModel(String entityId, ModelEventProxy eventProxy) {
        this.type = Metadata.entityType(entityId);
        this.eventProxy = eventProxy;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
    }

    public Object createNewData() {
        return createNewData(null);
    }

    /**
     * New data: the plug-ins may supply it in createNewData, else the given data entity or a new
     * one; then afterCreateNewData, unless the context variable fireAfterCreateNewData is false.
     */
    public Object createNewData(Object dataEntity) {
        BizDataEventArgs args = new BizDataEventArgs(this);
        eventProxy.fireCreateNewData(args);
        Object data = args.getDataEntity() != null ? args.getDataEntity() : dataEntity;
        setDataEntity(data instanceof DynamicObject ? (DynamicObject) data : newDataEntity());
        if (!Boolean.FALSE.equals(getContextVariable("fireAfterCreateNewData"))) {
            eventProxy.fireAfterCreateNewData(new java.util.EventObject(this));
        }
        return this.dataEntity;
    }

    /** Whether a bill import fills the model: a page of the web API. */
    public boolean isFromImport() {
        return Boolean.TRUE.equals(getContextVariable("MODEL_INIT_BY_WEBAPI"));
    }

    public IDataEntityProperty getProperty(String name) {
        return type.findProperty(name);
    }

    private IDataEntityProperty property(String name) {
        IDataEntityProperty prop = getProperty(name);
        if (prop == null) {
            throw new KDBizException(String.format("Field %s does not exist on %s.", name, type.getName()));
        }
        return prop;
    }

    /** The row that holds the given entity's fields: the data entity, or the current row of an entry. */
    private DynamicObject rowOf(DynamicObjectType owner, Integer rowIndex) {
        if (!(owner instanceof EntryType)) {
            return dataEntity;
        }
        DynamicObjectCollection rows = getEntryEntity(owner.getName());
        int index = rowIndex != null ? rowIndex : getEntryCurrentRowIndex(owner.getName());
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    /** The basedata field whose primary key a name "<field>_id" (any case) reads, as the host's models do; else null. */
    private BasedataProp refIdField(String name) {
        if (getProperty(name) != null || !name.toLowerCase().endsWith("_id")) {
            return null;
        }
        IDataEntityProperty prop = getProperty(name.substring(0, name.length() - 3));
        return prop instanceof BasedataProp ? (BasedataProp) prop : null;
    }

    private static Object pkOf(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : null;
    }

    public Object getValue(String name) {
        if (refIdField(name) != null) {
            return pkOf(getValue(refIdField(name).getName()));
        }
        IDataEntityProperty prop = property(name);
        DynamicObject row = rowOf(prop.getParent(), null);
        return row == null ? null : row.get(name);
    }

    public Object getValue(String name, int rowIndex) {
        if (refIdField(name) != null) {
            return pkOf(getValue(refIdField(name).getName(), rowIndex));
        }
        IDataEntityProperty prop = property(name);
        DynamicObject row = rowOf(prop.getParent(), rowIndex);
        return row == null ? null : row.get(name);
    }

    public void setValue(String name, Object value) {
        IDataEntityProperty prop = property(name);
        setValue(name, value, prop.getParent() instanceof EntryType ? getEntryCurrentRowIndex(prop.getParent().getName()) : 0);
    }

    /** Sets the value and, outside beginInit/endInit, tells the plug-ins of the change. */
    public void setValue(String name, Object value, int rowIndex) {
        IDataEntityProperty prop = property(name);
        DynamicObject row = rowOf(prop.getParent(), prop.getParent() instanceof EntryType ? rowIndex : null);
        Object oldValue = row == null ? null : row.get(name);
        setValue(prop, row, value);
        if (!isInit() && eventProxy != null) {
            eventProxy.firePropertyChanged(new PropertyChangedArgs(prop, new ChangeData[] {new ChangeData(rowIndex, row, oldValue, row.get(name))}));
        }
    }

    private void setValue(IDataEntityProperty prop, DynamicObject row, Object value) {
        if (row == null) {
            throw new KDBizException(String.format("No current row for field %s.", prop.getName()));
        }
        row.set(prop.getName(), convert(prop, value));
        dataChanged = true;
    }

    public void setFieldValueForWebApi(IDataEntityProperty prop, DynamicObject row, Object value, boolean checkImportable) {
        if (checkImportable && prop instanceof IFieldHandle && !((IFieldHandle) prop).isImportable()) {
            throw new KDBizException(String.format("Field “%s” may not be imported.", prop.getDisplayName()));
        }
        setValue(prop, row, value);
    }

    /** The value as the property's type; a value that does not fit gives a business error naming the field. */
    static Object convert(IDataEntityProperty prop, Object value) {
        if (value == null || (value instanceof String && ((String) value).isEmpty() && !(prop.getPropertyType() == String.class))) {
            return prop instanceof DecimalProp ? BigDecimal.ZERO : null;
        }
        String text = value.toString().trim();
        if (prop instanceof MulBasedataProp) {
            return mulBasedataValue((MulBasedataProp) prop, value);
        }
        try {
            if (prop instanceof BasedataProp) {
                if (value instanceof DynamicObject) {
                    return value;
                }
                BasedataEntityType refType = (BasedataEntityType) ((BasedataProp) prop).getComplexType();
                Object pk = ((BasedataProp) prop).convertPKValueType(refType, value);
                DynamicObject ref = BusinessDataReader.loadFromCache(new Object[] {pk}, refType).get(pk);
                if (ref == null) {
                    throw new KDBizException(String.format("“%s”: no %s with id %s", prop.getDisplayName(), refType.getDisplayName(), pk));
                }
                return ref;
            }
            if (prop instanceof DecimalProp) {
                return value instanceof BigDecimal ? value : new BigDecimal(text);
            }
            if (prop instanceof IntegerProp) {
                return value instanceof Integer ? value : new BigDecimal(text).intValueExact();
            }
            if (prop instanceof LongProp) {
                return value instanceof Long ? value : new BigDecimal(text).longValueExact();
            }
            if (prop instanceof BooleanProp) {
                return value instanceof Boolean ? value : "1".equals(text) || "true".equalsIgnoreCase(text);
            }
            if (prop instanceof DateTimeProp) {
                return value instanceof Date ? value : parseDate(text);
            }
            if (prop instanceof MulComboProp) {
                return MulComboProp.normalize(text);
            }
            if (prop instanceof ComboProp && !((ComboProp) prop).getComboItems().isEmpty()) {
                for (ValueMapItem item : ((ComboProp) prop).getComboItems()) {
                    if (item.getValue().equals(text) || item.getName().toString().equals(text)) {
                        return item.getValue();
                    }
                }
                throw new KDBizException(String.format("“%s”: “%s” is not one of its items", prop.getDisplayName(), text));
            }
        } catch (NumberFormatException | ArithmeticException | ParseException e) {
            throw new KDBizException(String.format("“%s”: “%s” is not a valid value", prop.getDisplayName(), text));
        }
        return value;
    }

    /**
     * The value of a multi-basedata field: one row per record, the records given as data entities,
     * primary keys or rows of such a value (an array, a collection, or a text of keys between commas).
     */
    private static DynamicObjectCollection mulBasedataValue(MulBasedataProp prop, Object value) {
        DynamicObjectType rowType = prop.getItemType();
        IDataEntityProperty ref = rowType.getProperty("fbasedataid");
        Object[] items = value instanceof Object[] ? (Object[]) value
                : value instanceof java.util.Collection ? ((java.util.Collection<?>) value).toArray() : value.toString().split(",");
        MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(rowType, null);
        for (Object item : items) {
            if (item instanceof DynamicObject && ((DynamicObject) item).getDynamicObjectType() == rowType) {
                item = ((DynamicObject) item).get("fbasedataid");
            }
            if (item == null || item.toString().trim().isEmpty()) {
                continue;
            }
            DynamicObject row = new DynamicObject(rowType);
            row.set("fbasedataid", convert(ref, item instanceof String ? ((String) item).trim() : item));
            rows.add(row);
        }
        return rows;
    }

    /** A new data entity with the default values that the metadata gives its header fields. */
    private DynamicObject newDataEntity() {
        DynamicObject obj = type.createInstance();
        com.alibaba.fastjson.JSONArray fields = Metadata.json(type.getName()).getJSONArray("fields");
        for (int i = 0; fields != null && i < fields.size(); i++) {
            if (fields.getJSONObject(i).containsKey("default")) {
                IDataEntityProperty prop = type.getProperty(fields.getJSONObject(i).getString("key"));
                obj.set(prop.getName(), convert(prop, fields.getJSONObject(i).get("default")));
            }
        }
        return obj;
    }

    private static Date parseDate(String text) throws ParseException {
        return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
    }

    public DynamicObjectCollection getEntryEntity(String entryKey) {
        IDataEntityProperty prop = property(entryKey);
        DynamicObject parent = rowOf(prop.getParent(), null);
        return parent == null ? new DynamicObjectCollection() : parent.getDynamicObjectCollection(entryKey);
    }

    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    public int getEntryCurrentRowIndex(String entryKey) {
        Integer index = currentRows.get(entryKey);
        return index == null ? (getEntryEntity(entryKey).isEmpty() ? -1 : 0) : index;
    }

    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            DynamicObject row = rows.addNew();
            if (rows.getDynamicObjectType() instanceof TreeEntryType) {
                // a tree row has its id at once: rows inserted under it take it as their pid
                Store.assignIds(row);
            }
            indexes[i] = rows.size() - 1;
        }
        renumber(rows);
        if (rowCount > 0) {
            setEntryCurrentRowIndex(entryKey, indexes[rowCount - 1]);
        }
        dataChanged = true;
        return indexes;
    }

    public int insertEntryRow(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (rows.getDynamicObjectType() instanceof TreeEntryType && rowIndex >= 0 && rowIndex < rows.size()) {
            return insertTreeEntryRow(entryKey, rows, rowIndex);
        }
        int index = Math.max(0, Math.min(rowIndex, rows.size()));
        rows.add(index, new DynamicObject(rows.getDynamicObjectType()));
        renumber(rows);
        setEntryCurrentRowIndex(entryKey, index);
        dataChanged = true;
        return index;
    }

    /**
     * In a tree entry a row is inserted under the row at parentIndex, as its last child: after the
     * rows below that row, with the parent's id as its pid and an id of its own.
     */
    private int insertTreeEntryRow(String entryKey, DynamicObjectCollection rows, int parentIndex) {
        java.util.Set<Object> subtree = new java.util.HashSet<>();
        subtree.add(rows.get(parentIndex).getPkValue());
        int index = parentIndex + 1;
        while (index < rows.size() && subtree.contains(rows.get(index).get("pid"))) {
            subtree.add(rows.get(index).getPkValue());
            index++;
        }
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        row.set("pid", rows.get(parentIndex).getPkValue());
        Store.assignIds(row);
        rows.add(index, row);
        renumber(rows);
        setEntryCurrentRowIndex(entryKey, index);
        dataChanged = true;
        return index;
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    public void deleteEntryRow(String entryKey, int rowIndex) {
        deleteEntryRows(entryKey, new int[] {rowIndex});
    }

    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        List<DynamicObject> removed = new ArrayList<>();
        for (int index : rowIndexes) {
            if (index >= 0 && index < rows.size()) {
                removed.add(rows.get(index));
            }
        }
        rows.removeAll(removed);
        renumber(rows);
        currentRows.remove(entryKey);
        dataChanged = true;
    }

    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        dataChanged = true;
    }

    public void clearNoDataRow() {
        for (String entryKey : type.getAllEntities().keySet()) {
            if (type.getProperty(entryKey) == null) {
                continue;
            }
            getEntryEntity(entryKey).removeIf(row -> {
                for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
                    Object v = row.get(p.getName());
                    if (!"id".equals(p.getName()) && !"seq".equals(p.getName()) && v != null
                            && !(v instanceof DynamicObjectCollection) && !"".equals(v)) {
                        return false;
                    }
                }
                return true;
            });
        }
    }

    /**
     * The entry's rows were changed in its collection, not through the model: the model keeps no
     * rows of its own, so the rows are numbered again and the entry's current row is chosen again.
     */
    public void updateEntryCache(DynamicObjectCollection entryRows) {
        if (entryRows != null && entryRows.getDynamicObjectType() != null) {
            renumber(entryRows);
            currentRows.remove(entryRows.getDynamicObjectType().getName());
        }
    }

    public void beginInit() {
        initDepth++;
    }

    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    public boolean isInit() {
        return initDepth > 0;
    }

    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    public void putContextVariable(String key, Object value) {
        contextVariables.put(key, value);
    }

    public Object getContextVariable(String key) {
        return contextVariables.get(key);
    }

    public void removeContextVariable(String key) {
        contextVariables.remove(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        return serviceClass.isInstance(eventProxy) ? (T) eventProxy : ServiceFactory.getService(serviceClass);
    }
}
