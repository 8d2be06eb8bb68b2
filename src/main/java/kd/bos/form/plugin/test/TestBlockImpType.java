/*
 * Before every form operation, stores only "override" under the DeleteComboList page-cache key,
 * replacing whatever value an earlier operation left there.
 */
package kd.bos.form.plugin.test;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class TestBlockImpType extends AbstractFormPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        List<String> deleteComboList = new ArrayList<>();
        deleteComboList.add("override");
        getView().getPageCache().put("DeleteComboList", String.join(",", deleteComboList));
    }
}
