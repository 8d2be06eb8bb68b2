/*
 * Tests the bill import. The unit tests cover BatchImportSheetHandler cutting the last bill's
 * entry rows into batches and ImportEntityMapping keeping a split option per mapping. The scripted
 * tests cover new and old file formats, override imports, failed-row files, scheduled tasks and an
 * old-style plug-in. The unit tests seed metadata and records through a script, then feed
 * ParsedRow objects built by row straight to the handler or mapping. The scripted tests check the
 * printed [show], [list], [task] and [error] lines.
 */
package kd.bos.form.plugin.impt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.impt.SheetHandler.ParsedRow;
import kd.bos.standin.FormView;
import kd.bos.standin.Scripts;

class ImportBillTest {
    /**
     * Metadata of the material and the bill, plus the org and material records, that the tests
     * below start from.
     */
    private static final String SEED = "meta example/metadata/demo_material.json\nmeta example/metadata/demo_bill.json\n"
            + "data bos_org example/data/bos_org.json\ndata demo_material example/data/demo_material.json\n";

    private static List<String> shown(List<String> lines, String prefix) {
        return lines.stream().filter(l -> l.startsWith(prefix)).collect(Collectors.toList());
    }

    /**
     * Cell i goes to column i, and a null leaves that column out of the row's map. This is how
     * rows 4 and 5 below carry only a material.
     */
    private static ParsedRow row(int rowNum, String... cells) {
        ParsedRow row = new ParsedRow();
        row.setRowNum(rowNum);
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] != null) {
                row.getData().put(i, cells[i]);
            }
        }
        return row;
    }

    @Test
    void entryBatchesOfTheLastBillCoverOnlyTheirOwnRows() throws Exception {
        Scripts.run(SEED + "open demo_bill\n");
        ImportContext ctx = new ImportContext(FormView.focus(), 1L, "app", "demo_bill", "demo_bill", "save", "url");
        // With entry batching and a batch size of one entry row, each entry row of the bill should
        // become a batch of its own.
        ctx.setBatchByEntry(true);
        ctx.setBatchEntryRowSize(1);
        BatchImportSheetHandler handler = new BatchImportSheetHandler(ctx,
                (MainEntityType) EntityMetadataCache.getDataEntityType("demo_bill"), "url", ctx.getOption(), null);
        // Row 0 is the title and row 2 the header, written as title # key. Rows 3 to 5 form one
        // bill whose header values appear only on row 3.
        handler.handleRow(row(0, "Demo bill # demo_bill"));
        handler.handleRow(row(2, "*Bill no # billno", "*Org # org.number", "*Entry material # entry_material.number"));
        handler.handleRow(row(3, "DB-1", "1001", "001.00001"));
        handler.handleRow(row(4, null, null, "001.00002"));
        handler.handleRow(row(5, null, null, "001.00001"));
        handler.endDocument();
        List<String> spans = new ArrayList<>();
        ctx.getDataQueue("url").forEach(b -> spans.add(b.getStartIndex() + "-" + b.getEndIndex()));
        // Each batch covers exactly one sheet row: 3-3, 4-4 and 5-5. The total size counter is
        // still 0 after endDocument.
        assertEquals("[3-3, 4-4, 5-5]", spans.toString());
        assertEquals(0, ctx.getTotalSize().get());
    }

    @Test
    void eachMappingKeepsItsOwnSplitOption() throws Exception {
        Scripts.run(SEED);
        MainEntityType type = (MainEntityType) EntityMetadataCache.getDataEntityType("demo_bill");
        // row is used here only for its data map: column 0 and column 1 of the names and the
        // titles.
        Map<Integer, String> names = new HashMap<>(row(0, "billno", "entry_material.number").getData());
        Map<Integer, String> titles = new HashMap<>(row(0, "Bill no", "Entry material").getData());
        Map<String, Object> split = new HashMap<>();
        split.put("SplitSubEntries", Boolean.TRUE);
        ImportEntityMapping splitting = ImportEntityMapping.create(type, names, titles, split);
        // another import, without the option, builds its mapping meanwhile
        ImportEntityMapping.create(type, names, titles, new HashMap<>());
        // with SplitSubEntries a row that repeats the header values starts a new bill
        assertFalse(splitting.isEntryRow(row(4, "DB-1", "001.00001"), row(5, "DB-1", "001.00002")));
    }

    @Test
    void importsNewAndOldFormatFilesOverridesAndKeepsTheFailedRows() throws Exception {
        // Deleting both files first makes sure the workbooks read below come from this run.
        new File("target/bill_failed_rows.xlsx").delete();
        new File("target/bill_failed_rows_again.xlsx").delete();
        List<String> lines = Scripts.run("example/import_bill.txt");
        // One bos_importing line is printed per import, in script order: new, new, override,
        // override_and_new keyed on billno, and last a file of another entity whose three rows all
        // fail.
        List<String> results = shown(lines, "[show] bos_importing");
        // new format: an unknown material, a bad quantity and a bill cancelled by the bill's plug-in
        assertTrue(results.get(0).startsWith("[show] bos_importing {id=0, importtype=new, total=5, succeed=2, failed=3"), results.toString());
        assertTrue(results.get(1).startsWith("[show] bos_importing {id=0, importtype=new, total=2, succeed=2, failed=0"), results.toString());
        assertTrue(results.get(2).startsWith("[show] bos_importing {id=0, importtype=override, total=2, succeed=1, failed=1"), results.toString());
        assertTrue(results.get(3).startsWith("[show] bos_importing {id=0, importtype=override_and_new, keyfields=billno, total=2, succeed=2, failed=0"), results.toString());
        assertTrue(results.get(4).startsWith("[show] bos_importing {id=0, importtype=new, total=3, succeed=0, failed=3"), results.toString());
        // the override tip once: testHideTipsWhenOverride hides it
        assertEquals(1, lines.stream().filter(l -> l.startsWith("[tip] 覆盖导入")).count(), lines.toString());
        // Saved bill 9000 still shows two entry rows, and both the old-format file and
        // override_and_new create bills.
        assertTrue(lines.contains("[list]   {id=9000, billno=DB-9000, textfield=saved bill, org=1001, entryentity=2 rows}"), lines.toString());
        assertTrue(lines.stream().anyMatch(l -> l.contains("billno=DB-2001, textfield=old format, org=1001, entryentity=2 rows")), lines.toString());
        assertTrue(lines.stream().anyMatch(l -> l.contains("billno=DB-7777, textfield=made by override_and_new")), lines.toString());
        // Entry row 9001 keeps its id while its quantity becomes 10 and its text is replaced.
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("[show]   0 {id=9001") && l.contains("entry_qty=10") && l.contains("first updated")), lines.toString());
        // the line without an id is added with a new id, by override and again by override_and_new
        assertTrue(lines.contains("[show] entryentity: 4 rows"), lines.toString());
        // The added line gets a positive id and sequence 3.
        assertTrue(lines.stream().anyMatch(l -> l.matches("\\[show]   2 \\{id=[1-9]\\d*, seq=3, .*added by override.*")), lines.toString());
        // The last file's title row names demo_material instead of demo_bill, so it is refused as
        // not matching the bill.
        assertTrue(lines.contains("[error] 数据模板与单据不匹配，导致导入失败。数据：Material # demo_material"), lines.toString());
        // The first bos_importlog record is the five-row import with three failures.
        String firstLog = shown(lines, "[list]   {id=").stream().filter(l -> l.contains("bos_importlog-")).findFirst().get();
        assertTrue(firstLog.contains("importstatus=3") && firstLog.contains("totalcount=5") && firstLog.contains("failcount=3"), firstLog);
        try (XSSFWorkbook failed = new XSSFWorkbook(new FileInputStream("target/bill_failed_rows.xlsx"))) {
            Sheet sheet = failed.getSheetAt(0);
            // The failed-rows file keeps the title in column B. Column A of a failed row holds its
            // error, such as the unknown material at row index 8 and the plug-in's CANCEL_INIT at
            // index 10. Row index 4 is absent.
            assertEquals("Demo bill # demo_bill", sheet.getRow(0).getCell(1).getStringCellValue());
            assertTrue(sheet.getRow(8).getCell(0).getStringCellValue().contains("009.99999"));
            assertTrue(sheet.getRow(10).getCell(0).getStringCellValue().contains("CANCEL_INIT"));
            assertEquals(null, sheet.getRow(4));
        }
        // the failed rows imported again through ImportResultFileTestPlugin
        try (XSSFWorkbook again = new XSSFWorkbook(new FileInputStream("target/bill_failed_rows_again.xlsx"))) {
            Sheet sheet = again.getSheetAt(0);
            // The result-file plug-in puts its own text into the first cell of row index 2. It
            // also appends its message to the error of row index 9, whose bill number DB-1004
            // stays in column B.
            assertEquals("二开的链接：https://www.test.plugin", sheet.getRow(2).getCell(0).getStringCellValue());
            assertTrue(sheet.getRow(9).getCell(0).getStringCellValue().endsWith("error Message line 9"));
            assertEquals("DB-1004", sheet.getRow(9).getCell(1).getStringCellValue());
        }
    }

    @Test
    void runsTheImportAsAScheduledTask() throws Exception {
        List<String> lines = Scripts.run("example/import_bill_task.txt");
        List<String> task = shown(lines, "[task] ");
        // The task reaches 100 percent with three successes and two failures and hands back the
        // log id as its data. The import_demo_bill concurrency slot is released twice.
        assertTrue(task.stream().anyMatch(l -> l.matches("\\[task] task\\d+ 100% .*成功3，失败2")), task.toString());
        assertTrue(task.stream().anyMatch(l -> l.matches("\\[task] task\\d+ data \\{logId=\\d+}")), task.toString());
        assertEquals(2, task.stream().filter(l -> l.equals("[task] concurrency slot import_demo_bill released")).count(), task.toString());
        assertTrue(lines.contains("[list] demo_bill: 3 records"), lines.toString());
        assertTrue(shown(lines, "[show] bos_importing").get(0).startsWith("[show] bos_importing {id=0, importtype=new, total=5, succeed=3, failed=2"), lines.toString());
        // The mismatch error of the other entity's file appears in the task output too.
        assertTrue(task.stream().anyMatch(l -> l.endsWith("数据模板与单据不匹配，导致导入失败。数据：Material # demo_material")), task.toString());
    }

    @Test
    void anOldStylePluginImportsThroughImportDataTask() throws Exception {
        // The import command names LegacyImportPlugin as ImportPlugin, and the result must match
        // the task run above: five rows, three failing none, three bills saved.
        List<String> lines = Scripts.run(SEED
                + "import demo_bill example/bill_new.xlsx ImportPlugin=kd.bos.form.plugin.impt.LegacyImportPlugin\nwait\nshow\nlist demo_bill\n");
        assertTrue(shown(lines, "[show] bos_importing").get(0).startsWith("[show] bos_importing {id=0, importtype=new, total=5, succeed=3, failed=2"), lines.toString());
        assertTrue(lines.contains("[list] demo_bill: 3 records"), lines.toString());
    }
}
