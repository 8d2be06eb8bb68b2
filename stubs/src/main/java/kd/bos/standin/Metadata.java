// Stand-in for the host platform: the metadata registry behind EntityMetadataCache, read from plain JSON.
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.FlexEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.property.*;
import kd.bos.exception.KDBizException;

/**
 * Metadata of entities and forms, one JSON object per form id: registered by the console's
 * {@code meta} command or found as {@code metadata/<id>.json} on the classpath. The format is in
 * stubs/README.md.
 */
public class Metadata {
    private static final Map<String, JSONObject> JSONS = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static void register(JSONObject json) {
        String id = json.getString("id");
        JSONS.put(id, json);
        TYPES.remove(id);
    }

    public static JSONObject json(String id) {
        JSONObject json = JSONS.get(id);
        if (json == null) {
            try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream("metadata/" + id + ".json")) {
                if (in == null) {
                    throw new KDBizException("No metadata for " + id);
                }
                json = JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new KDBizException(e.getMessage());
            }
            JSONS.put(id, json);
        }
        return json;
    }

    public static boolean exists(String id) {
        try {
            json(id);
            return true;
        } catch (KDBizException e) {
            return false;
        }
    }

    public static MainEntityType entityType(String id) {
        MainEntityType type = TYPES.get(id);
        if (type == null) {
            type = build(json(id));
            TYPES.put(id, type);
        }
        return type;
    }

    private static MainEntityType build(JSONObject json) {
        String kind = json.getString("type");
        MainEntityType type = "bill".equals(kind) ? new BillEntityType() : "flex".equals(kind) ? new FlexEntityType()
                : "basedata".equals(kind) ? new BasedataEntityType() : new MainEntityType();
        type.setName(json.getString("id"));
        type.setDisplayName(new LocaleString(json.getString("name")));
        type.setMainOrg(json.getString("mainOrg"));
        type.setAppId(json.getString("appId"));
        if (type instanceof BillEntityType) {
            ((BillEntityType) type).setBillNo(json.getString("billNo"));
        } else if (type instanceof BasedataEntityType && json.containsKey("forbidStatus")) {
            ((BasedataEntityType) type).setForbidStatus(json.getString("forbidStatus"));
        }
        fill(type, type, json);
        if (type instanceof FlexEntityType) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (!"id".equals(p.getName())) {
                    ((FlexEntityType) type).getFlexProperties().add(new FlexProperty(p.getName(), p.getDisplayName(), p.getName()));
                }
            }
        }
        return type;
    }

    private static void fill(MainEntityType main, EntityType type, JSONObject json) {
        PKFieldProp pk = new PKFieldProp();
        pk.setName("id");
        if ("string".equals(json.getString("pkType"))) {
            // an entity keyed by text, such as a business object by its form id
            pk.setPropertyType(String.class);
        }
        type.registerProperty(pk);
        if (type instanceof EntryType) {
            IntegerProp seq = new IntegerProp();
            seq.setName("seq");
            type.registerProperty(seq);
        }
        if (type instanceof TreeEntryType) {
            LongProp pid = new LongProp();
            pid.setName("pid");
            type.registerProperty(pid);
        }
        JSONArray fields = json.getJSONArray("fields");
        for (int i = 0; fields != null && i < fields.size(); i++) {
            type.registerProperty(field(fields.getJSONObject(i)));
        }
        JSONArray entries = json.getJSONArray("entries");
        for (int i = 0; entries != null && i < entries.size(); i++) {
            JSONObject e = entries.getJSONObject(i);
            String key = e.getString("key");
            String kind = e.getString("type");
            EntryType entryType = "subentry".equals(kind) ? new SubEntryType(key)
                    : "tree".equals(kind) ? new TreeEntryType(key) : new EntryType(key);
            entryType.setDisplayName(new LocaleString(e.getString("name")));
            entryType.setParent(type);
            EntryProp prop = "subentry".equals(kind) ? new SubEntryProp() : new EntryProp();
            prop.setName(key);
            prop.setDisplayName(entryType.getDisplayName());
            prop.setItemType(entryType);
            type.registerProperty(prop);
            main.addEntity(entryType);
            fill(main, entryType, e);
        }
    }

    private static DynamicProperty field(JSONObject f) {
        String kind = f.getString("type");
        DynamicProperty prop;
        switch (kind == null ? "text" : kind) {
            case "decimal":
                DecimalProp decimal = new DecimalProp();
                if (f.containsKey("scale")) {
                    decimal.setScale(f.getIntValue("scale"));
                }
                prop = decimal;
                break;
            case "integer":
                prop = new IntegerProp();
                break;
            case "long":
                prop = new LongProp();
                break;
            case "date":
                prop = new DateTimeProp();
                break;
            case "boolean":
                prop = new BooleanProp();
                break;
            case "combo":
            case "mulcombo":
            case "itemclasstype":
                ComboProp combo = "combo".equals(kind) ? new ComboProp() : "mulcombo".equals(kind) ? new MulComboProp() : new ItemClassTypeProp();
                JSONArray items = f.getJSONArray("items");
                for (int i = 0; items != null && i < items.size(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    combo.getComboItems().add(new ValueMapItem(item.getString("value"), new LocaleString(item.getString("name"))));
                    if (combo instanceof ItemClassTypeProp) {
                        ((ItemClassTypeProp) combo).getItemTypes().put(item.getString("value"), entityType(item.getString("value")));
                    }
                }
                prop = combo;
                break;
            case "mulbasedata":
                // one row per chosen record: the record under "fbasedataid"
                MulBasedataProp mul = new MulBasedataProp();
                mul.setBaseEntityId(f.getString("entity"));
                mul.setMustInput(f.getBooleanValue("mustInput"));
                DynamicObjectType rowType = new DynamicObjectType(f.getString("key"));
                PKFieldProp rowPk = new PKFieldProp();
                rowPk.setName("pkid");
                rowType.registerProperty(rowPk);
                BasedataProp ref = new BasedataProp();
                ref.setName("fbasedataid");
                ref.setBaseEntityId(f.getString("entity"));
                rowType.registerProperty(ref);
                mul.setItemType(rowType);
                prop = mul;
                break;
            case "basedata":
            case "org":
            case "mainorg":
            case "masterbasedata":
            case "materiel":
            case "assistant":
            case "itemclass":
            case "flex":
            case "refbill":
                BasedataProp bd = basedata(kind, f);
                bd.setBaseEntityId(f.getString("entity"));
                bd.setOrgProp(f.getString("orgProp"));
                bd.setMustInput(f.getBooleanValue("mustInput"));
                if (f.containsKey("importable")) {
                    bd.setImportable(f.getBooleanValue("importable"));
                }
                prop = bd;
                break;
            // A missing type or any type not listed here becomes a TextProp in this stub, whereas
            // the host builds each field type as its own property class.
            default:
                prop = new TextProp();
        }
        if (prop instanceof FieldProp) {
            ((FieldProp) prop).setMustInput(f.getBooleanValue("mustInput"));
            if (f.containsKey("importable")) {
                ((FieldProp) prop).setImportable(f.getBooleanValue("importable"));
            }
        }
        prop.setName(f.getString("key"));
        prop.setDisplayName(new LocaleString(f.getString("name") == null ? f.getString("key") : f.getString("name")));
        return prop;
    }

    private static BasedataProp basedata(String kind, JSONObject f) {
        switch (kind) {
            case "org":
                return new OrgProp();
            case "mainorg":
                return new MainOrgProp();
            case "masterbasedata":
                return new MasterBasedataProp();
            case "materiel":
                return new MaterielProp();
            case "assistant":
                AssistantProp asst = new AssistantProp();
                asst.setAsstTypeId(f.getString("asstType"));
                return asst;
            case "itemclass":
                ItemClassProp itemClass = new ItemClassProp();
                itemClass.setTypePropName(f.getString("typeProp"));
                return itemClass;
            case "flex":
                FlexProp flex = new FlexProp();
                flex.setBasePropertyKey(f.getString("baseProp"));
                flex.setFlexTypeId(f.getLongValue("flexType"));
                return flex;
            case "refbill":
                return new RefBillProp();
            default:
                return new BasedataProp();
        }
    }
}
