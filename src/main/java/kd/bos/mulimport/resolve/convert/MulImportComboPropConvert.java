/*
 * Writes a combo item into a combo property: the cell names the item by its value or its name. A
 * text that names no item is the row's error and leaves the property unchanged.
 */
package kd.bos.mulimport.resolve.convert;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;

public class MulImportComboPropConvert extends MulImportPropConvert {

    public MulImportComboPropConvert(IDataEntityProperty property) {
        super(property);
    }

    @Override
    public void setValue(DynamicObject data, String value) {
        String text = value.trim();
        for (ValueMapItem item : ((ComboProp) getProperty()).getComboItems()) {
            if (text.equals(item.getValue()) || (item.getName() != null && text.equals(item.getName().getLocaleValue()))) {
                getProperty().setValueFast(data, item.getValue());
                return;
            }
        }
        addErrorInfo(String.format(ResManager.loadKDString("“%1$s”值为“%2$s”，不是可选的值。",
                "MulImportComboPropConvert_0", "bos-import"), getPropColMapping().getColName(), value));
    }
}
