package kd.bos.form.plugin.test;

import kd.bos.form.plugin.impt.BatchImportPlugin;

public class testHideTipsWhenOverride extends BatchImportPlugin {

    @Override
    public boolean isHideTipWhenOverride() {
        return true;
    }
}
