// Stand-in for the host platform: a property holding a reference to another data entity.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IComplexProperty extends IDataEntityProperty {
    DynamicObjectType getComplexType();
}
