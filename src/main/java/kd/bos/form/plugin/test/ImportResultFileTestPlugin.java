/*
 * Extends batch import so that, after the normal save, each row that already has log entries gets
 * one extra log line naming its index, and the failed-file message is replaced by a localized
 * custom text.
 */
package kd.bos.form.plugin.test;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;

public class ImportResultFileTestPlugin extends BatchImportPlugin {

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        ApiResult save = super.save(rowdatas, logger);
        Map<Integer, List<ImportLogger.ImportLog>> logCache = logger.getLogCache();
        for (Integer rowIndex : logCache.keySet()) {
            logger.log(rowIndex, "error Message line " + rowIndex);
        }
        return save;
    }

    @Override
    protected String getFailedFileA3Message() {
        return ResManager.loadKDString("二开的链接：https://www.test.plugin", "BOS_IMPORT_28", "bos-import");
    }

}
