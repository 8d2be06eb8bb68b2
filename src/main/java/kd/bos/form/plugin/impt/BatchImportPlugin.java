package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.data.ImportLogHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.plugin.IImportDataPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.importentry.insertentryrows.ImportEntryFailedSheetHandler;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.form.impt.SingleBillResult;
import kd.bos.form.impt.process.AbstractImportDataProcess;
import kd.bos.form.impt.process.ImportMetadataContext;
import kd.bos.form.impt.process.ImportResultContext;
import kd.bos.form.impt.process.impl.SaveDataEntityProcess;
import kd.bos.form.operate.imptapi.EntyRowMatchStyle;
import kd.bos.form.operate.imptapi.OperateDataConverter;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.attachment.extend.importdata.FileImportExtensionFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.utils.ImportCreateViewUtil;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.xml.sax.SAXException;

/**
 * 批量导入插件：单据导入引擎<br>
 * One object runs both stages of a bill import, each on a thread of its own: resolveExcel reads
 * the uploaded file with BatchImportSheetHandler, which queues the bills it builds; importData
 * takes the bills off the queue in batches and saves them through save. When the file is done it
 * writes the failed-rows file (the rows not imported behind an error column A, with
 * getFailedFileA3Message in A3), the import log and the final progress, and counts the import's
 * latch down. A subclass named as the import's ImportPlugin changes the save, the failed-rows
 * file's message or the import dialog's defaults.
 */
public class BatchImportPlugin implements IImportDataPlugin, IImportDataPluginSupportKS, Runnable {
    private static final Log log = LogFactory.getLog(BatchImportPlugin.class);
    private static final String BOS_IMPORT = "bos-import";
    public static final String STAGE_RESOLVE_EXCEL = "resolveExcel";
    public static final String STAGE_IMPORT_DATA = "importData";
    private static final String IMPORT_TYPE_NEW = "new";
    private static final String IMPORT_TYPE_OVERRIDE = "override";
    private static final String IMPORT_TYPE_OVERRIDE_AND_NEW = "override_and_new";
    private static final String IMPORTPROP = "importprop";
    /**
     * How long the saver waits for the reader to end once the queue is done.
     */
    private static final long RESOLVE_WAIT_MINUTES = 10;

    protected RequestContext requestContext;
    protected ImportContext ctx;
    /**
     * The stages still to run; each run of this object takes the next one.
     */
    private final Deque<String> stages = new ArrayDeque<>(2);
    private HeartBeat heartBeat = new HeartBeat();
    /**
     * Counted down when the reader ends, so that the saver reports the reader's error.
     */
    private final CountDownLatch resolveDone = new CountDownLatch(1);
    private volatile String resolveError;
    /**
     * The source row ranges of the bills saved so far, handed to the logger as its delRows.
     */
    private final List<int[]> savedRows = new ArrayList<>();

    @Override
    public BatchImportPlugin setContext(RequestContext ctx, ImportContext dataCtx, List<String> primaryField) {
        this.requestContext = ctx;
        this.ctx = dataCtx;
        synchronized (stages) {
            stages.clear();
            stages.addAll(primaryField);
        }
        return this;
    }

    /**
     * 默认导入类型：新增
     */
    @Override
    public String getDefaultImportType() {
        return IMPORT_TYPE_NEW;
    }

    /**
     * No fields of its own to offer for an override.
     */
    @Override
    public List<ComboItem> getOverrideFieldsConfig() {
        return new ArrayList<>();
    }

    /**
     * No key fields of its own: an override matches bills by their number unless the user names
     * the key fields.
     */
    @Override
    public String getDefaultKeyFields() {
        return null;
    }

    @Override
    public List<String> getDefaultLockUIs() {
        return new ArrayList<>();
    }

    void setHeartBeat(HeartBeat heartBeat) {
        this.heartBeat = heartBeat;
    }

    /**
     * Runs the next stage given to setContext.
     */
    @Override
    public void run() {
        String stage;
        synchronized (stages) {
            stage = stages.poll();
        }
        if (stage == null) {
            log.warn("The batch import has no stage left to run.");
            return;
        }
        runStage(stage);
    }

    void runStage(String stage) {
        if (STAGE_RESOLVE_EXCEL.equals(stage)) {
            resolveExcel();
        } else if (STAGE_IMPORT_DATA.equals(stage)) {
            importData();
        } else {
            log.warn("The batch import has no stage " + stage);
        }
    }

    /**
     * 解析Excel：逐行读取文件，按单据组装数据放入保存队列
     */
    protected void resolveExcel() {
        try {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(ctx.getBillFormId());
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            for (String url : ctx.getAllUrls()) {
                try (InputStream in = FileImportExtensionFactory.getFileImportExtension().decode(url, fileService.getInputStream(url))) {
                    new ExcelReader().read(in, new BatchImportSheetHandler(ctx, mainEntityType, url, ctx.getOption(), heartBeat));
                }
            }
        } catch (Throwable e) { // NOSONAR every failure ends the reading and is shown
            logFailure(e);
            resolveError = errorMessage(e, ResManager.loadKDString("解析导入文件失败，请查日志分析。", "BatchImportPlugin_1", BOS_IMPORT));
        } finally {
            for (String url : ctx.getAllUrls()) {
                ctx.setResolveComplete(url);
            }
            resolveDone.countDown();
        }
    }

    /**
     * 导入数据：从队列中分批取出单据并保存，完成后输出错误文件、导入日志和最终进度
     */
    protected void importData() {
        String url = ctx.getAllUrls().iterator().next();
        ImportLogger logger = ctx.getLogger(url);
        LinkedBlockingQueue<ImportBillData> queue = ctx.getDataQueue(url);
        String importError = null;
        try {
            List<ImportBillData> batch = new ArrayList<>();
            while (true) {
                // Read before the queue: the reader queues its last bill before it marks the
                // file resolved, so a resolved file with an empty queue after draining is done.
                boolean resolved = ctx.isResolveComplete(url);
                ImportBillData billData = resolved ? queue.poll() : queue.poll(1, TimeUnit.SECONDS);
                if (billData != null) {
                    batch.add(billData);
                }
                queue.drainTo(batch, Math.max(0, ImportContext.DEFAULT_BATCH_IMPORT_SIZE - batch.size()));
                boolean end = resolved && queue.isEmpty();
                if (batch.size() >= ImportContext.DEFAULT_BATCH_IMPORT_SIZE || (end && !batch.isEmpty())) {
                    importBatch(batch, logger);
                    batch.clear();
                }
                if (end) {
                    break;
                }
                if (billData == null && heartBeat.isTimeOut()) {
                    throw new KDBizException(ResManager.loadKDString("导入文件解析超时，导入中止。", "BatchImportPlugin_2", BOS_IMPORT));
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            importError = ResManager.loadKDString("导入被中断。", "BatchImportPlugin_3", BOS_IMPORT);
        } catch (Throwable e) { // NOSONAR every failure ends the import and is shown
            logFailure(e);
            importError = errorMessage(e, ResManager.loadKDString("保存导入数据失败，请查日志分析。", "BatchImportPlugin_5", BOS_IMPORT));
        } finally {
            finish(url, logger, importError);
        }
    }

    private void importBatch(List<ImportBillData> batch, ImportLogger logger) {
        save(batch, logger);
        int lastRow = 0;
        for (ImportBillData billData : batch) {
            // the rows of the saved bills no longer count toward the rows kept in memory
            ctx.getTotalSize().addAndGet(-(billData.getEndIndex() - billData.getStartIndex()));
            lastRow = Math.max(lastRow, billData.getEndIndex());
        }
        int rowCount = logger.getLastRowIndex();
        int progress = rowCount > 0 ? Math.min(99, (lastRow + 1) * 100 / rowCount) : 0;
        ctx.feedbackProgress(progress, logger, null);
    }

    /**
     * Ends the import, whatever happened: waits for the reader, writes the failed-rows file (when
     * the file was read) and the import log, reports 100 percent with the error of the reader or
     * the saver, and counts the import's latch down.
     */
    private void finish(String url, ImportLogger logger, String importError) {
        String err = importError;
        try {
            if (!resolveDone.await(RESOLVE_WAIT_MINUTES, TimeUnit.MINUTES)) {
                log.warn("The reading of the import file did not end in time.");
            }
            if (resolveError != null) {
                err = resolveError;
            }
            logger.setTotalRow(Math.max(0, logger.getLastRowIndex() - (ctx.isNewFormat() ? 4 : 3)));
            if (err != null) {
                logger.log(0, err);
            } else if (!logger.getLogCache().isEmpty()) {
                outputFailedData(url, logger);
            }
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("complete", Boolean.TRUE);
            Map<String, Object> info = new LinkedHashMap<>();
            info.put(url, logger);
            result.put("info", info);
            ImportLogHelper.logAll(ctx.getLogId(), JSON.toJSONString(result), logger.getTotal(), logger.getFailed());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Throwable e) { // NOSONAR the progress and the latch below must follow
            log.error(e);
            if (err == null) {
                err = errorMessage(e, ResManager.loadKDString("保存导入数据失败，请查日志分析。", "BatchImportPlugin_5", BOS_IMPORT));
            }
        } finally {
            try {
                ctx.feedbackProgress(100, logger, err);
            } catch (Throwable e) { // NOSONAR
                log.error(e);
            } finally {
                if (ctx.getCountDownLatch() != null) {
                    ctx.getCountDownLatch().countDown();
                }
            }
        }
    }

    /**
     * 保存一批单据<br>
     * The bill's plug-ins get initImportData with the data of the batch and may cancel bills. Each
     * other bill is converted into a data entity of the bill form (an override loads the bill that
     * the key fields match and changes it), and the converted bills are saved through the save
     * steps. Every bill counts on the logger: a saved one by its rows, a failed one with its
     * messages at its rows.
     *
     * @return the result of the save, one entry per bill
     */
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        List<ImportBillData> bills = new ArrayList<>(rowdatas.size());
        for (ImportBillData billData : rowdatas) {
            // placeholders of bills that failed while they were read were counted by the reader
            if (billData != null && !billData.isEmpty()) {
                bills.add(billData);
            }
        }
        ImportResultContext resultContext = new ImportResultContext();
        if (bills.isEmpty()) {
            return ApiResult.success(new ArrayList<>(0));
        }
        IFormView view = createBillView();
        IDataModel model = view.getModel();
        ModelEventProxy eventProxy = model.getService(ModelEventProxy.class);
        List<Map<String, Object>> sourceDataList = new ArrayList<>(bills.size());
        for (ImportBillData billData : bills) {
            sourceDataList.add(billData.getData());
        }
        InitImportDataEventArgs initArgs = new InitImportDataEventArgs(this, sourceDataList);
        eventProxy.fireInitImportData(initArgs);

        String importType = getImportType();
        Map<SingleBillResult, ImportBillData> converted = new LinkedHashMap<>();
        for (int i = 0; i < bills.size(); i++) {
            ImportBillData billData = bills.get(i);
            logger.tick();
            List<String> cancelMessages = initArgs.getCancelMessages().get(i);
            if (cancelMessages != null && !cancelMessages.isEmpty()) {
                for (String message : cancelMessages) {
                    logger.log(billData.getStartIndex(), message);
                }
                logger.fail();
                resultContext.getSingleBillResult().add(new SingleBillResult(null, String.join("；", cancelMessages)));
                continue;
            }
            Map<Integer, List<String>> errors = new TreeMap<>();
            DynamicObject billObj = convert(billData, model, eventProxy, importType, errors);
            if (billObj == null || !errors.isEmpty()) {
                List<String> messages = new ArrayList<>();
                for (Map.Entry<Integer, List<String>> error : errors.entrySet()) {
                    for (String message : error.getValue()) {
                        logger.log(error.getKey(), message);
                        messages.add(message);
                    }
                }
                logger.fail();
                resultContext.getSingleBillResult().add(new SingleBillResult(null, String.join("；", messages)));
                continue;
            }
            SingleBillResult billResult = new SingleBillResult(billObj);
            resultContext.getBillObjs().add(billObj);
            resultContext.getSingleBillResult().add(billResult);
            converted.put(billResult, billData);
        }

        ImportMetadataContext metadataContext = new ImportMetadataContext(importType, ctx.getFormShowParameterAppId(),
                StringUtils.isNotBlank(ctx.getOpSaveKey()) ? ctx.getOpSaveKey() : "save", ctx.getOption(), ctx.getImportMonitor());
        List<AbstractImportDataProcess> processes = new ArrayList<>();
        processes.add(new SaveDataEntityProcess());
        AbstractImportDataProcess.execute(processes, view, metadataContext, resultContext);

        for (Map.Entry<SingleBillResult, ImportBillData> entry : converted.entrySet()) {
            SingleBillResult billResult = entry.getKey();
            ImportBillData billData = entry.getValue();
            if (billResult.isSuccess()) {
                savedRows.add(new int[] {billData.getStartIndex(), billData.getEndIndex()});
            } else {
                logger.fail();
                for (String message : failMessages(billResult)) {
                    logger.log(billData.getStartIndex(), message);
                }
            }
        }
        logger.setDelRows(new ArrayList<>(savedRows));
        return resultContext.getApiResult();
    }

    /**
     * The texts of a failed bill's result: the messages of its operation infos, else its message.
     */
    private static List<String> failMessages(SingleBillResult billResult) {
        List<String> messages = new ArrayList<>();
        if (billResult.getData() instanceof List) {
            for (Object info : (List<?>) billResult.getData()) {
                if (info instanceof IOperateInfo && StringUtils.isNotBlank(((IOperateInfo) info).getMessage())) {
                    messages.add(((IOperateInfo) info).getMessage());
                }
            }
        }
        if (messages.isEmpty()) {
            messages.add(StringUtils.isNotBlank(billResult.getMessage()) ? billResult.getMessage()
                    : ResManager.loadKDString("保存失败。", "BatchImportPlugin_6", BOS_IMPORT));
        }
        return messages;
    }

    /**
     * A web-API view of a new bill of the form, with the bill's plug-ins.
     */
    private IFormView createBillView() {
        FormShowParameter parameter = ImportCreateViewUtil.createShowParameter(ctx.getBillFormId());
        IFormView view = parameter.createViewForWebApi();
        view.initialize(parameter);
        view.getModel().putContextVariable("MODEL_INIT_BY_WEBAPI", Boolean.TRUE);
        return view;
    }

    private String getImportType() {
        Object importType = ctx.getOption().get("importtype");
        return StringUtils.isBlank(importType) ? IMPORT_TYPE_NEW : importType.toString();
    }

    /**
     * The bill as a data entity: a new one, or for an override the stored bill that the key fields
     * match, changed by the data. Errors go into errors by source row; null when the bill cannot
     * be converted.
     */
    private DynamicObject convert(ImportBillData billData, IDataModel model, ModelEventProxy eventProxy, String importType,
            Map<Integer, List<String>> errors) {
        JSONObject data = billData.getData();
        DynamicObject stored = null;
        if (IMPORT_TYPE_OVERRIDE.equals(importType) || IMPORT_TYPE_OVERRIDE_AND_NEW.equals(importType)) {
            List<String> keyErrors = new ArrayList<>();
            Object pk = findStoredBill(model.getDataEntityType(), data, keyErrors);
            if (!keyErrors.isEmpty()) {
                errors.put(billData.getStartIndex(), keyErrors);
                return null;
            }
            if (pk != null) {
                stored = BusinessDataServiceHelper.loadSingle(pk, model.getDataEntityType().getName());
            } else if (IMPORT_TYPE_OVERRIDE.equals(importType)) {
                errors.put(billData.getStartIndex(), new ArrayList<>(Arrays.asList(String.format(
                        ResManager.loadKDString("按匹配字段“%s”没有找到要覆盖的数据。", "BatchImportPlugin_7", BOS_IMPORT),
                        String.join(",", getKeyFields(model.getDataEntityType()))))));
                return null;
            }
        }
        model.createNewData(stored);
        OperateDataConverter converter = new OperateDataConverter(model, eventProxy, null, null);
        if (stored != null) {
            // an entry row with its id changes that row of the stored bill, one without is added
            converter.setModify(true);
            converter.setEntyRowMatchStyle(EntyRowMatchStyle.PrimaryKey);
        }
        converter.filterBasedatas(data, model.getDataEntity(), 0);
        converter.cacheBasedataPKIds();
        converter.convertComplexProperty(data, model.getDataEntity(), 0);
        errors.putAll(converter.getContextErrorInfo());
        return model.getDataEntity();
    }

    /**
     * The key fields of an override: those of the import, else the bill's number field.
     */
    private List<String> getKeyFields(MainEntityType type) {
        Object keyFields = ctx.getOption().get("KeyFields");
        List<String> fields = new ArrayList<>();
        if (StringUtils.isNotBlank(keyFields)) {
            for (String field : keyFields.toString().split(",")) {
                if (StringUtils.isNotBlank(field)) {
                    fields.add(field.trim());
                }
            }
        } else if (type instanceof BillEntityType) {
            fields.add(((BillEntityType) type).getBillNo());
        } else if (type instanceof BasedataEntityType) {
            fields.add(((BasedataEntityType) type).getNumberProperty());
        }
        return fields;
    }

    /**
     * The primary key of the stored bill whose key fields hold the data's values, or null when no
     * bill does. A key field without a value, or several bills matched, is an error.
     */
    private Object findStoredBill(MainEntityType type, JSONObject data, List<String> errors) {
        List<String> keyFields = getKeyFields(type);
        List<QFilter> filters = new ArrayList<>(keyFields.size());
        for (String keyField : keyFields) {
            Object value = data.get(keyField);
            if (value instanceof JSONObject) {
                // basedata: matched by the property the file gives, such as org.number
                JSONObject item = (JSONObject) value;
                String importProp = item.getString(IMPORTPROP);
                value = StringUtils.isBlank(importProp) ? null : item.get(importProp);
                if (value != null) {
                    filters.add(new QFilter(keyField + "." + importProp, "=", value));
                }
            } else if (StringUtils.isNotBlank(value)) {
                filters.add(new QFilter(keyField, "=", value));
            }
            if (StringUtils.isBlank(value)) {
                errors.add(String.format(ResManager.loadKDString("匹配字段“%s”没有值。", "BatchImportPlugin_8", BOS_IMPORT), keyField));
            }
        }
        if (!errors.isEmpty() || filters.isEmpty()) {
            if (filters.isEmpty() && errors.isEmpty()) {
                errors.add(ResManager.loadKDString("没有可用的匹配字段。", "BatchImportPlugin_9", BOS_IMPORT));
            }
            return null;
        }
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys("bos-import.override", type.getName(),
                filters.toArray(new QFilter[0]), null, 2);
        if (pks.size() > 1) {
            errors.add(String.format(ResManager.loadKDString("按匹配字段“%s”找到多条数据，无法覆盖。", "BatchImportPlugin_10", BOS_IMPORT),
                    String.join(",", keyFields)));
            return null;
        }
        return pks.isEmpty() ? null : pks.get(0);
    }

    /**
     * 错误文件A3单元格的提示信息
     */
    protected String getFailedFileA3Message() {
        return ResManager.loadKDString("错误信息（改正后可直接导入本文件）", "BatchImportPlugin_0", BOS_IMPORT);
    }

    /**
     * Reads the file again and keeps, behind an error column, the rows that were not imported.
     */
    private void outputFailedData(String url, ImportLogger logger) {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        try (InputStream in = FileImportExtensionFactory.getFileImportExtension().decode(url, fileService.getInputStream(url))) {
            FailedRowsSheetHandler handler = new FailedRowsSheetHandler(logger, ctx.isNewFormat() ? 4 : 3, getFailedFileA3Message());
            new ExcelReader().read(in, handler);
            handler.save(fileService, url);
        } catch (Throwable e) { // NOSONAR the import is done; only the file is missing
            log.error(e);
            if (SystemParamServiceHelper.isShowStackTrace()) {
                logger.log(0, e);
            } else {
                logger.log(0, e instanceof KDBizException ? e.getMessage()
                        : ResManager.loadKDString("错误文件生成失败，请查日志分析", "BatchImportPlugin_4", BOS_IMPORT));
            }
        }
    }

    /**
     * A business exception (such as a file made for another entity) is logged by its message,
     * anything else with its stack trace.
     */
    private static void logFailure(Throwable e) {
        if (e instanceof KDBizException) {
            log.warn("bill import: " + e.getMessage());
        } else {
            log.error(e);
        }
    }

    /**
     * The message of the first business exception among the causes, else the default.
     */
    private static String errorMessage(Throwable e, String defaultMessage) {
        for (Throwable cause = e; cause != null; cause = cause.getCause()) {
            if (cause instanceof KDBizException && StringUtils.isNotBlank(cause.getMessage())) {
                return cause.getMessage();
            }
        }
        return defaultMessage;
    }

    /**
     * Writes the failed-rows file of a bill import while the file is read again: the head rows and
     * every data row outside the ranges of the saved bills, blank rows left out, at the rows they
     * came from. The cells move one column right behind an error column A that holds the row's
     * messages, so A1 is blank and the caption stands in B1; A3 holds the given message. A file
     * that already has the error column keeps its columns, its old messages replaced. Only the
     * first sheet with rows is written.
     */
    static class FailedRowsSheetHandler extends SheetHandler {
        private final ImportLogger logger;
        private final int headRowCount;
        private final String a3Message;
        private final Set<Integer> importedRows = new HashSet<>();
        private final SXSSFWorkbook workbook = new SXSSFWorkbook(200);
        private CellStyle errorStyle;
        private Sheet sheet;
        private boolean hasErrorCol;
        private boolean sheetHasRows;
        private boolean done;
        private boolean hasFailedRows;

        FailedRowsSheetHandler(ImportLogger logger, int headRowCount, String a3Message) {
            this.logger = logger;
            this.headRowCount = headRowCount;
            this.a3Message = a3Message;
            for (int[] range : logger.getDelRows()) {
                for (int row = range[0]; row <= range[1]; row++) {
                    importedRows.add(row);
                }
            }
        }

        @Override
        public void setSheetName(String sheetName) {
            super.setSheetName(sheetName);
            sheetHasRows = false;
        }

        @Override
        public void handleRow(ParsedRow row) {
            if (done) {
                return;
            }
            sheetHasRows = true;
            int rowNum = row.getRowNum();
            if (sheet == null) {
                sheet = workbook.createSheet(getSheetName());
                sheet.setColumnWidth(0, 60 * 256);
            }
            if (rowNum == 0) {
                hasErrorCol = StringUtils.isBlank(row.get(0));
            }
            if (rowNum < headRowCount) {
                writeRow(rowNum, rowNum == 2 ? a3Message : null, row.getData());
                return;
            }
            if (row.isEmpty() || importedRows.contains(rowNum)) {
                return;
            }
            hasFailedRows = true;
            writeRow(rowNum, ImportEntryFailedSheetHandler.messages(logger, rowNum), row.getData());
        }

        private void writeRow(int rowNum, String error, Map<Integer, String> cells) {
            if (errorStyle == null) {
                errorStyle = workbook.createCellStyle();
                errorStyle.setWrapText(true);
            }
            ImportEntryFailedSheetHandler.writeRow(sheet, rowNum, error, errorStyle, cells, hasErrorCol);
        }

        @Override
        public void endDocument() throws SAXException {
            super.endDocument();
            if (sheetHasRows) {
                done = true;
            }
            setInterrupt(done);
        }

        /**
         * Stores the file through the file service as the logger's errFile; nothing is stored when
         * no data row failed.
         */
        void save(FileService fileService, String srcUrl) throws java.io.IOException {
            try {
                if (!hasFailedRows) {
                    return;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                workbook.write(out);
                String path = "/bos-import/bill/" + UUID.randomUUID() + "/" + ImportEntryFailedSheetHandler.failedFileName(srcUrl);
                try (InputStream in = new ByteArrayInputStream(out.toByteArray())) {
                    logger.setErrFile(fileService.upload(path, in));
                }
            } finally {
                workbook.dispose();
            }
        }
    }
}
