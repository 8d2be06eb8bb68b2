/*
 * Drives the import-entry template forms through script files and checks the lines the scripts
 * print. It covers creating, saving, reopening and copying a template, filtering the template list
 * by tree node, and downloading an Excel template that imports once filled in. It also covers
 * picking one template for export. Output lines carry tags such as [show], [list] and [error], and
 * shown keeps the lines starting with a given prefix. cells reads one sheet row back as text so
 * the tests can compare rows.
 */
package kd.bos.form.plugin.importentry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.standin.Scripts;

class ImportEntryTemplateTest {

    private static List<String> shown(List<String> lines, String prefix) {
        return lines.stream().filter(l -> l.startsWith(prefix)).collect(Collectors.toList());
    }

    private static List<String> cells(Sheet sheet, int row) {
        List<String> cells = new ArrayList<>();
        Row r = sheet.getRow(row);
        // A missing row gives an empty list, and a missing cell inside a row gives an empty
        // string, so list positions stay equal to column indexes. getLastCellNum is one past the
        // last cell, hence the strict less-than.
        for (int c = 0; r != null && c < r.getLastCellNum(); c++) {
            Cell cell = r.getCell(c);
            cells.add(cell == null ? "" : cell.toString());
        }
        return cells;
    }

    @Test
    void createsReopensAndCopiesATemplate() throws Exception {
        List<String> lines = Scripts.run("example/import_entry_template.txt");
        // The business-object lookup must open with admin control on. A field set as required
        // without import ticked is refused with an error naming it.
        assertTrue(lines.contains("[lookup] list of bos_entityobject for bizobject {isAdminCtrl=true}"), lines.toString());
        assertTrue(lines.contains("[error] 字段“Entry text”设为必录，请同时勾选导入。"), lines.toString());
        assertTrue(lines.contains("[return] [name, number]"), lines.toString());
        // Lines starting with this prefix are field-tree row 3, the material row, printed once
        // each time the template is shown.
        List<String> trees = shown(lines, "[show]   3 {");
        // new, saved, reopened from the list, copied: the material row keeps its import and export properties
        assertEquals(4, trees.size(), trees.toString());
        // The new template imports the material by number and exports it by name. After the edits,
        // the saved, reopened and copied showings all carry import by name and export by name and
        // number.
        assertTrue(trees.get(0).contains("importprop=number, isbasedata=true, exportprop=name,"), trees.get(0));
        for (String row : trees.subList(1, 4)) {
            assertTrue(row.contains("isimport=true, ismustinput=true, importprop=name, isbasedata=true, exportprop=name,number"), row);
        }
        // Index 3 is the copy's showing, whose entry text row still has import and must-input on.
        assertTrue(shown(lines, "[show]   6 {").get(3).contains("entitynumber=entry_textfield, isimport=true, ismustinput=true"), lines.toString());
        List<String> records = shown(lines, "[list]   ");
        // The list holds two records, the original and the copy. The copy's name gets ", copy"
        // appended, and it keeps the download plug-in setting.
        assertEquals(2, records.size(), records.toString());
        assertTrue(records.get(1).contains("name=My demo entries, copy") && records.get(1).contains("DownloadTemplateChangeA2TestPlugin"), records.toString());
        assertTrue(lines.stream().noneMatch(l -> l.startsWith("[failed]")), lines.toString());
    }

    @Test
    void treeNodesFilterTheTemplateList() throws Exception {
        List<String> lines = Scripts.run("example/import_entry_template_list.txt");
        // Each list refresh prints a block of several lines, and only the first line, the row
        // count, is kept. The script's node clicks give 5, 4, 3, 1 and again 5 rows.
        List<String> counts = shown(lines, "[show]   billlistap:").stream().map(l -> l.split("\n")[0]).collect(Collectors.toList());
        assertEquals("[[show]   billlistap: 5 rows of bos_importentry_template, [show]   billlistap: 4 rows of bos_importentry_template, "
                + "[show]   billlistap: 3 rows of bos_importentry_template, [show]   billlistap: 1 rows of bos_importentry_template, "
                + "[show]   billlistap: 5 rows of bos_importentry_template]", counts.toString());
        String text = String.join("\n", lines);
        // The retired app and its template appear nowhere in the output. The list's new, edit and
        // delete buttons are hidden.
        assertTrue(text.contains("Demo bill (demo_bill under app_demo)") && !text.contains("Retired app")
                && !text.contains("Template of a retired app"), text);
        assertTrue(lines.contains("[show]   hidden: btnnew, btnedit, btndel"), text);
    }

    @Test
    void listMatchesTemplatesByTheirBusinessObjectsId() throws Exception {
        // The template refers to its business object by id 2XK9 alone. The list must match
        // templates on that id for the one row to show.
        Files.write(Paths.get("target/entity_objects_by_id.json"), ("[{\"id\": \"2XK9\", \"number\": \"demo_bill\", \"name\": \"Demo bill\", "
                + "\"modeltype\": \"BillFormModel\", \"istemplate\": false, \"enableimport\": true, \"bizappid\": \"demo\"}]").getBytes(StandardCharsets.UTF_8));
        Files.write(Paths.get("target/templates_by_id.json"), ("[{\"id\": 1, \"number\": \"demo_bill_IMPT_ENTRY\", \"name\": \"Demo entries\", "
                + "\"bizobject\": {\"id\": \"2XK9\"}, \"enable\": \"1\"}]").getBytes(StandardCharsets.UTF_8));
        List<String> lines = Scripts.run("meta example/metadata/demo_bill.json\n"
                + "data bos_devportal_bizcloud example/data/bos_devportal_bizcloud.json\n"
                + "data bos_devportal_bizapp example/data/bos_devportal_bizapp.json\n"
                + "data bos_entityobject target/entity_objects_by_id.json\n"
                + "data bos_importentry_template target/templates_by_id.json\n"
                + "open bos_importentry_treelist\nshow\n");
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("[show]   billlistap: 1 rows")), lines.toString());
    }

    @Test
    void downloadsTemplatesThatImportWhenFilledIn() throws Exception {
        // Deleting the old download first makes sure the workbook read below was written by this
        // run.
        File download = new File("target/demo_entry_template.xlsx");
        download.delete();
        List<String> lines = Scripts.run("example/import_entry_template_download.txt");
        // The script meets the entry-segregation confirmation and the 20-template download limit.
        // It also imports two filled rows, and both succeed.
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("[confirm] 当前操作开启了单据体隔离")), lines.toString());
        assertTrue(lines.contains("[message] 只允许同时下载20个模板。"), lines.toString());
        assertTrue(lines.contains("[show] bos_import_entry_result {id=0, total=2, succeed=2, failed=0}"), lines.toString());
        List<String> rows = shown(lines, "[show]   0 {id=0, seq=1, entry_material=001.00001");
        assertTrue(rows.get(rows.size() - 1).contains("entry_color=G, subentryentity=2 rows"), rows.toString());
        try (XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(download));
             XSSFWorkbook filled = new XSSFWorkbook(new FileInputStream("example/entry_template_filled.xlsx"))) {
            Sheet sheet = workbook.getSheet("entryentity");
            assertEquals("Demo bill # demo_bill", cells(sheet, 0).get(0));
            assertTrue(cells(sheet, 1).get(0).endsWith("\ncustom tips1\ncustom tips2"), cells(sheet, 1).toString());
            // Row 0 names the bill and row 1 holds the tips, with the plug-in's two lines
            // appended. Row 2 holds the field keys, with $matchid$ columns for the entry and the
            // sub-entry. Row 3 holds the titles, with an asterisk on required ones, and no data
            // rows follow it.
            assertEquals("[$matchid$, entry_material.number, entry_qty, entry_textfield, entry_color, subentryentity.$matchid$, subentry_textfield]",
                    cells(sheet, 2).toString());
            assertEquals("*Entry material", cells(sheet, 3).get(1));
            assertEquals(3, sheet.getLastRowNum());
            // The color field's choices go to a hidden sheet: first a row naming the entry and
            // field, then one item per row.
            assertTrue(workbook.isSheetHidden(workbook.getSheetIndex("dropdown_items_sheet")));
            Sheet dropdown = workbook.getSheet("dropdown_items_sheet");
            List<String> items = new ArrayList<>();
            for (int row = 0; row <= dropdown.getLastRowNum(); row++) {
                items.add(cells(dropdown, row).get(0));
            }
            assertEquals("[entryentity.entry_color, Red, Green, Blue]", items.toString());
            // the example file is this download with data rows added
            for (int row = 0; row < 4; row++) {
                assertEquals(cells(sheet, row), cells(filled.getSheet("entryentity"), row));
            }
        }
    }

    @Test
    void exportPicksOneTemplateAndRefusesNone() throws Exception {
        List<String> lines = Scripts.run("example/import_entry_template_pick.txt");
        // The template picker opens, and two of its showings hide the OK button. Confirming with
        // nothing chosen gives the select-template error, and a pick returns [7020].
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("[form] opened bos_downloadentrytemplate “选择模板”")), lines.toString());
        assertEquals(2, shown(lines, "[show]   hidden: btnok").size(), lines.toString());
        assertTrue(lines.contains("[error] 请选择模板。"), lines.toString());
        assertTrue(lines.contains("[return] [7020]"), lines.toString());
    }
}
