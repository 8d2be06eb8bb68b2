/*
 * Streams spreadsheet rows into JSON bill objects and hands each finished bill, or each entry
 * batch of a long bill, to a bounded queue that ImportContext keeps per url, where another
 * consumer picks them up for saving. handleRow checks row 0 against the main entity name and uses
 * row 2 to choose between two template layouts. From there it hands each row to buildBill or
 * buildBillOld, which ask ImportEntityMapping whether a row starts a new bill and push its cells
 * into the current JSONObject. Rows must arrive in order, because data, currentRow, the start row
 * numbers and dataIndex carry over from one call to the next. endDocument queues the last bill and
 * marks the url as resolved.
 */
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.impt.SheetHandler;

import org.xml.sax.SAXException;

/**
 * 流式导入数据处理器<br>
 * 每读取到一行数据，就触发一次handleRow函数，按单据把若干行拼接为json后放入保存队列。<br>
 * 每遍历完成一个sheet，就触发一次endDocument函数。<br>
 */
public class BatchImportSheetHandler extends SheetHandler {

    /**
     * Resource project name passed to every ResManager.loadKDString call in this class.
     */
    private static final String BOS_IMPORT = "bos-import";
    /**
     * Key used to get this sheet's queue and logger from ctx and to mark its parsing complete.
     */
    private final String url;
    private final ImportContext ctx;
    private final MainEntityType mainEntityType;
    private final LinkedBlockingQueue<ImportBillData> dataQueue;
    private final ImportLogger logger;
    /**
     * Cells of row 2 by column index, used to detect the template format and to build the mapping.
     */
    private Map<Integer, String> nameRow;
    private ImportEntityMapping entityMapping;
    /**
     * Sequence number of the current bill, starting at 0; it only advances when a new header row
     * closes the previous bill, and it keys emptyRowsInBillData.
     */
    private int dataIndex = 0;
    /**
     * Row where the current bill's header started; startEntryRowNum is where its current batch
     * started, and their difference becomes the batch's startRowIndex.
     */
    private int startRowNum = 0;
    private int startEntryRowNum = 0;
    /**
     * Set when push reports an error for any row of the current batch; at close such a batch is
     * counted as failed instead of queued, and the flag resets.
     */
    private boolean errorData = false;
    private boolean isNewFormat = true;
    //是否有错误信息列，默认没错误列
    private boolean hasErrorCol;
    /**
     * JSON of the current bill or batch; null until the first valid header row.
     */
    private JSONObject data;
    /**
     * Previous row, compared with the incoming one by isEntryRow and push; it is updated in a
     * finally block, so rows skipped by an early return still count.
     */
    private ParsedRow currentRow;
    //扩展配置，传递给字段映射
    private Map<String, Object> option = new HashMap<>();

    /**
     * 获得扩展参数
     * @return option
     */
    @Override
    public Map<String, Object> getOption() {
        return option;
    }

    /**
     * Optional; refreshed on every row so anything polling isTimeOut sees parsing as alive.
     */
    private HeartBeat heartbeat;
    /**
     * Row number at which progress was last reported.
     */
    private int handledProgressIndex;
    /**
     * Cleared by a header row whose header cells are empty; buildBill then skips rows until the
     * next valid header.
     */
    private boolean isValidRow = true;

    public ParsedRow getCurrentRow() {
        return currentRow;
    }

    public void setCurrentRow(ParsedRow currentRow) {
        this.currentRow = currentRow;
    }

    public int getHandledProgressIndex() {
        return handledProgressIndex;
    }

    public void setHandledProgressIndex(int handledProgressIndex) {
        this.handledProgressIndex = handledProgressIndex;
    }

    @Deprecated
    public BatchImportSheetHandler(ImportContext ctx, MainEntityType mainEntityType, String url) {
        this.ctx = ctx;
        this.url = url;
        this.mainEntityType = mainEntityType;
        this.dataQueue = ctx.getDataQueue(url);
        this.logger = ctx.getLogger(url);
    }

    public BatchImportSheetHandler(ImportContext ctx, MainEntityType mainEntityType, String url, HeartBeat heartbeat) {
        this(ctx, mainEntityType, url);
        this.heartbeat = heartbeat;
    }

    public BatchImportSheetHandler(ImportContext ctx, MainEntityType mainEntityType, String url, Map<String, Object> option, HeartBeat heartbeat) {
        this(ctx, mainEntityType, url);
        this.option = option;
        this.heartbeat = heartbeat;
        this.setReadOriginalNum(ctx.getReadOriginalNum());
    }

    /**
     * 触发时机：遍历每一行数据时触发。<br>
     * 首行校验数据模板与单据是否匹配，第三行判断模板格式，之后按对应格式构建单据数据。<br>
     *
     * @param row 当前行
     */
    @Override
    public void handleRow(ParsedRow row) {
        if (heartbeat != null) {
            heartbeat.refresh();
        }
        int currRowNum = row.getRowNum();
        logger.setRowIndex(currRowNum);
        // The total row count is checked against the monitor's limit once, on the first row.
        if (currRowNum == 0) {
            ctx.getImportMonitor().checkImportMonitorRowLimit(this.getRowCount());
        }
        ctx.getImportMonitor().addImportLog(ResManager.loadKDString("逐行解析excel数据", "BatchImportSheetHandler_3", BOS_IMPORT, new Object[0]), String.format(ResManager.loadKDString("当前行号为 ： %1$s，内容为 ： %2$s", "BatchImportSheetHandler_4", BOS_IMPORT, new Object[0]), (currRowNum + 1), ctx.getImportMonitor().safeToJsonStrng(row.getData())));
        // Row 0 must name the entity as "caption # number", with the part after the first
        // separator matching mainEntityType's name case-insensitively.
        if (currRowNum == 0) {
            logger.setLastRowIndex(getRowCount());
            // An empty first row skips the template check entirely.
            if (row.isEmpty()) {
                return;
            }
            // An empty first cell means the sheet has a leading error-message column, so the name
            // is read from column 1 and hasErrorCol shifts later lookups by one.
            String entityName = row.get(0);
            if (StringUtils.isEmpty(entityName)) {
                entityName = row.get(1);
                hasErrorCol = true;
            }
            if (entityName == null || !entityName.contains(" # ")
                    || !mainEntityType.getName().equalsIgnoreCase(entityName.split(" # ", -1)[1])) {
                //没有读完的sheet也要放入队列
                addBillData(new ImportBillData(data, startRowNum, currRowNum));
                // Parsing is marked complete before throwing, so the queue consumer does not wait
                // for more data.
                ctx.setResolveComplete(url);
                throw new KDBizException(String.format(ResManager.loadKDString("数据模板与单据不匹配，导致导入失败。数据：%s", "BatchImportSheetHandler_0", BOS_IMPORT, new Object[0]), entityName));
            }
        }
        if (currRowNum == 2) {
            nameRow = row.getData();
            // The old format puts "caption # key" in the name row's first data column; any other
            // content selects the new format.
            isNewFormat = !nameRow.get(hasErrorCol ? 1 : 0).contains(" # ");
            ctx.setNewFormat(isNewFormat);
        }
        if (currRowNum >= 2) {
            if (isNewFormat) {
                buildBill(row);
            } else {
                buildBillOld(row);
            }
        }
        // Progress is reported about every 1000 rows; starting from 0, the first report comes at
        // row 1000, the next at row 2000.
        if (currRowNum - handledProgressIndex >= 1000) {
            ctx.feedbackProgress(0, logger, null);
            handledProgressIndex = currRowNum;
        }
    }

    /** 解析数据按照若干行为一组数据，拼接为json */
    private void buildBill(ParsedRow row) {
        int currRowNum = row.getRowNum();
        // In the new format, row 3 is a second header row that is combined with nameRow into the
        // mapping and holds no data.
        if (currRowNum == 3) {
            this.entityMapping = ImportEntityMapping.create(mainEntityType, this.nameRow, row.getData(), option);
        } else if (currRowNum > 3) {
            try {
                if (!entityMapping.isEntryRow(currentRow, row)) {//非分录行即新单据开始
                    // A new bill starts, so any maximum entry row tracked for the previous bill is
                    // reset.
                    entityMapping.clearMaxEntryRow();
                    // The return runs the finally block, so this skipped row still becomes
                    // currentRow.
                    if (!addNewBillData(row)) {    //表头为空视为无效行
                        isValidRow = false;
                        return;
                    }
                    isValidRow = true;
                } else if (ctx.isBatchByEntry()
                        && currRowNum - startEntryRowNum >= ctx.getBatchEntryRowSize()) {
                    if (!addNewEntryBatch(row)) {
                        return;
                    }
                }
                // Empty rows are counted per bill before the validity check, so rows after an
                // invalid header are counted too.
                if (row.isEmpty()) {
                    Integer emptyRowNum = emptyRowsInBillData.getOrDefault(this.dataIndex, 0);
                    emptyRowsInBillData.put(this.dataIndex, ++emptyRowNum);
                }
                if (!isValidRow) {
                    return;
                }
                // When no bill has started yet, values are pushed into a throwaway object and
                // discarded.
                List<String> errMsg = entityMapping.push(currentRow, row, this.data != null ? this.data : new JSONObject());
                if (!errMsg.isEmpty()) {
                    errorData = true;
                    logger.log(currRowNum, String.join("；", errMsg));
                }
            } finally {
                currentRow = row;
            }
        }
    }

    /** 每组单据中的空行数，按dataIndex记录 */
    private final Map<Integer, Integer> emptyRowsInBillData = new HashMap<>(8);

    /** 解析数据按照若干行为一组数据，拼接为json */
    private void buildBillOld(ParsedRow row) {
        int currRowNum = row.getRowNum();
        // The old format has a single header row, so the mapping is built from row 2 and data
        // starts at row 3.
        if (currRowNum == 2) {
            nameRow = row.getData();
            entityMapping = ImportEntityMapping.create(mainEntityType, nameRow);
        } else if (currRowNum > 2) {
            try {
                if (!entityMapping.isEntryRow(currentRow, row)) {//非分录行即新单据开始
                    // Unlike buildBill, an empty header skips only this row; the rows after it
                    // still push into the current data.
                    if (!addNewBillData(row)) {    //表头为空视为无效行
                        return;
                    }
                } else if (ctx.isBatchByEntry()
                        && currRowNum - startEntryRowNum >= ctx.getBatchEntryRowSize()) {
                    if (!addNewEntryBatch(row)) {
                        return;
                    }
                }
                List<String> errMsg = entityMapping.push(currentRow, row, this.data != null ? this.data : new JSONObject());
                if (!errMsg.isEmpty()) {
                    errorData = true;
                    logger.log(currRowNum, String.join("；", errMsg));
                }
            } finally {
                currentRow = row;
            }
        }
    }

    private boolean addNewBillData(ParsedRow row) {
        int currRowNum = row.getRowNum();
        // A row with empty header cells closes nothing and leaves all state unchanged.
        if (entityMapping.isEntityEmpty(row.getData())) {
            return false;
        }
        if (this.data != null) {
            if (this.errorData) {
                logger.fail().tick();
            } else {
                // The closing bill or batch covers startEntryRowNum to the row before this one; a
                // bill whose header was at row 4, closed by a header at row 9, spans rows 4 to 8.
                ImportBillData billData = new ImportBillData(this.data, startEntryRowNum, currRowNum - 1, entityMapping);
                billData.setDataIndex(this.dataIndex);
                billData.setStartRowIndex(this.startEntryRowNum - this.startRowNum);
                billData.setEmptyRowNum(this.emptyRowsInBillData.getOrDefault(this.dataIndex, 0));
                this.addBillData(billData);
            }
            this.errorData = false;
            // dataIndex advances even when the previous bill failed, so indexes stay in step with
            // bill order in the sheet.
            this.dataIndex++;
        }
        this.data = new JSONObject();
        this.startRowNum = currRowNum;
        this.startEntryRowNum = currRowNum;
        return true;
    }

    /** 保存之前的表头信息，以便多次提交使用 */
    private boolean addNewEntryBatch(ParsedRow row) {
        int currRowNum = row.getRowNum();
        // The old object is kept so that its header fields can be copied into the next batch.
        JSONObject lastData = this.data;
        if (lastData != null) {
            if (this.errorData) {
                logger.fail().tick();
            } else {
                // With batch size 500 and a bill starting at row 4, row 504 closes rows 4 to 503
                // with startRowIndex 0, and the next batch gets startRowIndex 500.
                ImportBillData billData = new ImportBillData(this.data, startEntryRowNum, currRowNum - 1, entityMapping);
                billData.setDataIndex(this.dataIndex);
                billData.setStartRowIndex(this.startEntryRowNum - this.startRowNum);
                this.addBillData(billData);
            }
            // dataIndex is not advanced, because batches of the same bill share its index.
            this.errorData = false;
        }
        this.data = new JSONObject();
        if (lastData != null) {
            // Only the header fields are carried over, so each batch can be saved as a bill of its
            // own with a slice of the entries.
            for (Map.Entry<String, Object> fieldItem : lastData.entrySet()) {
                // 只保留表头字段，分录数组不复制
                if (!(fieldItem.getValue() instanceof JSONArray)) {
                    this.data.put(fieldItem.getKey(), fieldItem.getValue());
                }
            }
        }
        this.startEntryRowNum = currRowNum;
        return true;
    }

    /** 将数据放入等待保存的队列 */
    private void addBillData(ImportBillData billData) {
        try {
            // The offer waits up to 10 minutes for space in the queue; a timeout aborts parsing.
            if (!dataQueue.offer(billData, 10, TimeUnit.MINUTES)) {
                throw new KDBizException(ResManager.loadKDString("导入过程中数据长时间无法保存，请查看日志或检查%1$s插件。", "BatchImportSheetHandler_6", BOS_IMPORT, new Object[0])); //保存异常，直接中断即可。
            }
            int billDataRowCount = billData.getEndIndex() - billData.getStartIndex();
            // The running row total is shared through ctx; going over the in-memory limit marks
            // parsing complete, reports 100% with the message, and throws, although this batch is
            // already in the queue.
            if (this.ctx.getTotalSize().get() + billDataRowCount > ctx.getImportMemoryKeepMaxRows()) {
                ctx.setResolveComplete(url);
                String msg = String.format(ResManager.loadKDString("数据行数超出限制，导致导入失败。", "BatchImportSheetHandler_8", BOS_IMPORT, new Object[0]));
                ctx.feedbackProgress(100, logger, msg);
                throw new KDBizException(msg);
            } else {
                this.ctx.getTotalSize().addAndGet(billDataRowCount);
            }
        } catch (Throwable e) {
            // Any failure becomes a KDBizException; business messages are kept, and anything else
            // gets a generic parse-thread message.
            throw new KDBizException(e instanceof KDBizException ? e.getMessage() : ResManager.loadKDString("解析线程异常。", "BatchImportSheetHandler_2", BOS_IMPORT, new Object[0]));
        }
    }

    /**
     * 触发时机：遍历完一个sheet时触发，将最后一组数据放入队列，并通知导入引擎该sheet已解析完毕。
     */
    @Override
    public void endDocument() throws SAXException {
        // The interrupt flag is set only when at least one data row reached buildBill or
        // buildBillOld.
        setInterrupt(currentRow != null);
        if (currentRow != null) {
            int currRowNum = currentRow.getRowNum();
            ImportBillData lastBillData;
            // A failed last bill is still queued, as an empty JSON whose start and end are both
            // startRowNum, so its dataIndex reaches the consumer.
            if (this.errorData) {
                logger.fail().tick();
                lastBillData = new ImportBillData(new JSONObject(), this.startRowNum, this.startRowNum);
            } else {
                // The last bill, or its last entry batch, spans from startEntryRowNum to the final
                // row read.
                lastBillData = new ImportBillData(this.data, this.startEntryRowNum, currRowNum, this.entityMapping);
            }
            lastBillData.setDataIndex(this.dataIndex);
            lastBillData.setStartRowIndex(this.startEntryRowNum - this.startRowNum);
            lastBillData.setEmptyRowNum(this.emptyRowsInBillData.getOrDefault(this.dataIndex, 0));
            this.addBillData(lastBillData);
        }
        // Completion is signalled even for a sheet with no data, so the consumer stops waiting for
        // this url.
        ctx.setResolveComplete(url);
        ctx.feedbackProgress(0, logger, null);
    }
}
