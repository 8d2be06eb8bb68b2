/*
 * Before every form operation, caches "new1,override1,override_and_new1,override" under
 * DeleteComboList; only the last entry matches the type names the sibling plugins use.
 */
package kd.bos.form.plugin.test;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class TestBlockWrongImpType extends AbstractFormPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        List<String> deleteComboList = new ArrayList<>();
        deleteComboList.add("new1");
        deleteComboList.add("override1");
        deleteComboList.add("override_and_new1");
        deleteComboList.add("override");
        getView().getPageCache().put("DeleteComboList", String.join(",", deleteComboList));
    }
}
