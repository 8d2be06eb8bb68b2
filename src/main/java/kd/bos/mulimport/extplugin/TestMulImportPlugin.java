/*
 * Sample plugin bound to one fixed scheme number. Before saving, it overwrites the textfield
 * property of every imported object. It also narrows the base data lookup for basedatafield to a
 * single number.
 */
package kd.bos.mulimport.extplugin;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mulimport.extplugin.events.BeforeExecuteMulImportSaveOpEvent;
import kd.bos.mulimport.extplugin.events.MulImportSearchBdEvent;
import kd.bos.orm.query.QFilter;

public class TestMulImportPlugin implements IMulImportPlugin {
    @Override
    public String getSchemeNumber() {
        return "ImportScheme-20250925-000003";
    }

    @Override
    public DynamicObject setBaseData(Map<Integer, String> curRowData, String value) {
        // Delegates to the interface default, which returns null.
        return IMulImportPlugin.super.setBaseData(curRowData, value);
    }

    @Override
    public void beforeExecuteSaveOp(BeforeExecuteMulImportSaveOpEvent beforeExecuteMulImportSaveOpEvent) {
        DynamicObject dynamicObject = beforeExecuteMulImportSaveOpEvent.getDynamicObject();
        dynamicObject.set("textfield", "testplugin");
    }

    @Override
    public void setFilter(MulImportSearchBdEvent mulImportSearchBdEvent) {
        // Fields other than basedatafield get no custom filter.
        if (mulImportSearchBdEvent.getProperty().getName().equals("basedatafield")){
            mulImportSearchBdEvent.addCustomFilter(new QFilter("number", "=", "001.00001"));
        }
    }
}
