package kd.bos.form.plugin.importentry.insertentryrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.form.plugin.importentry.resolving.ImportEntryContext;
import kd.bos.impt.SheetHandler;

import org.apache.commons.collections4.BidiMap;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.xml.sax.SAXException;

/**
 * Writes the failed-rows workbook of an entry import while the uploaded file is read again. For
 * each sheet bound to an entry it keeps the rows that were not imported: every data row outside
 * the ranges of the entry's logger's delRows (the entry rows that succeeded), blank rows left
 * out. The rows keep their cells, moved one column right behind an error column A that holds the
 * row's messages from the logger; the 4 header rows are copied the same way, so A1 stays blank
 * and the caption is in B1 (a file that already has the error column keeps its columns, and its
 * old messages are replaced). Sheets without failed rows are left out. Once the last bound sheet
 * is read, the workbook is saved through the file service and its url set as the context
 * logger's errFile.
 */
public class ImportEntryFailedSheetHandler extends SheetHandler {
    private static final String BOS_IMPORT = "bos-import";

    private final ImportEntryContext ctx;
    private final Map<String, ImportLogger> importLoggerMap;
    private final BidiMap<String, String> entryNameBindSheetNames;
    private final FileService fileService;
    private final SXSSFWorkbook workbook = new SXSSFWorkbook(200);
    private CellStyle errorStyle;
    /**
     * The bound sheets of the file still to be read; null until the first sheet starts.
     */
    private Set<String> pendingSheets;
    private boolean saved;

    // The sheet being read; logger is null for a sheet that is not copied.
    private ImportLogger logger;
    private Set<Integer> importedRows;
    private boolean hasErrorCol;
    private final List<Map<Integer, String>> headRows = new ArrayList<>();
    private Sheet sheet;

    public ImportEntryFailedSheetHandler(ImportEntryContext ctx, Map<String, ImportLogger> importLoggerMap,
            BidiMap<String, String> entryNameBindSheetNames, FileService fileService) {
        this.ctx = ctx;
        this.importLoggerMap = importLoggerMap;
        this.entryNameBindSheetNames = entryNameBindSheetNames;
        this.fileService = fileService;
        // Every sheet of the file is offered, not only the first.
        setInterrupt(false);
    }

    @Override
    public void setSheetName(String sheetName) {
        super.setSheetName(sheetName);
        if (pendingSheets == null) {
            pendingSheets = new HashSet<>(entryNameBindSheetNames.values());
            pendingSheets.retainAll(getSheetNames());
        }
        String entryName = entryNameBindSheetNames.getKey(sheetName);
        logger = entryName == null ? null : importLoggerMap.get(entryName);
        importedRows = new HashSet<>();
        if (logger != null) {
            for (int[] range : logger.getDelRows()) {
                for (int row = range[0]; row <= range[1]; row++) {
                    importedRows.add(row);
                }
            }
        }
        hasErrorCol = false;
        headRows.clear();
        sheet = null;
    }

    @Override
    public void handleRow(ParsedRow row) {
        if (logger == null) {
            return;
        }
        int rowNum = row.getRowNum();
        if (rowNum < ImportEntryContext.HEAD_ROW_COUNT) {
            if (rowNum == 0) {
                hasErrorCol = StringUtils.isBlank(row.get(0));
            }
            while (headRows.size() < rowNum) {
                headRows.add(new HashMap<>());
            }
            headRows.add(new HashMap<>(row.getData()));
            return;
        }
        if (row.isEmpty() || importedRows.contains(rowNum)) {
            return;
        }
        if (sheet == null) {
            sheet = workbook.createSheet(getSheetName());
            for (int i = 0; i < ImportEntryContext.HEAD_ROW_COUNT; i++) {
                Map<Integer, String> head = i < headRows.size() ? headRows.get(i) : new HashMap<>();
                String errorTitle = i == ImportEntryContext.HEAD_ROW_COUNT - 1
                        ? ResManager.loadKDString("错误信息", "ImportEntryFailedSheetHandler_0", BOS_IMPORT) : null;
                writeRow(i, errorTitle, head);
            }
            sheet.setColumnWidth(0, 60 * 256);
        }
        writeRow(rowNum, messages(logger, rowNum), row.getData());
    }

    private void writeRow(int rowNum, String error, Map<Integer, String> cells) {
        writeRow(sheet, rowNum, error, errorStyle(), cells, hasErrorCol);
    }

    /**
     * Writes a row of a failed-rows sheet at the sheet row it came from: the text in column A and
     * the cells behind it (a file that has the error column already keeps its cells in place).
     */
    public static void writeRow(Sheet sheet, int rowNum, String error, CellStyle errorStyle, Map<Integer, String> cells,
            boolean hasErrorCol) {
        Row out = sheet.createRow(rowNum);
        if (error != null) {
            out.createCell(0).setCellValue(error);
            out.getCell(0).setCellStyle(errorStyle);
        }
        for (Map.Entry<Integer, String> cell : cells.entrySet()) {
            if (cell.getValue() == null || (hasErrorCol && cell.getKey() == 0)) {
                continue;
            }
            out.createCell(hasErrorCol ? cell.getKey() : cell.getKey() + 1).setCellValue(cell.getValue());
        }
    }

    private CellStyle errorStyle() {
        if (errorStyle == null) {
            errorStyle = workbook.createCellStyle();
            errorStyle.setWrapText(true);
        }
        return errorStyle;
    }

    /**
     * The logger's messages of the row, one a line; null when it has none.
     */
    public static String messages(ImportLogger logger, int rowNum) {
        List<ImportLogger.ImportLog> logs = logger.getLogCache().get(rowNum);
        if (logs == null || logs.isEmpty()) {
            return null;
        }
        List<String> texts = new ArrayList<>(logs.size());
        for (ImportLogger.ImportLog log : logs) {
            texts.add(log.getMessage());
        }
        return String.join("\n", texts);
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
        if (pendingSheets == null) {
            return;
        }
        pendingSheets.remove(getSheetName());
        logger = null;
        if (pendingSheets.isEmpty() && !saved) {
            saved = true;
            save();
        }
    }

    private void save() {
        try {
            if (workbook.getNumberOfSheets() == 0) {
                return;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            workbook.write(out);
            String path = "/bos-import/entry/" + UUID.randomUUID() + "/" + failedFileName(ctx.getFileUrl());
            try (InputStream in = new ByteArrayInputStream(out.toByteArray())) {
                ctx.getImportLogger().setErrFile(fileService.upload(path, in));
            }
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        } finally {
            workbook.dispose();
        }
    }

    /**
     * The uploaded file's name with the time of the import after it: demo_20240101120000.xlsx.
     */
    public static String failedFileName(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        name = query >= 0 ? name.substring(0, query) : name;
        int dot = name.lastIndexOf('.');
        name = dot > 0 ? name.substring(0, dot) : name;
        return name + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".xlsx";
    }
}
