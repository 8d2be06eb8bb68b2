package kd.bos.form.plugin.importentry.resolving;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.HeartBeat;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.xml.sax.SAXException;

/**
 * Turns the rows of the entry sheets of an import file (layout: see ImportEntryResolve) into
 * ImportEntryData on the context's queue. Per sheet it binds the entry to the sheet, gives the
 * entry its logger, reads the column mapping from the key and title rows and groups each entry row
 * with the sub-entry rows below it. Rows must come in order: an entry row is queued once the next
 * entry row or the end of the sheet shows that it has no more sub-entry rows.
 */
class ImportEntrySheetHandler extends SheetHandler {
    private static final Log LOG = LogFactory.getLog(ImportEntrySheetHandler.class);
    private static final String BOS_IMPORT = "bos-import";
    private static final String MATCH_ID = "$matchid$";
    private static final String ROWNUM = "rowNum";
    private static final String IMPORTPROP = "importprop";
    private static final int KEY_ROW = 2;
    private static final int TITLE_ROW = 3;

    private final ImportEntryContext ctx;
    private final MainEntityType billType;
    private final HeartBeat heartBeat;
    private final Map<String, Object> option;

    // The sheet being read; entryType is null for a sheet that is not read.
    private EntryType entryType;
    private ImportLogger logger;
    private boolean hasErrorCol;
    private Map<Integer, String> keyRow;
    private Map<Integer, Column> columns;
    private int matchIdCol;
    private Map<Integer, String> subMatchIdCols;
    private ImportEntryEntityMapping mapping;
    // The entry row being gathered, and its first and last sheet rows.
    private JSONObject current;
    private int startIndex;
    private int endIndex;
    private int entryRowCount;
    private int lastDataRow;

    ImportEntrySheetHandler(ImportEntryContext ctx, MainEntityType billType, HeartBeat heartBeat) {
        this.ctx = ctx;
        this.billType = billType;
        this.heartBeat = heartBeat;
        this.option = ctx.getOption();
        // Every sheet of the file is offered, not only the first.
        setInterrupt(false);
    }

    @Override
    protected Map<String, Object> getOption() {
        return option;
    }

    @Override
    public void setSheetName(String sheetName) {
        super.setSheetName(sheetName);
        entryType = null;
        logger = null;
        hasErrorCol = false;
        keyRow = null;
        columns = null;
        matchIdCol = -1;
        mapping = null;
        current = null;
        entryRowCount = 0;
        lastDataRow = -1;
    }

    @Override
    public void handleRow(ParsedRow row) {
        if (heartBeat != null) {
            heartBeat.refresh();
        }
        int rowNum = row.getRowNum();
        if (rowNum == 0) {
            startSheet(row);
            return;
        }
        if (entryType == null) {
            return;
        }
        if (rowNum == KEY_ROW) {
            keyRow = row.getData();
        } else if (rowNum == TITLE_ROW) {
            buildColumns(row.getData());
        } else if (rowNum >= ImportEntryContext.HEAD_ROW_COUNT) {
            if (columns == null) {
                buildColumns(new HashMap<>());
            }
            if (entryType != null) {
                readDataRow(row);
            }
        }
    }

    /**
     * Row 1 decides whether the sheet is read: its name must be an entry of the bill and its
     * caption must name the bill.
     */
    private void startSheet(ParsedRow row) {
        EntityType entity = billType.getAllEntities().get(getSheetName());
        if (!(entity instanceof EntryType) || entity instanceof SubEntryType) {
            return;
        }
        hasErrorCol = StringUtils.isBlank(row.get(0));
        String caption = row.get(hasErrorCol ? 1 : 0);
        String formId = caption == null ? null : caption.substring(caption.lastIndexOf('#') + 1).trim();
        if (!billType.getName().equalsIgnoreCase(formId)) {
            ctx.getImportLogger().log(0, String.format(ResManager.loadKDString("数据模板与单据不匹配，导致导入失败。数据：%s",
                    "ImportEntrySheetHandler_0", BOS_IMPORT), caption == null ? getSheetName() : caption));
            return;
        }
        entryType = (EntryType) entity;
        logger = new ImportLogger(ctx.getFileUrl());
        logger.setLastRowIndex(getRowCount());
        ctx.getEntryNameBindSheetNames().put(entryType.getName(), getSheetName());
        ctx.getImportLoggerMap().put(entryType.getName(), logger);
    }

    /**
     * The columns from the key row and the titles, and the entry's mapping. A key that names no
     * field of the entry or of its sub-entries is not read.
     */
    private void buildColumns(Map<Integer, String> titles) {
        columns = new TreeMap<>();
        subMatchIdCols = new TreeMap<>();
        mapping = new ImportEntryEntityMapping();
        if (keyRow == null) {
            ctx.getImportLogger().log(0, String.format(ResManager.loadKDString("工作表%s的第3行没有字段标识，无法导入该单据体。",
                    "ImportEntrySheetHandler_1", BOS_IMPORT), getSheetName()));
            logger.setLastRowIndex(ImportEntryContext.HEAD_ROW_COUNT);
            entryType = null;
            return;
        }
        int firstCol = hasErrorCol ? 1 : 0;
        for (Map.Entry<Integer, String> cell : new TreeMap<>(keyRow).entrySet()) {
            int col = cell.getKey();
            String key = cell.getValue() == null ? "" : cell.getValue().trim();
            if (col < firstCol || key.isEmpty()) {
                continue;
            }
            if (MATCH_ID.equals(key)) {
                matchIdCol = col;
                continue;
            }
            if (key.endsWith("." + MATCH_ID)) {
                EntityType sub = billType.getAllEntities().get(key.substring(0, key.length() - MATCH_ID.length() - 1));
                if (sub instanceof SubEntryType && sub.getParent() == entryType) {
                    subMatchIdCols.put(col, sub.getName());
                    continue;
                }
            }
            Column column = findColumn(key);
            if (column == null) {
                LOG.warn(String.format("Entry import: column %s of sheet %s names no field of entry %s.", key,
                        getSheetName(), entryType.getName()));
                continue;
            }
            String title = titles.get(col) == null ? "" : titles.get(col).trim();
            boolean starred = title.startsWith("*");
            if (starred) {
                title = title.substring(1).trim();
            }
            if (title.isEmpty()) {
                title = column.prop.getDisplayName() == null ? column.field : column.prop.getDisplayName().toString();
            }
            ImportEntryEntityMapping target = column.subEntry == null ? mapping
                    : mapping.getSubEntries().computeIfAbsent(column.subEntry, k -> new ImportEntryEntityMapping());
            target.getCols().putIfAbsent(column.field,
                    new ImportEntryEntityMapping.ColInfo(column.prop, title, starred || isMustInput(column.prop)));
            columns.put(col, column);
        }
    }

    private Column findColumn(String key) {
        String field = key;
        String importProp = null;
        int dot = key.lastIndexOf('.');
        if (dot > 0 && ("number".equals(key.substring(dot + 1)) || "name".equals(key.substring(dot + 1)))) {
            field = key.substring(0, dot);
            importProp = key.substring(dot + 1);
        }
        IDataEntityProperty prop = entryType.getProperty(field);
        String subEntry = null;
        if (prop == null) {
            for (EntityType entity : billType.getAllEntities().values()) {
                if (entity instanceof SubEntryType && entity.getParent() == entryType && entity.getProperty(field) != null) {
                    prop = entity.getProperty(field);
                    subEntry = entity.getName();
                    break;
                }
            }
        }
        if (prop == null || prop instanceof EntryProp) {
            return null;
        }
        if (prop instanceof BasedataProp) {
            importProp = importProp == null ? "number" : importProp;
        } else if (importProp != null) {
            // "<key>.number" of a field that is not basedata: the whole text is no field key.
            return null;
        }
        return new Column(subEntry, field, importProp, prop);
    }

    private static boolean isMustInput(IDataEntityProperty prop) {
        return (prop instanceof FieldProp && ((FieldProp) prop).isMustInput())
                || (prop instanceof BasedataProp && ((BasedataProp) prop).isMustInput());
    }

    private void readDataRow(ParsedRow row) {
        int rowNum = row.getRowNum();
        JSONObject entryValues = new JSONObject(true);
        Map<String, JSONObject> subValues = new LinkedHashMap<>();
        Map<Integer, String> data = row.getData();
        for (Map.Entry<Integer, Column> col : columns.entrySet()) {
            if (!data.containsKey(col.getKey())) {
                continue;
            }
            String text = data.get(col.getKey());
            if (text != null && text.trim().isEmpty()) {
                continue;
            }
            Column column = col.getValue();
            JSONObject target = column.subEntry == null ? entryValues
                    : subValues.computeIfAbsent(column.subEntry, k -> new JSONObject(true));
            putValue(target, column, text);
        }
        for (Map.Entry<Integer, String> col : subMatchIdCols.entrySet()) {
            if (StringUtils.isNotBlank(data.get(col.getKey()))) {
                subValues.computeIfAbsent(col.getValue(), k -> new JSONObject(true)).put(MATCH_ID, data.get(col.getKey()).trim());
            }
        }
        if (matchIdCol >= 0 && StringUtils.isNotBlank(data.get(matchIdCol))) {
            entryValues.put(MATCH_ID, data.get(matchIdCol).trim());
        }
        if (entryValues.isEmpty() && subValues.isEmpty()) {
            return;
        }
        lastDataRow = rowNum;
        if (!entryValues.isEmpty()) {
            queueCurrent();
            current = entryValues;
            current.put(ROWNUM, rowNum);
            startIndex = rowNum;
            entryRowCount++;
        } else if (current == null) {
            logger.log(rowNum, ResManager.loadKDString("子分录行上方没有所属的分录行。", "ImportEntrySheetHandler_2", BOS_IMPORT));
            return;
        }
        endIndex = rowNum;
        for (Map.Entry<String, JSONObject> sub : subValues.entrySet()) {
            sub.getValue().put(ROWNUM, rowNum);
            JSONArray subRows = current.getJSONArray(sub.getKey());
            if (subRows == null) {
                subRows = new JSONArray();
                current.put(sub.getKey(), subRows);
            }
            subRows.add(sub.getValue());
        }
    }

    /**
     * A value as text; a basedata value as {"importprop": "number", "number": text}. A null text
     * (NULL in the sheet with the SetNULL option) clears the field.
     */
    private static void putValue(JSONObject target, Column column, String text) {
        String value = text == null ? null : text.trim();
        if (column.importProp == null || value == null) {
            target.put(column.field, value);
            return;
        }
        JSONObject basedata = target.get(column.field) instanceof JSONObject ? target.getJSONObject(column.field) : null;
        if (basedata == null) {
            basedata = new JSONObject(true);
            basedata.put(IMPORTPROP, column.importProp);
            target.put(column.field, basedata);
        }
        basedata.put(column.importProp, value);
    }

    private void queueCurrent() {
        if (current == null) {
            return;
        }
        ImportEntryData entryData = new ImportEntryData(entryType.getName(), current, startIndex, endIndex, mapping);
        current = null;
        try {
            // The consumer takes rows as they come; a queue that stays full for the heartbeat's
            // time means the consumer has stopped.
            while (!ctx.getDataQueue().offer(entryData, 3, TimeUnit.SECONDS)) {
                if (heartBeat != null && heartBeat.isTimeOut()) {
                    throw new KDBizException(ResManager.loadKDString("导入数据处理超时，请查日志分析。", "ImportEntrySheetHandler_3", BOS_IMPORT));
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new KDBizException(e.getMessage());
        }
        if (heartBeat != null) {
            heartBeat.refresh();
        }
    }

    /**
     * The end of a sheet: its last entry row is queued and its size made known to the progress.
     */
    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
        if (entryType == null) {
            return;
        }
        queueCurrent();
        logger.setLastRowIndex(lastDataRow < 0 ? ImportEntryContext.HEAD_ROW_COUNT : lastDataRow + 1);
        logger.setTotalRow(entryRowCount);
        ctx.feedbackProgress(entryType.getName(), 0, false);
        entryType = null;
    }

    /**
     * A column of the sheet: the field it fills, on the entry (subEntry null) or on a sub-entry,
     * and for basedata what its text is (number or name).
     */
    private static class Column {
        private final String subEntry;
        private final String field;
        private final String importProp;
        private final IDataEntityProperty prop;

        Column(String subEntry, String field, String importProp, IDataEntityProperty prop) {
            this.subEntry = subEntry;
            this.field = field;
            this.importProp = importProp;
            this.prop = prop;
        }
    }
}
