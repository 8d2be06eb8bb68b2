/*
 * Reads an .xlsx into a SAX SheetHandler for entry import, in one of two modes. read parses only
 * the sheets named in entryNames, or all sheets when that list is empty, and stops when the
 * handler interrupts. readForEntryValid passes an ImportEntryValid, which is reset before each
 * sheet; a nextSheet KDBizException then skips the rest of that sheet, and reading never stops
 * early. Both modes share processExcel, which copies the input to a temp file, opens the OPC
 * package, sets up the handler in getSheets and calls processSheet for each sheet; the package is
 * reverted and the temp file deleted in finally.
 */
package kd.bos.impt;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import kd.bos.attachment.util.FileSecurityUtil;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.importentry.model.ImportEntryValid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.utils.ImportExcelUtil;

import org.apache.commons.io.FileUtils;
import org.apache.poi.openxml4j.opc.OPCPackage;

import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.Comments;
import org.apache.poi.xssf.model.CommentsTable;
import org.apache.poi.xssf.model.SharedStringsTable;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class ExcelReaderForEntry {

    private static final Log log = LogFactory.getLog(ExcelReaderForEntry.class);

    public void readForEntryValid(final InputStream in, ImportEntryValid importEntryValid, final SheetHandler sheetHandler)
            throws Exception {
        // An empty name list means no sheet is filtered by name.
        processExcel(in, sheetHandler, new ArrayList<>(), importEntryValid);
    }

    /**
     * @return 是否跳过当前sheet
     */
    private boolean dealWithSheets(SheetHandler sheetHandler, XSSFReader.SheetIterator sheets, List<String> entryNames) {
        // 选择解析的sheet: 1.不是数据有效sheet，直接过滤掉
        if (StringUtils.equals("dropdown_items_sheet", sheets.getSheetName())) {
            // The dropdown items sheet is always skipped, in both modes.
            return true;
        }
        // 链接其他分录使用-读取导入的分录
        if (!entryNames.isEmpty()) {
            // Match is exact and case-sensitive; entryNames [entry1] with sheets entry1 and entry2
            // parses only entry1.
            if (!entryNames.contains(sheets.getSheetName())) {
                return true;
            }
        }
        // Reached only for sheets that will be parsed, so the handler's name and comments always
        // belong to the sheet about to be read.
        sheetHandler.setSheetName(sheets.getSheetName());
        Comments comments = sheets.getSheetComments();
        if (comments != null) {
            sheetHandler.addSheetComments(sheets.getSheetName(), (CommentsTable) comments);
        }
        return false;
    }

    public void read(List<String> entryNames, final InputStream in, final SheetHandler sheetHandler)
            throws Exception {
        processExcel(in, sheetHandler, entryNames, null);
    }

    private XSSFReader.SheetIterator getSheets(SheetHandler sheetHandler, OPCPackage pkg)
            throws Exception {
        XSSFReader r = new XSSFReader(pkg);
        // Disabling the read-only table lets the next line's cast to SharedStringsTable hold.
        r.setUseReadOnlySharedStringsTable(false);
        sheetHandler.setSharedStringsTable((SharedStringsTable) r.getSharedStringsTable());
        sheetHandler.setStylesTable(r.getStylesTable());
        //parse sheet names
        Set<String> sheetNames = ImportExcelUtil.createSheets(r);
        sheetHandler.setSheetNames(sheetNames);
        return (XSSFReader.SheetIterator) r.getSheetsData();
    }

    /**
     * Returns a new, unconfigured ImportEntryValid on every call; this class keeps no reference to
     * it.
     */
    public ImportEntryValid getImportEntryValid() {
        return new ImportEntryValid();
    }

    private void processExcel(InputStream in, SheetHandler sheetHandler, List<String> entryNames, ImportEntryValid importEntryValid) throws Exception {
        File tempFile = null;
        OPCPackage pkg = null;
        try {
            tempFile = File.createTempFile(UUID.randomUUID().toString(), "xlsx");
            FileUtils.copyInputStreamToFile(in, tempFile);
            pkg = OPCPackage.open(tempFile);
            // to get worksheet
            XSSFReader.SheetIterator sheets = getSheets(sheetHandler, pkg);
            // to get the xml reader
            XMLReader parser = ImportExcelUtil.getXmlReader();
            // content handler to set sax parser handler
            parser.setContentHandler(sheetHandler);
            // parse all sheets
            while (sheets.hasNext()) {
                // try-with-resources closes every sheet stream, skipped ones included.
                try(InputStream sheet = sheets.next()) {
                    processSheet(sheet, sheets, sheetHandler, parser, entryNames, importEntryValid);
                    // With an ImportEntryValid present the loop never breaks, so every sheet is
                    // read; otherwise the handler's interrupt flag ends reading after the current
                    // sheet.
                    if (!importEntryValidExists(importEntryValid) && sheetHandler.isInterrupt()) {
                        // 如果是获取分录校验规则则不能中断
                        break;
                    }
                }
            }
        } finally {
            if (pkg != null) {
                pkg.revert();
            }
            FileSecurityUtil.safeDeleteFile(tempFile);
        }
    }

    private void processSheet(InputStream sheet, XSSFReader.SheetIterator sheets, SheetHandler sheetHandler, XMLReader parser, List<String> entryNames, ImportEntryValid importEntryValid) throws Exception {
        // Blank-named sheets are skipped without ending the loop, unlike ExcelReader's common
        // strategy.
        if (StringUtils.isBlank(sheets.getSheetName())) {
            return;
        }
        if (dealWithSheets(sheetHandler, sheets, entryNames)) {
            return;
        }
        InputSource sheetSource = new InputSource(sheet);
        if (importEntryValid != null) {
            // Resets the sequence to 0 and clears the error-column flag, so state from the
            // previous sheet does not carry over.
            importEntryValid.setValidSeq(0);
            importEntryValid.setHasErrorCol(false);
            parseWithImportEntryValid(parser, sheetSource);
        } else {
            parser.parse(sheetSource);
        }
    }

    private void parseWithImportEntryValid(XMLReader parser, InputSource sheetSource) throws Exception {
        try {
            parser.parse(sheetSource);
        } catch (KDBizException e) {
            // Only a nextSheet code is swallowed, which ends the current sheet early; any other
            // KDBizException is logged and rethrown.
            if (!StringUtils.equals("nextSheet", e.getErrorCode().getCode())) {
                log.error(e);
                throw e;
            }
        }
    }

    private boolean importEntryValidExists(ImportEntryValid importEntryValid) {
        return importEntryValid != null;
    }
}
