package kd.bos.metadata.entity.operation;

/**
 * The settings of the entry-import operation, kept as JSON such as {"firePlugin":true}.
 */
public class ImportEntryParameter {
    private boolean firePlugin;

    /**
     * Whether the bill's plug-ins get the import events while entry rows are imported.
     */
    public boolean isFirePlugin() {
        return firePlugin;
    }

    public void setFirePlugin(boolean firePlugin) {
        this.firePlugin = firePlugin;
    }
}
