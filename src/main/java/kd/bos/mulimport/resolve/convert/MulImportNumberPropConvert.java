/*
 * Writes the cell's number into a decimal, integer or long property. A text that is not a number,
 * or a fraction for a whole-number property, is the row's error and leaves the property unchanged.
 */
package kd.bos.mulimport.resolve.convert;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;

public class MulImportNumberPropConvert extends MulImportPropConvert {

    public MulImportNumberPropConvert(IDataEntityProperty property) {
        super(property);
    }

    @Override
    public void setValue(DynamicObject data, String value) {
        Object number;
        try {
            BigDecimal decimal = new BigDecimal(value.trim());
            if (getProperty() instanceof IntegerProp) {
                number = decimal.intValueExact();
            } else if (getProperty() instanceof LongProp) {
                number = decimal.longValueExact();
            } else {
                number = decimal;
            }
        } catch (NumberFormatException | ArithmeticException e) {
            addErrorInfo(String.format(ResManager.loadKDString("“%1$s”值为“%2$s”，不是有效的数值。",
                    "MulImportNumberPropConvert_0", "bos-import"), getPropColMapping().getColName(), value));
            return;
        }
        getProperty().setValueFast(data, number);
    }
}
