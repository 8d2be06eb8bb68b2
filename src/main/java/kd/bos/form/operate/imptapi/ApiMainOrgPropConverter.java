/*
 * Converts the main business organization field, which must always have a value and cannot be
 * cleared. It runs at the MainOrgProp conversion stage. An empty value aborts with an exception.
 * Otherwise, parsing is delegated to the organization converter and the id is pulled from the map.
 * The id is then written to the context through setMainOrgId so later converters can read it.
 * Unless the user has permission on all dimension objects, or the bill parameter
 * importmainorgnoauth is Boolean true, the id must appear in the permitted list. If it does not, a
 * row error names the field, the import property and the input.
 */
package kd.bos.form.operate.imptapi;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.svc.util.SystemParamUtil;

/**
 * Description: 主业务组织字段转换
 */
public class ApiMainOrgPropConverter extends ApiOrgPropConverter {

    /**
     * 获取转换执行顺序
     * @see kd.bos.form.operate.imptapi.ApiPropConverter#getConvertSeq()
     */
    @Override
    public int getConvertSeq() {
        return ApiPropConvertSeq.MainOrgProp.getValue();
    }

    /**
     * 转换数据，并检查当前用户对主业务组织的权限
     * @param rowMapper
     * @param value
     */
    @Override
    public void beginParseValue(RowMapper rowMapper, Object value) {
        // 主业务组织只允许设置一个，不能清空
        boolean valueExist = true;
        // A value counts as present unless it is null, or a map with no id key and a blank entry
        // under its import property.
        if (value == null) {
            valueExist = false;
        } else if (value instanceof Map) {
            Map<String, Object> valueMap = ((Map) value);
            String importprop = (String)valueMap.get("importprop");
            if (StringUtils.isBlank(importprop)) {
                //如果没传标识，默认number，其次name
                importprop = valueMap.containsKey("number") ? 
                        "number" : "name";
                // The default key is adjusted through convertDefaultImportProp for the referenced
                // org type before the blank check uses it.
                BasedataEntityType refPropType = (BasedataEntityType) this.getBasedataProp().getComplexType();
                importprop = convertDefaultImportProp(refPropType, importprop);
            }
            if ((!valueMap.containsKey("id")) && StringUtils.isBlank(valueMap.get(importprop))) {
                valueExist = false;
            }
        }
        if (!valueExist) {
            // Unlike the other checks, an empty main org throws instead of recording a row error.
            throw new KDBizException(String.format(ResManager.loadKDString("%s不允许为空", "ApiMainOrgPropConverter_1","bos-form-core"), getPropDisplayName()));
        }

        // 解析业务组织，并检查权限
        super.beginParseValue(rowMapper, value);

        // Only an id key in the map gives a non-zero id. A Long is used as is; other values are
        // parsed from their string form, so "1001" becomes 1001L. Without an id key the value
        // stays 0.
        Map<String, Object> mainOrgVal = value instanceof Map ? (Map<String, Object>) value : null;
        Long mainOrgId = 0L;
        if (mainOrgVal != null && mainOrgVal.containsKey("id")) {
            Object id = mainOrgVal.get("id");
            if (id instanceof Long) {
                mainOrgId = (Long) id;
            } else if (id != null) {
                mainOrgId = Long.valueOf(id.toString());
            }
        }

        String entityNumber = this.getContext().getModel().getDataEntityType().getName();
        Optional<Object> billParam = SystemParamUtil.getBillParam(entityNumber, "importmainorgnoauth");
        boolean isImportMainOrgNoAuth = billParam.isPresent() && billParam.get() instanceof Boolean
                && (Boolean) billParam.get();
        // 回写，供其它属性转换使用
        
        getContext().setMainOrgId(mainOrgId);
        HasPermDimObjResult hasPermResult = this.getContext().getHasPermResult();
        // A zero id skips the permission check entirely.
        if (mainOrgId != 0L && !hasPermResult.hasAllDimObjPerm() && !isImportMainOrgNoAuth) {
            List<Long> orgs = hasPermResult.getHasPermDimObjs();
            if (orgs.contains(mainOrgId)) {
                return;
            }

            LocaleString disp = getProp().getDisplayName();
            // The message defaults to the number key. For example, {"number":"01"} reports the
            // number property and "01".
            Object importprop = mainOrgVal.getOrDefault("importprop", "number");
            Object inputVal = mainOrgVal.get(importprop);

            //处理类型属性的属性名称问题
            String  orgImportPropName =String.valueOf(importprop);
            // Any failure while resolving the display name is only logged, and the raw property
            // key stays in the message.
            try{
                orgImportPropName =getOrgImportPropName(rowMapper,orgImportPropName);
            }catch( Exception e){
                log.error(e);
            }

            String errmsg = String.format(
                    ResManager.loadKDString("%1$s.%2$s：%3$s，当前用户没有该组织的使用权限，请检查数据，或联系管理员授权。","ApiMainOrgPropConverter_2", "bos-import"),
                    StringUtils.isNotBlank(disp) ? disp.toString() : getProp().getName(), orgImportPropName, inputVal);
            this.getContext().addErrorInfo(rowMapper.getExcelRowIndex(), errmsg);
        }
    }

    /**
     * 处理类型字段的因素，应该展示属性了和名称，而不是属性的该名称
     * @param rowMapper
     * @param orgImportPropName
     * @return 属性的显示名称，取不到时返回原属性名
     */
    private String getOrgImportPropName(RowMapper rowMapper, String orgImportPropName) {
        // Reads the org object already set on the target row and returns the display name of the
        // given property. It returns the key unchanged when the property is absent or has no
        // display name.
        DynamicObject targetObj = rowMapper.getTargetObj();
        DynamicObject orgDynamicObj = targetObj.getDynamicObject(getProp().getName());//组织的动态属性对象
        DataEntityPropertyCollection properties = orgDynamicObj.getDataEntityType().getProperties();
        if(!orgDynamicObj.getDataEntityType().getProperties().containsKey(orgImportPropName)){
            return orgImportPropName;
        }

        IDataEntityProperty property = properties.get(orgImportPropName);
        LocaleString displayName = property.getDisplayName();
        if(displayName == null){
            return orgImportPropName;
        }
        return displayName.toString();
    }
}
