/*
 * Helpers of the multi-entity conversion: the result of a rule, the search key an update row is
 * matched by and the same key built from a stored value, the property that key is queried on, and
 * the column a basedata field is converted from when several columns map to it.
 */
package kd.bos.mulimport.resolve.utils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.mulimport.resolve.context.MulImportContext;
import kd.bos.mulimport.resolve.model.MulImportDataMappingRule;
import kd.bos.mulimport.resolve.model.MulImportPropColMapping;
import kd.bos.mulimport.result.model.MulEntityImportResult;

public class MulImportConvertUtils {

    /**
     * 多个唯一值列之间的分隔符
     */
    private static final String KEY_SEPARATOR = "|";

    private MulImportConvertUtils() {
    }

    public static MulEntityImportResult getEntityImportResult(MulImportContext context, String uniqueEntityKey) {
        return context.getEntityImportResult().get(uniqueEntityKey);
    }

    /**
     * The row's unique value (数据替换规则的唯一值): the trimmed texts of the rule's unique-value
     * columns, joined; null when the rule has no such column or one of them is blank.
     */
    public static String covertCellToSearchKey(MulEntityImportResult importResult, Integer rowIndex,
                                               Map<Integer, String> row, MulImportDataMappingRule rule) {
        List<Integer> cols = rule.getUniqueValueCols();
        if (cols.isEmpty()) {
            return null;
        }
        List<String> values = new ArrayList<>(cols.size());
        for (Integer col : cols) {
            String cell = row.get(col);
            if (StringUtils.isBlank(cell)) {
                return null;
            }
            values.add(cell.trim());
        }
        return String.join(KEY_SEPARATOR, values);
    }

    /**
     * 数据替换规则匹配的属性
     */
    public static String getQueryKey(MulImportDataMappingRule rule) {
        return rule.getQueryKey();
    }

    /**
     * A stored value as the text covertCellToSearchKey builds from a cell: a basedata record by its
     * number (its id when it has none), a number without trailing zeros, a date as
     * yyyy-MM-dd HH:mm:ss, a text trimmed.
     */
    public static String covertSourceValue(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            Object number = obj.containsProperty("number") ? obj.get("number") : null;
            return StringUtils.isBlank(number) ? String.valueOf(obj.getPkValue()) : number.toString().trim();
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue() == null ? null : ((LocaleString) value).getLocaleValue().trim();
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        return value.toString().trim();
    }

    /**
     * The column a basedata property is converted from when several columns map to it: the first
     * mapped column whose cell is filled (with firstNotBlank), else the first mapped column; null
     * when none of the rule's columns maps to the property.
     */
    public static Integer getBaseDataPropConvertIndex(MulImportDataMappingRule rule, IDataEntityProperty property,
                                                      Map<Integer, String> row, boolean firstNotBlank) {
        List<Integer> cols = new ArrayList<>();
        for (MulImportPropColMapping mapping : rule.getExcelCol2PropInfoMap().values()) {
            if (StringUtils.equals(mapping.getPropNumber(), property.getName())) {
                cols.add(mapping.getExcelColIndex());
            }
        }
        if (cols.isEmpty()) {
            return null;
        }
        Collections.sort(cols);
        if (firstNotBlank) {
            for (Integer col : cols) {
                if (StringUtils.isNotBlank(row.get(col))) {
                    return col;
                }
            }
        }
        return cols.get(0);
    }
}
