/*
 * Converts one imported value into a field value on a data row, after checking that the field may
 * be imported and that decimals are not too precise. setValue decides how blank input is handled
 * and whether the user may write the field. execSetValue then checks decimal precision and writes
 * the value through the context's model. The context, property and row mapper are plain state that
 * the caller must set before parsing starts. Business errors are recorded against the row's Excel
 * index instead of stopping the whole import.
 */
package kd.bos.form.operate.imptapi;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.exception.KDBizException;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRuleDto;
import kd.bos.permission.api.FieldControlRules;

public class ApiPropConverter implements IApiPropConverter {
    private ApiPropConvertContext context;
    private IDataEntityProperty prop;
    protected RowMapper rowMapper;

    public ApiPropConvertContext getContext() {
        return this.context;
    }

    public void setContext(ApiPropConvertContext context) {
        this.context = context;
    }

    public RowMapper getRowMapper() {
        return this.rowMapper;
    }

    public void setRowMapper(RowMapper rowMapper) {
        this.rowMapper = rowMapper;
    }

    public IDataEntityProperty getProp() {
        return this.prop;
    }

    public void setProp(IDataEntityProperty prop) {
        this.prop = prop;
    }

    public IFieldHandle getFieldHandle() {
        return (IFieldHandle) getProp();
    }

    public int getConvertSeq() {
        return ApiPropConvertSeq.SimpleProp.getValue();
    }

    
    /**
     * Only remembers the row being parsed; subclasses that batch lookups use this hook to queue
     * values before endParseValue runs.
     */
    public void beginParseValue(RowMapper rowMapper, Object value) {
        this.rowMapper = rowMapper;
    }

    
    public void endParseValue() {
    }

    
    /**
     * Blank input is skipped when new data is imported, so existing values are kept, but is
     * written as null in modify mode to clear the field. The blank check comes before the
     * permission check, so a blank cell in a new import never reports a permission error.
     */
    public void setValue(RowMapper rowMapper, DynamicObject activeRow, Object value) {
        Object fldValue = value;
        if (StringUtils.isBlank(value)) {
            if (!getContext().isModify()) {
                return;
            }
            fldValue = null;
        }
        if (!hasFieldWriteControl()) {
          
            getContext().addErrorInfo(rowMapper.getExcelRowIndex(), String.format(ResManager.loadKDString("“%s”无字段导入权限。", "ApiPropConverter_0", "bos-import", new Object[0]), new Object[] { getProp().getDisplayName().toString() }));
            return;
        }
        execSetValue(rowMapper, activeRow, fldValue);
    }

    
    /**
     * Precision check example: with a context scale of 2, the value "1.234" has a BigDecimal scale
     * of 3, which is more than 2. An error is recorded and the field is left unset. Values that do
     * not parse as decimals skip this check and go straight to the model.
     */
    protected void execSetValue(RowMapper rowMapper, DynamicObject activeRow, Object value) {
        try {
            if (getContext().getScale() != null && value != null && isDecimal(value.toString())) {
                BigDecimal bigDecimal = new BigDecimal(value.toString());
                if (bigDecimal.scale() > getContext().getScale().intValue()) {
                  
                    getContext().addErrorInfo(rowMapper.getExcelRowIndex(), String.format(ResManager.loadKDString("“%1$s”“%2$s”超出自定义参数设置的精度值“%3$s”，为避免导入文件出现精度误差，请在导入文件中双击“%4$s”单元格，Excel自动执行误差更新，保存文件后再次导入。", "ApiDecimalPropConverter_1", "bos-import", new Object[0]), new Object[] { getProp().getDisplayName().toString(), value, getContext().getScale(), value }));

                    return;
                }
            }
            getContext().getModel().setFieldValueForWebApi(getProp(), activeRow, value, getContext().isCheckImportable());
        } catch (Exception e) {
        
            // A KDBizException becomes a row error so the import goes on with later rows; any
            // other exception is rethrown and stops the conversion.
            if (e instanceof KDBizException) {
                getContext().addErrorInfo(rowMapper.getExcelRowIndex(), e.getMessage());
            } else {
                throw e;
            }
        }
    }

    /**
     * Only NumberFormatException counts as not numeric; the parsed value is thrown away.
     */
    private boolean isDecimal(String text) {
        try {
            new BigDecimal(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Builds a new merged rule on each call from the context's rules, or returns null when the
     * context has none. A null or zero org merges every rule. Any other org merges only the rules
     * whose main org equals it, or whose sub-org list contains it when sub-orgs are included.
     * Rules with a null inner rule are ignored.
     */
    private FieldControlRule getFieldControl(Long orgId) {
        FieldControlRules fieldControlRules = this.context.getFieldControlRules();
        if (fieldControlRules == null) {
            return null;
        }
        FieldControlRule fieldControlRule = new FieldControlRule();
        fieldControlRule.setCanNotReadRuleFields(new ArrayList());
        fieldControlRule.setCanNotWriteRuleFields(new ArrayList());
        fieldControlRule.setCanNotReadFields(new HashSet());
        fieldControlRule.setCanNotWriteFields(new HashSet());
        if (orgId == null || orgId.longValue() == 0L) {
            for (FieldControlRuleDto ruleDto : fieldControlRules.getFieldControlRuleDtos()) {
                FieldControlRule temp = ruleDto.getFieldControlRule();
                if (temp != null) {
                    fieldControlRule.getCanNotReadRuleFields().addAll(temp.getCanNotReadRuleFields());
                    fieldControlRule.getCanNotWriteRuleFields().addAll(temp.getCanNotWriteRuleFields());
                    fieldControlRule.getCanNotReadFields().addAll(temp.getCanNotReadFields());
                    fieldControlRule.getCanNotWriteFields().addAll(temp.getCanNotWriteFields());
                }
            }
        } else {
            // only rules of the main org, or of a parent org that includes its sub orgs, apply
            for (FieldControlRuleDto ruleDto : fieldControlRules.getFieldControlRuleDtos()) {
                if (Objects.equals(ruleDto.getMainOrgId(), orgId) || (ruleDto.getIncludeSubOrg() && ruleDto.getSubOrgId().contains(orgId))) {
                    FieldControlRule temp = ruleDto.getFieldControlRule();
                    if (temp != null) {
                        fieldControlRule.getCanNotReadRuleFields().addAll(temp.getCanNotReadRuleFields());
                        fieldControlRule.getCanNotWriteRuleFields().addAll(temp.getCanNotWriteRuleFields());
                        fieldControlRule.getCanNotReadFields().addAll(temp.getCanNotReadFields());
                        fieldControlRule.getCanNotWriteFields().addAll(temp.getCanNotWriteFields());
                    }
                }
            }
        }
        return fieldControlRule;
    }

    
    /**
     * Returns true when there is no property or no rule set at all. Otherwise the field is
     * writable only if its name appears in neither the can-not-write set nor the can-not-read set,
     * so a field hidden from reading also blocks import.
     */
    protected boolean hasFieldWriteControl() {
        IDataEntityProperty fieldProp = getProp();
        if (fieldProp == null) {
            return true;
        }
        Long mainOrgId = this.context.getMainOrgId();
        FieldControlRule fieldControlRule = getFieldControl(mainOrgId);
        if (fieldControlRule == null) {
            return true;
        }
        String fieldName = fieldProp.getName();
        return (!fieldControlRule.getCanNotWriteFields().contains(fieldName)) && (!fieldControlRule.getCanNotReadFields().contains(fieldName));
    }
}
