/*
 * Checks how ExcelReader turns an xlsx stream into rows passed to a SheetHandler. Each test builds
 * a workbook in memory with POI, serializes it to bytes and reads it back. A Collector records
 * every row it receives as "sheet:data", so each test compares a single list string. The tests
 * cover reading all sheets versus only the first through the handler's interrupt flag, and the
 * three-argument read that also takes the sensitive_fields_sheet. They also cover the text
 * produced for number, percent, date and boolean cells, exceptions from the handler passing
 * through, and retain-space settings staying with the file being read.
 */
package kd.bos.impt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.standin.Settings;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

class ExcelReaderTest {

    /**
     * Records each row in arrival order as sheet name, a colon and the row's data map text, so the
     * list's toString gives the "[a, b, ...]" form that DATA is built into.
     */
    static class Collector extends SheetHandler {
        final List<String> rows = new ArrayList<>();

        /**
         * The flag goes to setInterrupt: with true the reader stops after the first sheet, and
         * with false it goes on through every sheet.
         */
        Collector(boolean stopAfterFirstSheet) {
            setInterrupt(stopAfterFirstSheet);
        }

        @Override
        public void handleRow(ParsedRow row) {
            rows.add(row.getSheetName() + ":" + row.getData());
        }
    }

    /**
     * Builds three sheets: Data, with a header row and one row of text, formatted negative number,
     * date, percent and boolean cells, and then Other and sensitive_fields_sheet with one text
     * cell each.
     */
    private static byte[] workbook() throws Exception {
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet first = wb.createSheet("Data");
            Row r0 = first.createRow(0);
            r0.createCell(0).setCellValue("name");
            r0.createCell(1).setCellValue("qty");
            Row r1 = first.createRow(1);
            r1.createCell(0).setCellValue("apple");
            // This format would display the number with a thousands separator and two decimals,
            // but DATA expects -1234.5, so the reader yields the raw numeric text rather than the
            // formatted display.
            CellStyle money = wb.createCellStyle();
            money.setDataFormat(wb.createDataFormat().getFormat("#,##0.00"));
            r1.createCell(1).setCellStyle(money);
            r1.getCell(1).setCellValue(-1234.5);
            // Likewise the percent format is not applied: the reader yields 0.125, not a
            // percentage.
            CellStyle percent = wb.createCellStyle();
            percent.setDataFormat(wb.createDataFormat().getFormat("0.0%"));
            r1.createCell(3).setCellStyle(percent);
            r1.getCell(3).setCellValue(0.125);
            CellStyle date = wb.createCellStyle();
            date.setDataFormat(wb.createDataFormat().getFormat("yyyy-mm-dd"));
            Calendar cal = Calendar.getInstance();
            // clear() zeroes the time fields so the date cell holds midnight, which is why DATA
            // shows 00:00:00 even though the cell format has no time part.
            cal.clear();
            cal.set(2024, Calendar.MARCH, 5);
            r1.createCell(2).setCellStyle(date);
            r1.getCell(2).setCellValue(cal.getTime());
            // A boolean cell comes back as TRUE in upper case.
            r1.createCell(4).setCellValue(true);
            wb.createSheet("Other").createRow(0).createCell(0).setCellValue("skipped");
            wb.createSheet("sensitive_fields_sheet").createRow(0).createCell(0).setCellValue("secret");
            wb.write(out);
            return out.toByteArray();
        }
    }

    /**
     * The two rows of the Data sheet as the reader reports them; the header row comes through like
     * any other row, keyed by column index.
     */
    private static final String DATA = "Data:{0=name, 1=qty}, Data:{0=apple, 1=-1234.5, 2=2024-03-05 00:00:00, 3=0.125, 4=TRUE}";

    @Test
    void readsSheetBySheetWithCellTexts() throws Exception {
        Collector handler = new Collector(false);
        new ExcelReader().read(new ByteArrayInputStream(workbook()), handler);
        // With no interrupt, every sheet is read in workbook order.
        assertEquals("[" + DATA + ", Other:{0=skipped}, sensitive_fields_sheet:{0=secret}]", handler.rows.toString());
        // by default a handler asks to stop after the first sheet
        Collector first = new Collector(true);
        new ExcelReader().read(new ByteArrayInputStream(workbook()), first);
        assertEquals("[" + DATA + "]", first.rows.toString());
    }

    @Test
    void validReadTakesFirstAndSensitiveSheetOnly() throws Exception {
        Collector handler = new Collector(true);
        // The third argument true makes the reader read the sensitive_fields_sheet even though the
        // handler asks to stop after the first sheet, while Other is still skipped.
        new ExcelReader().read(new ByteArrayInputStream(workbook()), handler, true);
        assertEquals("[" + DATA + ", sensitive_fields_sheet:{0=secret}]", handler.rows.toString());
    }

    /**
     * Builds one Data sheet with text in A1 and A2 and the number b2 in B2 under the format fmt.
     */
    private static byte[] oneSheet(String a1, String a2, String fmt, double b2) throws Exception {
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = wb.createSheet("Data");
            sheet.createRow(0).createCell(0).setCellValue(a1);
            Row r1 = sheet.createRow(1);
            r1.createCell(0).setCellValue(a2);
            CellStyle style = wb.createCellStyle();
            style.setDataFormat(wb.createDataFormat().getFormat(fmt));
            r1.createCell(1).setCellStyle(style);
            r1.getCell(1).setCellValue(b2);
            wb.write(out);
            return out.toByteArray();
        }
    }

    @Test
    void numberFormatWithLiteralTextKeepsTheNumber() throws Exception {
        Collector handler = new Collector(true);
        // A format with a quoted literal would display "12.50 kg", but the reader still yields
        // 12.5.
        new ExcelReader().read(new ByteArrayInputStream(oneSheet("w", "x", "0.00\" kg\"", 12.5)), handler);
        assertEquals("[Data:{0=w}, Data:{0=x, 1=12.5}]", handler.rows.toString());
    }

    @Test
    void validReadPassesOnOtherErrors() throws Exception {
        // A KDException thrown from handleRow during a validating read must reach the caller as a
        // KDException.
        Collector handler = new Collector(true) {
            @Override
            public void handleRow(ParsedRow row) {
                throw new KDException(new ErrorCode("BAD_ROW", "bad row"));
            }
        };
        assertThrows(KDException.class, () -> new ExcelReader().read(new ByteArrayInputStream(workbook()), handler, true));
    }

    @Test
    void retainSpaceIsPerImport() throws Exception {
        // Only billA has retain space on, and the two files' first cells differ only in the name
        // after "#". While the billA file is between rows 0 and 1, a nested read of the billB file
        // runs. The " kept " cell must still keep its spaces, so the setting has to belong to each
        // read rather than to state the nested read can overwrite.
        Settings.put("billA.retainspace", Boolean.TRUE);
        try {
            byte[] other = oneSheet("Title#billB", "y", "0", 1);
            Collector handler = new Collector(true) {
                @Override
                public void handleRow(ParsedRow row) {
                    super.handleRow(row);
                    if (row.getRowNum() == 0) {// another import reads its file meanwhile
                        try {
                            new ExcelReader().read(new ByteArrayInputStream(other), new Collector(true));
                        } catch (Exception e) {
                            // handleRow cannot throw checked exceptions, so a failure of the
                            // nested read is wrapped and fails the outer read.
                            throw new IllegalStateException(e);
                        }
                    }
                }
            };
            new ExcelReader().read(new ByteArrayInputStream(oneSheet("Title#billA", " kept ", "0", 1)), handler);
            assertEquals("[Data:{0=Title#billA}, Data:{0= kept , 1=1}]", handler.rows.toString());
        } finally {
            // Clearing the setting in finally keeps it from reaching other tests even when an
            // assertion fails.
            Settings.put("billA.retainspace", null);
        }
    }
}
