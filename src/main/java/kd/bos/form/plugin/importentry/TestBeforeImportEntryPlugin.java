/*
 * A form plugin that supplies a default for missing entry values during an entry import. It also
 * sets a show parameter and a model context variable during load. In beforeImportEntry, every row
 * of the "entryentity" list that has data but no integerfield gets 120. loadData marks
 * "checkFirstly" and turns on MODEL_INIT_LOADSPLITPAGE. The remaining overrides only call the
 * superclass.
 */
package kd.bos.form.plugin.importentry;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.events.BeforeImportEntryEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.importentry.resolving.ImportEntryData;

public class TestBeforeImportEntryPlugin extends AbstractFormPlugin {

    private static final String ENTRYNAME="entryentity11";

    /**
     * The event source is a map from entry key to its list of ImportEntryData. Only "entryentity"
     * is handled. Rows with null data are skipped, and any integerfield that is already non-null,
     * even 0, is kept.
     */
    public void beforeImportEntry(BeforeImportEntryEventArgs e) {
        Map source = (Map) e.getSource();
        List<ImportEntryData> entryentity = (List<ImportEntryData>) source.get("entryentity");
        for (ImportEntryData data : entryentity) {
            JSONObject jsonObject = data.getData();
            if (jsonObject != null && jsonObject.get("integerfield") == null) {
                jsonObject.put("integerfield",120);
            }
        }
    }

    /**
     * Does nothing when new data is created.
     */
    public void createNewData(BizDataEventArgs e) {


    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only prints 11 to standard output when a child form closes.
        System.out.println(11);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void loadData(LoadDataEventArgs e) {
        super.loadData(e);
        // Both settings are applied after the superclass has loaded the data.
        this.getView().getFormShowParameter().setCustomParam("checkFirstly", "true");
        this.getView().getModel().putContextVariable("MODEL_INIT_LOADSPLITPAGE", true);
    }

    @Override
    public void queryImportBasedata(QueryImportBasedataEventArgs e) {
        super.queryImportBasedata(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
    }
}
