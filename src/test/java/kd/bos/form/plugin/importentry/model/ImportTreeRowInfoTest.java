package kd.bos.form.plugin.importentry.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.MainEntityType;
import kd.bos.standin.Metadata;

class ImportTreeRowInfoTest {

    private static Map<String, Object> stored(long id, long pid, int seq) {
        Map<String, Object> row = new HashMap<>();
        row.put("id", id);
        row.put("pid", pid);
        row.put("seq", seq);
        row.put("isimport", true);
        return row;
    }

    /**
     * A template saved before the bill got a field: the saved rows keep their order, the new field
     * comes after them marked new (its saved values are not restored) and stays under its entry.
     */
    @Test
    void savedTemplateOrdersTheTreeAndMarksFieldsItLacks() {
        Metadata.register(JSON.parseObject("{\"id\": \"tree_bill\", \"name\": \"Tree bill\", \"type\": \"bill\","
                + "\"fields\": [{\"key\": \"billno\"}],"
                + "\"entries\": [{\"key\": \"lines\", \"name\": \"Lines\", \"fields\": [{\"key\": \"a\"}, {\"key\": \"b\"}, {\"key\": \"c\"}]}]}"));
        MainEntityType type = Metadata.entityType("tree_bill");
        ImportTreeRowFactory factory = new ImportTreeRowFactory();
        ImportTreeRowInfo info = factory.newInstance(type, Arrays.asList("lines"));
        info.pruneAboutHead();
        Map<String, Map<String, Object>> store = new LinkedHashMap<>();
        store.put("tree_bill", stored(1, 0, 1));
        store.put("tree_bill.lines", stored(2, 1, 2));
        store.put("tree_bill.b", stored(3, 2, 3));
        store.put("tree_bill.lines.$matchid$", stored(4, 2, 4));
        store.put("tree_bill.a", stored(5, 2, 5));
        info.comparatorTreeRowInfo(store);
        ImportTreeRowView view = factory.convertInfoToView(JSON.parseObject(JSON.toJSONString(info), ImportTreeRowInfo.class));

        List<String> numbers = new ArrayList<>();
        for (ImportTreeRowView.RowView row : view.getTreeRowInfosAtRow().values()) {
            numbers.add(row.getPropertyNumber() == null ? row.getEntityNumber() : row.getPropertyNumber());
        }
        assertEquals("[tree_bill, lines, b, id, a, c]", numbers.toString());
        assertEquals(1, view.getTreeRowInfosAtRow().get(5).getParentRow());
        assertEquals(Boolean.TRUE, store.get("tree_bill.c").get("isnew"));

        List<Object> seen = new ArrayList<>();
        view.getTreeRowInfosAtRow().get(5).functionToConditionTreeRowType(store, (data, row) -> seen.add(data.get("pid")));
        view.getTreeRowInfosAtRow().get(2).functionToConditionTreeRowType(store, (data, row) -> seen.add(data.get("pid")));
        assertEquals("[2, 2]", seen.toString());
        assertNull(store.get("tree_bill.billhead"));
        assertTrue(view.getTreeRowInfosAtRow().get(0).getParentRow() == 0);
    }
}
