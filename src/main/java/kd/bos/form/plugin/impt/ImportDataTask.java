package kd.bos.form.plugin.impt;

import java.util.Arrays;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.entity.plugin.IImportDataPlugin;

/**
 * One stage (resolveExcel or importData) of an old-mode import: the import's plug-in is an
 * IImportDataPlugin but no BatchImportPlugin. Both tasks of the import share, through their
 * ImportConfig, one engine that reads and saves as a BatchImportPlugin does; the plug-in, made
 * again from the page's ImportPlugin parameter, must be an IImportDataPlugin.
 */
public class ImportDataTask implements Runnable {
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
                IImportDataPlugin.class.cast(TypesContainer.createInstance(pluginName));
                engine = new BatchImportPlugin();
                engine.setContext(requestContext, conf.getContext(),
                        Arrays.asList(BatchImportPlugin.STAGE_RESOLVE_EXCEL, BatchImportPlugin.STAGE_IMPORT_DATA));
                conf.setEngine(engine);
            }
            return engine;
        }
    }
}
