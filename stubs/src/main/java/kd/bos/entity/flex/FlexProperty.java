// Stand-in for the host platform: one dimension of a flex type.
package kd.bos.entity.flex;

import kd.bos.dataentity.entity.LocaleString;

public class FlexProperty {
    private final String number;
    private final LocaleString name;
    private final String flexField;
    private String valueType;

    public FlexProperty(String number, LocaleString name, String flexField) {
        this.number = number;
        this.name = name;
        this.flexField = flexField;
    }

    public String getNumber() {
        return number;
    }

    public LocaleString getName() {
        return name;
    }

    /** The property of the flex value records that holds this dimension. */
    public String getFlexField() {
        return flexField;
    }

    /** The kind of the dimension's value: "1" basedata, "2" assistant data, else a plain value. */
    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }
}
