/*
 * Writes the cell's text into a text property as it stands.
 */
package kd.bos.mulimport.resolve.convert;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MulImportTextPropConvert extends MulImportPropConvert {

    public MulImportTextPropConvert(IDataEntityProperty property) {
        super(property);
    }

    @Override
    public void setValue(DynamicObject data, String value) {
        getProperty().setValueFast(data, value);
    }
}
