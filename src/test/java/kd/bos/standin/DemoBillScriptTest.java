package kd.bos.standin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class DemoBillScriptTest {

    @Test
    void demoBillIsRefusedWithoutNumberThenSavedAndListed() throws Exception {
        List<String> lines = Scripts.run("example/demo_bill.txt");
        assertTrue(lines.contains("[error] 请填写“Bill no”。"), lines.toString());
        assertTrue(lines.contains("[list] demo_bill: 1 records"), lines.toString());
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("[list]   {") && l.contains("billno=DB-0001")
                && l.contains("org=1001") && l.contains("entryentity=2 rows")), lines.toString());
        assertTrue(lines.stream().noneMatch(l -> l.startsWith("[failed]")), lines.toString());
    }
}
