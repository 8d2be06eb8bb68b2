/*
 * Renders an ExportWriterFormat into an XLSX workbook with Apache POI and stores it through the
 * attachment file service. init creates the workbook and the four shared cell styles. write makes
 * one sheet per SheetFormat through writeSheet, which calls addDropdown for each column that has
 * items. The dropdown sheet is created by the first such column and shared by all sheets, with
 * dropdownColumns as its next free column. flush serializes the workbook in memory and uploads it.
 * close drops the workbook, after which write and flush throw IllegalStateException until init
 * runs again.
 */
package kd.bos.form.exportentry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.metadata.export.ExportWriterFormat;

/**
 * Writes the workbook of an entry-import template from its layout (ImportEntryWriterBuilder): per
 * sheet A1 the title, A2 the tips, row 3 the field keys, row 4 the titles with "*" in front of a
 * mandatory one; no data rows. The items of combo columns are listed on the hidden sheet
 * dropdown_items_sheet (one column each, headed "&lt;sheet&gt;.&lt;key&gt;"), and the cells of such a
 * column from row 5 down pick from that list. init, write, flush (stores the file) and close are
 * called in this order.
 */
public class ImportEntryModelExporter {
    private static final Log log = LogFactory.getLog(ImportEntryModelExporter.class);
    private static final String DROPDOWN_SHEET = "dropdown_items_sheet";
    /**
     * Rows 0 to 3 (0-based) are the header, so the dropdown validation starts at 0-based row 4,
     * which is sheet row 5.
     */
    private static final int HEAD_ROW_COUNT = 4;
    private static final String MUST_INPUT_MARK = "*";

    private final ExportWriterFormat format;
    private XSSFWorkbook workbook;
    private CellStyle titleStyle;
    private CellStyle tipsStyle;
    private CellStyle keyStyle;
    private CellStyle mustInputStyle;
    private Sheet dropdownSheet;
    /**
     * Counts the list columns used on the dropdown sheet across all sheets, so each combo column
     * of any sheet gets its own list column.
     */
    private int dropdownColumns;

    public ImportEntryModelExporter(ExportWriterFormat format) {
        this.format = format;
    }

    /** Starts the workbook; a template takes no option. */
    public void init(Object option) {
        // The styles are built after the workbook because POI fonts and cell styles belong to one
        // workbook, and style() reads the workbook field.
        workbook = new XSSFWorkbook();
        titleStyle = style(true, IndexedColors.BLACK, false);
        tipsStyle = style(false, IndexedColors.BLACK, true);
        keyStyle = style(false, IndexedColors.GREY_50_PERCENT, false);
        mustInputStyle = style(true, IndexedColors.RED, false);
    }

    public void write() {
        if (workbook == null) {
            throw new IllegalStateException("init must come before write");
        }
        for (ExportWriterFormat.SheetFormat sheetFormat : format.getSheets()) {
            writeSheet(sheetFormat);
        }
        if (dropdownSheet != null) {
            // Hidden only after every sheet is written. The lists stay readable to the validation
            // formulas but are out of the user's sight.
            workbook.setSheetHidden(workbook.getSheetIndex(dropdownSheet), true);
        }
    }

    private void writeSheet(ExportWriterFormat.SheetFormat sheetFormat) {
        Sheet sheet = workbook.createSheet(sheetFormat.getName());
        // At least 1, so a merge range never ends before it starts. Merging happens only with two
        // or more columns, because a one-cell merged region is rejected by POI.
        int columnCount = Math.max(1, sheetFormat.getColumns().size());
        Row titleRow = sheet.createRow(0);
        titleRow.createCell(0).setCellValue(sheetFormat.getTitle());
        titleRow.getCell(0).setCellStyle(titleStyle);
        Row tipsRow = sheet.createRow(1);
        String tips = sheetFormat.getTips() == null ? "" : sheetFormat.getTips();
        tipsRow.createCell(0).setCellValue(tips);
        tipsRow.getCell(0).setCellStyle(tipsStyle);
        // Sized to the tip line count plus one default row height. Tips with 3 lines get 4
        // heights. Empty tips split to one element and get 2.
        tipsRow.setHeightInPoints(sheet.getDefaultRowHeightInPoints() * (tips.split("\n").length + 1));
        if (columnCount > 1) {
            sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, columnCount - 1));
            sheet.addMergedRegion(new CellRangeAddress(1, 1, 0, columnCount - 1));
        }
        Row keyRow = sheet.createRow(2);
        Row nameRow = sheet.createRow(3);
        for (int col = 0; col < sheetFormat.getColumns().size(); col++) {
            ExportWriterFormat.ColumnFormat column = sheetFormat.getColumns().get(col);
            keyRow.createCell(col).setCellValue(column.getKey());
            keyRow.getCell(col).setCellStyle(keyStyle);
            // A mandatory column titled "Qty" shows "*Qty" in the bold red style; any other column
            // uses the title style.
            nameRow.createCell(col).setCellValue((column.isMustInput() ? MUST_INPUT_MARK : "") + column.getTitle());
            nameRow.getCell(col).setCellStyle(column.isMustInput() ? mustInputStyle : titleStyle);
            // POI column widths are in 1/256 of a character, so this is about 20 characters.
            sheet.setColumnWidth(col, 20 * 256);
            if (!column.getDropdownItems().isEmpty()) {
                // The header, such as "entry1.status", tells which sheet and column a list on the
                // dropdown sheet belongs to.
                addDropdown(sheet, col, sheetFormat.getName() + "." + column.getKey(), column);
            }
        }
    }

    /** Lists the column's items on the dropdown sheet and lets the column's data cells pick from them. */
    private void addDropdown(Sheet sheet, int col, String header, ExportWriterFormat.ColumnFormat column) {
        if (dropdownSheet == null) {
            dropdownSheet = workbook.createSheet(DROPDOWN_SHEET);
        }
        // Post-increment: the first combo column gets list column A, the next B, and so on.
        int listCol = dropdownColumns++;
        cell(dropdownSheet, 0, listCol, header);
        for (int i = 0; i < column.getDropdownItems().size(); i++) {
            cell(dropdownSheet, i + 1, listCol, column.getDropdownItems().get(i));
        }
        String colName = CellReference.convertNumToColString(listCol);
        // For list column 0 with 3 items this gives 'dropdown_items_sheet'!$A$2:$A$4, the item
        // rows under the header. The sheet name is quoted and the references are absolute.
        String list = String.format("'%s'!$%s$2:$%s$%d", DROPDOWN_SHEET, colName, colName, column.getDropdownItems().size() + 1);
        DataValidationHelper helper = sheet.getDataValidationHelper();
        DataValidationConstraint constraint = helper.createFormulaListConstraint(list);
        DataValidation validation = helper.createValidation(constraint,
                new CellRangeAddressList(HEAD_ROW_COUNT, SpreadsheetVersion.EXCEL2007.getLastRowIndex(), col, col));
        // With the error box shown, Excel rejects a typed value that is not in the list.
        validation.setShowErrorBox(true);
        sheet.addValidationData(validation);
    }

    private static void cell(Sheet sheet, int rowIndex, int col, String value) {
        // A row of the dropdown sheet holds items of several columns, so an existing row is
        // reused; creating it again would drop the cells written for earlier columns.
        Row row = sheet.getRow(rowIndex) == null ? sheet.createRow(rowIndex) : sheet.getRow(rowIndex);
        row.createCell(col).setCellValue(value);
    }

    /**
     * Stores the workbook through the file service as "&lt;fileName&gt;.xlsx" and returns its path,
     * the relative url of the attachment.
     */
    public String flush(MainEntityType entityType, String fileName) throws IOException {
        if (workbook == null) {
            throw new IllegalStateException("init must come before flush");
        }
        // The whole file is built in memory before the upload.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.write(out);
        // For entity "demo_bill" and fileName "tpl", the path is
        // /bos-import/entrytemplate/demo_bill/<uuid>/tpl.xlsx. The random UUID keeps exports with
        // the same file name apart.
        String path = "/bos-import/entrytemplate/" + (entityType == null ? "template" : entityType.getName()) + "/"
                + UUID.randomUUID() + "/" + fileName + ".xlsx";
        try (InputStream in = new ByteArrayInputStream(out.toByteArray())) {
            return FileServiceFactory.getAttachmentFileService().upload(path, in);
        } catch (RuntimeException e) {
            log.error(e);
            throw new KDBizException(String.format(ResManager.loadKDString("模板文件%s保存失败。", "ImportEntryModelExporter_0", "bos-import"), fileName));
        }
    }

    public void close() throws IOException {
        if (workbook != null) {
            workbook.close();
            // Setting the workbook to null makes a second close do nothing and makes write and
            // flush fail fast.
            workbook = null;
        }
    }

    /**
     * Each call adds a new font and cell style to the workbook, so styles are made once in init
     * and shared by all cells.
     */
    private CellStyle style(boolean bold, IndexedColors color, boolean wrap) {
        Font font = workbook.createFont();
        font.setBold(bold);
        font.setColor(color.getIndex());
        CellStyle style = workbook.createCellStyle();
        style.setFont(font);
        style.setWrapText(wrap);
        return style;
    }
}
