package kd.bos.form.impt.background;

import java.util.Map;

/**
 * Where an import run as a scheduled task reports to: its progress, the import log it writes and
 * its end.
 */
public interface ImportProgress {

    /**
     * The progress record of the import (progress in percent, row and bill counts, an error).
     */
    void feedbackProgress(Map<String, Object> progress);

    /**
     * The primary key of the import's bos_importlog record.
     */
    void feedbackLogId(Object logId);

    /**
     * The import is over.
     */
    void complete();
}
