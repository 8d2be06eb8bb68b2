/*
 * Turns a cell's text into a base-data reference on a row. It does not query anything itself; it
 * looks the value up in objects already cached in the MulImportContext. With permission checking
 * on, the key combines field, main entity, type, use org and match property, and a miss retries
 * the same key without an org. With checking off, only type name and value form the key. After a
 * cache miss the scheme plugin's setBaseData is tried; if that also yields nothing, an error
 * naming the column, value and match field is recorded and the field keeps its current value.
 */
package kd.bos.mulimport.resolve.convert;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.property.IBasedataField;
import kd.bos.mulimport.extplugin.IMulImportPlugin;
import kd.bos.mulimport.resolve.context.MulImportContext;

/**
 *  基础资料类字段数据转换
 *  1、先基于方案配置的匹配字段查询
 *  2、没有权限,看系统参数是否允许查询无权限
 *  3、插件处理
 *  4、都忽略,提示错误
 */
public class MulImportBaseDataPropConvert  extends MulImportPropConvert {

    public MulImportBaseDataPropConvert(IDataEntityProperty property) {
        super(property);
    }


    @Override
    public void setValue(DynamicObject data, String value) {
        // Blank cells leave the field untouched and record no error.
        if(StringUtils.isBlank(value)) {
            return;
        }

        MulImportContext mulImportContext = getMulImportContext();
        IBasedataField property = (IBasedataField)getProperty();
        BasedataEntityType complexType = (BasedataEntityType) property.getComplexType();

        DynamicObject propertyData;
        if(mulImportContext.isCheckBaseDataPerm()){
            // The use org id is part of the key, so the same value under two orgs maps to two
            // different cache entries.
            BasedataItem basedataItem = new BasedataItem(property.getName(), getCurSheetInfo().getMainEntityNumber(),
                    complexType, getUseOrgId(data), getPropColMapping().getMatchProp(), value);
            Map<BasedataItem, DynamicObject> checkedBaseDataDynMap = mulImportContext.getCheckedBaseDataDynMap();
            propertyData = checkedBaseDataDynMap.get(basedataItem);
            if(propertyData == null) {
                // Falls back to the same key with the org cleared, for objects cached without an
                // org.
                basedataItem.setOrgId(null);
            }
            // Runs even after a first-lookup hit; the key is unchanged in that case, so the hit is
            // kept.
            propertyData = checkedBaseDataDynMap.get(basedataItem);
        } else {
            // Only the type name and value distinguish entries here; the field, entity and org
            // parts are null.
            BasedataItem basedataItem = new BasedataItem(null, complexType.getName(), null, value);
            propertyData = mulImportContext.getBaseDataDynMapNoCtrl().get(basedataItem);
        }

        // The plugin is consulted only after the cache lookups miss.
        if(propertyData == null && mulImportContext.getPlugin() != null) {
            // 插件处理(默认不处理)
            IMulImportPlugin plugin = mulImportContext.getPlugin();
            propertyData = plugin.setBaseData(getCurRowData(), value);
        }

        if(propertyData == null) {
            // 没有结果
            IDataEntityProperty matchProp = complexType.findProperty(getPropColMapping().getMatchProp());
            // Uses the internal property name when the match property has no display name.
            String displayName = null == matchProp.getDisplayName() ?
                    matchProp.getName() : matchProp.getDisplayName().toString();
            // Matching by "id" is reported with a localized label for the internal id instead of
            // the raw name.
            if(StringUtils.equals("id", matchProp.getName())) {
                displayName = ResManager.loadKDString("内码", "MulImportStepThreePlugin_0", "bos-import", new Object[0]);
            }
            // For example, column "Customer", value "C009", field "Customer" and match property
            // "number" (display "Code") yield a message naming "Customer.Code". The return that
            // follows prevents a null from being written.
            addErrorInfo(String.format(ResManager.loadKDString("“%1$s”值为“%2$s”，根据映射字段“%3$s”无法找到匹配值。",
                            "MulImportBaseDataPropConvert_0",
                            "bos-import", new Object[0]),
                    getPropColMapping().getColName(), value, property.getDisplayName().getLocaleValue() + "." + displayName));
            return;
        }

        setBaseDataValue(data, propertyData);
    }

    /**
     * 将动态对象设置为字段的值
     * @param data 执行对象
     * @param propertyData 字段值
     */
    protected void setBaseDataValue(DynamicObject data, DynamicObject propertyData) {
        // Writes the object directly into the property; subclasses can override this to store the
        // value differently.
        getProperty().setValueFast(data, propertyData);
    }

    protected DynamicObject getMainEntityData(DynamicObject data) {
        DynamicObject mainData = data;
        // Entry rows do not carry the header's org fields, so the header data from the converted
        // data is used instead.
        if(data.getDynamicObjectType() instanceof EntryType) {
            mainData = getConvertedData().getData();
        }
        return mainData;
    }


    /**
     * 获取当前字段所属的组织条件,默认是业务组织
     */
    protected Long getUseOrgId(DynamicObject data) {
        IBasedataField property = (IBasedataField)getProperty();
        // 优先使用字段配置的组织过滤字段
        String orgPropNumber = property.getOrgProp();
        DynamicObject mainData = getMainEntityData(data);

        // 过滤字段为空,取当前实体的使用组织字段
        if(StringUtils.isBlank(orgPropNumber)) {
            // Without an org filter configured on the field, the main entity's main-org field name
            // is used.
            orgPropNumber = ((MainEntityType) mainData.getDataEntityType()).getMainOrg();
        }

        // 如果主数据与字段都是空的,就返回0
        if(StringUtils.isBlank(orgPropNumber)) {
            // Returns 0 when neither the field nor the entity names an org field.
            return 0L;
        }

        // 从主实体取业务组织信息
        if(StringUtils.equals(orgPropNumber, ((MainEntityType) mainData.getDataEntityType()).getMainOrg())) {
            // dataEntity是父实体时直接获取当前id
            IDataEntityProperty orgProp = mainData.getDataEntityType().getProperties().get(orgPropNumber);
            // The entity type can name a main org that is missing from its property collection;
            // that case also returns 0.
            if(orgProp == null) {
                // 当前实体没有主业务组织字段时返回0
                return 0L;
            }
            DynamicObject mainOrg = mainData.getDynamicObject(orgPropNumber);
            // 主业务组织为空时返回0
            return mainOrg == null ? 0L : mainOrg.getLong("id");
        } else {
            // 从当前实体取组织字段
            IDataEntityProperty dataEntityProperty = data.getDynamicObjectType().getProperties().get(orgPropNumber);
            // Other org fields are looked for on the row's own type first, which may be an entry,
            // and only then on the header.
            if(dataEntityProperty != null) {
                DynamicObject orgDynObj = data.getDynamicObject(dataEntityProperty);
                // The primary key is converted through its string form, e.g. a key of 100 becomes
                // 100L; an empty org reference gives 0.
                return orgDynObj == null ? 0L : Long.parseLong(String.valueOf(orgDynObj.getPkValue()));
            }

            // 从父实体取组织字段
            IDataEntityProperty orgProp = mainData.getDynamicObjectType().getProperties().get(orgPropNumber);
            if(orgProp != null) {
                // Header fallback for org fields that exist only on the main entity; an empty one gives 0.
                DynamicObject headOrg = mainData.getDynamicObject(orgProp);
                return headOrg == null ? 0L : (Long) headOrg.getPkValue();
            }
            // Neither the row nor the header has the field, so 0 is returned.
            return 0L;
        }
    }
}
