/*
 * Before every form operation, caches the types new, override and override_and_new under the
 * page-cache key DeleteComboList.
 */
package kd.bos.form.plugin.test;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class TestBlockAllImportType extends AbstractFormPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        List<String> deleteComboList = new ArrayList<>();
        deleteComboList.add("new");
        deleteComboList.add("new");
        deleteComboList.add("override");
        deleteComboList.add("override_and_new");
        // Stored as "new,new,override,override_and_new".
        getView().getPageCache().put("DeleteComboList", String.join(",", deleteComboList));
    }
}
