package kd.bos.metadata.entity.operation;

/**
 * The settings of the entry-import operation, kept as JSON such as {"firePlugin":true}.
 */
public class ImportEntryParameter {
    private boolean firePlugin;

    /**
     * Whether each batch of imported entry rows creates the bill's data with the plug-ins' events
     * (afterCreateNewData included), or in web-API mode without them.
     */
    public boolean isFirePlugin() {
        return firePlugin;
    }

    public void setFirePlugin(boolean firePlugin) {
        this.firePlugin = firePlugin;
    }
}
