// Stand-in for the host platform: a property holding a reference to another data entity.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IComplexProperty;

public class DynamicComplexProperty extends DynamicProperty implements IComplexProperty {
    private DynamicObjectType complexType;

    public DynamicObjectType getComplexType() {
        return complexType;
    }

}
