// Stand-in for the host platform: a property of a data entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataEntityProperty {
    String getName();

    LocaleString getDisplayName();

    DynamicObjectType getParent();

    Class<?> getPropertyType();

    Object getValue(Object dataEntity);

    Object getValueFast(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    void setValueFast(Object dataEntity, Object value);

    boolean isDbIgnore();

    /** The name of the property's column in the database; null when it has none. */
    String getAlias();
}
