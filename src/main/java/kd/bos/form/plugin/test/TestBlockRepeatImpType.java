/*
 * Before every form operation, caches the types new and override_and_new under the page-cache key
 * DeleteComboList.
 */
package kd.bos.form.plugin.test;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class TestBlockRepeatImpType extends AbstractFormPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        List<String> deleteComboList = new ArrayList<>();
        deleteComboList.add("new");
        deleteComboList.add("new");
        deleteComboList.add("override_and_new");
        // Stored value is "new,new,override_and_new", so override is the one type left out.
        getView().getPageCache().put("DeleteComboList", String.join(",", deleteComboList));
    }
}
