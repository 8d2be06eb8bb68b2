// Stand-in for the host platform: a multi-select combo field: its value is the picked item values between commas, ",a,b,".
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {

    /** The value as stored: "a,b" or ",a,b," gives ",a,b,"; nothing picked gives "". */
    public static String normalize(Object value) {
        StringBuilder text = new StringBuilder();
        for (String item : String.valueOf(value).split(",")) {
            if (!item.trim().isEmpty()) {
                text.append(',').append(item.trim());
            }
        }
        return text.length() == 0 ? "" : text.append(',').toString();
    }
}
