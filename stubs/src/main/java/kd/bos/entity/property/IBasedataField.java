// Stand-in for the host platform: a field that refers to basedata.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IBasedataField {
    String getOrgProp();

    /** The type of the referenced basedata. */
    DynamicObjectType getComplexType();

    String getName();

    LocaleString getDisplayName();
}
