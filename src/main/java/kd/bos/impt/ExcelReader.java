/*
 * Streams an .xlsx upload sheet by sheet into a SAX SheetHandler. read copies the input to a temp
 * file, opens it as an OPC package and gives the handler the shared strings, the styles and the
 * non-blank sheet names. It then feeds each sheet's XML to the parser through a ReaderWay
 * strategy, either CommonReaderWay or SensitiveReaderWay. In finally the package is reverted and
 * the temp file is deleted, even when parsing fails.
 */
package kd.bos.impt;

import java.io.File;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import kd.bos.attachment.util.FileSecurityUtil;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.utils.ImportExcelUtil;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.io.FileUtils;
import org.apache.poi.openxml4j.opc.OPCPackage;

import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.Comments;
import org.apache.poi.xssf.model.CommentsTable;
import org.apache.poi.xssf.model.SharedStringsTable;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

@SdkPublic
public class ExcelReader {

    private static final Log log = LogFactory.getLog(ExcelReader.class);

    public void read(final InputStream in, final SheetHandler sheetHandler) throws Exception {
        this.read(in, sheetHandler, false);
    }

    /**
     *
     * @param isValid 为true时只读取第一个sheet和名字为sensitive_fields_sheet的sheet
     * @throws Exception
     */
    @ScriptDeprecated
    public void read(final InputStream in, final SheetHandler sheetHandler, boolean isValid) throws Exception {
        File tempFile = null;
        OPCPackage pkg = null;
        try {
            tempFile = File.createTempFile(UUID.randomUUID().toString(), "xlsx");
            // The caller's stream is read to its end and written to disk before any sheet is
            // parsed.
            FileUtils.copyInputStreamToFile(in, tempFile);
            pkg = OPCPackage.open(tempFile);
            XSSFReader r = new XSSFReader(pkg);
            // Turning off the read-only table makes getSharedStringsTable return a
            // SharedStringsTable, which the cast on the next line needs.
            r.setUseReadOnlySharedStringsTable(false);
            sheetHandler.setSharedStringsTable((SharedStringsTable) r.getSharedStringsTable());
            sheetHandler.setStylesTable(r.getStylesTable());
            // to get the xml reader
            XMLReader parser = ImportExcelUtil.getXmlReader();
            // content handler to set sax parser handler
            parser.setContentHandler(sheetHandler);
            XSSFReader.SheetIterator sheets = (XSSFReader.SheetIterator) r.getSheetsData();
            //parse sheet names
            Set<String> sheetNames = new HashSet<String>(16);
            while(sheets.hasNext()){
                sheets.next();
                if(StringUtils.isNotBlank(sheets.getSheetName())) {
                    sheetNames.add(sheets.getSheetName());
                }
            }
            sheetHandler.setSheetNames(sheetNames);
            // after sheet names, 'cause sheets.next() is a one-off.
            sheets = (XSSFReader.SheetIterator) r.getSheetsData();
            ExcelReader.ReaderWay readerWay = new CommonReaderWay(sheetHandler, parser, sheets);
            // isValid swaps in the sensitive strategy; both strategies share the same handler,
            // parser and iterator.
            if (isValid) {
                readerWay = new SensitiveReaderWay(sheetHandler, parser, sheets);
            }
            while (sheets.hasNext()) {
                InputStream sheet = sheets.next();
                String sheetName  = sheets.getSheetName();
                // handle runs before interrupt, so the sheet that triggers a stop is still parsed;
                // the strategy reads names from this same iterator, so they match sheetName.
                readerWay.handle(sheet, sheetName);
                if (readerWay.interrupt(sheet, sheetName)) {
                    break;
                }
            }
        } finally {
            if (pkg != null) {
                pkg.revert();
            }
            FileSecurityUtil.safeDeleteFile(tempFile);
        }
    }

    /**
     * Default strategy: parses each sheet that has a non-blank name, after giving the handler that
     * name and any comments table.
     */
    class CommonReaderWay implements ExcelReader.ReaderWay {

        protected SheetHandler sheetHandler;
        protected XMLReader parser;
        protected XSSFReader.SheetIterator sheets;

        public CommonReaderWay(SheetHandler sheetHandler, XMLReader parser, XSSFReader.SheetIterator sheets) {
            this.sheetHandler = sheetHandler;
            this.parser = parser;
            this.sheets = sheets;
        }

        @Override
        public void handle(InputStream sheet, String sheetName) throws Exception {
            InputSource sheetSource = new InputSource(sheet);
            // The name is read from the shared iterator, not from the sheetName argument; a blank
            // name skips parsing and leaves the stream open.
            if(StringUtils.isNotBlank(sheets.getSheetName())) {
                sheetHandler.setSheetName(sheets.getSheetName());
                Comments comments = sheets.getSheetComments();
                if (comments != null) {
                    sheetHandler.addSheetComments(sheets.getSheetName(), (CommentsTable) comments);
                }
                parser.parse(sheetSource);
                sheet.close();
            }
        }

        @Override
        public boolean interrupt(InputStream sheet, String sheetName) {
            // A blank-named sheet ends the whole read; otherwise isInterrupt decides. With sheets
            // A, "", B, reading stops after the blank one and B is never read.
            if (StringUtils.isNotBlank(sheets.getSheetName())) {
                return sheetHandler.isInterrupt();
            }
            return true;
        }
    }

    /**
     * Strategy for isValid reads: parses the first sheet in order, whatever its name, plus any
     * sheet named sensitive_fields_sheet, and ignores the rest.
     */
    class SensitiveReaderWay extends CommonReaderWay {
        private int count = 0;

        public SensitiveReaderWay(SheetHandler sheetHandler, XMLReader parser, XSSFReader.SheetIterator sheets) {
            super(sheetHandler, parser, sheets);
        }

        @Override
        public void handle(InputStream sheet, String sheetName) throws Exception {
            // count++ runs on every call, so only the first call passes by position; sheets Data,
            // Other, sensitive_fields_sheet parse Data and the last one.
            if (count++ == 0 || (StringUtils.isNotBlank(sheetName) && StringUtils.equals(sheetName, "sensitive_fields_sheet"))) {
                try {
                    super.handle(sheet, sheetName);
                } catch (KDException e) {
                    ErrorCode errorCode = e.getErrorCode();
                    if (errorCode != null && StringUtils.equals(errorCode.getCode(), "NEXT_SHEET")) {
                        // 忽略NEXT_SHEET异常
                    } else {
                        throw e;
                    }
                }
            }
        }

        @Override
        public boolean interrupt(InputStream sheet, String sheetName) {
            // Never stops early, so every sheet is offered to handle.
            return false;
        }
    }

    /**
     * 策略接口
     */
    interface ReaderWay {

        void handle(InputStream sheet, String sheetName) throws Exception;

        boolean interrupt(InputStream sheet, String sheetName);
    }

}
