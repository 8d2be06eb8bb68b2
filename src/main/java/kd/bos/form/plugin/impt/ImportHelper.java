package kd.bos.form.plugin.impt;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;

/**
 * Helpers that turn the texts of an import file into field values.
 */
public class ImportHelper {

    /**
     * The combo values that a cell's text names: the whole text as one item, else each part of a
     * list separated by commas (a multi-select combo). An item is named by its value or its
     * caption. Empty when the text is blank or some part names no item.
     */
    public static Set<String> getComboValues(IDataEntityProperty prop, String text, List<ValueMapItem> items) {
        Set<String> values = new LinkedHashSet<>();
        if (StringUtils.isBlank(text) || items == null) {
            return values;
        }
        String value = findComboValue(text.trim(), items);
        if (value != null) {
            values.add(value);
            return values;
        }
        for (String part : text.split("[,，]")) {
            if (StringUtils.isBlank(part)) {
                continue;
            }
            value = findComboValue(part.trim(), items);
            if (value == null) {
                values.clear();
                return values;
            }
            values.add(value);
        }
        return values;
    }

    private static String findComboValue(String text, List<ValueMapItem> items) {
        for (ValueMapItem item : items) {
            if (text.equals(item.getValue())) {
                return item.getValue();
            }
        }
        for (ValueMapItem item : items) {
            if (item.getName() != null && text.equals(item.getName().getLocaleValue())) {
                return item.getValue();
            }
        }
        return null;
    }
}
