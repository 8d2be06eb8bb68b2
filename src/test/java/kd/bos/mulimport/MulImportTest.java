/*
 * Runs the multi-entity import wizard end to end through console scripts and checks the outcome.
 * Scripts.run clears the store, open pages and client output before each run, so each test starts
 * from nothing. The test then inspects the client's output lines, the stored records, files on
 * disk and the error workbooks saved by the script. Helpers filter output lines by prefix, pull
 * out the files handed back on close, flatten an error workbook into searchable text and write
 * input workbooks from string arrays. Global Settings switched on for a test are reset in finally
 * blocks.
 */
package kd.bos.mulimport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mulimport.stepplugin.MulImportStepBasePlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Client;
import kd.bos.standin.Console;
import kd.bos.standin.Files;
import kd.bos.standin.FormView;
import kd.bos.standin.Scripts;
import kd.bos.standin.Settings;
import kd.bos.standin.Store;

class MulImportTest {

    /**
     * Keeps the output lines that start with prefix, in output order. Prefixes such as "[show]   "
     * with three spaces select the indented lines printed for a shown control's contents.
     */
    private static List<String> shown(List<String> lines, String prefix) {
        return lines.stream().filter(l -> l.startsWith(prefix)).collect(Collectors.toList());
    }

    /** The files handed to the close callback of the wizard, from the client's [return] lines. */
    private static List<String> returnedFiles(List<String> lines) {
        // Cuts "[return] [" and the last character from each such line. For example, "[return]
        // [a.xlsx]" gives "a.xlsx", which assumes each of these lines ends with "]".
        return shown(lines, "[return] [").stream().map(l -> l.substring("[return] [".length(), l.length() - 1))
                .collect(Collectors.toList());
    }

    /**
     * Flattens every sheet into an "== name" line and one line per row. Each row lists its cell
     * texts as DataFormatter displays them, each followed by " | ", so assertions can search for
     * substrings like "B1 | E1 | ... | message |". Row iteration visits only existing cells, so
     * blank columns leave no gap.
     */
    private static String errorTexts(String file) throws Exception {
        StringBuilder text = new StringBuilder();
        try (Workbook wb = new XSSFWorkbook(new FileInputStream(file))) {
            DataFormatter formatter = new DataFormatter();
            for (Sheet sheet : wb) {
                text.append("== ").append(sheet.getSheetName()).append('\n');
                sheet.forEach(row -> {
                    row.forEach(cell -> text.append(formatter.formatCellValue(cell)).append(" | "));
                    text.append('\n');
                });
            }
        }
        return text.toString();
    }

    @Test
    void schemeListOpensTheWizardAndClosingItDeletesTheUpload() throws Exception {
        List<String> lines = Scripts.run("example/mul_import_scheme.txt");
        // Expects the two tips for acting on the list with no scheme selected and with more than
        // one selected.
        assertTrue(lines.contains("[tip] 请选择要执行的数据。"), lines.toString());
        assertTrue(lines.contains("[tip] 只能选择一条方案进行操作。"), lines.toString());
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("[show]   billlistap: 2 rows")), lines.toString());
        List<String> wizards = shown(lines, "[show] bos_multi_importstart");
        // Expects three openings of the wizard, whose target field carries two entities, one
        // entity and none.
        assertEquals(3, wizards.size(), lines.toString());
        assertTrue(wizards.get(0).contains("mulbasedatafield=[demo_bill, demo_material]"), wizards.toString());
        assertTrue(wizards.get(1).contains("mulbasedatafield=[demo_material]"), wizards.toString());
        assertTrue(wizards.get(2).contains("mulbasedatafield=[]"), wizards.toString());
        assertEquals(3, shown(lines, "[show]   wizardap: steps [上传数据, 导入设置, 导入数据, 保存方案]").size(), lines.toString());
        // the copy is saved as a new scheme with a copy of the file; the uploads are deleted on close
        List<String> schemes = shown(lines, "[list]   ");
        // The third listed scheme is the copy: it gets a new number made of eight digits and
        // sequence 000001, keeps both targets and carries the uploaded file's name.
        assertEquals(3, schemes.size(), schemes.toString());
        assertTrue(schemes.get(2).matches(".*number=ImportScheme-\\d{8}-000001, .*mulbasedatafield=\\[demo_bill, demo_material\\].*filename=mul_import_new.xlsx.*"), schemes.toString());
        List<String> returned = returnedFiles(lines);
        // Both uploads handed back on close must be gone from disk.
        assertEquals(2, returned.size(), lines.toString());
        for (String path : returned) {
            assertFalse(Files.exists(path), path);
        }
        // The saved scheme's own file must survive, so it is a separate copy from the deleted
        // upload.
        String schemeFile = Store.find("bos_multi_import_scheme", new QFilter("filename", "=", "mul_import_new.xlsx")).get(0).getString("filepath");
        assertTrue(Files.exists(schemeFile), schemeFile);
    }

    @Test
    void wizardStepOneChecksTargetsAndFile() throws Exception {
        List<String> lines = Scripts.run("example/mul_import_start.txt");
        List<String> errors = shown(lines, "[error]");
        // Expects three failed checks in order: nothing chosen and no file, no target chosen, and
        // no file uploaded.
        assertEquals("[[error] 请选择需导入数据的业务单据或者基础资料，并上传需要导入的数据。, "
                + "[error] “将数据导入到”参数未填，请选择需导入数据的业务单据或者基础资料, [error] 请上传需要导入的数据。]", errors.toString());
        assertTrue(lines.contains("[progress] bos_multi_importstart 100%"), lines.toString());
        assertTrue(lines.stream().anyMatch(l -> l.contains("mulbasedatafield=[demo_bill, demo_material], choosescheme=ImportScheme-20250901-000001")), lines.toString());
        assertTrue(lines.contains("[download] http://localhost:8080/mulimport/scheme/demo/bills_and_materials.xlsx?action=download"), lines.toString());
        // Expects the page sequence step one, step one again after the failed checks, step two,
        // then back to step one.
        assertEquals("[[show]   guidecontent: current page tabpageap, [show]   guidecontent: current page tabpageap, "
                + "[show]   guidecontent: current page tabpageap1, [show]   guidecontent: current page tabpageap]",
                shown(lines, "[show]   guidecontent").toString());
        // Cancel deletes the upload
        assertFalse(Files.exists(returnedFiles(lines).get(0)));

        // a file that is gone from the file service keeps the wizard on step one
        Scripts.run("meta example/metadata/demo_bill.json\ndata bos_entityobject example/data/mul_entityobject.json\n"
                + "open bos_multi_importstart\nset mulbasedatafield demo_bill\nupload attachmentpanelap example/mul_import_new.xlsx");
        // Deleting the file at the path that the step plugin holds for the focused wizard makes
        // the next click find the upload missing.
        Files.delete(MulImportStepBasePlugin.getUploadFilePath(FormView.focus()));
        // A plain Console keeps the current store and open wizard, which Scripts.run would clear.
        new Console().run(new BufferedReader(new StringReader("click baritenext\nshow")));
        lines = Client.lines();
        assertTrue(lines.contains("[tip] 文件已不存在，请重新上传文件"), lines.toString());
        assertTrue(lines.contains("[show]   guidecontent: current page tabpageap"), lines.toString());
    }

    /** Writes a workbook: per sheet its name, then its rows of cells separated by "|". */
    private static String workbook(String file, String[]... sheets) throws Exception {
        try (Workbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            for (String[] rows : sheets) {
                Sheet sheet = wb.createSheet(rows[0]);
                for (int r = 1; r < rows.length; r++) {
                    // Row index r - 1 because element 0 holds the sheet name rather than a row.
                    Row row = sheet.createRow(r - 1);
                    String[] cells = rows[r].split("\\|", -1);
                    for (int c = 0; c < cells.length; c++) {
                        if (!cells[c].isEmpty()) {
                            row.createCell(c).setCellValue(cells[c]);
                        }
                    }
                }
            }
            wb.write(out);
        }
        return file;
    }

    /**
     * Script template whose four %s are the entity-object data file, the target entity, the input
     * workbook and the path where the downloaded error file is saved. It loads the metadata and
     * data, opens the wizard, sets the target, uploads the file, steps on and imports, waits, then
     * downloads the error file.
     */
    private static final String IMPORT_BILLS = "meta example/metadata/demo_material.json\nmeta example/metadata/demo_bill.json\n"
            + "data bos_org example/data/bos_org.json\ndata demo_material example/data/demo_material.json\n"
            + "data bos_entityobject %s\nopen bos_multi_importstart\nset mulbasedatafield %s\n"
            + "upload attachmentpanelap %s\nclick baritenext\nclick bariteimport\nwait\nclick downloaderrorfile\nsave %s";

    @Test
    void headSheetOfTwoBatchesKeepsEntriesOfTheSecondAndFailsAllRowsOfAFailedBill() throws Exception {
        // 3001 bills: the last one is read in a second batch of the head sheet
        String[] heads = new String[3003];
        // 3003 slots hold the sheet name, the header row and 3001 bill rows, so bill i sits at
        // index i + 1 and B3001 ends at index 3002.
        heads[0] = "Demo bill";
        heads[1] = "单据关联|Bill no|Org";
        for (int i = 1; i <= 3001; i++) {
            heads[i + 1] = "B" + i + "|BIG-" + i + "|1001";
        }
        // The Entry sheet's first row belongs to B3001, which is in the second batch. B1 has one
        // valid entry row and one with a non-numeric quantity, and the Sub-entry row hangs under
        // B1's valid row E1.
        String file = workbook("target/mul_import_batches.xlsx", heads,
                new String[] {"Entry", "单据关联|分录关联|Entry material|Quantity|Entry text", "B3001|E9|001.00001|1|late bill's row",
                        "B1|E1|001.00001|5|good row", "B1|E2|001.00001|abc|bad quantity"},
                new String[] {"Sub-entry", "分录关联|Sub-entry text", "E1|sub of good row"});
        // Removing an earlier error file makes the assertions read only this run's output.
        new File("target/mul_import_batches_errors.xlsx").delete();
        Scripts.run(String.format(IMPORT_BILLS, "example/data/mul_entityobject.json", "demo_bill", file, "target/mul_import_batches_errors.xlsx"));
        // the entry row that comes before the first batch's rows is imported with the second batch
        assertEquals(1, Store.find("demo_bill", new QFilter("billno", "=", "BIG-3001")).get(0).getDynamicObjectCollection("entryentity").size());
        // the failed bill's good entry row and its sub-entry row fail with it
        String errors = errorTexts("target/mul_import_batches_errors.xlsx");
        // B1 fails because E2's quantity is "abc". This message then marks B1's valid entry row
        // and that row's sub-entry row as failed along with it.
        String failedWithBill = "因同一张单据的其他数据导入失败，导致该数据导入失败，请前往其他页签检查并修改数据。";
        assertTrue(errors.contains("B1 | E1 | 001.00001 | 5 | good row | " + failedWithBill), errors);
        assertTrue(errors.contains("E1 | sub of good row | " + failedWithBill), errors);
    }

    @Test
    void basedataWithPermissionCheckTakesNoOrgWhenTheBillsOrgIsEmpty() throws Exception {
        // the bill's main org and the org that its entry material is filtered by are left empty
        String file = workbook("target/mul_import_no_org.xlsx", new String[] {"Org bill", "单据关联|Bill no|Material", "B1|ORG-001|001.00001"},
                new String[] {"Entry", "单据关联|Entry material", "B1|001.00002"});
        // Registers mul_org_bill as an entity object so the wizard can offer it as a target.
        java.nio.file.Files.write(new File("target/mul_org_entityobject.json").toPath(),
                "[{\"id\": \"mul_org_bill\", \"number\": \"mul_org_bill\", \"name\": \"Org bill\", \"modeltype\": \"BillFormModel\"}]".getBytes("UTF-8"));
        // Turns on permission checks for basedata lookups; the finally block switches them off
        // again even if the run fails.
        Settings.put("import_basedata_checkperm", Boolean.TRUE);
        try {
            Scripts.run(String.format(IMPORT_BILLS, "target/mul_org_entityobject.json", "mul_org_bill", file, "target/mul_import_no_org_errors.xlsx"));
        } finally {
            Settings.put("import_basedata_checkperm", null);
        }
        DynamicObject bill = Store.find("mul_org_bill", new QFilter("billno", "=", "ORG-001")).get(0);
        // Both the head's material and the entry's material must resolve even though no org is
        // given.
        assertEquals("001.00001", bill.getDynamicObject("material").getString("number"));
        assertEquals("001.00002", bill.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("entry_material").getString("number"));
    }

    @Test
    void importsBillsWithEntriesAndMaterialsThenUpdatesThem() throws Exception {
        List<String> lines = Scripts.run("example/mul_import.txt");
        // Two imports run in this script, and each shows one result card per target: the first
        // creates records and the second updates them, with success and failure counts for each.
        List<String> cards = shown(lines, "[show]   ");
        assertTrue(cards.contains("[show]   0 {id=0, seq=1, entity_name=Demo bill, success_rows=1, fail_rows=2}"), cards.toString());
        assertTrue(cards.contains("[show]   1 {id=0, seq=2, entity_name=Material, success_rows=2, fail_rows=2}"), cards.toString());
        assertTrue(cards.contains("[show]   0 {id=0, seq=1, entity_name=Demo bill, success_rows=1, fail_rows=1}"), cards.toString());
        assertTrue(cards.contains("[show]   1 {id=0, seq=2, entity_name=Material, success_rows=1, fail_rows=0}"), cards.toString());
        List<String> records = shown(lines, "[list]   ");
        assertTrue(records.get(0).contains("billno=MUL-001, textfield=first bill, org=1001, basedatafield=001.00002, entryentity=2 rows"), records.toString());
        assertTrue(records.stream().anyMatch(r -> r.contains("number=001.00011, name=Pin, enable=1")), records.toString());
        assertTrue(records.get(records.size() - 2).contains("billno=MUL-001, textfield=updated text"), records.toString());
        assertTrue(records.get(records.size() - 1).contains("number=001.00010, name=Screw M3"), records.toString());
        // the sub-entry rows sit under the entry rows they name
        DynamicObjectCollection entries = Store.find("demo_bill", new QFilter("billno", "=", "MUL-001")).get(0).getDynamicObjectCollection("entryentity");
        assertEquals("row one", entries.get(0).getString("entry_textfield"));
        assertEquals(2, entries.get(0).getDynamicObjectCollection("subentryentity").size());
        assertEquals("sub c", entries.get(1).getDynamicObjectCollection("subentryentity").get(0).getString("subentry_textfield"));
    }

    @Test
    void schemePluginFiltersBasedataAndSetsTextBeforeSave() throws Exception {
        // Removing an earlier error file makes the assertion read only this run's output.
        new File("target/mul_import_plugin_errors.xlsx").delete();
        List<String> lines = Scripts.run("example/mul_import_plugin.txt");
        assertTrue(lines.contains("[show]   0 {id=0, seq=1, entity_name=Demo bill, success_rows=1, fail_rows=1}"), lines.toString());
        List<String> records = shown(lines, "[list]   ");
        assertEquals(1, records.size(), records.toString());
        // Only PLG-001 is saved, and its text is testplugin. PLG-002 fails because its material
        // 001.00002 is not found through the mapped number.
        assertTrue(records.get(0).contains("billno=PLG-001, textfield=testplugin, org=1001, basedatafield=001.00001"), records.toString());
        assertTrue(errorTexts("target/mul_import_plugin_errors.xlsx")
                .contains("PLG-002 | 1001 | 001.00002 | typed | “Material”值为“001.00002”，根据映射字段“Material.Number”无法找到匹配值。"));
    }

    @Test
    void endPageShowsCountsErrorFileAndResultRecord() throws Exception {
        new File("target/mul_import_errors.xlsx").delete();
        new File("target/mul_import_ignored.xlsx").delete();
        List<String> lines = Scripts.run("example/mul_import_end.txt");
        // A style is set only on the second card's row panel.
        assertTrue(lines.contains("[show]   result_card_entry: card styles {1={row_panelap={bc=#F5F5F5}}}"), lines.toString());
        assertTrue(lines.contains("[show]   hidden: importignoreflex"), lines.toString());
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("[download] http://localhost:8080/mulimport/error/")
                && l.contains("mul_import_new_error.xlsx?action=download&entityNum=demo_")), lines.toString());
        String errors = errorTexts("target/mul_import_errors.xlsx");
        // Expects three kinds of failure in the error file: a head row whose material number has
        // no match, an entry row with a non-numeric quantity, and a material row missing its name.
        assertTrue(errors.contains("B3 | MUL-003 | third bill | 1001 | 009.99999 | “Material”值为“009.99999”，根据映射字段“Material.Number”无法找到匹配值。 |"), errors);
        assertTrue(errors.contains("B2 | E3 | 001.00001 | abc | 3 | bad quantity | “Quantity”值为“abc”，不是有效的数值。 |"), errors);
        assertTrue(errors.contains("001.00012 | 1 | 请填写“Name”。 |"), errors);
        // errorTexts writes a header for every sheet, so this shows the error file has no
        // Sub-entry sheet at all.
        assertFalse(errors.contains("Sub-entry"), errors);
        String ignored = "无法找到对应系统单据，本行未导入，请检查数据关联字段值。 |";
        // An entry row whose link key names no bill is reported as ignored, with its message, in
        // the same error file.
        assertTrue(errors.contains("B9 | E9 | 001.00001 | 1 | 1 | no such bill | " + ignored), errors);
        // OK: back on the wizard's first step
        assertTrue(shown(lines, "[show]   guidecontent").get(0).equals("[show]   guidecontent: current page tabpageap"), lines.toString());
        // The result record stores the uploaded file name, a total of 7, 4 failed and 4 result
        // entry rows.
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("[show] bos_multi_import_result {") && l.contains("filename=mul_import_new.xlsx")
                && l.contains("totalcount=7, failcount=4, resultentry=4 rows")), lines.toString());
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("[form] closed bos_multi_import_end")), lines.toString());
        // The Entry sheet counts 5 rows, 2 successful and 2 failed, which leaves one row counted
        // as neither.
        assertTrue(shown(lines, "[show]   1 {").get(1).contains("sheetname=Entry, entityname=Entry, entitynumber=demo_bill.entryentity, entrytotal=5, entrysuccess=2, entryfail=2"), lines.toString());
        // only ignored rows: their panel, and its download holds the line and its message
        assertTrue(lines.contains("[show]   hidden: importfailflex"), lines.toString());
        // The ignored-rows download holds the unmatched row followed by the ignored message.
        assertTrue(errorTexts("target/mul_import_ignored.xlsx").contains("K8 | M8 | 001.00002 | 1 | 2 | line of no bill | " + ignored));
    }
}
