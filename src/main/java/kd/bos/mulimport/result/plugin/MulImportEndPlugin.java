/*
 * Shows the closing page of a multi-entity import. On creation it reads serialized per-entity
 * import results from the form's custom parameters, fills a card entry with success and fail
 * counts, and reveals either a failure panel or an ignored-sheet message. Clicks then return the
 * user to the parent guide tab, download the error file after a per-entity permission check, or
 * open the saved result record in a new tab. Every path that closes the view runs beforeClosed,
 * which deletes the file named by errorFileUrl and writes an application log entry.
 */
package kd.bos.mulimport.result.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.ImportPermissionPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.DisposableUrlParam;
import kd.bos.mulimport.resolve.model.MulEntityImportingInfo;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.svc.util.ImportLogDeleteFileUtil;
import kd.bos.web.actions.utils.FilePremissionUtil;

import org.apache.commons.collections4.CollectionUtils;

public class MulImportEndPlugin extends ImportPermissionPlugin implements ClickListener {

    private static final Log log = LogFactory.getLog(MulImportEndPlugin.class);

    private final static String BOS_IMPORT = "bos-import";

    private final static String BTNOK = "btnok";

    private final static String DOWNLOAD_ERROR_FILE = "downloaderrorfile";

    private final static String DOWNLOAD_IGNORE_FILE = "downloadignorefile";

    private final static String IMPORT_FAILED_RESULT = "importfailedresult";

    private final static String IMPORT_IGNORE_RESULT = "importignoreresult";

    private final static String RESULT_CARD_ENTRY = "result_card_entry";

    private final static String ENTITY_NAME = "entity_name";

    private final static String SUCCESS_ROWS = "success_rows";

    private final static String FAIL_ROWS = "fail_rows";

    private final static String BOS_MULTI_IMPORT_RESULT = "bos_multi_import_result";

    private final static String FORM_ID = "bos_multi_import_end";

    private final static String IMPORTFAILFLEX = "importfailflex";

    private final static String IMPORTIGNOREFLEX = "importignoreflex";

    @Override
    public void registerListener(EventObject e) {

        // All five keys are routed to click below; a control missing from this list never reaches
        // it.
        this.addClickListeners(BTNOK, IMPORT_FAILED_RESULT, IMPORT_IGNORE_RESULT, DOWNLOAD_ERROR_FILE, DOWNLOAD_IGNORE_FILE);

    }

    @Override
    public void afterCreateNewData(EventObject e) {

        IFormView view = this.getView();

        // The caller passes the results as a JSON string under importStatusModels; String.valueOf
        // turns the parameter into text before it is parsed into MulEntityImportingInfo items.
        String importStatusModelsStr =
                String.valueOf(view.getFormShowParameter().getCustomParams().get("importStatusModels"));

        List<MulEntityImportingInfo> importStatusModels =
                SerializationUtils.fromJsonStringToList(importStatusModelsStr, MulEntityImportingInfo.class);

        fillImportResult(importStatusModels);

    }

    private void fillImportResult(List<MulEntityImportingInfo> mainEntityImportResult) {

        // Both panels start hidden and at most one is shown later, so a page with no results, or
        // with no failures and no ignored sheets, shows neither.
        this.getView().setVisible(false, IMPORTFAILFLEX, IMPORTIGNOREFLEX);

        if (CollectionUtils.isEmpty(mainEntityImportResult)) {
            return;
        }

        // One card row per result is created up front; each result then writes into the row named
        // by its own getRowIndex, so those indexes are expected to lie in 0..size-1.
        this.getModel().batchCreateNewEntryRow(RESULT_CARD_ENTRY, mainEntityImportResult.size());

        CardEntry cardEntry = (CardEntry)this.getControl(RESULT_CARD_ENTRY);

        boolean isShowFailImportTips = false;
        for (MulEntityImportingInfo importStatusModel : mainEntityImportResult) {
            int index = importStatusModel.getRowIndex();
            String entityName = importStatusModel.getEntityName();
            int total = importStatusModel.getTotal();
            int fail = importStatusModel.getFail();
            this.getModel().setValue(ENTITY_NAME, entityName, index);
            // The success count is derived rather than passed: a total of 10 with 3 failures shows
            // 7 successes.
            this.getModel().setValue(SUCCESS_ROWS, total - fail, index);
            this.getModel().setValue(FAIL_ROWS, fail, index);
            // Shades every second row: index 1 gives (1+1)%2==0 and is shaded, while index 2 gives
            // 3%2==1 and is not, so the 2nd, 4th and later even-position cards get the background.
            if (index > 0 && (index + 1) % 2 == 0) {
                cardEntry.setCustomProperties(RESULT_CARD_ENTRY, index, getBackColorStyle());
            }
            // Once any entity reports a failure the flag stays true; later entities with zero
            // failures do not reset it.
            if (!isShowFailImportTips) {
                isShowFailImportTips = fail > 0;
            }
        }

        // Failures take priority, so the ignored-sheet message is never shown when any row failed.
        if (isShowFailImportTips) {
            this.getView().setVisible(true, IMPORTFAILFLEX);
            return;
        }

        // Ignored sheet names arrive as a JSON list under hasIgnoreSheetName; a blank string or an
        // empty list leaves the ignore panel hidden.
        String hasIgnoreSheetNameStr =
                String.valueOf(this.getView().getFormShowParameter().getCustomParams().get("hasIgnoreSheetName"));

        if (StringUtils.isBlank(hasIgnoreSheetNameStr)) {
            return;
        }

        List<String> hasIgnoreSheetNames = SerializationUtils.fromJsonStringToList(hasIgnoreSheetNameStr, String.class);

        if (CollectionUtils.isEmpty(hasIgnoreSheetNames)) {
            return;
        }

        // Joins the names with the full-width enumeration comma and then drops the trailing one,
        // so ["A","B"] becomes "A、B".
        StringBuilder sb = new StringBuilder();
        for (String hasIgnoreSheetName : hasIgnoreSheetNames) {
            sb.append(hasIgnoreSheetName).append("、");
        }

        if (sb.length() != 0) {
            sb.deleteCharAt(sb.length() - 1);
        }

        Label ignoreLabel = (Label)this.getControl("ignoremessage");

        // The localized message has its %s filled with the joined sheet names; it tells the user
        // which sheets hold rows with no matching document and asks them to check that the header,
        // entry and sub-entry link fields agree.
        ignoreLabel.setText(String.format(ResManager.loadKDString(
                "Excel的“%s”存在无法找到对应系统单据的数据。\r\n请检查同一张单的单据头、单据体和子单据体数据关联字段值是否保持一致。",
                "MulImportEndPlugin_2", BOS_IMPORT, new Object[0]), sb));
        this.getView().setVisible(true, IMPORTIGNOREFLEX);

    }

    /**
     * Builds the custom properties for one shaded card row: key row_panelap maps to a style map
     * whose bc entry is the color #F5F5F5. A new map is built on each call.
     */
    private static Map<String, Object> getBackColorStyle() {
        Map<String, Object> rowStyle = new HashMap<>(1);
        Map<String, Object> labelStyle = new HashMap<>(1);
        labelStyle.put("bc", "#F5F5F5");
        rowStyle.put("row_panelap", labelStyle);
        return rowStyle;
    }

    @Override
    public void click(EventObject evt) {

        String controlKey = ((Control)evt.getSource()).getKey();

        if (BTNOK.equals(controlKey)) {
            // OK switches the parent's guidecontent tab to tabpageap, closes this page, and then
            // pushes the pending actions to the parent view so the tab switch reaches the client.
            IFormView parentView = this.getView().getParentView();
            Tab tab = (Tab)parentView.getControl("guidecontent");
            tab.activeTab("tabpageap");
            this.getView().close();
            this.getView().sendFormAction(this.getView().getParentView());
        }

        if (DOWNLOAD_ERROR_FILE.equals(controlKey) || DOWNLOAD_IGNORE_FILE.equals(controlKey)) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String entitySetStr =
                (String)formShowParameter.getCustomParam("mul_import_entityName");
            // Entity numbers arrive as a JSON set under mul_import_entityName; the same set drives
            // the permission check and supplies the entity for the download link.
            Set<String> checkEntitySet = SerializationUtils.fromJsonString(entitySetStr, Set.class);
            // 元数据导入权限校验
            if (!checkPermission(checkEntitySet)) {
                return;
            }
            String url = String.valueOf(this.getView().getFormShowParameter().getCustomParams().get("errorFileUrl"));
            // Wraps the stored errorFileUrl in a DisposableUrlParam bound to the set's first
            // entity and the same item code that checkPermission uses. The generated URL goes to
            // the client as a download action, so both download buttons fetch the same file.
            url = AttachmentServiceHelper.genCustomAttachUrl(new DisposableUrlParam(url,
                checkEntitySet.toArray(new String[0])[0], 0, "4730fc9f000003ae"));
            IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
            proxy.addAction("download", url);
        }
        if (IMPORT_FAILED_RESULT.equals(controlKey) || IMPORT_IGNORE_RESULT.equals(controlKey)) {
            showImportResult();
        }
    }

    /**
     * Checks the current user against one fixed permission item for each entity. It returns true
     * only if every entity passes; otherwise it shows a single error notification listing the
     * failing entities and returns false.
     */
    private boolean checkPermission(Set<String> checkEntitySet) {
        Set<String> noPermissionEntitySet = new HashSet<>(4);
        for(String entityNumCheck : checkEntitySet){
            Map<String, Boolean>  permMap= PermissionServiceHelper.checkMultiPermItemInfos(
                RequestContext.get().getCurrUserId(),
                entityNumCheck,
                FilePremissionUtil.convertPermItem("4730fc9f000003ae"));
            if(permMap.get("4730fc9f000003ae")){
                continue;
            }
            noPermissionEntitySet.add(entityNumCheck);
        }
        if(CollectionUtils.isEmpty(noPermissionEntitySet)){
            return true;
        }
        this.getView().showErrorNotification(FilePremissionUtil.genNoPermissionTips(noPermissionEntitySet, "4730fc9f000003ae"));
        return false;
    }

    /**
     * 显示失败记录
     */
    private void showImportResult() {

        IFormView view = this.getView();

        String pkId = String.valueOf(this.getView().getFormShowParameter().getCustomParams().get("importResultPk"));

        // The result bill is opened from the parent view, looked up by parent page id, because
        // this page closes right afterwards.
        String parentPageId = view.getFormShowParameter().getParentPageId();
        IFormView parentView = view.getView(parentPageId);

        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(BOS_MULTI_IMPORT_RESULT);
        parameter.setParentFormId(view.getFormShowParameter().getParentFormId());
        parameter.setParentPageId(view.getFormShowParameter().getParentPageId());
        parameter.setPkId(pkId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setStatus(OperationStatus.VIEW);
        parentView.showForm(parameter);

        // Sends the parent's pending showForm action before closing so the new tab still opens;
        // closing also runs beforeClosed and its file deletion.
        view.sendFormAction(parentView);
        view.close();

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {

        // 关闭导入返回页面，调用删除导入文件方法
        String url = String.valueOf(this.getView().getFormShowParameter().getCustomParams().get("errorFileUrl"));
        FileServiceFactory.getAttachmentFileService().delete(url);

        // The log's app id is resolved from the form's app id and this form's id; the delete-file
        // operation name and description are then logged under it.
        String bizAppId =
                ImportLogDeleteFileUtil.getBizAppId(getView().getFormShowParameter().getAppId(),
                    FORM_ID);

        MultiLangEnumBridge opName =
            new MultiLangEnumBridge("删除文件", "MulImportEndPlugin_0", BOS_IMPORT);
        MultiLangEnumBridge logOpDesc =
            new MultiLangEnumBridge("删除文件成功。", "MulImportEndPlugin_1", BOS_IMPORT);
        ImportLogDeleteFileUtil.createAppLog(FORM_ID, bizAppId, opName, logOpDesc);
    }

}
