package kd.bos.form.impt.monitor;

import java.util.Optional;

import kd.bos.svc.util.SystemParamUtil;

/**
 * The import settings of a bill.
 */
public class ImportConfigHelper {
    /**
     * Bill parameter that switches the import monitor on for the bill.
     */
    private static final String IMPORT_MONITOR = "importmonitor";

    /**
     * Whether imports of the bill are monitored: its bill parameter importmonitor is true.
     */
    public static boolean getSettingOfMonitorEnable(String billFormId) {
        if (billFormId == null) {
            return false;
        }
        Optional<Object> setting = SystemParamUtil.getBillParam(billFormId, IMPORT_MONITOR);
        return setting.isPresent() && Boolean.parseBoolean(String.valueOf(setting.get()));
    }
}
