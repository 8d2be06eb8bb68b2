package kd.bos.form.plugin.importentry.resolving;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.context.RequestContext;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.importentry.model.ImportEntryTypeEnum;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;

/**
 * What the two tasks of one entry import share with each other and with the importing page: the
 * file and the bill, the queue of entry rows from the producer (ImportEntryResolve) to the consumer
 * (ImportEntryInsertRows), the producer's completed flag, one logger per entry and one for the
 * import as a whole, and the progress that the importing page shows.
 *
 * <p>feedbackProgress writes the progress as JSON into the importing page's (the view's) page
 * cache under Cached_Import_Entry_Logger, where ImportingEntryPlugin.onProgress reads it:
 * <pre>
 * {"progress": 0..100 (100 once the consumer has finished),
 *  "total": entry rows read, "succeed": entry rows imported, "failed": entry rows failed,
 *  "err": the message of an import that failed as a whole (only then),
 *  "errFile": the failed-rows file (once there is one),
 *  "importLoggerMap": {entryKey: {"lastRowIndex": sheet rows done, counted from 1 with the 4
 *                                 header rows, "total": data rows of the sheet,
 *                                 "succeed": .., "failed": ..}}}
 * </pre>
 */
public class ImportEntryContext {
    /**
     * The page cache key of the progress snapshot on the importing page.
     */
    public static final String CACHE_KEY_PROGRESS = "Cached_Import_Entry_Logger";
    /**
     * The header rows of an entry sheet: caption, tips, field keys and titles.
     */
    public static final int HEAD_ROW_COUNT = 4;
    /**
     * Entry rows the producer may queue ahead of the consumer.
     */
    private static final int QUEUE_CAPACITY = 50000;

    private final IFormView view;
    private final String topPageId;
    private final String appId;
    private final String checkRightAppId;
    private final String listName;
    private final String billFormId;
    private final String url;
    private final List<String> validSheetNames;
    private final LinkedBlockingQueue<ImportEntryData> dataQueue = new LinkedBlockingQueue<>(QUEUE_CAPACITY);
    /**
     * FALSE until the producer has read the whole file (or failed); the consumer ends once it is
     * TRUE and the queue is empty.
     */
    private volatile Boolean completed = Boolean.FALSE;
    private final Map<String, ImportLogger> importLoggerMap = new ConcurrentHashMap<>();
    private final BidiMap<String, String> entryNameBindSheetNames = new DualHashBidiMap<>();
    private final ImportLogger importLogger;
    /**
     * Per entry, the sheet rows done so far, counted from 1 (the end row of the last entry row
     * imported, plus one).
     */
    private final Map<String, Integer> entryLastRowIndex = new ConcurrentHashMap<>();
    private final JSONObject option = new JSONObject();
    private Boolean exportAll;
    private String importEntryLogPk;
    private ImportEntryTypeEnum importType;
    private boolean firePlugin;
    private RequestContext requestContext;

    public ImportEntryContext(IFormView view, String topPageId, String appId, String checkRightAppId,
            String listName, String billFormId, String url, List<String> validSheetNames) {
        this.view = view;
        this.topPageId = topPageId;
        this.appId = appId;
        this.checkRightAppId = checkRightAppId;
        this.listName = listName;
        this.billFormId = billFormId;
        this.url = url;
        this.validSheetNames = validSheetNames == null ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(validSheetNames));
        this.importLogger = new ImportLogger(url);
    }

    /**
     * The importing page, whose page cache takes the progress.
     */
    public IFormView getView() {
        return view;
    }

    /**
     * The page of the bill whose entries take the rows.
     */
    public String getTopPageId() {
        return topPageId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    /**
     * The uploaded file.
     */
    public String getFileUrl() {
        return url;
    }

    /**
     * The sheets (named by entry key) to import; empty: every entry sheet of the file.
     */
    public List<String> getValidSheetNames() {
        return validSheetNames;
    }

    public LinkedBlockingQueue<ImportEntryData> getDataQueue() {
        return dataQueue;
    }

    public Boolean getCompleted() {
        return completed;
    }

    public void setCompleted(Boolean completed) {
        this.completed = completed;
    }

    /**
     * The logger of each entry, by entry key; the producer adds one before it queues the entry's
     * first row.
     */
    public Map<String, ImportLogger> getImportLoggerMap() {
        return importLoggerMap;
    }

    /**
     * Entry key to the name of the sheet its rows come from.
     */
    public BidiMap<String, String> getEntryNameBindSheetNames() {
        return entryNameBindSheetNames;
    }

    /**
     * The logger of the import as a whole: its errors (row 0), totals and files.
     */
    public ImportLogger getImportLogger() {
        return importLogger;
    }

    public ImportEntryContext addOption(String key, Object value) {
        option.put(key, value);
        return this;
    }

    /**
     * A copy of the options (SetNULL, ...).
     */
    public Map<String, Object> getOption() {
        return option.clone();
    }

    public void setExportAll(Boolean exportAll) {
        this.exportAll = exportAll;
    }

    public String getImportEntryLogPk() {
        return importEntryLogPk;
    }

    public void setImportEntryLogPk(String importEntryLogPk) {
        this.importEntryLogPk = importEntryLogPk;
    }

    public ImportEntryTypeEnum getImportType() {
        return importType;
    }

    public void setImportType(ImportEntryTypeEnum importType) {
        this.importType = importType;
    }

    public boolean isFirePlugin() {
        return firePlugin;
    }

    /**
     * Whether the bill's plug-ins take part in the import; null (not given) is false.
     */
    public void setFirePlugin(Boolean firePlugin) {
        this.firePlugin = Boolean.TRUE.equals(firePlugin);
    }

    public RequestContext getRequestContext() {
        return requestContext;
    }

    public void setRequestContext(RequestContext requestContext) {
        this.requestContext = requestContext;
    }

    /**
     * Records how far an entry has got and writes the progress snapshot into the importing page's
     * page cache. lastRowIndex is the 0-based sheet row of the last entry row done (0: no news of
     * the entry, only refresh the snapshot); an entry never goes back. finished: the import is
     * over, every entry is done and progress is 100.
     */
    public synchronized void feedbackProgress(String entryName, int lastRowIndex, boolean finished) {
        if (entryName != null && !entryName.isEmpty() && lastRowIndex > 0) {
            entryLastRowIndex.merge(entryName, lastRowIndex + 1, Math::max);
        }
        int total = 0;
        int failed = 0;
        int succeed = 0;
        int rowsDone = 0;
        int rowsTotal = 0;
        JSONObject entries = new JSONObject(true);
        for (Map.Entry<String, ImportLogger> entry : importLoggerMap.entrySet()) {
            ImportLogger logger = entry.getValue();
            int sheetRows = Math.max(0, logger.getLastRowIndex() - HEAD_ROW_COUNT);
            int done = entryLastRowIndex.getOrDefault(entry.getKey(), 0);
            if (finished) {
                done = Math.max(done, logger.getLastRowIndex());
            }
            int entryFailed = logger.getFailed();
            int entrySucceed = Math.max(0, logger.getTotal() - entryFailed);
            JSONObject entryProgress = new JSONObject(true);
            entryProgress.put("lastRowIndex", done);
            entryProgress.put("total", sheetRows);
            entryProgress.put("succeed", entrySucceed);
            entryProgress.put("failed", entryFailed);
            entries.put(entry.getKey(), entryProgress);
            total += logger.getTotalRow();
            failed += entryFailed;
            succeed += entrySucceed;
            rowsDone += Math.min(sheetRows, Math.max(0, done - HEAD_ROW_COUNT));
            rowsTotal += sheetRows;
        }
        int progress;
        if (finished) {
            progress = 100;
        } else if (rowsTotal == 0) {
            progress = 1;
        } else {
            // Stays below 100 until the consumer has finished.
            progress = Math.min(99, Math.max(1, rowsDone * 100 / rowsTotal));
        }
        JSONObject snapshot = new JSONObject(true);
        snapshot.put("progress", progress);
        snapshot.put("total", total);
        snapshot.put("succeed", succeed);
        snapshot.put("failed", failed);
        if (finished) {
            String err = wholeImportError();
            if (err != null) {
                snapshot.put("err", err);
            }
            if (importLogger.getErrFile() != null) {
                snapshot.put("errFile", importLogger.getErrFile());
            }
        }
        snapshot.put("importLoggerMap", entries);
        IPageCache pageCache = view.getPageCache();
        pageCache.put(CACHE_KEY_PROGRESS, JSON.toJSONString(snapshot));
    }

    /**
     * The messages of the import as a whole, joined; null when there are none.
     */
    private String wholeImportError() {
        List<String> messages = new ArrayList<>();
        for (List<ImportLogger.ImportLog> logs : importLogger.getLogCache().values()) {
            for (ImportLogger.ImportLog log : logs) {
                messages.add(log.getMessage());
            }
        }
        return messages.isEmpty() ? null : String.join("\n", messages);
    }
}
