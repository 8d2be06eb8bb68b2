/*
 * Supplies two fixed custom tip lines to the import-template listener hook, building and returning
 * a new mutable list on every call.
 */
package kd.bos.form.plugin.test;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.plugin.ImportTemplateListener;

public class DownloadTemplateChangeA2TestPlugin implements ImportTemplateListener {

    @Override
    public List<String> customTemplateA2Tips() {
        List<String> tips = new ArrayList<>();
        tips.add("custom tips1");
        tips.add("custom tips2");
        return tips;
    }
}
