package kd.bos.form.plugin.impt;

import java.util.concurrent.CountDownLatch;

import kd.bos.form.IFormView;

/**
 * What the two tasks of an old-mode import share: the import page, the import context, whether
 * the import runs as a scheduled task, the latch that ends its wait, and the engine that both
 * tasks run their stage on.
 */
public class ImportConfig {
    private final IFormView view;
    private final ImportContext context;
    private final Boolean isFromTask;
    private final CountDownLatch countDownLatch;
    private BatchImportPlugin engine;

    public ImportConfig(IFormView view, ImportContext context, Boolean isFromTask, CountDownLatch countDownLatch) {
        this.view = view;
        this.context = context;
        this.isFromTask = isFromTask;
        this.countDownLatch = countDownLatch;
    }

    public IFormView getView() {
        return view;
    }

    public ImportContext getContext() {
        return context;
    }

    public Boolean isFromTask() {
        return isFromTask;
    }

    public CountDownLatch getCountDownLatch() {
        return countDownLatch;
    }

    public synchronized BatchImportPlugin getEngine() {
        return engine;
    }

    public synchronized void setEngine(BatchImportPlugin engine) {
        this.engine = engine;
    }
}
