/*
 * Turns an imported value for a basedata field that can point to several entity types into a
 * BasedataItem lookup request. The real entity type comes from the row's companion type field. If
 * that field is blank, an error is recorded against the Excel row and no item is built.
 * buildBasedataItem first resolves the type. It then picks a search field: an explicit importprop,
 * otherwise number if present, otherwise name. It maps name and number to the type's own
 * configured properties. When the type reports master id kind 2, it prefixes the search key with
 * the master property name.
 */
package kd.bos.form.operate.imptapi;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.MasterBasedataProp;

import org.apache.commons.collections4.MapUtils;

/**
 * 
 * description：导入转换，多属性基础资料字段类型转换。<br>
 * 根据基础资料属性对应的类型属性值来确定实际的基础资料类型，如果类型属性没有值，则转换失败。
 * 
 */
class ApiItemClassPropConverter extends ApiBasedataPropConverter {
    private static final String BOS_FORM_CORE = "bos-form-core";
    private static final String NUMBER = "number";

    /**
     * The cast relies on the converter having been bound to an ItemClassProp; any other property
     * type fails here with a ClassCastException.
     */
    public ItemClassProp getItemClassProp() {
        return (ItemClassProp) super.getProp();
    }

    /**
     * 返回基础资料实际类型
     * 
     * @param row
     * @return 基础资料实际类型，类型属性未录入时返回null
     */
    @Override
    public BasedataEntityType getRefBDType(RowMapper row) {
        ItemClassProp itemClassProp = getItemClassProp();
        BasedataEntityType bdType = null;
        String itemTypeFldKey = itemClassProp.getTypePropName(); 
        String entityNumber;
        // 获取类型属性值
        // 处理是否从单据编辑 导入单据体
        Object isImportEntry = getContext().getModel().getContextVariable("IS_IMPORTENTRY");
        // The IS_IMPORTENTRY context variable must be a Boolean true to switch the second argument
        // of getValueFromSourceObj. Any other value, including null, uses false.
        if (isImportEntry instanceof Boolean && (boolean) isImportEntry) {
            entityNumber = (String) row.getValueFromSourceObj(itemTypeFldKey, true);
        } else {
            entityNumber = (String) row.getValueFromSourceObj(itemTypeFldKey, false);
        }
        ItemClassTypeProp typeProp = ((ItemClassTypeProp) getContext().getModel().getProperty(itemTypeFldKey));
        // Null or blank type values land here. The error names the type field by display name,
        // falling back to its key. Returning null makes buildBasedataItem return null as well.
        if (StringUtils.isBlank(entityNumber)) {
            String typeCaption = typeProp.getDisplayName().toString();
            getContext().addErrorInfo(row.getExcelRowIndex(),
                    String.format(
                            ResManager.loadKDString("多类别基础资料类型字段“%s”未录入。",
                                    "ApiItemClassPropConverter_2", "bos-import"),
                    StringUtils.isNotBlank(typeCaption) ? typeCaption : itemTypeFldKey));
            return null;
        }
        Map<String, DynamicObjectType> itemTypes = typeProp.getItemTypes();
        boolean itemCLassPropGetPart = getContext().isItemCLassPropGetPart();
        // Only when isItemCLassPropGetPart is on and the type property lists item types is the
        // entity number looked up in that map. A missing or non-basedata entry falls through to
        // the metadata cache lookup below.
        if (itemCLassPropGetPart && MapUtils.isNotEmpty(itemTypes)) {
            DynamicObjectType type = itemTypes.get(entityNumber);
            if (type instanceof BasedataEntityType) {
                bdType = (BasedataEntityType) type;
                if (bdType != null) {
                    return bdType;
                }
            }
        }
        bdType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(entityNumber);
        return bdType;
    }

    /**
     * 获取转换执行顺序
     * 
     * @see kd.bos.form.operate.imptapi.ApiPropConverter#getConvertSeq()
     */
    @Override
    public int getConvertSeq() {
        return ApiPropConvertSeq.ItemClassProp.getValue();
    }

    /**
     * 根据导入数据构建基础资料数据
     * 
     * @param val
     */
    @Override
    protected BasedataItem buildBasedataItem(RowMapper rowMapper, Object val) {
        // A null import value produces no lookup item.
        if (val == null) {
            return null;
        }
        // 获取实际的类型
        BasedataEntityType bdType = getRefBDType(rowMapper);
        if (bdType == null) {
            return null;
        }

        String searchKey = null;
        String searchValue = null;
        // Non-Map values keep the search field "number" and leave searchValue null.
        String dataType = NUMBER;
        if (val instanceof Map) {
            // 如果没提供ID,创建数据查询
            Map<String, String> map = (Map<String, String>) val;
            // A map that already carries an id key yields no lookup item from this converter.
            if (map.containsKey("id")) {
                return null;
            }
            // 获取搜索字段
            String importprop = map.get("importprop");
            if (StringUtils.isBlank(importprop)) {
                // 默认按照编码进行数据查询,如果不包含number按照名称查询
                importprop = map.containsKey(NUMBER) ? NUMBER : "name";
            }
            // name and number are translated to the property names the entity type declares. Any
            // other importprop is used directly as the field to search.
            if ("name".equals(importprop) && StringUtils.isNotBlank(bdType.getNameProperty())) {
                dataType = bdType.getNameProperty();
            } else if (NUMBER.equals(importprop) && StringUtils.isNotBlank(bdType.getNumberProperty())) {
                dataType = bdType.getNumberProperty();
            } else {
                dataType = importprop;
            }
            // The search value is read with the original importprop key, not with the translated
            // field name.
            searchValue = map.get(importprop);
        }
        // 如果存在主属性，查询条件加主属性前缀
        MasterBasedataProp masterIdProp = null;
        BasedataEntityType refMasterType = null;
        // Only master id kind 2 adds a prefix. If the named master property is missing,
        // refMasterType stays null and the plain field is used.
        if (bdType.getMasteridType() == 2) {
            masterIdProp = (MasterBasedataProp) bdType.findProperty(bdType.getMasteridPropName());
            if (masterIdProp != null) {
                refMasterType = (BasedataEntityType) masterIdProp.getComplexType();
            }
        }
        if (refMasterType == null) {
            searchKey = dataType;
        } else {
            // For example, a master property named masterid with field number gives the key
            // "masterid.number".
            searchKey = masterIdProp.getName() + "." + dataType;
        }
        if (StringUtils.isBlank(searchKey)) {
            return null;
        }
        // The item carries the property name, entity name and type, the row's use organization,
        // and the search key and value.
        Long useOrgId = getUseOrgId(rowMapper);
        return new BasedataItem(getProp().getName(), bdType.getName(), bdType, useOrgId, searchKey, searchValue);
    }
}
