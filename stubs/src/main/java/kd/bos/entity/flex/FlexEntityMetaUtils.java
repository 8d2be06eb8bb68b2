// Stand-in for the host platform: the dimensions of a flex type by its id.
package kd.bos.entity.flex;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.FlexEntityType;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;

public class FlexEntityMetaUtils {

    /**
     * The dimensions of the flex type that the flex fields with this flex type id refer to, each
     * with the value type of its field: "1" basedata, "2" assistant data, "3" a plain value; none
     * when no flex field has the id.
     */
    public static List<FlexProperty> getFlexProperties(int flexTypeId) {
        FlexProp flexProp = FlexProp.byFlexTypeId(flexTypeId);
        if (flexProp == null || !(flexProp.getComplexType() instanceof FlexEntityType)) {
            return new ArrayList<>();
        }
        FlexEntityType type = (FlexEntityType) flexProp.getComplexType();
        for (FlexProperty dimension : type.getFlexProperties()) {
            IDataEntityProperty field = type.getProperty(dimension.getFlexField());
            dimension.setValueType(field instanceof AssistantProp ? "2" : field instanceof BasedataProp ? "1" : "3");
        }
        return type.getFlexProperties();
    }
}
