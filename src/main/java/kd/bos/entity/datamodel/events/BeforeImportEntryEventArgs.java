package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.form.plugin.importentry.resolving.ImportEntryData;

/**
 * Fired to the bill's plug-ins before a batch of imported entry rows is converted. The source is
 * the rows by entry key; a plug-in may change their data. The loggers by entry key take the
 * plug-in's messages for the rows.
 */
public class BeforeImportEntryEventArgs extends EventObject {
    private final Map<String, List<Object>> loggers;

    public BeforeImportEntryEventArgs(Map<String, List<ImportEntryData>> source, Map<String, List<Object>> loggers) {
        super(source);
        this.loggers = loggers;
    }

    public Map<String, List<Object>> getLoggers() {
        return loggers;
    }
}
