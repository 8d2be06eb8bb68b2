// Stand-in for the host platform: reads the basedata of flex dimensions and finds or creates the flex value records.
package kd.bos.form.operate.webapi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.FlexEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class FlexValueReader {
    private final Map<FlexValueCacheKey, DynamicObject> flexValues = new HashMap<>();

    public FlexValueReader(ApiPropConvertContext context) {
    }

    /** Puts the records found under their entity and "searchKey:=value". */
    public void getBaseValues(Map<String, Map<Object, DynamicObject>> out, String entityName, String searchKey, QFilter[] filters) {
        Map<Object, DynamicObject> objs = out.computeIfAbsent(entityName, k -> new HashMap<>());
        for (DynamicObject obj : Store.find(entityName, filters)) {
            objs.put(searchKey + ":=" + Store.resolve(obj, searchKey).get(0), obj);
        }
    }

    public void getAssistBaseValues(Map<String, Map<Object, DynamicObject>> out, String entityName, String searchKey,
            String asstTypeId, QFilter[] filters) {
        getBaseValues(out, entityName, searchKey, filters);
    }

    public void getFlexValues(Map<String, Map<Object, DynamicObject>> baseObjMap, Set<FlexValueCacheKey> keys) {
        for (FlexValueCacheKey key : keys) {
            try {
                flexValues.put(key, findOrCreate(key, (FlexEntityType) EntityMetadataCache.getDataEntityType(key.getFlexType()), baseObjMap));
            } catch (KDBizException e) {
                // the row reports it when its value is set
            }
        }
    }

    public Object getFlexValue(BasedataProp baseProp, FlexProp flexProp, FlexEntityType flexEntityType,
            Map<String, Object> flexVal, Object basePk) {
        FlexValueCacheKey key = FlexValueCacheKey.create(baseProp, flexProp, flexEntityType, flexVal, basePk);
        DynamicObject value = flexValues.get(key);
        if (value == null) {
            value = findOrCreate(key, flexEntityType, new HashMap<>());
            flexValues.put(key, value);
        }
        return value;
    }

    private static DynamicObject findOrCreate(FlexValueCacheKey key, FlexEntityType type, Map<String, Map<Object, DynamicObject>> baseObjMap) {
        DynamicObject value = type.createInstance();
        QFilter[] filters = new QFilter[key.getFlexItems().size()];
        for (int i = 0; i < filters.length; i++) {
            String item = key.getFlexItems().get(i);
            String text = key.getFlexItemValues().get(i);
            IDataEntityProperty prop = type.findProperty(item);
            Object dimValue = text;
            if (prop instanceof BasedataProp) {
                String entity = ((BasedataProp) prop).getBaseEntityId();
                DynamicObject obj = baseObjMap.getOrDefault(entity, new HashMap<>()).get(text);
                if (obj == null) {
                    String[] kv = text.split(":=", 2);
                    List<DynamicObject> found = Store.find(entity, new QFilter(kv[0], "=", kv.length > 1 ? kv[1] : ""));
                    if (found.size() != 1) {
                        throw new KDBizException(String.format("Flex dimension “%s”: %s matches %d records.", prop.getDisplayName(), text, found.size()));
                    }
                    obj = found.get(0);
                }
                dimValue = obj;
                filters[i] = new QFilter(item, "=", obj.getPkValue());
            } else {
                filters[i] = new QFilter(item, "=", text);
            }
            value.set(item, dimValue);
        }
        List<DynamicObject> existing = Store.find(type.getName(), filters);
        return existing.isEmpty() ? Store.save(type.getName(), value) : existing.get(0);
    }
}
