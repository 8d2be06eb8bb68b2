/*
 * Shows a progress popup for importing entry rows and starts the background import. When the form
 * opens, it fills the entry_detail card entry with one row per entry name and saves a
 * bos_importlog record. It then builds an ImportEntryContext from the show parameters and submits
 * a resolve task and an insert-rows task that share that context. After that, each poll of the
 * progress bar calls onProgress. onProgress reads a JSON snapshot from page cache under
 * "Cached_Import_Entry_Logger", updates the row counters and the per-entry status, and either
 * stops on error or opens the result form. Closing the popup needs a confirmation, which is
 * tracked by the "checkClose" page cache flag.
 */
package kd.bos.form.plugin.importentry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.ImportPermissionPlugin;
import kd.bos.form.plugin.ImportingPlugin;
import kd.bos.form.plugin.importentry.insertentryrows.ImportEntryInsertRows;
import kd.bos.form.plugin.importentry.model.ImportEntryTypeEnum;
import kd.bos.form.plugin.importentry.resolving.ImportEntryContext;
import kd.bos.form.plugin.importentry.resolving.ImportEntryResolve;
import kd.bos.form.plugin.impt.HeartBeat;
import kd.bos.form.util.ImportAndExportEntryUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;
import kd.bos.service.TimeService;
import kd.bos.svc.thread.SvcTaskType;
import kd.bos.svc.thread.SvcThreadPools;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class ImportingEntryPlugin extends ImportPermissionPlugin implements ProgresssListener {
    private static final String IMPORTENTRY = "2";
    private static final String IMPORTTYPE="importtype";
    private static final String NAME="name";
    private static final String BILLSTATUS="billstatus";
    private static final String IMPORTSTATUS="importstatus";
    private static final String CREATETIME="createtime";
    private static final String SOURCE_OBJ_ID="sourceObj_id";
    private static final String BILLNO="billno";
    private static final String BOS_IMPORT_ENTRY_RESULT = "bos_import_entry_result";
    private static final Log log = LogFactory.getLog(ImportingPlugin.class);
    private static final String PROGRESSBARAP = "progressbarap";
    private static final String BILLFORMID = "BillFormId";
    protected static ThreadPool THREADPOOL = ThreadPools.newCachedThreadPool("ImportEntryThreadPool", 6, 12);
    private static final String BOS_IMPORTLOG = "bos_importlog";
    private static final String IMPORT_LABEL = "importlabel";
    private static final String ENTRY_DETAIL = "entry_detail";
    private static final String ENTRY_NAME = "entryname";
    private static final String ENTRY_PROGRESS = "entry_progress";
    private static final String BOS_IMPORT = "bos-import";
    /**
     * Custom parameter key whose value is stored as the formid of the import log.
     */
    private static final String CACHE_KEY_CUR_BILL_FORM_ID = "CurFormIdImport";

    /**
     * 注册进度条监听
     */
    @Override
    public void registerListener(EventObject e) {
        // Links this plugin to the progress bar so each poll of the bar reaches onProgress.
        ProgressBar progress = this.getControl(PROGRESSBARAP);
        progress.addProgressListener(this);
    }

    /**
     * 创建导入日志，并提交解析数据和插入分录行的后台任务
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        FormShowParameter params = this.getView().getFormShowParameter();
        String billFormId = (String) params.getCustomParam(BILLFORMID);
        ProgressBar progress = this.getControl(PROGRESSBARAP);
        progress.addProgressListener(this);
        // The detail rows and their key-to-index mapping are built before the bar starts, so the
        // first progress update can already find each entry's row.
        initImportEntryDetail();
        try {
            String appid = (String) params.getCustomParam("ServiceAppId");
            String listName = (String) params.getCustomParam("ListName");
            String curFormId = (String) params.getCustomParam(CACHE_KEY_CUR_BILL_FORM_ID);
            // The log is saved before the context is built because its primary key is stored on
            // the context. If saving fails, control jumps to the catch and neither task is
            // submitted.
            Object logId = createImportLog(curFormId, billFormId, listName);
            String checkRightAppId = (String) params.getCustomParam("CheckRightAppId");
            String url = (String) params.getCustomParam("Url");
            // Boolean.valueOf returns false for null or any text other than "true", so a missing
            // SetNULL parameter means false.
            Boolean setNULL = Boolean.valueOf((String) params.getCustomParam("SetNULL"));
            String validSheetNamesString = (String) params.getCustomParam("validSheetNames");
            List<String> validSheetNames = JSON.parseArray(validSheetNamesString, String.class);
            ImportEntryContext ctx = new ImportEntryContext(view, (String) params.getCustomParam("topPageId"), appid, checkRightAppId, listName, billFormId, url, validSheetNames);
            ctx.setExportAll((Boolean) params.getCustomParam("exportall"));
            ctx.setImportEntryLogPk(logId.toString());
            ctx.addOption("SetNULL", setNULL);
            ctx.setImportType(ImportEntryTypeEnum.getImportTypeEnum((String) params.getCustomParam("importType")));
            ctx.setFirePlugin((Boolean) params.getCustomParam("firePlugin"));
            // The request context is read here on the calling thread and carried inside the
            // context to the tasks submitted below.
            ctx.setRequestContext(RequestContext.get());
            progress.start();
            ImportEntryResolve importEntryResolve = new ImportEntryResolve(ctx, new HeartBeat());
            ImportEntryInsertRows importEntryInsertRows = new ImportEntryInsertRows(ctx);
            // Both tasks share the same ctx and are submitted back to back. Nothing here makes one
            // wait for the other.
            SvcThreadPools.submit(importEntryResolve, SvcTaskType.IMPORT_COMMON_TASK);
            SvcThreadPools.submit(importEntryInsertRows, SvcTaskType.IMPORT_COMMON_TASK);
        } catch (Exception ex) {
            // On failure the bar is set to 100 with an interrupted label. A KDBizException shows
            // its own message; any other exception shows a generic message pointing to the log.
            log.error(ex);
            progress.setPercent(100, ResManager.loadKDString("异常中断", "ImportingPlugin_0", BOS_IMPORT, new Object[0]));
            String errMsg = ex instanceof KDBizException ? ex.getMessage() : ResManager.loadKDString("导入过程中失败，请查日志分析。", "ImportingPlugin_1", BOS_IMPORT, new Object[0]);
            this.getView().showErrorNotification(errMsg);
        }
    }

    /**
     * Reads importEntryNamesMap, a JSON map from entry key to display name. It creates one detail
     * row per entry, showing the name and a pending status, and stores the key-to-row-index
     * mapping in page cache for updateImportingEntryProgress. For example, {"a":"A","b":"B"} gives
     * rows 0 and 1 and the mapping {"a":0,"b":1}. Row order follows the map's iteration order. If
     * the parameter is blank, no rows and no mapping are created, and later per-entry updates are
     * skipped.
     */
    private void initImportEntryDetail() {
        Object importEntryNamesMap = this.getView().getFormShowParameter().getCustomParam("importEntryNamesMap");
        if (StringUtils.isBlank(importEntryNamesMap)) {
            return;
        }
        Map<String, String> entryNames = SerializationUtils.fromJsonString((String)importEntryNamesMap, Map.class);
        this.getModel().batchCreateNewEntryRow(ENTRY_DETAIL, entryNames.size());
        Map<String, Integer> entryIndexMap = new HashMap(entryNames.size());
        int index = 0;
        for (Map.Entry<String,String> entry : entryNames.entrySet()) {
            String key = entry.getKey();
            String name = entry.getValue();
            this.getModel().setValue(ENTRY_NAME, name, index);
            this.getModel().setValue(ENTRY_PROGRESS, ResManager.loadKDString("待导入", "ImportingEntryPlugin_0", BOS_IMPORT, new Object[0]), index);
            entryIndexMap.put(key, index);
            index++;
        }
        // The mapping is serialized to JSON because page cache holds strings and must survive
        // across separate requests.
        this.getPageCache().put("Entry_Progress_Index_Mapping", SerializationUtils.toJsonString(entryIndexMap));
    }

    /**
     * Turns the cached snapshot into UI updates and reports to the bar one less than the
     * snapshot's progress. With no snapshot, progress stays 1, so the event gets 0. A snapshot
     * reporting 100 on the first poll sets "firstIn" and reports 99. Only the next poll, with
     * "firstIn" present, opens the result form and reports 100. The error path is checked before
     * completion and ends the polling at 100.
     */
    public void onProgress(ProgressEvent evt) {
        int importProgress = 1;
        String cacheLogStr = this.getPageCache().get("Cached_Import_Entry_Logger");
        log.debug("Cached_Import_Logger<----" + cacheLogStr);
        IFormView view = this.getView();
        JSONObject info = JSON.parseObject(cacheLogStr);
        if (info != null) {
            importProgress = info.getIntValue("progress");
            Label currRow = this.getControl("currentrow");
            Label rowCount = this.getControl("rowcount");
            // The current row is the number of processed rows, failed plus succeeded. The row
            // count is total, clamped so it never shows below zero.
            int row = info.getIntValue("failed") + info.getIntValue("succeed");
            int lastrow = Math.max(0, info.getIntValue("total"));
            JSONObject importLoggerMap = info.getJSONObject("importLoggerMap");
            if (row >= 0) {
                currRow.setText("" + row);
                rowCount.setText("" + lastrow);
            }
            // Once a positive total is known, an itime of 3000 is pushed into the progress bar's
            // client metadata.
            if (lastrow > 0) {
                Map<String, Object> meta = new HashMap();
                meta.put("itime", 3000);
                view.updateControlMetadata(PROGRESSBARAP, meta);
            }
            if (null != importLoggerMap && !importLoggerMap.isEmpty()) {
                this.updateImportingEntryProgress(importLoggerMap);
            }
            // A negative progress or any "err" key counts as failure. The bar is stopped and
            // forced to 100, and the error text is shown, or a generic unknown-error text if there
            // is none. The method returns before "firstIn" is written.
            if (importProgress < 0 || info.containsKey("err")) {
                String err = info.containsKey("err") ? (String)info.get("err") : ResManager.loadKDString("导入过程遇到未知错误", "ImportingPlugin_2", BOS_IMPORT, new Object[0]);
                ProgressBar progressbar = this.getControl(PROGRESSBARAP);
                progressbar.stop();
                evt.setProgress(100);
                this.getView().showErrorNotification(err);
                return;
            }
            // Completion is only accepted once an earlier poll has set "firstIn".
            if (this.getPageCache().get("firstIn") != null && importProgress >= 100) {
                this.showEndForm(info);
                evt.setProgress(importProgress);
                return;
            }
            this.getPageCache().put("firstIn", "false");
        }
        evt.setProgress(importProgress - 1);
    }

    /**
     * For each entry key in importLoggerMap that has a row index, sets that row's status from
     * lastRowIndex minus 4 (called done) compared with total. Example: lastRowIndex 14 and total
     * 10 give done 10, which equals total, so the row shows completed with the finished style.
     * lastRowIndex 9 gives done 5, so the format string yields "5/10" rows, shown with the
     * importing label and style. When done is 4 or less, the row shows pending. Keys without a
     * mapped row are ignored.
     */
    private void updateImportingEntryProgress(JSONObject importLoggerMap) {
        String indexMapping = this.getPageCache().get("Entry_Progress_Index_Mapping");
        if (StringUtils.isBlank(indexMapping)) {
            return;
        }
        Map<String, Integer> entryIndex = SerializationUtils.fromJsonString(indexMapping, Map.class);
        CardEntry cardEntry = this.getView().getControl(ENTRY_DETAIL);
        for (String entryKey : importLoggerMap.keySet()) {
            Integer index = entryIndex.get(entryKey);
            if (null == index) {
                continue;
            }
            JSONObject importLogger = importLoggerMap.getJSONObject(entryKey);
            int lastRowIndex = importLogger.getIntValue("lastRowIndex") - 4;
            int total = importLogger.getIntValue("total");
            String progress = ResManager.loadKDString("待导入", "ImportingEntryPlugin_0", BOS_IMPORT, new Object[0]);
            String importing = "";
            if (lastRowIndex > 0 && lastRowIndex == total) {
                progress = ResManager.loadKDString("已完成", "ImportingEntryPlugin_1", BOS_IMPORT, new Object[0]);
                cardEntry.setCustomProperties(ENTRY_DETAIL, index, ImportAndExportEntryUtil.getImportedOrExportedStyles(IMPORT_LABEL, ENTRY_NAME, ENTRY_PROGRESS));
            } else if (lastRowIndex > 0) {
                progress = String.format(ResManager.loadKDString("%1$s/%2$s行", "ImportingEntryPlugin_2", BOS_IMPORT, new Object[0]), lastRowIndex, total);
                importing = ResManager.loadKDString("正在导入", "ImportingEntryPlugin_3", BOS_IMPORT, new Object[0]);
                cardEntry.setCustomProperties(ENTRY_DETAIL, index, ImportAndExportEntryUtil.getImportingOrExportingStyles(IMPORT_LABEL, ENTRY_NAME, ENTRY_PROGRESS));
            }
            this.getModel().setValue(ENTRY_PROGRESS, progress, index.intValue());
            // The importing label is cleared in every state except the in-progress one.
            this.getModel().setValue(IMPORT_LABEL, importing, index.intValue());
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The first close attempt is cancelled and a confirm dialog is shown instead. The close
        // only proceeds once "checkClose" is true.
        super.beforeClosed(e);
        String checkConfirm = this.getPageCache().get("checkClose");
        if (!Boolean.parseBoolean(checkConfirm)) {
            this.getView().showConfirm(ResManager.loadKDString("关闭该弹窗不会终止单据体导入，但无法查看导入进度，您确定关闭吗？", "ImportingEntryPlugin_4", BOS_IMPORT, new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("CLOSE_CONFIRMED", this));
            e.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Only a Yes on the CLOSE_CONFIRMED dialog sets the flag and closes again; the repeated
        // beforeClosed then lets the close through.
        if (StringUtils.equals("CLOSE_CONFIRMED", messageBoxClosedEvent.getCallBackId()) && result == MessageBoxResult.Yes) {
            this.getPageCache().put("checkClose", String.valueOf(true));
            this.getView().close();
        }

    }

    /**
     * Builds a bos_importlog record with fixed status values, import type "2", the current form
     * id, and the source form id when one is given. It takes a number from the code rule service,
     * saves the record and returns its primary key. Any exception here reaches the catch in
     * afterCreateNewData.
     */
    private Object createImportLog(String curFormId, String billFormId, String name) {
        DynamicObjectType objType = EntityMetadataCache.getDataEntityType(BOS_IMPORTLOG);
        DynamicObject dyn = (DynamicObject)objType.createInstance();
        dyn.set(NAME, name);
        dyn.set(BILLSTATUS, "C");
        dyn.set(IMPORTSTATUS, "1");
        dyn.set(CREATETIME, (new TimeService()).now());
        dyn.set(IMPORTTYPE, IMPORTENTRY);
        dyn.set("formid", curFormId);
        if (StringUtils.isNotBlank(billFormId)) {
            dyn.set(SOURCE_OBJ_ID, billFormId);
        }
        ICodeRuleService coderule = ServiceFactory.getService(ICodeRuleService.class);
        // The number is fetched before saving because it must be set on the object that gets
        // saved.
        String billno = coderule.getNumber(BOS_IMPORTLOG, dyn, null);
        dyn.set(BILLNO, billno);
        // The save returns the saved objects. The first and only one is read back to get the
        // generated primary key.
        dyn = (DynamicObject)BusinessDataWriter.save(objType, new Object[]{dyn})[0];
        return dyn.getPkValue();
    }

    private void showEndForm(JSONObject info) {
        // Opens bos_import_entry_result in the current form, reusing this popup's close callback
        // and parent page id. It passes on the snapshot as "info", along with exportall,
        // OperateKey and BillFormId from this form's parameters.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(BOS_IMPORT_ENTRY_RESULT);
        showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
        showParameter.setCloseCallBack(this.getView().getFormShowParameter().getCloseCallBack());
        showParameter.setParentPageId(this.getView().getFormShowParameter().getParentPageId());
        showParameter.setCustomParam("info", info);
        showParameter.setCustomParam("exportall", this.getView().getFormShowParameter().getCustomParam("exportall"));
        showParameter.setCustomParam("OperateKey", this.getView().getFormShowParameter().getCustomParam("OperateKey"));
        showParameter.setCustomParam(BILLFORMID, this.getView().getFormShowParameter().getCustomParam(BILLFORMID));
        this.getView().showForm(showParameter);
    }
}
