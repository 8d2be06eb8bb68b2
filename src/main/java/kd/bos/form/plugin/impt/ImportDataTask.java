package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.IImportDataPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * One stage (resolveExcel or importData) of an old-mode import: the import's plug-in is an
 * IImportDataPlugin but no BatchImportPlugin. Both tasks of the import share, through their
 * ImportConfig, one engine that reads and saves as a BatchImportPlugin does and that asks the
 * plug-in, made again from the page's ImportPlugin parameter, about every bill before it is
 * saved.
 */
public class ImportDataTask implements Runnable {
    private static final Log log = LogFactory.getLog(ImportDataTask.class);
    private final RequestContext requestContext;
    private final ImportConfig conf;
    private final String stage;

    public ImportDataTask(RequestContext requestContext, ImportConfig conf, String stage) {
        this.requestContext = requestContext;
        this.conf = conf;
        this.stage = stage;
    }

    @Override
    public void run() {
        try {
            getEngine().runStage(stage);
        } finally {
            if (BatchImportPlugin.STAGE_IMPORT_DATA.equals(stage)) {
                // the engine counts the latch down when it ends; this also ends the wait when it could not start
                conf.getCountDownLatch().countDown();
            }
        }
    }

    private BatchImportPlugin getEngine() {
        synchronized (conf) {
            BatchImportPlugin engine = conf.getEngine();
            if (engine == null) {
                String pluginName = (String) conf.getView().getFormShowParameter().getCustomParam("ImportPlugin");
                engine = new OldImport((IImportDataPlugin) TypesContainer.createInstance(pluginName));
                engine.setContext(requestContext, conf.getContext(),
                        Arrays.asList(BatchImportPlugin.STAGE_RESOLVE_EXCEL, BatchImportPlugin.STAGE_IMPORT_DATA));
                conf.setEngine(engine);
            }
            return engine;
        }
    }

    /**
     * Saves only the bills that the plug-in lets through; a bill it holds back fails with the
     * plug-in's messages at the bill's first row.
     */
    private static class OldImport extends BatchImportPlugin {
        private final IImportDataPlugin plugin;

        OldImport(IImportDataPlugin plugin) {
            this.plugin = plugin;
        }

        @Override
        protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
            List<ImportBillData> accepted = new ArrayList<>(rowdatas.size());
            for (ImportBillData billData : rowdatas) {
                if (billData == null || billData.isEmpty()) {
                    continue;
                }
                List<String> errors = new ArrayList<>();
                if (plugin.beforeImportData(billData.getData(), errors)) {
                    accepted.add(billData);
                    continue;
                }
                if (errors.isEmpty()) {
                    errors.add(ResManager.loadKDString("导入插件取消了此单据的导入。", "ImportDataTask_0", "bos-import"));
                }
                for (String error : errors) {
                    logger.log(billData.getStartIndex(), error);
                }
                logger.fail().tick();
                log.info("import plug-in " + plugin.getClass().getName() + " held back the bill at row " + billData.getStartIndex());
            }
            return super.save(accepted, logger);
        }
    }
}
