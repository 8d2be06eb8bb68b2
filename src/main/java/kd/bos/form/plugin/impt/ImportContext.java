/*
 * Holds the shared state for one import run: the form view, the app, list and bill form
 * identifiers, per-file data queues and loggers, options, and the counters that reader and saver
 * threads read and write. Each import file URL keys both a bounded queue of ImportBillData and an
 * ImportLogger; the base constructor registers exactly one URL, and the other constructors chain
 * to it before they set the task, progress, picture and monitor fields. Producers put parsed bills
 * with addBillData and mark a URL finished with setResolveComplete, while consumers take from
 * getDataQueue and check isResolveComplete. Progress is merged into a JSON record in the page
 * cache by feedbackProgress and, for task runs, is also forwarded to ImportProgress.
 */
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.impt.background.ImportProgress;
import kd.bos.form.impt.monitor.ImportMonitor;
import kd.bos.form.plugin.importentry.model.PictureCheckBase;
import kd.bos.login.util.SystemParamsUtils;
import kd.bos.mservice.sysparam.SystemParamService;
import kd.bos.service.ServiceFactory;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * Instances are built through the chained constructors; the seven-argument one is the only one
 * that creates the collections, sets the defaults and registers the first URL, so every other
 * constructor calls it first.
 */
@SdkPublic(
        scriptName = "导入流程线程通信上下文"
)
public class ImportContext {
    /**
     * The page-cache key under which both feedbackProgress methods keep the progress JSON.
     */
    private static final String IMPORTCACHEKEY = "Cached_Import_Logger";
    public static final int DEFAULT_BATCH_IMPORT_SIZE = 1000;
    public static final String PROGRESS = "progress";
    private final IFormView view;
    private final Object logId;
    private final String appid;
    private String checkRightAppId;
    private String formShowParameterAppId;
    private final String listName;
    private final String billFormId;
    /**
     * Keyed by import file URL; each queue is bounded at 3000 entries when the base constructor
     * creates it.
     */
    private final Map<String, LinkedBlockingQueue<ImportBillData>> dataQueues;
    /**
     * A LinkedHashMap, so getAllUrls reports URLs in the order they were registered; its keys also
     * decide which URLs setResolveComplete accepts.
     */
    private final Map<String, ImportLogger> importLoggers;
    /**
     * URLs whose parsing has finished; setResolveComplete only adds URLs already present in
     * importLoggers. A concurrent set, as the reader thread adds to it while the saver polls it.
     */
    private final Set<String> completeUrls;
    private final JSONObject option;
    private final String opSaveKey;
    private boolean isNewFormatType;
    private boolean batchByEntry;
    private int batchEntryRowSize;
    protected String taskId;
    private CountDownLatch countDownLatch;
    private ImportProgress importProgress;
    private Boolean isFromTask;
    /**
     * Both picture maps start empty, and their getters return the fields themselves, so callers
     * fill them in place.
     */
    private final Map<String, String> imgDataWithServerUrl;
    private final Map<PictureCheckBase, String> imgInfoWithServerUrl;
    private String imgZipUrl;
    private String attZipUrl;
    private ImportMonitor importMonitor;
    private Boolean readOriginalNum;
    /**
     * Error message limit handed to each ImportLogger; it is 5000 unless the public parameter
     * import_max_errcount holds a positive number.
     */
    private int LIMIT_FOR_ERROR_MESSAGE;
    private final AtomicLong totalSize;
    /**
     * Defaults to 200000; only the sixteen-argument constructor can raise it from the custom
     * parameter IMPORT_MEMORY_KEEP_MAX_ROWS.
     */
    private int importMemoryKeepMaxRows;

    /**
     * Returns the live map, so entries one holder puts here are visible to every other holder of
     * this context.
     */
    public Map<String, Boolean> getTaskSuspendMap() {
        return taskSuspendMap;
    }

    private final Map<String, Boolean> taskSuspendMap;

    /**
     * 初始化导入任务的上下文
     * @param view 导入界面对象
     * @param logId 本次导入的序号
     * @param appid 本次导入的应用编号
     * @param listName 本次导入对应的某一页签的标识
     * @param billFormId 单据form标识
     * @param opSaveKey 导入所用保存操作的标识
     * @param url 导入文件的地址
     */
    @ScriptDeprecated
    @Deprecated
    public ImportContext(IFormView view, Object logId, String appid, String listName, String billFormId, String opSaveKey, String url) {
        // All defaults are set here before any argument is stored, so the chained constructors can
        // overwrite fields such as importMonitor and readOriginalNum afterwards.
        this.dataQueues = new HashMap<>(1);
        this.importLoggers = new LinkedHashMap<>(1);
        this.completeUrls = ConcurrentHashMap.newKeySet(1);
        this.option = new JSONObject();
        this.isNewFormatType = true;
        this.batchEntryRowSize = 5000;
        this.isFromTask = Boolean.FALSE;
        this.imgDataWithServerUrl = new HashMap<>();
        this.imgInfoWithServerUrl = new HashMap<>();
        this.importMonitor = new ImportMonitor();
        this.readOriginalNum = Boolean.FALSE;
        this.LIMIT_FOR_ERROR_MESSAGE = 5000;
        this.totalSize = new AtomicLong(0L);
        this.importMemoryKeepMaxRows = 200000;
        this.taskSuspendMap = new HashMap<>();
        this.view = view;
        this.logId = logId;
        this.appid = appid;
        this.listName = listName;
        this.billFormId = billFormId;
        this.opSaveKey = opSaveKey;
        SystemParamService systemParamService = ServiceFactory.getService(SystemParamService.class);
        // Read from the system parameter cache; a null, non-numeric, zero or negative value leaves
        // the limit at 5000, so "200" gives 200 while "0" or "abc" keeps 5000.
        Object importMaxErrCount = systemParamService.loadPublicParameterFromCache("import_max_errcount");
        if (importMaxErrCount != null && StringUtils.isNumeric(importMaxErrCount.toString()) && Integer.parseInt(importMaxErrCount.toString()) > 0) {
            this.LIMIT_FOR_ERROR_MESSAGE = Integer.parseInt(importMaxErrCount.toString());
        }

        // The single URL passed in gets both a logger that carries the error limit and a queue;
        // getLogger and getDataQueue return null for any URL not registered here.
        ImportLogger importLogger = new ImportLogger(url);
        importLogger.setLimitForErrorMessage(this.LIMIT_FOR_ERROR_MESSAGE);
        this.importLoggers.put(url, importLogger);
        this.dataQueues.put(url, new LinkedBlockingQueue<>(3000));
    }

    @ScriptDeprecated
    public ImportContext(IFormView view, Object logId, String appid, String checkRightAppId, String listName, String billFormId, String opSaveKey, String url) {
        this(view, logId, appid, listName, billFormId, opSaveKey, url);
        this.checkRightAppId = checkRightAppId;
    }

    @ScriptDeprecated
    public ImportContext(IFormView view, Object logId, String appid, String checkRightAppId, String listName, String billFormId, String opSaveKey, String url, String formShowParameterAppId, Boolean fromTask, String taskId, CountDownLatch countDownLatch, ImportProgress importProgress, String imgZipUrl, ImportMonitor importMonitor) {
        // importMonitor is replaced by the argument, so the ImportMonitor created in the base
        // constructor is discarded, and passing null leaves the field null.
        this(view, logId, appid, listName, billFormId, opSaveKey, url);
        this.checkRightAppId = checkRightAppId;
        this.taskId = taskId;
        this.countDownLatch = countDownLatch;
        this.importProgress = importProgress;
        this.formShowParameterAppId = formShowParameterAppId;
        this.isFromTask = fromTask;
        this.imgZipUrl = imgZipUrl;
        this.importMonitor = importMonitor;
    }

    @ScriptDeprecated
    public ImportContext(IFormView view, Object logId, String appid, String checkRightAppId, String listName, String billFormId, String opSaveKey, String url, String formShowParameterAppId, Boolean fromTask, String taskId, CountDownLatch countDownLatch, ImportProgress importProgress, String imgZipUrl, ImportMonitor importMonitor, Boolean readOriginalNum) {
        this(view, logId, appid, checkRightAppId, listName, billFormId, opSaveKey, url, formShowParameterAppId, fromTask, taskId, countDownLatch, importProgress, imgZipUrl, importMonitor);
        this.readOriginalNum = readOriginalNum;
        // Only values of at least 100000 are accepted: "150000" raises the limit, while "50000" or
        // a blank value keeps 200000.
        String importMemoryKeepMaxRows = SystemParamsUtils.getCustomParam("IMPORT_MEMORY_KEEP_MAX_ROWS");
        if (StringUtils.isNumeric(importMemoryKeepMaxRows) && Integer.parseInt(importMemoryKeepMaxRows) >= 100000) {
            this.importMemoryKeepMaxRows = Integer.parseInt(importMemoryKeepMaxRows);
        }

    }

    @ScriptDeprecated
    public String getTaskId() {
        return this.taskId;
    }

    @ScriptDeprecated
    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getBillFormId() {
        return this.billFormId;
    }

    /**
     * Returns the key-set view of importLoggers in registration order; it follows the map rather
     * than being a snapshot.
     */
    public Set<String> getAllUrls() {
        return this.importLoggers.keySet();
    }

    public ImportLogger getLogger(String url) {
        return this.importLoggers.get(url);
    }

    @ScriptDeprecated
    public void addBillData(String url, ImportBillData importBillData) {
        // The URL must be registered, otherwise getDataQueue returns null. LinkedBlockingQueue.add
        // does not wait: once 3000 bills are queued it throws IllegalStateException, so the
        // consumer must keep draining the queue.
        this.getDataQueue(url).add(importBillData);
    }

    @ScriptDeprecated
    public boolean isResolveComplete(String key) {
        return this.completeUrls.contains(key);
    }

    @ScriptDeprecated
    public void setResolveComplete(String url) {
        // Unknown URLs are ignored, so isResolveComplete stays false for a URL that has no logger.
        if (this.importLoggers.containsKey(url)) {
            this.completeUrls.add(url);
        }

    }

    @ScriptDeprecated
    public CountDownLatch getCountDownLatch() {
        return this.countDownLatch;
    }

    @ScriptDeprecated
    public void setCountDownLatch(CountDownLatch countDownLatch) {
        this.countDownLatch = countDownLatch;
    }

    @ScriptDeprecated
    public LinkedBlockingQueue<ImportBillData> getDataQueue(String url) {
        return this.dataQueues.get(url);
    }

    public ImportContext addOption(String key, Object val) {
        // Returns this so that several options can be set in one chained expression.
        this.option.put(key, val);
        return this;
    }

    public Map<String, Object> getOption() {
        // Hands back the result of clone() instead of the field, so new options should be added
        // through addOption.
        return this.option.clone();
    }

    @ScriptDeprecated
    public void feedbackProgress(int progress, ImportLogger logger, String errMsg) {
        // Reads the progress JSON stored for this view, updates it and writes it back, so keys
        // this call does not set keep their values from earlier calls.
        IPageCache cache = this.view.getService(IPageCache.class);
        String cachedLogStr = cache.get(IMPORTCACHEKEY);
        JSONObject map = StringUtils.isNotBlank(cachedLogStr) ? JSON.parseObject(cachedLogStr) : new JSONObject();
        // Progress only moves forward: with 40 cached, a call with 30 keeps 40, while a call with
        // 60 stores 60.
        if (progress > map.getIntValue(PROGRESS)) {
            map.put(PROGRESS, progress);
        }

        if (logger != null) {
            // Header rows are left out of the counts: four in the new template format, three
            // otherwise. With the new format, a rowIndex of 4 gives curRowNum 4 + 1 - 4 = 1, and a
            // lastRowIndex of 103 gives totalRowNum 99.
            int headRowCount = this.isNewFormatType ? 4 : 3;
            map.put("curRowNum", logger.getRowIndex() + 1 - headRowCount);
            map.put("totalRowNum", logger.getLastRowIndex() - headRowCount);
            map.put("total", logger.getTotal());
            map.put("succeed", logger.getDelRows().size());
            map.put("failed", logger.getFailed());
            map.put("totalRow", logger.getTotalRow());
        }

        // A non-blank error message is stored under err and completes the progress tracker when
        // one exists, even if progress is below 100.
        if (StringUtils.isNotBlank(errMsg)) {
            map.put("err", errMsg);
            if (this.getImportProgress() != null) {
                this.getImportProgress().complete();
            }
        }

        // The merged map is serialized again and replaces the earlier string under the same cache
        // key.
        cachedLogStr = JSON.toJSONString(map);
        cache.put(IMPORTCACHEKEY, cachedLogStr);
        cache.saveChanges();
        // Task runs also push the same map to ImportProgress and complete it once progress reaches
        // 100 or more; for those runs importProgress must have been set.
        if (this.isFromTask) {
            this.getImportProgress().feedbackProgress(map);
            if (progress >= 100) {
                this.getImportProgress().complete();
            }
        }

    }

    /**
     * Variant for callers that track only counts: total 100 with fail 7 stores succeed 93. Unlike
     * the logger variant, it never completes the ImportProgress, even at 100.
     */
    @ScriptDeprecated
    public void feedbackProgress(int progress, int total, int fail) {
        IPageCache cache = this.view.getService(IPageCache.class);
        String cachedLogStr = cache.get(IMPORTCACHEKEY);
        JSONObject map = StringUtils.isNotBlank(cachedLogStr) ? JSON.parseObject(cachedLogStr) : new JSONObject();
        if (progress > map.getIntValue(PROGRESS)) {
            map.put(PROGRESS, progress);
        }

        map.put("total", total);
        map.put("succeed", total - fail);
        map.put("failed", fail);
        cachedLogStr = JSON.toJSONString(map);
        cache.put(IMPORTCACHEKEY, cachedLogStr);
        cache.saveChanges();
        // Task runs forward the map here without completing the tracker.
        if (this.isFromTask) {
            this.getImportProgress().feedbackProgress(map);
        }

    }

    @ScriptDeprecated
    public Object getUrlLoggers() {
        return this.importLoggers;
    }

    @ScriptDeprecated
    public Object getLogId() {
        return this.logId;
    }

    @ScriptDeprecated
    public String getOpSaveKey() {
        return this.opSaveKey;
    }

    @ScriptDeprecated
    public String getAppId() {
        return this.appid;
    }

    @ScriptDeprecated
    public String getListName() {
        return this.listName;
    }

    @ScriptDeprecated
    public String getCheckRightAppId() {
        return this.checkRightAppId;
    }

    @ScriptDeprecated
    public void setCheckRightAppId(String checkRightAppId) {
        this.checkRightAppId = checkRightAppId;
    }

    @ScriptDeprecated
    public boolean isNewFormat() {
        return this.isNewFormatType;
    }

    @ScriptDeprecated
    public void setNewFormat(boolean newFormat) {
        this.isNewFormatType = newFormat;
    }

    @ScriptDeprecated
    public boolean isBatchByEntry() {
        return this.batchByEntry;
    }

    @ScriptDeprecated
    public void setBatchByEntry(boolean batchByEntry) {
        this.batchByEntry = batchByEntry;
    }

    @ScriptDeprecated
    public int getBatchEntryRowSize() {
        return this.batchEntryRowSize;
    }

    @ScriptDeprecated
    public void setBatchEntryRowSize(int batchEntryRowSize) {
        this.batchEntryRowSize = batchEntryRowSize;
    }

    @ScriptDeprecated
    public String getFormShowParameterAppId() {
        return this.formShowParameterAppId;
    }

    @ScriptDeprecated
    public void setFormShowParameterAppId(String formShowParameterAppId) {
        this.formShowParameterAppId = formShowParameterAppId;
    }

    @ScriptDeprecated
    public ImportProgress getImportProgress() {
        return this.importProgress;
    }

    @ScriptDeprecated
    public void setImportProgress(ImportProgress importProgress) {
        this.importProgress = importProgress;
    }

    @ScriptDeprecated
    public Boolean isFromTask() {
        return this.isFromTask;
    }

    @ScriptDeprecated
    public void setFromTask(Boolean fromTask) {
        this.isFromTask = fromTask;
    }

    @ScriptDeprecated
    public Map<String, String> getImgDataWithServerUrl() {
        return this.imgDataWithServerUrl;
    }

    @ScriptDeprecated
    public Map<PictureCheckBase, String> getImgInfoWithServerUrl() {
        return this.imgInfoWithServerUrl;
    }

    @ScriptDeprecated
    public String getImgZipUrl() {
        return this.imgZipUrl;
    }

    @ScriptDeprecated
    public void setImgZipUrl(String imgZipUrl) {
        this.imgZipUrl = imgZipUrl;
    }

    /**
     * Always reports false, whatever the picture maps or imgZipUrl hold.
     */
    @ScriptDeprecated
    public boolean hasPicProp() {
        return false;
    }

    @ScriptDeprecated
    public ImportMonitor getImportMonitor() {
        return this.importMonitor;
    }

    @ScriptDeprecated
    public void setImportMonitor(ImportMonitor importMonitor) {
        this.importMonitor = importMonitor;
    }

    @ScriptDeprecated
    public Boolean getReadOriginalNum() {
        return this.readOriginalNum;
    }

    @ScriptDeprecated
    public String getAttZipUrl() {
        return this.attZipUrl;
    }

    @ScriptDeprecated
    public void setAttZipUrl(String attZipUrl) {
        this.attZipUrl = attZipUrl;
    }

    /**
     * Returns the shared counter itself, so threads update it through its atomic methods; there is
     * no setter.
     */
    public AtomicLong getTotalSize() {
        return this.totalSize;
    }

    /**
     * Fixed at construction: 200000 unless the sixteen-argument constructor accepted a larger
     * custom value.
     */
    public int getImportMemoryKeepMaxRows() {
        return this.importMemoryKeepMaxRows;
    }
}
