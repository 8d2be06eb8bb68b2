package kd.bos.impt;

import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

/**
 *  单据导入模块
 */
@SdkModule(name = "kd.bos.svc.import", desc = "单据导入模块",
        includePackages = {"kd.bos.form.operate.imptapi", "kd.bos.form.plugin.impt", "kd.bos.form.impt"})

public class ImportModel implements Module {

}
