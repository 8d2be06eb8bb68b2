// Stand-in for the host platform: decimal field property.
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp {

    public static String percentToDoubleString(String value) {
        String text = value.trim();
        text = text.substring(0, text.length() - 1).trim();
        return new BigDecimal(text).movePointLeft(2).stripTrailingZeros().toPlainString();
    }
}
