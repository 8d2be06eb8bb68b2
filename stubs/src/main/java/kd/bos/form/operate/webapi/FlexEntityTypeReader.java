// Stand-in for the host platform: finds the flex type bound to base records; in the stand-in a flex field names its one flex type.
package kd.bos.form.operate.webapi;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.FlexEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;

public class FlexEntityTypeReader {

    public FlexEntityTypeReader(String mainEntityName) {
    }

    public Map<Object, FlexEntityType> read(FlexProp flexProp, BasedataProp baseProp, DynamicObject[] baseObjs) {
        Map<Object, FlexEntityType> types = new HashMap<>();
        for (DynamicObject baseObj : baseObjs) {
            if (baseObj != null) {
                types.put(baseObj.getPkValue(), read(flexProp, baseProp, baseObj));
            }
        }
        return types;
    }

    public FlexEntityType read(FlexProp flexProp, BasedataProp baseProp, DynamicObject baseObj) {
        return baseObj == null ? null : (FlexEntityType) flexProp.getComplexType();
    }
}
