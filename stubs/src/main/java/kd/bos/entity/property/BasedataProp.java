// Stand-in for the host platform: a field referring to a basedata record.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends DynamicComplexProperty implements IBasedataField, IFieldHandle {
    private String baseEntityId;
    private String orgProp;
    private boolean mustInput;
    private boolean importable = true;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    public DynamicObjectType getComplexType() {
        return super.getComplexType() != null ? super.getComplexType() : EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    public String getOrgProp() {
        return orgProp;
    }

    public void setOrgProp(String orgProp) {
        this.orgProp = orgProp;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isImportable() {
        return importable;
    }

    public void setImportable(boolean importable) {
        this.importable = importable;
    }

    /** The given value as the Java type of the basedata's primary key. */
    public Object convertPKValueType(BasedataEntityType type, Object value) {
        if (value == null || type.getPrimaryKey() == null) {
            return value;
        }
        Class<?> pkType = type.getPrimaryKey().getPropertyType();
        String text = value.toString();
        if (pkType == Long.class) {
            return value instanceof Long ? value : Long.valueOf(text);
        }
        if (pkType == Integer.class) {
            return value instanceof Integer ? value : Integer.valueOf(text);
        }
        return pkType == String.class ? text : value;
    }
}
