// Stand-in for the host platform: the dimension values of one flex value, as text; a basedata dimension as "<searchKey>:=<value>".
package kd.bos.form.operate.webapi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.entity.FlexEntityType;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;

public class FlexValueCacheKey {
    private final String flexType;
    private final List<String> flexItems = new ArrayList<>();
    private final List<String> flexItemValues = new ArrayList<>();

    private FlexValueCacheKey(String flexType) {
        this.flexType = flexType;
    }

    public static FlexValueCacheKey create(BasedataProp baseProp, FlexProp flexProp, FlexEntityType flexEntityType,
            Map<String, Object> flexValue, Object basePk) {
        FlexValueCacheKey key = new FlexValueCacheKey(flexEntityType.getName());
        for (FlexProperty prop : flexEntityType.getFlexProperties()) {
            Object value = flexValue.get(prop.getName().toString());
            if (value == null) {
                continue;
            }
            String text;
            if (value instanceof Map) {
                Map<?, ?> map = (Map<?, ?>) value;
                Object importProp = map.get("importprop");
                String searchKey = map.containsKey("id") ? "id" : importProp != null ? importProp.toString()
                        : map.containsKey("number") ? "number" : "name";
                text = searchKey + ":=" + map.get(searchKey);
            } else {
                text = flexEntityType.findProperty(prop.getFlexField()) instanceof BasedataProp ? "number:=" + value : value.toString();
            }
            key.flexItems.add(prop.getFlexField());
            key.flexItemValues.add(text);
        }
        return key;
    }

    public String getFlexType() {
        return flexType;
    }

    public List<String> getFlexItems() {
        return flexItems;
    }

    public List<String> getFlexItemValues() {
        return flexItemValues;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FlexValueCacheKey)) {
            return false;
        }
        FlexValueCacheKey other = (FlexValueCacheKey) o;
        return flexType.equals(other.flexType) && flexItems.equals(other.flexItems) && flexItemValues.equals(other.flexItemValues);
    }

    @Override
    public int hashCode() {
        return Objects.hash(flexType, flexItems, flexItemValues);
    }
}
