/*
 * Converts the primary key (internal id) field of an imported row. Before assigning, the value is
 * checked. Unchanged or blank keys pass. Keys of 10 characters or fewer are rejected, and the
 * message is kept in errMsg for the row error. After a passing value is assigned, the stored key
 * is read back. If a non-blank input was replaced, an error is reported.
 */
package kd.bos.form.operate.imptapi;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 内码字段转换
 *
 */
public class ApiPkPropConverter extends ApiPropConverter {

    /**
     * Shared between checkImportValue and execSetValue. It is only set when a check fails, and is
     * read right after that failure.
     */
    private String errMsg = "";

    /**
     * 执行具体的属性数据赋值，子类可以覆盖此方法，也可以在beginParseValue和endParseValue处理
     *
     * @param activeRow
     * @param value
     */
    @Override
    protected void execSetValue(RowMapper rowMapper, DynamicObject activeRow, Object value) {
        boolean check = checkImportValue(activeRow, value, rowMapper);
        if (check) {
            super.execSetValue(rowMapper, activeRow, value);
            /*
             *由于内码在某些时候会自动处理（清空 非空会默认生成内码，非空且非19号，会返回新的内码）,所以要处理这种情况，重新计算，并提示
             */
            Object afterValue = this.getProp().getValueFast(activeRow);
            // This covers a non-blank input being stored as a different key. For example, input
            // 12345678901 reads back as another number after assignment.
            if (StringUtils.isNotBlank(value) && !String.valueOf(value).equals(String.valueOf(afterValue))) {
                getContext().addErrorInfo(rowMapper.getExcelRowIndex(), String.format(
                        ResManager.loadKDString("内码：“%s”格式不符合规范，必须为11-19位数字。","ApiPkPropConverter_1","bos-form-core"), value));
            }
        } else {
            // 需要提示给用户的信息
            getContext().addErrorInfo(rowMapper.getExcelRowIndex(), String.format(this.errMsg,
                    ResManager.loadKDString("内码","ApiPkPropConverter_0","bos-form-core"), value));
        }
    }

    private boolean checkImportValue(DynamicObject activeRow, Object value, RowMapper rowMapper) {
        Object oldValue = activeRow.getPkValue();
        // An input equal to the current key passes, including when both are null.
        if (isEquals(oldValue, value)) {
            return true;
        }

        if (StringUtils.isBlank(value)) {
            // 为空，允许保存，后续处理会清空数据
            return true;
        }
        // For example, "12345" has length 5 and is rejected. The message shows the source row's
        // _source_id_ when present, otherwise the raw input.
        if (value != null && value.toString().length() <= 10) {
            // 无效内码，记录提示信息
            Object sourceId = rowMapper.getSourceObj().get("_source_id_");
            errMsg = String.format(
                    ResManager.loadKDString("内码：“%s”格式不符合规范，必须为11-19位数字。","ApiPkPropConverter_1", "bos-import"),
                    (sourceId == null ? value : sourceId));
            return false;
        }
        return true;
    }

    private boolean isEquals(Object oldValue, Object value) {
        if (oldValue == null && value == null) {
            return true;
        } else if (oldValue == null || value == null) {
            return false;
        } else {
            // Values are compared by their string forms, so Long 100 and "100" count as equal.
            return StringUtils.equals(String.valueOf(oldValue), String.valueOf(value));
        }
    }
}
