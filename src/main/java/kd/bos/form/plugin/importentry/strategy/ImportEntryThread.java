package kd.bos.form.plugin.importentry.strategy;

import java.util.concurrent.Callable;

/**
 * A background task of the entry import, submitted to the service thread pool. The type names
 * the task's part of the import (the producer that reads the file, the consumer that inserts the
 * rows); a subclass checks it before it runs.
 */
public abstract class ImportEntryThread implements Callable<Object> {
    private final String type;

    protected ImportEntryThread(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    @Override
    public abstract Object call();
}
