/*
 * Tests that OperateDataConverter writes bill JSON into a data model: header fields, basedata
 * found by number or name, a flex property, and entries with sub-entries. It also checks that
 * failed lookups and bad values become errors grouped by the rowNum of the JSON object that caused
 * them. Each test fills an in-memory store with org, material and color records and creates new
 * bill data. It then runs the converter's three calls in the order convert uses.
 */
package kd.bos.form.operate.imptapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModelListener;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.standin.DataModel;
import kd.bos.standin.Store;

class OperateDataConverterTest {
    private final ModelEventProxy proxy = new ModelEventProxy();
    private DataModel model;

    @BeforeEach
    void seed() {
        // Clearing first keeps records from another test out of the lookups. M02 is stored twice
        // on purpose, so a lookup by that number finds two records.
        Store.clear();
        Store.loadJson("bos_org", JSON.parseArray("[{'number':'1001','name':'Head office'}]"));
        Store.loadJson("conv_material", JSON.parseArray("[{'number':'M01','name':'Bolt','enable':'1'},"
                + "{'number':'M02','name':'Nut','enable':'1'},{'number':'M02','name':'Nut B','enable':'1'}]"));
        Store.loadJson("conv_color", JSON.parseArray("[{'number':'RED','name':'Red'}]"));
        model = new DataModel("conv_bill", proxy);
        model.createNewData();
    }

    private Map<Integer, List<String>> convert(String json) {
        JSONObject data = JSON.parseObject(json);
        OperateDataConverter converter = new OperateDataConverter(model, proxy, null, null);
        // The three calls run in this order on the same data entity. The errors read back are a
        // map from rowNum to that row's messages.
        converter.filterBasedatas(data, model.getDataEntity(), 0);
        converter.cacheBasedataPKIds();
        converter.convertComplexProperty(data, model.getDataEntity(), 0);
        return converter.getContextErrorInfo();
    }

    @Test
    void convertsBillJsonIntoModel() {
        // Basedata is given three ways here: by an importprop naming the key field, by number
        // alone, or by name (the entry's material Bolt). The quantity arrives as text, so it is
        // compared as a BigDecimal below.
        Map<Integer, List<String>> errors = convert("{'rowNum':2,'billno':'B-1','textfield':'hello',"
                + "'org':{'importprop':'number','number':'1001'},'basedatafield':{'number':'M01'},"
                + "'auxpty':{'Color':{'importprop':'number','number':'RED'},'Remark':'left'},"
                + "'entryentity':[{'rowNum':2,'material':{'name':'Bolt'},'qty':'2.5',"
                + "'subentryentity':[{'rowNum':2,'subentry_textfield':'s1'},{'rowNum':3,'subentry_textfield':'s2'}]},"
                + "{'rowNum':4,'qty':'3'}]}");
        assertTrue(errors.isEmpty(), errors.toString());
        DynamicObject bill = model.getDataEntity();
        assertEquals("hello", bill.getString("textfield"));
        assertEquals("Head office", bill.getDynamicObject("org").getString("name"));
        assertEquals("Bolt", bill.getDynamicObject("basedatafield").getString("name"));
        DynamicObject aux = bill.getDynamicObject("auxpty");
        // The flex property's keys Color and Remark are read back under the names color and
        // remark.
        assertEquals("Red", aux.getDynamicObject("color").getString("name"));
        assertEquals("left", aux.getString("remark"));
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        assertEquals(2, rows.size());
        assertEquals("Bolt", rows.get(0).getDynamicObject("material").getString("name"));
        assertEquals(0, new java.math.BigDecimal(rows.get(0).getString("qty")).compareTo(new java.math.BigDecimal("2.5")));
        assertEquals("s2", rows.get(0).getDynamicObjectCollection("subentryentity").get(1).getString("subentry_textfield"));
        assertEquals(0, new java.math.BigDecimal(rows.get(1).getString("qty")).compareTo(new java.math.BigDecimal("3")));
    }

    @Test
    void missingAndAmbiguousBasedataGiveRowErrors() {
        // Row 5 names a material number that is not in the store. Row 6 names a number stored
        // twice, and row 7 gives a quantity that is not a number. Each of these rows gets its own
        // error, and the basedata field whose lookup failed stays null.
        Map<Integer, List<String>> errors = convert("{'rowNum':5,'basedatafield':{'number':'M99'},"
                + "'entryentity':[{'rowNum':6,'material':{'number':'M02'}},{'rowNum':7,'qty':'x'}]}");
        assertEquals(1, errors.get(5).size(), errors.toString());
        assertTrue(errors.get(5).get(0).contains("M99"), errors.toString());
        assertTrue(errors.get(6).get(0).contains("M02"), errors.toString());
        assertEquals(1, errors.get(7).size(), errors.toString());
        assertNull(model.getDataEntity().get("basedatafield"));
    }

    @Test
    void mainOrgGivenAsPlainTextDoesNotAbortTheRow() {
        // The org is plain text instead of an object with importprop. The row must still convert
        // without error and keep its other fields.
        Map<Integer, List<String>> errors = convert("{'rowNum':2,'org':'1001','textfield':'kept'}");
        assertTrue(errors.isEmpty(), errors.toString());
        assertEquals("kept", model.getDataEntity().getString("textfield"));
    }

    @Test
    void pluginResolvesAmbiguousBasedata() {
        // The listener drops the second of any two search hits. The ambiguous M02 then resolves to
        // the first stored record, Nut, instead of giving an error.
        proxy.addDataModelListener(new IDataModelListener() {
            @Override
            public void queryImportBasedata(QueryImportBasedataEventArgs e) {
                for (Map.Entry<BasedataItem, List<Object>> item : e.getSearchResult().entrySet()) {
                    if (item.getValue().size() > 1) {
                        item.getValue().remove(1);
                    }
                }
            }
        });
        Map<Integer, List<String>> errors = convert("{'rowNum':2,'basedatafield':{'number':'M02'}}");
        assertTrue(errors.isEmpty(), errors.toString());
        assertEquals("Nut", model.getDataEntity().getDynamicObject("basedatafield").getString("name"));
    }
}
