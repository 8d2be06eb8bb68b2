// Stand-in for the host platform: a decimal field.
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {
    private int scale = 10;

    public DecimalProp() {
        setPropertyType(BigDecimal.class);
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public static String percentToDoubleString(String value) {
        String text = value.trim();
        text = text.substring(0, text.length() - 1).trim();
        return new BigDecimal(text).movePointLeft(2).stripTrailingZeros().toPlainString();
    }
}
