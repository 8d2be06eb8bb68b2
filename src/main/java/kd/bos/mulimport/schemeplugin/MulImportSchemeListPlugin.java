/*
 * Handles the import-scheme list. The copy and import toolbar items act only when exactly one row
 * is selected, a hyperlink click opens the focused scheme, and the customnew operation opens a
 * blank one. Every path opens bos_multi_importstart in a new main tab through
 * getSchemeShowParameter, carrying an open-type code from SchemeOpenTypeEnum and a close callback
 * handled by MulImportAutoDeleteFile. The list filter also drops any status condition, so schemes
 * of every status are listed.
 */
package kd.bos.mulimport.schemeplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mulimport.schemeplugin.model.SchemeOpenTypeEnum;
import kd.bos.mulimport.stepplugin.MulImportAutoDeleteFile;
import kd.bos.orm.query.QFilter;

public class MulImportSchemeListPlugin extends AbstractListPlugin {

    private final static String BOS_IMPORT = "bos-import";

    @Override
    public void beforeItemClick(BeforeItemClickEvent event) {

        // Cancels copy or import with a tip when zero rows or more than one row are selected;
        // itemClick relies on this and reads row 0 without checking.
        String key = event.getItemKey();
        if ("tblcopy".equals(key) || "tblimport".equals(key)) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection rows = billList.getSelectedRows();
            if (rows.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ImportLogDeleteFileListPlugin_5", BOS_IMPORT, new Object[0]));
                event.setCancel(true);
            } else if (rows.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("只能选择一条方案进行操作。", "MulImportSchemePlugin_6", BOS_IMPORT, new Object[0]));
                event.setCancel(true);
            }
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {

        String key = evt.getItemKey();
        if ("tblcopy".equals(key) || "tblimport".equals(key)) {
            // Copy and import share one path and differ only in the open type they pass on.
            int openType = "tblcopy".equals(key) ? SchemeOpenTypeEnum.COPY.getType() : SchemeOpenTypeEnum.IMPORT.getType();
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection rows = billList.getSelectedRows();
            Object id = rows.get(0).getPrimaryKeyValue();
            showScheme(id, openType);
        }

    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {

        // In F7 lookup mode the hyperlink keeps its default behavior instead of opening the scheme
        // form.
        if (getView().getFormShowParameter() instanceof ListShowParameter) {
            boolean isFromF7 = ((ListShowParameter)this.getView().getFormShowParameter()).isLookUp();
            if (isFromF7) {
                return;
            }
        }

        // Cancels the default link handling so that only the scheme form opens.
        args.setCancel(true);

        BillList billList = this.getControl("billlistap");

        showScheme(billList.getFocusRowPkId(), SchemeOpenTypeEnum.OPEN.getType());
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        // Removes every filter whose property is status, in any letter case, before the list query
        // runs.
        qFilters.removeIf(qFilter -> qFilter.getProperty().equalsIgnoreCase("status"));
    }

    private void showScheme(Object id, int type) {
        this.getView().showForm(getSchemeShowParameter(id, type));
    }

    private FormShowParameter getSchemeShowParameter(Object id, int type) {

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_multi_importstart");
        // When the scheme tab closes, closeMulImportTab is delivered to a MulImportAutoDeleteFile
        // callback.
        showParameter.setCloseCallBack(new CloseCallBack(MulImportAutoDeleteFile.class.getName(),
            "closeMulImportTab"));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        Map<String, Object> params = new HashMap<>();
        // An existing scheme is identified by its id. A null id marks a new scheme with newScheme
        // set to "1" and a localized caption for a new custom import scheme.
        if (null != id) {
            params.put("id", id);
        } else {
            params.put("newScheme", "1");
            showParameter.setCaption(ResManager.loadKDString("自定义导入方案_新增", "MulImportSchemePlugin_1", BOS_IMPORT, new Object[0]));
        }
        showParameter.setCustomParam("schemeParam", params);
        showParameter.setCustomParam("schemeOpenType", type);
        return showParameter;

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

        String operateKey = afterDoOperationEventArgs.getOperateKey();

        if ("customnew".equals(operateKey)) {
            // Passing null makes getSchemeShowParameter build a new-scheme request.
            showScheme(null, SchemeOpenTypeEnum.NEW.getType());
        }

    }

}
