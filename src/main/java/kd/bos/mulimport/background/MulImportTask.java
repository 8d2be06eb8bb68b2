/*
 * Runs one multi-entity import in the background: the pre-query of the file (totals, update keys,
 * basedata), the conversion and save of every sheet, then the error file and the result record.
 * It reports to the wizard page's cache: its status (running, finished or error, with the error's
 * message), and when finished the custom parameters of the end page (CACHE_KEY_END_PARAM). The
 * local copy of the file is deleted when the task ends.
 */
package kd.bos.mulimport.background;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mulimport.resolve.context.MulImportContext;
import kd.bos.mulimport.resolve.model.MulEntityImportingInfo;
import kd.bos.mulimport.resolve.service.MulImportConvertService;
import kd.bos.mulimport.resolve.service.MulImportPreQueryService;
import kd.bos.mulimport.result.service.MulImportResultService;

public class MulImportTask implements Runnable {

    private static final Log log = LogFactory.getLog(MulImportTask.class);

    public static final String CACHE_KEY_STATUS = "mul_import_task_status";

    public static final String CACHE_KEY_ERROR = "mul_import_task_error";

    public static final String CACHE_KEY_END_PARAM = "mul_import_end_param";

    public static final String STATUS_RUNNING = "running";

    public static final String STATUS_FINISHED = "finished";

    public static final String STATUS_ERROR = "error";

    private final MulImportContext mulImportContext;

    public MulImportTask(MulImportContext mulImportContext) {
        this.mulImportContext = mulImportContext;
    }

    @Override
    public void run() {
        IPageCache pageCache = mulImportContext.getView().getPageCache();
        pageCache.put(CACHE_KEY_STATUS, STATUS_RUNNING);
        try {
            new MulImportPreQueryService(mulImportContext).query();
            new MulImportConvertService(mulImportContext, true).convert();

            MulImportResultService resultService = new MulImportResultService(mulImportContext);
            List<MulEntityImportingInfo> infos = resultService.getImportingInfos();
            String errorFileUrl = resultService.writeErrorFile();
            mulImportContext.setErrorFileUrl(errorFileUrl);
            Object resultPk = resultService.saveImportResult();

            Set<String> entityNumbers = new LinkedHashSet<>();
            for (MulEntityImportingInfo info : infos) {
                entityNumbers.add(info.getEntityNumber());
            }
            Map<String, Object> endParams = new HashMap<>();
            endParams.put("importStatusModels", SerializationUtils.toJsonString(infos));
            endParams.put("hasIgnoreSheetName", SerializationUtils.toJsonString(resultService.getIgnoreSheetNames()));
            endParams.put("mul_import_entityName", SerializationUtils.toJsonString(entityNumbers));
            endParams.put("importResultPk", String.valueOf(resultPk));
            if (errorFileUrl != null) {
                endParams.put("errorFileUrl", errorFileUrl);
            }
            pageCache.put(CACHE_KEY_END_PARAM, SerializationUtils.toJsonString(endParams));
            pageCache.put(CACHE_KEY_STATUS, STATUS_FINISHED);
        } catch (Exception e) {
            log.error("[MulImport] import failed", e);
            pageCache.put(CACHE_KEY_ERROR, e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
            pageCache.put(CACHE_KEY_STATUS, STATUS_ERROR);
        } finally {
            new File(mulImportContext.getExcelPath()).delete();
        }
    }
}
