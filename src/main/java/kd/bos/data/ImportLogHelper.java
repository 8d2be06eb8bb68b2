package kd.bos.data;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Writes the outcome of an import into its bos_importlog record.
 */
public class ImportLogHelper {
    private static final Log LOG = LogFactory.getLog(ImportLogHelper.class);
    private static final String FORM_ID = "bos_importlog";
    /**
     * importstatus of a finished import: every row imported, or some rows failed ("1" is set
     * when the import starts).
     */
    private static final String STATUS_SUCCEED = "2";
    private static final String STATUS_PART_FAILED = "3";

    /**
     * Sets the counts (total, failed and the rows imported), the status, the end time and the
     * result JSON of the import log; a log that no longer exists is left alone.
     */
    public static void logAll(Object logPk, String result, int total, int failed) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(logPk, FORM_ID);
        if (log == null) {
            LOG.warn(String.format("The import log %s does not exist; its result is not written.", logPk));
            return;
        }
        log.set("totalcount", total);
        log.set("failcount", failed);
        log.set("successcount", Math.max(0, total - failed));
        log.set("importstatus", failed > 0 ? STATUS_PART_FAILED : STATUS_SUCCEED);
        log.set("endtime", new TimeService().now());
        log.set("result", result);
        SaveServiceHelper.update(log, OperateOption.create());
    }
}
