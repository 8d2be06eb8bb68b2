package kd.bos.form.impt.process;

/**
 * The order in which the steps of saving imported data run.
 */
public enum ImportDataProcessPriority {
    /**
     * The converted bills are saved, and the result of each is built.
     */
    SAVE_DATA_ENTITY
}
