package kd.bos.form.impt.monitor;

import kd.bos.dataentity.resource.ResManager;

/**
 * The parts of the report an import monitor writes for an import log: the import's parameters,
 * the plug-ins it ran, and its log.
 */
public enum ReportMoudleEnum {
    IMPORTPARM("ReportMoudleEnum_0", "导入参数"),
    PLUGINMONITOR("ReportMoudleEnum_1", "插件监控"),
    IMPORTLOG("ReportMoudleEnum_2", "导入日志");

    private final String resourceKey;
    private final String title;

    ReportMoudleEnum(String resourceKey, String title) {
        this.resourceKey = resourceKey;
        this.title = title;
    }

    public String getTitle() {
        return ResManager.loadKDString(title, resourceKey, "bos-import");
    }
}
