// Stand-in for the host platform: the in-memory database behind the ORM and the data services.
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

/**
 * The records of every entity, by entity id and primary key. A record is kept as a deep copy:
 * entry rows are copied row by row, a referenced basedata record stays the same object. Saving
 * gives the record and its entry rows that have no primary key a new Long id from one counter,
 * and numbers the entry rows' seq; loading hands out deep copies.
 */
public class Store {
    private static final Pattern INTEGER = Pattern.compile("-?\\d{1,18}");
    private static final Map<String, Map<Object, DynamicObject>> RECORDS = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1000000L);

    /** Saves the object under its type's name. */
    public static DynamicObject save(DynamicObject obj) {
        return save(obj.getDynamicObjectType().getName(), obj);
    }

    /** Inserts or replaces the record; the given object gets its new ids and is returned. */
    public static synchronized DynamicObject save(String entityId, DynamicObject obj) {
        if (obj.getDynamicObjectType() == null) {
            throw new KDBizException("A data entity without a type cannot be saved: " + obj);
        }
        assignIds(obj);
        records(entityId).put(key(obj.getPkValue()), copy(obj));
        obj.getDataEntityState().setFromDatabase(true);
        return obj;
    }

    /** A copy of the stored record, or null. */
    public static synchronized DynamicObject load(String entityId, Object pk) {
        DynamicObject stored = records(entityId).get(key(pk));
        return stored == null ? null : loaded(stored);
    }

    /** Copies of the stored records that pass every filter (null filters are skipped), in saving order. */
    public static synchronized List<DynamicObject> find(String entityId, QFilter... filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject stored : matching(entityId, filters)) {
            found.add(loaded(stored));
        }
        return found;
    }

    /**
     * The selected fields of the matching records as plain rows. Fields are separated by commas; a
     * field is a property path ("number", "bizobject.number", "org.id") with an optional
     * "as alias", and its row key is the alias or the path. A basedata value comes as its primary
     * key, a multi-language text as its text. orderBy is "field [asc|desc], ..."; top &gt; 0 limits
     * the rows.
     */
    public static synchronized DynamicObjectCollection select(String entityId, String fields, QFilter[] filters,
            String orderBy, int top) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
        List<String[]> selected = new ArrayList<>();
        DynamicObjectType rowType = new DynamicObjectType(entityId);
        for (String field : (fields == null ? "" : fields).split(",")) {
            String[] pathAndKey = field.trim().split("(?i)\\s+as\\s+");
            String path = pathAndKey[0].trim();
            if (path.isEmpty()) {
                continue;
            }
            String key = pathAndKey.length > 1 ? pathAndKey[1].trim() : path;
            selected.add(new String[] {path, key});
            if (rowType.getProperty(key) == null) {
                DynamicSimpleProperty prop = new DynamicSimpleProperty();
                prop.setName(key);
                prop.setPropertyType(valueType(EntityTypeUtil.getDataEntityProperty(path, entityType, false)));
                prop.setPrimaryKey("id".equals(key));
                rowType.registerProperty(prop);
            }
        }
        List<DynamicObject> records = matching(entityId, filters);
        sort(records, orderBy);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (DynamicObject record : records) {
            if (top > 0 && rows.size() >= top) {
                break;
            }
            DynamicObject row = new DynamicObject(rowType);
            for (String[] field : selected) {
                List<Object> values = resolve(record, field[0]);
                row.set(field[1], plain(values.isEmpty() ? null : values.get(0)));
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * Saves the records of a JSON array into the entity and returns them. Plain fields take their
     * value; an entry takes an array of row objects; a basedata field takes the number of the
     * referenced record (a numeric text that matches no number is tried as its id), a number as
     * its id, or {"id": ..} / {"number": ..}; the referenced record must be stored already.
     */
    public static List<DynamicObject> loadJson(String entityId, JSONArray rows) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
        List<DynamicObject> saved = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject obj = new DynamicObject(type);
            fill(obj, type, rows.getJSONObject(i));
            saved.add(save(entityId, obj));
        }
        return saved;
    }

    public static synchronized void clear() {
        RECORDS.clear();
    }

    /** Gives the object and its entry rows without a primary key a new id, and numbers entry rows from 1. */
    public static void assignIds(DynamicObject obj) {
        DynamicObjectType type = obj.getDynamicObjectType();
        if (type == null) {
            return;
        }
        ISimpleProperty pk = type.getPrimaryKey();
        if (pk != null) {
            Object value = obj.get(pk.getName());
            if (isEmptyPk(value)) {
                long id = IDS.incrementAndGet();
                obj.set(pk.getName(), pk.getPropertyType() == String.class ? String.valueOf(id) : (Object) id);
            } else if (key(value) instanceof Long) {
                long id = (Long) key(value);
                IDS.accumulateAndGet(id, Math::max);
            }
        }
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = (DynamicObjectCollection) obj.get(prop.getName());
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject row = rows.get(i);
                    if (row.getDynamicObjectType() != null && row.containsProperty("seq")) {
                        row.set("seq", i + 1);
                    }
                    assignIds(row);
                }
            }
        }
    }

    /** A deep copy: entry rows copied row by row, referenced data entities kept as they are. */
    public static DynamicObject copy(DynamicObject src) {
        DynamicObjectType type = src.getDynamicObjectType();
        DynamicObject dest = new DynamicObject(type);
        if (type == null) {
            return dest;
        }
        for (IDataEntityProperty prop : type.getProperties()) {
            Object value = src.get(prop.getName());
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection from = (DynamicObjectCollection) value;
                DynamicObjectCollection rows = new DynamicObjectCollection(from.getDynamicObjectType(), dest);
                for (DynamicObject row : from) {
                    rows.add(copy(row));
                }
                dest.set(prop.getName(), rows);
            } else if (value instanceof Date) {
                dest.set(prop.getName(), ((Date) value).clone());
            } else if (value instanceof LocaleString) {
                LocaleString text = new LocaleString();
                text.putAll((LocaleString) value);
                dest.set(prop.getName(), text);
            } else if (value != null) {
                dest.set(prop.getName(), value);
            }
        }
        return dest;
    }

    /**
     * The values at a property path: each step reads a property of a data entity, a referenced
     * record is stepped into, an entry gives the values of all its rows (an empty entry gives one
     * null). An unset plain field reads as its column's default ("", 0, false).
     */
    public static List<Object> resolve(DynamicObject obj, String path) {
        List<Object> current = Collections.singletonList((Object) obj);
        for (String step : path.trim().split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object value : current) {
                if (value == null) {
                    next.add(null);
                    continue;
                }
                if (!(value instanceof DynamicObject)) {
                    throw new KDBizException(String.format("Field %s: %s is not a data entity", path, value));
                }
                DynamicObject entity = (DynamicObject) value;
                DynamicObjectType type = entity.getDynamicObjectType();
                if (type != null && !entity.containsProperty(step)) {
                    throw new KDBizException(String.format("Field %s: %s has no field %s", path, type.getName(), step));
                }
                Object read = entity.get(step);
                if (read instanceof DynamicObjectCollection) {
                    DynamicObjectCollection rows = (DynamicObjectCollection) read;
                    if (rows.isEmpty()) {
                        next.add(null);
                    }
                    next.addAll(rows);
                } else {
                    next.add(read == null && type != null ? columnDefault(type.getProperty(step)) : read);
                }
            }
            current = next;
        }
        return current;
    }

    /** Equality as a database compares: data entities by primary key, numbers and numeric texts as numbers, booleans with "1"/"0"/"true"/"false". */
    public static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = bool(a);
            Boolean y = bool(b);
            return x != null && x.equals(y);
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            return x != null && y != null && x.compareTo(y) == 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return a.toString().equals(b.toString());
    }

    /** Order of two values: nulls first, then numbers, dates and booleans by value, else by text. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y);
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static Map<Object, DynamicObject> records(String entityId) {
        return RECORDS.computeIfAbsent(entityId, k -> new LinkedHashMap<>());
    }

    private static List<DynamicObject> matching(String entityId, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject stored : records(entityId).values()) {
            boolean pass = true;
            for (int i = 0; filters != null && pass && i < filters.length; i++) {
                pass = filters[i] == null || filters[i].test(stored);
            }
            if (pass) {
                found.add(stored);
            }
        }
        return found;
    }

    private static void sort(List<DynamicObject> records, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            String path = parts[0];
            boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            Comparator<DynamicObject> one = (r1, r2) -> compare(first(r1, path), first(r2, path));
            one = desc ? one.reversed() : one;
            order = order == null ? one : order.thenComparing(one);
        }
        if (order != null) {
            records.sort(order);
        }
    }

    private static Object first(DynamicObject record, String path) {
        List<Object> values = resolve(record, path);
        return values.isEmpty() ? null : values.get(0);
    }

    private static DynamicObject loaded(DynamicObject stored) {
        DynamicObject copy = copy(stored);
        copy.getDataEntityState().setFromDatabase(true);
        return copy;
    }

    private static void fill(DynamicObject obj, DynamicObjectType type, JSONObject json) {
        for (Map.Entry<String, Object> e : json.entrySet()) {
            IDataEntityProperty prop = type.getProperty(e.getKey());
            if (prop == null) {
                throw new KDBizException(String.format("%s has no field %s", type.getName(), e.getKey()));
            }
            Object value = e.getValue();
            if (prop instanceof DynamicCollectionProperty) {
                DynamicObjectType rowType = ((DynamicCollectionProperty) prop).getItemType();
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(prop.getName());
                JSONArray array = value instanceof JSONArray ? (JSONArray) value : new JSONArray();
                for (int i = 0; i < array.size(); i++) {
                    DynamicObject row = new DynamicObject(rowType);
                    fill(row, rowType, array.getJSONObject(i));
                    rows.add(row);
                }
            } else if (prop instanceof BasedataProp) {
                obj.set(prop.getName(), reference((BasedataProp) prop, json, value));
            } else if (value != null && prop.getPropertyType() != null && prop.getPropertyType() != Object.class) {
                obj.set(prop.getName(), TypeUtils.cast(value, prop.getPropertyType(), ParserConfig.getGlobalInstance()));
            } else {
                obj.set(prop.getName(), value);
            }
        }
    }

    private static DynamicObject reference(BasedataProp prop, JSONObject json, Object value) {
        if (value == null || "".equals(value)) {
            return null;
        }
        String entityId = prop.getBaseEntityId();
        if (prop instanceof ItemClassProp && ((ItemClassProp) prop).getTypePropName() != null
                && json.getString(((ItemClassProp) prop).getTypePropName()) != null) {
            entityId = json.getString(((ItemClassProp) prop).getTypePropName());
        }
        if (entityId == null) {
            throw new KDBizException(String.format("Field %s names no basedata entity", prop.getName()));
        }
        Object pk = null;
        String number = null;
        if (value instanceof JSONObject) {
            JSONObject ref = (JSONObject) value;
            if (ref.containsKey("id")) {
                pk = ref.get("id");
            } else {
                number = ref.getString("number");
            }
        } else if (value instanceof Number) {
            pk = value;
        } else {
            number = value.toString();
        }
        DynamicObject found = null;
        if (number != null) {
            MainEntityType refType = EntityMetadataCache.getDataEntityType(entityId);
            String numberProp = refType instanceof BasedataEntityType && ((BasedataEntityType) refType).getNumberProperty() != null
                    ? ((BasedataEntityType) refType).getNumberProperty() : "number";
            List<DynamicObject> byNumber = find(entityId, new QFilter(numberProp, "=", number));
            found = byNumber.isEmpty() ? null : byNumber.get(0);
            if (found == null && INTEGER.matcher(number.trim()).matches()) {
                pk = number;
            }
        }
        if (found == null && pk != null) {
            found = load(entityId, pk);
        }
        if (found == null) {
            throw new KDBizException(String.format("Field %s: no %s record %s", prop.getName(), entityId, value));
        }
        return found;
    }

    private static Class<?> valueType(IDataEntityProperty prop) {
        if (prop instanceof BasedataProp) {
            return Long.class;
        }
        if (prop == null || prop instanceof DynamicCollectionProperty || prop.getPropertyType() == null) {
            return Object.class;
        }
        return prop.getPropertyType();
    }

    private static Object columnDefault(IDataEntityProperty prop) {
        if (!(prop instanceof ISimpleProperty)) {
            return null;
        }
        Class<?> type = prop.getPropertyType();
        if (type == String.class) {
            return "";
        } else if (type == Long.class) {
            return 0L;
        } else if (type == Integer.class) {
            return 0;
        } else if (type == BigDecimal.class) {
            return BigDecimal.ZERO;
        } else if (type == Boolean.class) {
            return Boolean.FALSE;
        }
        return null;
    }

    /** A value as a query row holds it: a data entity as its primary key, a text per language as its text. */
    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        } else if (value instanceof LocaleString) {
            return value.toString();
        } else if (value instanceof Date) {
            return ((Date) value).clone();
        }
        return value;
    }

    private static Boolean bool(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value.toString().trim();
        if ("1".equals(text) || "true".equalsIgnoreCase(text)) {
            return Boolean.TRUE;
        }
        if ("0".equals(text) || "false".equalsIgnoreCase(text) || text.isEmpty()) {
            return Boolean.FALSE;
        }
        return null;
    }

    private static BigDecimal number(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String) {
            try {
                return new BigDecimal(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static boolean isEmptyPk(Object value) {
        return value == null || "".equals(value.toString().trim()) || Long.valueOf(0L).equals(key(value));
    }

    /** A primary key as the store keys it: whole numbers and numeric texts as Long, anything else as text. */
    private static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && INTEGER.matcher(((String) pk).trim()).matches()) {
            return Long.valueOf(((String) pk).trim());
        }
        return pk == null ? null : pk.toString();
    }
}
