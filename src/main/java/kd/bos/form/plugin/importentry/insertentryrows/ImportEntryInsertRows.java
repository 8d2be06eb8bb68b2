/*
 * Takes the entry rows that a producer puts on the context's shared queue and adds them, in
 * batches, to the entry collections of the top form's live data entity. A loop gathers a batch and
 * groups it by entry name. It pre-checks field values, fires the before-import event and converts
 * the JSON with OperateDataConverter into a new web-API view's model. It then deletes the rows
 * that failed conversion and copies the remaining rows into the real entity. Row ranges and
 * converter errors build up across batches in per-entry maps. When the producer reports completion
 * and nothing is pending, the errors are flushed into the per-entry loggers, a failed-data file is
 * built if any errors exist, totals are summed and persisted, and the top view is sent its
 * actions.
 */
package kd.bos.form.plugin.importentry.insertentryrows;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.ImportLogHelper;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ORMUtil;
import kd.bos.entity.datamodel.events.BeforeImportEntryEventArgs;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.operate.imptapi.EntyRowMatchStyle;
import kd.bos.form.operate.imptapi.OperateDataConverter;
import kd.bos.form.plugin.importentry.model.ImportEntryTypeEnum;
import kd.bos.form.plugin.importentry.resolving.ImportEntryContext;
import kd.bos.form.plugin.importentry.resolving.ImportEntryData;
import kd.bos.form.plugin.importentry.resolving.ImportEntryEntityMapping;
import kd.bos.form.plugin.importentry.strategy.ImportEntryThread;
import kd.bos.form.plugin.impt.ImportHelper;
import kd.bos.government.observe.ObserveRecord;
import kd.bos.government.observe.ObserveReporter;
import kd.bos.impt.ExcelReader;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.sysparam.SystemParamService;
import kd.bos.service.ServiceFactory;
import kd.bos.service.attachment.extend.importdata.FileImportExtensionFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.svc.util.FileHandlerUtil;
import kd.bos.svc.util.PermissionParam;
import kd.bos.utils.ImportCreateViewUtil;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.compress.utils.Lists;

/**
 * Worker of type insertEntryRows bound to one ImportEntryContext; its maps and flags hold state
 * for a single import run, so an instance serves one run only.
 */
public class ImportEntryInsertRows extends ImportEntryThread {
    private static final Log LOG = LogFactory.getLog(ImportEntryInsertRows.class);
    /**
     * Form of the import log record that call updates in its finally block when import files are
     * cleared.
     */
    public static final String FORM_ID = "bos_importlog";
    public static final String IS_DELETED = "isdeleted";
    private final ImportEntryContext ctx;
    /**
     * A batch is processed once this many items are gathered, or earlier once the producer reports
     * completion; each drainTo also takes at most this many.
     */
    public static final int DEFAULT_BATCH_IMPORT_SIZE = 10000;
    /**
     * Shared with the producer through ctx; items that are null or empty are dropped when polled.
     */
    private final LinkedBlockingQueue<ImportEntryData> dataQueue;
    private IFormView topView;
    /**
     * Per entry name, the [start, end] source row range of every converted item; dealResult
     * removes the ranges that hold an error row, and what remains is handed to the logger as
     * delRows.
     */
    private final Map<String, List<int[]>> entryRowStartAndEnd = new HashMap<>();
    /**
     * Converter errors per entry, keyed by source row and gathered across batches; they are
     * written to the entry loggers only when the whole import finishes.
     */
    private final Map<String, Map<Integer, List<String>>> entryLoggerMaps = new HashMap<>();
    /**
     * Per entry, the row ranges of the items left after checkValues in every batch so far;
     * countFailed scans all of them against the current batch's errors.
     */
    private final Map<String, List<int[]>> rowRangeMap = new HashMap<>();

    /**
     * Access-ordered LinkedHashMap (third argument true) used as an LRU cache from admin-division
     * full name to id; once the size exceeds 1000, the least recently accessed entry is evicted.
     */
    private final Map<String, Object> cachedAdminDivision = new LinkedHashMap<String, Object>(100, 0.75f, true) {
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Object> pEldest) {
            return size() > 1000;
        }

        // Calls get first so that a containsKey lookup also counts as an access and moves the
        // entry to the recent end of the access order.
        @Override
        public boolean containsKey(Object key) {
            get(key);
            return super.containsKey(key);
        }
    };

    /**
     * Key in each sub-entry row's JSON that holds its source row number, used as the log index
     * when that row is checked.
     */
    private static final String ROWNUM = "rowNum";
    /**
     * Passed to ImportCreateViewUtil.getBlankDataEntity when each batch's new data is created.
     */
    private DynamicObject blankDataEntity;
    /**
     * Per-item result of the checks: checkValues resets it before each item, and any check that
     * logs an error clears it; because it is instance state, items must be checked one at a time.
     */
    private boolean isValid = true;
    /**
     * Lower-case texts accepted as true for boolean columns; any other text, after lower-casing,
     * becomes false.
     */
    private static final Set<String> TRUE = new HashSet<>(Arrays.asList(
            ResManager.loadKDString("是", "ImportHelper_0", "bos-import"),
            ResManager.loadKDString("真", "ImportHelper_1", "bos-import"),
            ResManager.loadKDString("勾选", "ImportHelper_2", "bos-import"),
            ResManager.loadKDString("对", "ImportHelper_3", "bos-import"), "true", "yes", "ok"));

    public ImportEntryInsertRows(ImportEntryContext ctx) {
        // The type passed here must equal the one call tests, or call returns at once without
        // importing.
        super("insertEntryRows");
        this.ctx = ctx;
        this.dataQueue = ctx.getDataQueue();
    }

    /**
     * Runs on a worker thread, so the request context is copied in first; insertRows relies on
     * RequestContext.get for the language. Any failure is logged and rethrown as KDBizException.
     */
    @Override
    public Object call() {
        try {
            String type = this.getType();
            if (!"insertEntryRows".equals(type)) {
                return null;
            }
            if (ctx.getRequestContext() != null) {
                RequestContext.copyAndSet(ctx.getRequestContext());
            }
            String topPageId = ctx.getTopPageId();
            // The top view must be resolved before insertRows, which reads its model and data
            // entity.
            topView = ctx.getView().getView(topPageId);
            insertRows();
        } catch (Exception e) {
            LOG.error(e);
            throw new KDBizException(e.getMessage());
        } finally {
            // The finally block runs on success and on failure alike: when the platform parameter
            // asks for it, the uploaded file is physically deleted and the log record is flagged;
            // updateModifyDate set to false keeps its modify date unchanged.
            if (PermissionParam.isClearImpExpFiles()) {
                FileHandlerUtil.tryPhyDelFile(ctx.getFileUrl());
                DynamicObject logObj = BusinessDataServiceHelper.loadSingle(ctx.getImportEntryLogPk(), FORM_ID);
                logObj.set(IS_DELETED, "2");
                OperateOption option = OperateOption.create();
                option.setVariableValue("updateModifyDate", "false");
                SaveServiceHelper.update(logObj, option);
            }
        }
        return null;
    }

    private void insertRows() {
        try {
            // Holds the current batch across several polls and is cleared only after the batch is
            // processed, so small arrivals build up until the threshold is reached or the producer
            // completes.
            List<ImportEntryData> importEntryDataList = Lists.newArrayList();
            IDataModel dataModelReal = topView.getModel();
            // Live entity of the top view; converted rows are appended to its entry collections,
            // and its header values seed each batch's new model.
            DynamicObject dataEntityReal = dataModelReal.getDataEntity(true);
            while (true) {
                // Exit test: the queue is empty, no batch is pending, and completed is not
                // explicitly FALSE, so null counts as finished here; the batching step further
                // down releases a partial batch only on TRUE.
                if (!Boolean.FALSE.equals(ctx.getCompleted()) && dataQueue.isEmpty() && importEntryDataList.isEmpty()) {
                    // For Chinese locales, full-width separators and a full-width end mark are
                    // used when joining messages.
                    boolean isCn = RequestContext.get().getLang() == Lang.zh_CN
                            || RequestContext.get().getLang() == Lang.zh_TW;
                    // Each row's tips lose one trailing CJK punctuation mark, are joined, and then
                    // get a single end mark. Example in zh_CN: ["A。", "B"] becomes "A", "B", then
                    // "A；B", then "A；B。".
                    entryLoggerMaps.forEach((entryName, errMap) -> {
                        for (Map.Entry<Integer, List<String>> errMapEntry : errMap.entrySet()) {
                            List<String> tips = rebuildErrorLogWithoutSymbol(errMapEntry.getValue());
                            String msg = StringUtils.join(tips.toArray(), isCn ? "；" : ";");
                            String point = isCn ? "。" : ".";
                            if (StringUtils.isNotBlank(msg) && !msg.endsWith(point)) {
                                msg = msg + point;
                            }
                            ctx.getImportLoggerMap().get(entryName).log(errMapEntry.getKey(), msg);
                        }
                    });
                    // An entry logger with any cached log, whether from the pre-checks or the
                    // converter, triggers output of the failed-data file.
                    boolean isHasErrorMsg = false;
                    for (Map.Entry<String, ImportLogger> importLog : ctx.getImportLoggerMap().entrySet()) {
                        Map<Integer, List<ImportLogger.ImportLog>> logCache = importLog.getValue().getLogCache();
                        if (!logCache.isEmpty()) {
                            isHasErrorMsg = true;
                            break;
                        }
                    }
                    if (isHasErrorMsg) {
                        outputFailedData(ctx.getFileUrl(), ctx.getImportLoggerMap(), ctx.getEntryNameBindSheetNames(),
                                ctx.getImportLogger());
                    }
                    ctx.feedbackProgress("", 0, true);
                    IPageCache pageCache = topView.getPageCache();
                    // The overall logger is stored as JSON in the top view's page cache under this
                    // key.
                    pageCache.put("Cached_Import_Entry_Logger_DATA", JSON.toJSONString(ctx.getImportLogger()));
                    // Entry totals and failures are summed across all entry loggers; reduce
                    // starting at 0 gives 0 when there are none.
                    int total = ctx.getImportLoggerMap().values().stream().map(ImportLogger::getTotal)
                            .collect(Collectors.toList())
                            .stream().reduce(0, (sum, value) -> sum + value);
                    int failed = ctx.getImportLoggerMap().values().stream().map(ImportLogger::getFailed)
                            .collect(Collectors.toList())
                            .stream().reduce(0, (sum, value) -> sum + value);
                    ctx.getImportLogger().setTotal(total);
                    ctx.getImportLogger().setFailed(failed);
                    Map<String, Object> retData = new HashMap<>();
                    retData.put("complete", Boolean.TRUE);
                    retData.put("info", ctx.getImportLoggerMap());
                    // Every entry logger gets the same source file and the error file set on the
                    // overall logger, which outputFailedData may have filled in.
                    for (ImportLogger value : ctx.getImportLoggerMap().values()) {
                        value.setSrcFile(ctx.getFileUrl());
                        value.setErrFile(ctx.getImportLogger().getErrFile());
                    }
                    // Persists the completion payload and the counts to the import log record.
                    ImportLogHelper.logAll(ctx.getImportEntryLogPk(), JSON.toJSONString(retData), total, failed);
                    // Empty rows are cleared from the top model before its changes are sent; the
                    // send goes through a newly created view that is given the top view.
                    topView.getModel().clearNoDataRow();
                    getView().sendFormAction(topView);
                    break;
                }
                // Waits at most 3 seconds, so while the producer is idle the exit test is checked
                // again at least that often.
                ImportEntryData entryData = dataQueue.poll(3, TimeUnit.SECONDS);
                if (entryData != null && !entryData.isEmpty()) {
                    importEntryDataList.add(entryData);
                }
                // Takes up to the threshold more items without waiting, so one batch can hold one
                // item over it. Example: 1 polled plus 10000 drained gives 10001.
                dataQueue.drainTo(importEntryDataList, DEFAULT_BATCH_IMPORT_SIZE);
                // A partial batch waits for more data unless the producer has set completed to
                // TRUE.
                if (importEntryDataList.size() < DEFAULT_BATCH_IMPORT_SIZE
                        && !Boolean.TRUE.equals(ctx.getCompleted())) {
                    continue;
                }
                // Each batch works in a new view for the bill form; conversion fills that view's
                // model, not the top model.
                IFormView view = getView();
                // Marks the model as importing entries; insertWithEntryName removes both variables
                // when it finishes.
                view.getModel().putContextVariable("IGNORE_RELOADDATAMODEL", Boolean.TRUE);
                view.getModel().putContextVariable("IS_IMPORTENTRY", Boolean.TRUE);
                // With plugins on, createNewData runs between beginInit and endInit, and rows are
                // inserted after init ends. Without them, web-API flags are set,
                // fireAfterCreateNewData is false, and endInit waits until insertion is done.
                if (ctx.isFirePlugin()) {
                    view.getModel().beginInit();
                    view.getModel().createNewData(
                            ImportCreateViewUtil.getBlankDataEntity(view.getModel(), blankDataEntity, true));
                    view.getModel().endInit();
                    IDataModel dataModel = view.getModel();
                    // The grouped map is built fresh for each batch, and insertWithEntryName
                    // clears it afterwards.
                    insertWithEntryName(importEntryDataList.stream()
                            .collect(Collectors.groupingBy(ImportEntryData::getEntryName)), dataModel,
                            dataEntityReal, dataModelReal);

                } else {
                    view.getModel().beginInit();
                    view.getModel().putContextVariable("MODEL_INIT_BY_WEBAPI", true);
                    view.getModel().putContextVariable("fireAfterCreateNewData", false);
                    view.getModel().createNewData(
                            ImportCreateViewUtil.getBlankDataEntity(view.getModel(), blankDataEntity, true));
                    IDataModel dataModel = view.getModel();
                    insertWithEntryName(importEntryDataList.stream()
                            .collect(Collectors.groupingBy(ImportEntryData::getEntryName)), dataModel,
                            dataEntityReal, dataModelReal);
                    view.getModel().endInit();
                }
                // Clearing the batch lets the exit test pass once the queue is also empty and the
                // producer is done.
                importEntryDataList.clear();
            }
        } catch (InterruptedException e) {
            LOG.error(e);
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            LOG.error(e);
            String importErrMsg = e instanceof KDBizException ? e.getMessage()
                    : ResManager.loadKDString("转换异常，请查日志分析", "ImportProgressPlugin_2", "bos-import");
            ctx.getImportLogger().log(0, importErrMsg);
            ctx.feedbackProgress("", 0, true);
        }
    }

    /**
     * Each call builds and initializes a separate web-API view of the bill form; nothing is reused
     * between calls.
     */
    private IFormView getView() {
        FormShowParameter parameter = ImportCreateViewUtil.createShowParameter(ctx.getBillFormId());
        IFormView formView = parameter.createViewForWebApi();
        formView.initialize(parameter);
        formView.getModel().putContextVariable("MODEL_INIT_BY_WEBAPI", Boolean.TRUE);
        return formView;
    }

    /**
     * After one entry's conversion, this drops every source range that holds an error row and
     * deletes the matching rows from the new model so that addDataToModel does not copy them. It
     * also adds to the failed count and reports progress up to the last item's end index.
     */
    private void dealResult(Map.Entry<String, List<ImportEntryData>> entryListEntry, IDataModel dataModel,
            OperateDataConverter dataConverter) {
        if (entryListEntry.getValue().isEmpty()) {
            return;
        }
        String entryName = entryListEntry.getKey();
        Map<Integer, List<String>> contextErrorInfo = dataConverter.getContextErrorInfo();
        BidiMap<Integer, Integer> entryRowMappingExcelRows = dataConverter.getEntryRowMappingExcelRows();
        Set<int[]> errEntrys = new HashSet<>();
        // A range [s, e] fails when some error row r has s <= r <= e. Example: ranges [5,7] and
        // [8,8] with error row 6 drop [5,7] and keep [8,8].
        for (Integer integer : contextErrorInfo.keySet()) {
            Set<int[]> collect = entryRowStartAndEnd.get(entryName).stream()
                    .filter(arr -> arr[0] <= integer && integer <= arr[1])
                    .collect(Collectors.toSet());
            errEntrys.addAll(collect);
        }
        // removeAll compares int arrays by identity; this works because errEntrys holds the same
        // array objects taken from this list.
        entryRowStartAndEnd.get(entryName).removeAll(errEntrys);
        List<int[]> rightEntrys = entryRowStartAndEnd.get(entryName);
        ctx.getImportLoggerMap().get(entryName).setDelRows(rightEntrys);
        int endIndex = entryListEntry.getValue().get(entryListEntry.getValue().size() - 1).getEndIndex();
        // Each failed range's start row is mapped back to its model row through the inverse
        // BidiMap lookup; start rows with no mapping are skipped. Example: if model row 0 maps to
        // source row 5, range [5,7] deletes row 0.
        Set<Integer> needDelEntryRowsSet = errEntrys.stream()
                .map(errRowStartAndEndArr -> errRowStartAndEndArr[0])
                .collect(Collectors.toSet())
                .stream()
                .filter(entryRowMappingExcelRows::containsValue)
                .map(entryRowMappingExcelRows::getKey).collect(Collectors.toSet());
        Integer[] errRows = new Integer[needDelEntryRowsSet.size()];
        needDelEntryRowsSet.toArray(errRows);
        int[] needDelEntryRows = Arrays.stream(errRows)
                .mapToInt(Integer::intValue)
                .toArray();

        dataModel.deleteEntryRows(entryName, needDelEntryRows);
        // Adds to the existing count, which may already include items removed by the pre-checks.
        int failed = countFailed(entryName, contextErrorInfo);
        ctx.getImportLoggerMap().get(entryName)
                .setFailed(ctx.getImportLoggerMap().get(entryName).getFailed() + failed);
        ctx.feedbackProgress(entryName, endIndex, false);
    }

    /**
     * 统计失败数据
     * @param entryName entry name
     * @param errorRecordMap error record
     * @return failed row range count
     */
    private int countFailed(String entryName, Map<Integer, List<String>> errorRecordMap) {
        if (this.rowRangeMap.isEmpty()) {
            return 0;
        }
        // 无错误
        if (errorRecordMap == null || errorRecordMap.isEmpty()) {
            return 0;
        }
        List<int[]> rowRanges = rowRangeMap.get(entryName);
        if (rowRanges == null) {
            return 0;
        }

        int failedCount = 0;

        // Each range counts once if any of its rows has an error. Example: ranges [2,4] and [5,5]
        // with errors at rows 3 and 9 give 1.
        for (int[] rowRange : rowRanges) {
            if (rowRange == null || rowRange.length < 2) {
                continue;
            }
            // 检查该范围内是否有错误
            int startRow = rowRange[0];
            int endRow = rowRange[1];
            boolean hasError = false;
            for (int row = startRow; row <= endRow; row++) {
                if (errorRecordMap.containsKey(row)) {
                    hasError = true;
                    break;
                }
            }
            if (hasError) {
                failedCount++;
            }
        }
        return failedCount;
    }

    /**
     * Processes one batch for all its entries: pre-checks and the before-import event, then
     * copying header and entry data into the new model, converting, pruning failures, and copying
     * the results into the real entity.
     */
    private void insertWithEntryName(Map<String, List<ImportEntryData>> importEntryDataWithEntry, IDataModel dataModel,
            DynamicObject dataEntityReal, IDataModel dataModelReal) {
        IFormView view = ctx.getView().getView(ctx.getTopPageId());
        // The event proxy comes from the top view's model, so listeners on the top form see the
        // batch.
        ModelEventProxy eventProxy = view.getModel().getService(ModelEventProxy.class);
        Map<String, List<Object>> entryDataMap = new HashMap<>();
        Map<String, ImportLogger> importLoggerMap = ctx.getImportLoggerMap();
        // Gives the event each entry's logger, wrapped in a singleton list and keyed by entry
        // name.
        for (Map.Entry<String, ImportLogger> entryLogger : importLoggerMap.entrySet()) {
            entryDataMap.putIfAbsent(entryLogger.getKey(), Collections.singletonList(entryLogger.getValue()));
        }

        Set<Map.Entry<String, List<ImportEntryData>>> entrySet = importEntryDataWithEntry.entrySet();
        long entryDataCount = entrySet.stream().mapToLong(entry -> entry.getValue().size()).sum();
        // The checkFirstly parameter on the top view sets the order. When true, the checks and
        // removal of invalid items run before the event, so listeners see only checked, normalized
        // values. Otherwise the event runs first and the checks see any changes listeners made.
        boolean checkFirstly = Boolean.parseBoolean((String) view.getFormShowParameter().getCustomParam("checkFirstly"));
        String entryNames = entrySet.stream().map(Map.Entry::getKey).collect(Collectors.joining(","));
        Map<String, String> entryLabels = new HashMap<>();
        entryLabels.put("bizOpNumber", "bos_import_entry_before");
        entryLabels.put("entryName", entryNames);
        if (checkFirstly) {
            for (Map.Entry<String, List<ImportEntryData>> entryImportEntryDatas : entrySet) {
                // The total is raised before checkValues removes any items; removed items are
                // counted as failed instead.
                ctx.getImportLoggerMap().get(entryImportEntryDatas.getKey())
                        .setTotal(ctx.getImportLoggerMap().get(entryImportEntryDatas.getKey()).getTotal()
                                + entryImportEntryDatas.getValue().size());
                checkValues(entryImportEntryDatas);
                for (ImportEntryData entryData : entryImportEntryDatas.getValue()) {
                    this.rowRangeMap.computeIfAbsent(entryImportEntryDatas.getKey(), key -> new ArrayList<>())
                            .add(new int[]{entryData.getStartIndex(), entryData.getEndIndex()});
                }
            }
            // Try-with-resources closes the observe record even if the event throws; the data
            // count and the 5000 ms threshold are set only after the event returns.
            try (ObserveRecord record = ObserveReporter.startRecord("bos", entryNames, "bos_import_entry_before", new Date(), entryLabels)) {
                eventProxy.fireBeforeImportEntry(new BeforeImportEntryEventArgs(importEntryDataWithEntry, entryDataMap));
                record.setDataCount(entryDataCount);
                record.setCostThreshold(5000L);
            }
        } else {
            try (ObserveRecord record = ObserveReporter.startRecord("bos", entryNames, "bos_import_entry_before", new Date(), entryLabels)) {
                eventProxy.fireBeforeImportEntry(new BeforeImportEntryEventArgs(importEntryDataWithEntry, entryDataMap));
                record.setDataCount(entryDataCount);
                record.setCostThreshold(5000L);
            }
            for (Map.Entry<String, List<ImportEntryData>> entryImportEntryDatas : entrySet) {
                ctx.getImportLoggerMap().get(entryImportEntryDatas.getKey())
                        .setTotal(ctx.getImportLoggerMap().get(entryImportEntryDatas.getKey()).getTotal()
                                + entryImportEntryDatas.getValue().size());
                checkValues(entryImportEntryDatas);
                for (ImportEntryData entryData : entryImportEntryDatas.getValue()) {
                    this.rowRangeMap.computeIfAbsent(entryImportEntryDatas.getKey(), key -> new ArrayList<>())
                            .add(new int[]{entryData.getStartIndex(), entryData.getEndIndex()});
                }
            }
        }

        // Copies the header's simple and complex properties from the real entity so that
        // conversion sees the same header values.
        DataEntityPropertyCollection properties = dataEntityReal.getDataEntityType().getProperties();
        for (IDataEntityProperty property : properties) {
            if (property instanceof ISimpleProperty || property instanceof IComplexProperty) {
                dataModel.getDataEntity().set(property, dataEntityReal.get(property));
            }
            // For import types other than NEW, each entry with a logger gets a new collection
            // parented to the new entity that holds the existing rows, so the converter can match
            // them.
            if (ctx.getImportType() != ImportEntryTypeEnum.NEW && entryDataMap.containsKey(property.getName())) {
                Object entryData = dataEntityReal.get(property);
                if (entryData instanceof DynamicObjectCollection) {
                    DynamicObjectCollection original = (DynamicObjectCollection) entryData;
                    DynamicObjectCollection copy = new DynamicObjectCollection(original.getDynamicObjectType(),
                            dataModel.getDataEntity());
                    copy.addAll(original);
                    dataModel.getDataEntity().set(property, copy);
                } else {
                    dataModel.getDataEntity().set(property, entryData);
                }
            }
        }
        // Reused for each entry and cleared after dealResult; entryRowStartAndEnd keeps the array
        // references that addAll copied into it.
        List<int[]> startEndArr = new ArrayList<>();
        for (Map.Entry<String, List<ImportEntryData>> entryImportEntryDatas : entrySet) {
            JSONObject parseJSON = parseEntryJson(entryImportEntryDatas.getKey(), entryImportEntryDatas.getValue());
            OperateDataConverter operateDataConverter = batchImportEntryData(entryImportEntryDatas.getKey(),
                    parseJSON, dataModel, dataEntityReal);
            Map<Integer, List<String>> entryErrorMap =
                    entryLoggerMaps.computeIfAbsent(entryImportEntryDatas.getKey(), key -> new HashMap<>(16));

            // Later errors for the same source row overwrite earlier ones in the gathered map.
            entryErrorMap.putAll(operateDataConverter.getContextErrorInfo());
            for (ImportEntryData entryData : entryImportEntryDatas.getValue()) {
                startEndArr.add(new int[]{entryData.getStartIndex(), entryData.getEndIndex()});
            }
            // The ranges must be recorded before dealResult, which searches them for error rows.
            entryRowStartAndEnd.computeIfAbsent(entryImportEntryDatas.getKey(), key -> new ArrayList<>())
                    .addAll(startEndArr);
            dealResult(entryImportEntryDatas, dataModel, operateDataConverter);
            startEndArr.clear();
            // Cell updates on the top grid are stopped before rows are appended to the real entry.
            EntryGrid entryGrid = (EntryGrid) topView.getControl(entryImportEntryDatas.getKey());
            if (entryGrid != null) {
                entryGrid.setStopUpdateCell(true);
            }
            addDataToModel(entryImportEntryDatas.getKey(), dataEntityReal, dataModel);
            // Refreshes the top model's entry cache after the real collection has changed.
            dataModelReal.updateEntryCache(dataModelReal.getEntryEntity(entryImportEntryDatas.getKey()));
        }
        dataModel.removeContextVariable("IGNORE_RELOADDATAMODEL");
        dataModel.removeContextVariable("IS_IMPORTENTRY");
        importEntryDataWithEntry.clear();
    }

    /**
     * Appends each row of the new model's entry that the real collection does not already contain,
     * such as rows copied in for non-NEW imports. Nothing is done when the new entry is empty.
     */
    private void addDataToModel(String entryKey, DynamicObject dataEntityReal, IDataModel dataModel) {
        DynamicObjectCollection entityRealEntry = dataEntityReal.getDynamicObjectCollection(entryKey);
        DynamicObjectCollection entryEntity = dataModel.getEntryEntity(entryKey);
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }
        List<DynamicObject> insertRows = new ArrayList<>();
        for (DynamicObject entryRow : entryEntity) {
            if (entityRealEntry.contains(entryRow)) {
                continue;
            }
            insertRows.add(entryRow);
        }
        entityRealEntry.addAll(insertRows);
    }

    /**
     * Reopens the uploaded workbook, decoded by the file import extension, and reads it with
     * ImportEntryFailedSheetHandler, which gets the context, per-entry loggers, sheet bindings and
     * file service.
     */
    private void outputFailedData(String url, Map<String, ImportLogger> importLoggerMap,
            BidiMap<String, String> entryNameBindSheetNames, ImportLogger importLogger) {
        FileService service = FileServiceFactory.getAttachmentFileService();
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        try (InputStream in = FileImportExtensionFactory.getFileImportExtension()
                .decode(url, fileService.getInputStream(url))) {
            new ExcelReader().read(in, new ImportEntryFailedSheetHandler(ctx,
                    importLoggerMap, entryNameBindSheetNames, service));
        } catch (Throwable e) {
            LOG.error(e);
            if (SystemParamServiceHelper.isShowStackTrace()) {
                importLogger.log(0, e);
            } else {
                importLogger.log(0, e instanceof KDBizException ? e.getMessage()
                        : ResManager.loadKDString("错误文件生成失败，请查日志分析", "BatchImportPlugin_4", "bos-import"));
            }
        }
    }

    /**
     * A null list becomes empty. Blank tips are kept as they are, and at most one trailing
     * punctuation character is removed from each.
     */
    private List<String> rebuildErrorLogWithoutSymbol(List<String> tips) {
        return Optional.ofNullable(tips).orElseGet(this::getEmptyList)
                .stream().map(x -> {
                    if (StringUtils.isBlank(x)) {
                        return x;
                    }
                    char lastChar = x.charAt(x.length() - 1);
                    if (isChinesePunctuation(lastChar)) {
                        x = x.substring(0, x.length() - 1);
                    }
                    return x;
                }).collect(Collectors.toList());
    }

    private List<String> getEmptyList() {
        return new ArrayList<>(0);
    }

    /**
     * Tests only the Unicode block of the character. For example, "。" falls in CJK Symbols and
     * Punctuation and "；" in Halfwidth and Fullwidth Forms, so both count.
     */
    public boolean isChinesePunctuation(char c) {
        Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
        return ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
                || ub == Character.UnicodeBlock.CJK_COMPATIBILITY_FORMS
                || ub == Character.UnicodeBlock.VERTICAL_FORMS;
    }

    /**
     * Wraps the items' data objects in an array keyed by entry name, the shape the converter
     * reads.
     */
    private JSONObject parseEntryJson(String entryName, List<ImportEntryData> importEntryDataList) {
        JSONObject parseJSON = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        importEntryDataList.forEach(importEntryData -> jsonArray.add(importEntryData.getData()));
        parseJSON.put(entryName, jsonArray);
        return parseJSON;
    }

    /**
     * Sets up a converter against the real entity's rows of this entry, using the import type,
     * importable checks, modify mode and entry-only row matching. It then runs filterBasedatas,
     * cacheBasedataPKIds and convertComplexProperty, in that order, on the new entity from index
     * 0.
     */
    private OperateDataConverter batchImportEntryData(String entryName, JSONObject jsonObject, IDataModel dataModel,
            DynamicObject curEntityData) {
        OperateDataConverter convert = getDataConverter(dataModel, entryName);
        DynamicObjectCollection curEntryData = curEntityData.getDynamicObjectCollection(entryName);
        convert.setCurrentEntryList(curEntryData);
        convert.setImportEntryType(ctx.getImportType());
        convert.setCheckImportable(true);
        convert.setDataConvertOrder(Lists.newArrayList());
        convert.setModify(true);
        convert.setEntyRowMatchStyle(EntyRowMatchStyle.OnlyEntry);
        convert.filterBasedatas(jsonObject, dataModel.getDataEntity(), 0);
        convert.cacheBasedataPKIds();
        convert.convertComplexProperty(jsonObject, dataModel.getDataEntity(), 0);
        return convert;
    }

    private OperateDataConverter getDataConverter(IDataModel model, String entryName) {
        // A new converter bound to the given model is made for every entry in every batch.
        return new OperateDataConverter(model, null, null, null);
    }

    /**
     * Reads importpreinvalid from the cached public parameters. When it is true, each item that
     * fails a check is counted as failed and removed from the list in place; when false, errors
     * are still logged but the items stay.
     */
    private void checkValues(Map.Entry<String, List<ImportEntryData>> entryImportEntryDatas) {
        SystemParamService systemParamService = ServiceFactory
                .getService(SystemParamService.class);
        boolean importPreInvalid = Boolean
                .TRUE.equals(systemParamService.loadPublicParameterFromCache("importpreinvalid"));
        List<ImportEntryData> importEntryDatas = entryImportEntryDatas.getValue();
        ImportLogger importLogger = ctx.getImportLoggerMap().get(entryImportEntryDatas.getKey());
        for (int i = 0; i < importEntryDatas.size(); i++) {
            ImportEntryData importEntryData = importEntryDatas.get(i);
            isValid = true;
            checkValue(importEntryData.getEntryEntityMapping(), importEntryData.getData(), importLogger,
                    cachedAdminDivision, new ReferenceInteger(importEntryData.getStartIndex()), importPreInvalid);
            if (!isValid && importPreInvalid) {
                importLogger.setFailed(importLogger.getFailed() + 1);
                importEntryDatas.remove(i);
                // Stepping i back keeps the next item from being skipped. Example: in [a, b, c]
                // with b invalid, b is removed, i goes back to 0, and c is then checked at index
                // 1.
                i--;
            }
        }
    }

    /**
     * Checks one row against its mapping and normalizes the JSON in place: admin-division names
     * become ids, combo texts become values and boolean texts become Booleans. It then recurses
     * into sub-entry rows.
     */
    private void checkValue(ImportEntryEntityMapping mapping, JSONObject data,
            ImportLogger importLogger,
            Map<String, Object> cachedAdminDivision,
            ReferenceInteger index,
            boolean importPreInvalid) {
        StringBuilder mustInputLogNames = new StringBuilder();
        Object val = null;
        for (Map.Entry<String, ImportEntryEntityMapping.ColInfo> col : mapping.getCols().entrySet()) {
            String fieldKey = col.getKey();
            ImportEntryEntityMapping.ColInfo colInfo = col.getValue();
            String displayName = colInfo.getDisplayName();
            boolean isMustInput = colInfo.isMustInput();
            IDataEntityProperty prop = colInfo.getProperty();
            val = data.get(fieldKey);
            // A missing value is checked for required input only when importPreInvalid is on; it
            // is otherwise skipped.
            if (val == null) {
                if (importPreInvalid) {
                    checkMustInput(isMustInput, mustInputLogNames, displayName);
                }
                continue;
            }

            // 行政区域
            if (prop instanceof AdminDivisionProp) {
                checkAdminDivisionProp(displayName, data, importLogger, cachedAdminDivision, index, fieldKey, val,
                        importPreInvalid);
                continue;
            }

            // 下拉
            if (prop instanceof ComboProp) {
                checkComboProp(data, importLogger, index, fieldKey, prop, val, importPreInvalid);
                continue;
            }

            // 布尔
            if (prop instanceof BooleanProp) {
                // The value is cast to String, so boolean columns must arrive as text. Example:
                // "YES" lower-cases to "yes" and becomes true, while "no" becomes false.
                data.put(fieldKey, TRUE.contains(((String) val).toLowerCase()));
                continue;
            }

            // 核算维度
            if (prop instanceof FlexProp) {
                checkFlexProp(importLogger, index, colInfo, val);
                continue;
            }
        }
        // Logs every missing required field of this row in one message.
        doMustInputLog(importLogger, index, mustInputLogNames);
        for (Map.Entry<String, ImportEntryEntityMapping> subMapping : mapping.getSubEntries().entrySet()) {
            JSONArray rows = data.getJSONArray(subMapping.getKey());
            if (rows == null || rows.isEmpty()) {
                continue;
            }
            int size = rows.size();
            // Sub-rows are logged under their own rowNum, but they share isValid, so an error in a
            // sub-row also invalidates the parent item.
            for (int i = 0; i < size; i++) {
                JSONObject dataObj = rows.getJSONObject(i);
                Integer rowNum = dataObj.getInteger(ROWNUM);
                checkValue(subMapping.getValue(), dataObj, importLogger, cachedAdminDivision,
                        new ReferenceInteger(rowNum), importPreInvalid);
            }
        }
    }

    /**
     * Builds a comma-separated list, leaving a trailing comma that doMustInputLog removes.
     */
    private void checkMustInput(boolean isMustInput, StringBuilder mustInputLogNames, String displayName) {
        if (isMustInput) {
            mustInputLogNames.append(displayName).append(",");
        }
    }

    private void doMustInputLog(ImportLogger importLogger, ReferenceInteger index, StringBuilder mustInputLogNames) {
        // Removes the trailing comma before logging. Example: "A,B," becomes "A,B".
        if (mustInputLogNames.length() != 0) {
            mustInputLogNames = mustInputLogNames.deleteCharAt(mustInputLogNames.length() - 1);
            importLogger.log(index.getValue(),
                    String.format(
                            ResManager.loadKDString("分录行存在必录项未录入：%s。", "ImportHelper_16", "bos-import"),
                            mustInputLogNames));
            isValid = false;
        }
    }

    /**
     * Expects a Map from dimension key to a Map of values; an empty inner map means neither a code
     * nor a name was given, which is logged. Values that are not maps are ignored.
     */
    private void checkFlexProp(ImportLogger importLogger, ReferenceInteger index,
            ImportEntryEntityMapping.ColInfo colInfo, Object val) {
        if (!(val instanceof Map)) {
            return;
        }
        Map<String, Object> flexItem = (Map<String, Object>) val;
        for (Map.Entry<String, Object> entry : flexItem.entrySet()) {
            Object flexValueObj = entry.getValue();
            if (!(flexValueObj instanceof Map)) {
                continue;
            }
            if (!((Map<?, ?>) flexValueObj).isEmpty()) {
                continue;
            }
            // 核算维度
            String msg = colInfo.getDisplayName() + ":\"" + entry.getKey() + "\"";
            msg = String.format(ResManager.loadKDString("%s的编码或名称至少填一项", "ImportHelper_9", "bos-import"), msg);
            importLogger.log(index.getValue(), msg);
            isValid = false;
        }
    }

    private void checkComboProp(JSONObject data, ImportLogger importLogger, ReferenceInteger index, String fieldKey,
            IDataEntityProperty prop, Object val, boolean importPreInvalid) {
        List<ValueMapItem> items = ((ComboProp) prop).getComboItems();
        if (items == null || items.isEmpty()) {
            return;
        }
        // Maps the cell text to combo values through ImportHelper; non-blank text with no match is
        // logged and marks the item invalid.
        Set<String> values = ImportHelper.getComboValues(prop, (String) val, items);
        if (StringUtils.isNotBlank(val) && values.isEmpty()) {
            importLogger.log(index.getValue(), String.format(
                    ResManager.loadKDString("%1$s匹配不到下拉选项：%2$s。", "ImportHelper_8", "bos-import"),
                    prop.getDisplayName(), val));
            isValid = false;
        }
        // The data is rewritten with the matched values joined by commas when the text is blank,
        // when a match exists, or when importPreInvalid is on. Example: an unmatched "x" stays "x"
        // when the flag is off and becomes "" when it is on.
        if (!StringUtils.isNotBlank(val) || !values.isEmpty() || importPreInvalid) {
            data.put(fieldKey, String.join(",", values));
        }
    }

    private void checkAdminDivisionProp(String displayName, JSONObject data,
            ImportLogger importLogger,
            Map<String, Object> cachedAdminDivision,
            ReferenceInteger index,
            String fieldKey,
            Object val,
            boolean importPreInvalid) {
        // Slashes become underscores to form the full-name key used both for the cache and for the
        // ORM lookup.
        String fullName = ((String) val).replace('/', '_');
        Object adminId = cachedAdminDivision.get(fullName);
        if (adminId == null) {
            adminId = ORMUtil.getAdminDivisionByName(fullName);
            cachedAdminDivision.put(fullName, adminId);
        }
        // A found id replaces the name in the data. When nothing matches, an error is logged only
        // if importPreInvalid is on; otherwise the original text is left as it is.
        if (StringUtils.isNotBlank(adminId)) {
            data.put(fieldKey, adminId);
            return;
        }
        else if (importPreInvalid) {
            importLogger.log(index.getValue(),
                    String.format(ResManager.loadKDString(
                            "%1$s填写不正确，系统中无法匹配到%2$s，请修改后重新导入。",
                            "ImportHelper_13", "bos-import"),
                            displayName, val));
            isValid = false;
        }
    }
}
