/*
 * Runs scripted entry imports on the demo bill and checks the result form, the entry rows left on
 * the bill, the import log and the failed-rows file. One test polls a page-cache key until the
 * background import reports progress 100. It then writes its own progress JSON into that key to
 * check the text the progress bar shows. Other tests cover override and override-and-new imports
 * and the import types that bill plug-ins remove from the start page.
 */
package kd.bos.form.plugin.importentry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.ProgressBar;
import kd.bos.standin.FormView;
import kd.bos.standin.Scripts;

class ImportEntryTest {

    private static List<String> shown(List<String> lines, String prefix) {
        return lines.stream().filter(l -> l.startsWith(prefix)).collect(Collectors.toList());
    }

    @Test
    void importsNewRowsAndLeavesFailedOnesInTheFailedRowsFile() throws Exception {
        // Removing the old file lets the length check at the end show that this run wrote it.
        new File("target/entry_failed_rows.xlsx").delete();
        List<String> lines = Scripts.run("example/import_entry.txt");
        assertTrue(lines.contains("[error] 请上传数据文件后操作。"), lines.toString());
        // Of five rows, two import and three fail, and the bill form is refreshed afterwards.
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("[show] bos_import_entry_result {id=0, total=5, succeed=2, failed=3")), lines.toString());
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("[form] refreshed demo_bill")), lines.toString());
        List<String> rows = shown(lines, "[show]   ");
        // The last three shown rows end the bill's entry: first the row with the typed text, then
        // the two imported rows.
        assertTrue(rows.get(rows.size() - 3).contains("entry_textfield=typed"), rows.toString());
        assertTrue(rows.get(rows.size() - 2).contains("integerfield=5, entry_textfield=row one, subentryentity=2 rows"), rows.toString());
        // TestBeforeImportEntryPlugin fills the integer of a row that has none
        assertTrue(rows.get(rows.size() - 1).contains("integerfield=120, entry_textfield=row two"), rows.toString());
        String log = shown(lines, "[list]   ").get(0);
        // The log stores importstatus 3, the counts, and details of the failures: the unknown
        // material number, the bad value abc and the column title.
        assertTrue(log.contains("importstatus=3") && log.contains("totalcount=5") && log.contains("failcount=3"), log);
        assertTrue(log.contains("009.99999") && log.contains("abc") && log.contains("Entry material.Number"), log);
        assertTrue(new File("target/entry_failed_rows.xlsx").length() > 0);
        // The script also opens a bill without an entry, where entry import is refused.
        assertTrue(lines.contains("[error] 当前单据不存在单据体，不支持单据体导入。"), lines.toString());
    }

    @Test
    void progressShowsRowsDoneOverTheEntrysRows() throws Exception {
        Scripts.run("meta example/metadata/demo_material.json\nmeta example/metadata/demo_bill.json\n"
                + "data bos_org example/data/bos_org.json\ndata demo_material example/data/demo_material.json\nopen demo_bill\n"
                + "click bar_importentry\nupload btnupload example/entry_new.xlsx\nclick btnok\n");
        FormView importing = FormView.focus();
        // Waits at most 300 times 100 ms, about 30 seconds, for the cached log to report progress
        // 100.
        for (int i = 0; i < 300 && !String.valueOf(importing.getPageCache().get("Cached_Import_Entry_Logger")).contains("\"progress\":100"); i++) {
            Thread.sleep(100);
        }
        // 3 of the entry's 7 sheet rows done: the last row done is sheet row 7, counted from 1 with the 4 header rows
        importing.getPageCache().put("Cached_Import_Entry_Logger", "{\"progress\": 42, \"total\": 3, \"succeed\": 3, \"failed\": 0, "
                + "\"importLoggerMap\": {\"entryentity\": {\"lastRowIndex\": 7, \"total\": 7}}}");
        ((ProgressBar) importing.getControl("progressbarap")).poll();
        assertEquals("3/7行", importing.getModel().getValue("entry_progress", 0));
    }

    @Test
    void overrideUpdatesMatchedRowsAndOverrideAndNewAppendsTheRest() throws Exception {
        List<String> lines = Scripts.run("example/import_entry_override.txt");
        List<String> results = shown(lines, "[show] bos_import_entry_result");
        // The first import updates the one row that matches an existing entry row, and the other
        // two fail. The second import appends instead of failing, so the entry grows from 2 to 3
        // rows.
        assertTrue(results.get(0).contains("total=3, succeed=1, failed=2"), results.toString());
        assertTrue(results.get(1).contains("total=3, succeed=2, failed=1"), results.toString());
        List<String> counts = shown(lines, "[show] entryentity:");
        assertEquals("[[show] entryentity: 2 rows, [show] entryentity: 3 rows]", counts.toString());
        List<String> rows = shown(lines, "[show]   ");
        // the sub-entry row named by subentryentity.$matchid$ is updated
        assertTrue(rows.get(2).contains("id=9011") && rows.get(2).contains("subentry_textfield=first sub updated"), rows.toString());
        assertTrue(rows.get(0).contains("id=9001") && rows.get(0).contains("entry_qty=10") && rows.get(0).contains("first updated"), rows.toString());
        assertTrue(rows.get(1).contains("id=9002") && rows.get(1).contains("entry_textfield=second"), rows.toString());
        assertTrue(rows.get(rows.size() - 1).contains("entry_textfield=appended"), rows.toString());
    }

    @Test
    void billPluginsTakeImportTypesOutOfTheStartPage() throws Exception {
        List<String> lines = Scripts.run("example/import_entry_types.txt");
        List<String> items = shown(lines, "[show]   import_type: items");
        // Each line lists the start page's import types as left by a bill plug-in. The third and
        // fourth showings list all three types.
        assertEquals("[show]   import_type: items [new=新增, override_and_new=覆盖并新增]", items.get(0));
        assertEquals("[show]   import_type: items [override=覆盖]", items.get(1));
        assertEquals("[show]   import_type: items [new=新增, override=覆盖, override_and_new=覆盖并新增]", items.get(2));
        assertEquals(items.get(2), items.get(3));
        assertTrue(lines.contains("[tip] 不允许屏蔽所有的导入类型。"), lines.toString());
        // Hiding every import type is refused with a tip, and the unknown name override_and_new1
        // gets its own tip. One start page opens with override selected.
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("[tip] “override_and_new1”")), lines.toString());
        assertTrue(lines.contains("[show] bos_importentry_start {id=0, import_type=override, exportall=false}"), lines.toString());
    }
}
