// Stand-in for the host platform: a data entity holding its values by property name.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();
    private Object parent;

    public DynamicObject() {
        this(null);
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type == null ? values.containsKey(name) : type.getProperties().containsKey(name);
    }

    public Object get(String name) {
        Object v = values.get(name);
        if (v == null && type != null) {
            IDataEntityProperty prop = type.getProperties().get(name);
            if (prop instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicCollectionProperty) prop).getItemType(), this);
                values.put(name, rows);
                return rows;
            }
            // an unset text is empty and an unset check box is off, as the host's column defaults
            if (prop instanceof ISimpleProperty && prop.getPropertyType() == String.class) {
                return "";
            }
            if (prop instanceof ISimpleProperty && prop.getPropertyType() == Boolean.class) {
                return Boolean.FALSE;
            }
            // an unset Long primary key reads 0, as the host's long columns
            if (prop != null && prop == type.getPrimaryKey() && prop.getPropertyType() == Long.class) {
                return 0L;
            }
            // "<field>_id": the primary key of the record a reference field holds
            if (prop == null && name.endsWith("_id") && type.getProperties().get(name.substring(0, name.length() - 3)) instanceof DynamicComplexProperty) {
                Object ref = get(name.substring(0, name.length() - 3));
                return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : null;
            }
        }
        return v;
    }

    public Object get(IDataEntityProperty prop) {
        return get(prop.getName());
    }

    public void set(String name, Object value) {
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        values.put(name, value);
    }

    public void set(IDataEntityProperty prop, Object value) {
        set(prop.getName(), value);
    }

    public Object getPkValue() {
        return type == null || type.getPrimaryKey() == null ? values.get("id") : get(type.getPrimaryKey().getName());
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null || v.toString().isEmpty() ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || Boolean.parseBoolean(v.toString()));
    }

    /** A multi-language text; a plain text value is taken as the text of the current language, an empty one as none. */
    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof LocaleString || "".equals(v)) {
            return v instanceof LocaleString ? (LocaleString) v : null;
        }
        return new LocaleString(v.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObject getDynamicObject(IDataEntityProperty prop) {
        return (DynamicObject) get(prop.getName());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
