/*
 * The progress of a running multi-entity import, as the wizard's import step shows it: the save
 * service reports the rows handled and the rows of all head sheets after each batch, and the
 * progress is kept in the wizard page's cache (CACHE_KEY_PERCENT), which the step reads on each
 * poll of its progress bar.
 */
package kd.bos.mulimport.background;

import kd.bos.form.IPageCache;

public class MulImportProgress {

    /**
     * 导入进度（百分比）缓存key
     */
    public static final String CACHE_KEY_PERCENT = "mul_import_progress_percent";

    private final IPageCache pageCache;

    public MulImportProgress(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    /**
     * Keeps the share of handled rows, below 100 while the import runs: the import step shows 100
     * once the task has finished.
     */
    public void feedbackProgress(int finishBillNum, int totalBillNum, boolean isFirstImport, boolean chooseFirstImport) {
        int percent = totalBillNum <= 0 ? 0 : Math.min(99, finishBillNum * 100 / totalBillNum);
        pageCache.put(CACHE_KEY_PERCENT, String.valueOf(percent));
    }
}
