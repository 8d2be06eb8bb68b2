package kd.bos.form.plugin;

import java.util.EventObject;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.impt.ImportService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The progress page of a bill import (bos_importing). The import dialog opens it with the import's
 * parameters (BillFormId, Url, Type, KeyFields, ImportPlugin, ...). It saves the bos_importlog
 * record of the import and starts ImportService; an import run as a scheduled task (isFromTask) is
 * started by the scheduler with this page's id and the log id kept in the page cache. While the
 * import runs, each poll of the progress bar reads the progress that the import keeps in the page
 * cache under Cached_Import_Logger; at the end the page shows the counts from the import log and
 * offers the failed-rows file.
 */
public class ImportingPlugin extends ImportPermissionPlugin implements ProgresssListener {
    private static final Log log = LogFactory.getLog(ImportingPlugin.class);
    private static final String BOS_IMPORT = "bos-import";
    private static final String BOS_IMPORTLOG = "bos_importlog";
    /**
     * importtype of a bill import's log; an entry import's is "2".
     */
    private static final String IMPORT_BILL = "1";
    private static final String PROGRESSBARAP = "progressbarap";
    private static final String BTN_DOWNLOAD = "btndownload";
    private static final String BTN_OK = "btnok";
    private static final String CACHE_LOG_ID = "logId";
    private static final String CACHE_IMPORT_LOGGER = "Cached_Import_Logger";

    @Override
    public void registerListener(EventObject e) {
        ProgressBar progress = this.getControl(PROGRESSBARAP);
        progress.addProgressListener(this);
        addClickListeners(BTN_DOWNLOAD, BTN_OK);
    }

    /**
     * Saves the import log and starts the import, unless the scheduler starts it.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter params = getView().getFormShowParameter();
        getModel().setValue("importtype", params.getCustomParam("Type"));
        getModel().setValue("keyfields", params.getCustomParam("KeyFields"));
        ProgressBar progress = this.getControl(PROGRESSBARAP);
        try {
            Object logId = createImportLog((String) params.getCustomParam("BillFormId"), (String) params.getCustomParam("ListName"));
            getPageCache().put(CACHE_LOG_ID, logId.toString());
            progress.start();
            Object fromTask = params.getCustomParam("isFromTask");
            if (!Boolean.parseBoolean(String.valueOf(fromTask))) {
                new ImportService().startImport(getView().getPageId(), logId.toString());
            }
            createOperationLogByStart(true);
        } catch (Exception ex) {
            log.error(ex);
            createOperationLogByStart(false);
            progress.stop();
            progress.setPercent(100, ResManager.loadKDString("异常中断", "ImportingPlugin_0", BOS_IMPORT));
            String errMsg = ex instanceof KDBizException ? ex.getMessage()
                    : ResManager.loadKDString("导入过程中失败，请查日志分析。", "ImportingPlugin_1", BOS_IMPORT);
            getView().showErrorNotification(errMsg);
        }
    }

    /**
     * Shows the rows done so far; an error stops the bar, and at 100 percent the result is shown.
     */
    @Override
    public void onProgress(ProgressEvent evt) {
        JSONObject info = JSON.parseObject(getPageCache().get(CACHE_IMPORT_LOGGER));
        if (info == null) {
            evt.setProgress(0);
            return;
        }
        int importProgress = info.getIntValue("progress");
        Label currRow = this.getControl("currentrow");
        Label rowCount = this.getControl("rowcount");
        currRow.setText(String.valueOf(Math.max(0, info.getIntValue("curRowNum"))));
        rowCount.setText(String.valueOf(Math.max(0, info.getIntValue("totalRowNum"))));
        if (importProgress < 0 || info.containsKey("err")) {
            String err = info.containsKey("err") ? info.getString("err")
                    : ResManager.loadKDString("导入过程遇到未知错误", "ImportingPlugin_2", BOS_IMPORT);
            ProgressBar progressbar = this.getControl(PROGRESSBARAP);
            progressbar.stop();
            evt.setProgress(100);
            showResult(info);
            getView().showErrorNotification(err);
            return;
        }
        if (importProgress >= 100) {
            showResult(info);
        }
        evt.setProgress(Math.min(100, importProgress));
    }

    /**
     * The counts of the import log, the success or fail panel, and the download of the failed
     * rows when some failed.
     */
    private void showResult(JSONObject info) {
        int total = info.getIntValue("total");
        int failed = info.getIntValue("failed");
        DynamicObject importLog = BusinessDataServiceHelper.loadSingle(getPageCache().get(CACHE_LOG_ID), BOS_IMPORTLOG);
        String errFile = null;
        if (importLog != null) {
            total = importLog.getInt("totalcount");
            failed = importLog.getInt("failcount");
            errFile = errFile(importLog.getString("result"));
        }
        getModel().setValue("total", total);
        getModel().setValue("succeed", Math.max(0, total - failed));
        getModel().setValue("failed", failed);
        getModel().setValue("errfile", errFile);
        getView().setVisible(failed == 0 && !info.containsKey("err"), "successpanel");
        getView().setVisible(failed > 0 || info.containsKey("err"), "failpanel");
        getView().setVisible(StringUtils.isNotBlank(errFile), BTN_DOWNLOAD);
        getView().setVisible(Boolean.TRUE, BTN_OK, "buttonap");
    }

    /**
     * The failed-rows file in the result of the import log: {"info": {url: logger}}.
     */
    private static String errFile(String result) {
        JSONObject json = StringUtils.isBlank(result) ? null : JSON.parseObject(result);
        JSONObject loggers = json == null ? null : json.getJSONObject("info");
        if (loggers == null) {
            return null;
        }
        for (String url : loggers.keySet()) {
            String errFile = loggers.getJSONObject(url).getString("errFile");
            if (StringUtils.isNotBlank(errFile)) {
                return errFile;
            }
        }
        return null;
    }

    @Override
    public void click(EventObject e) {
        String key = ((kd.bos.form.control.Control) e.getSource()).getKey();
        if (BTN_OK.equals(key)) {
            getView().close();
            return;
        }
        String errFile = (String) getModel().getValue("errfile");
        if (StringUtils.isBlank(errFile)) {
            getView().showTipNotification(ResManager.loadKDString("没有导入失败的数据。", "ImportingPlugin_3", BOS_IMPORT));
            return;
        }
        getView().download(errFile);
    }

    /**
     * A bos_importlog record of the bill import, importing, with a number of the code rule.
     */
    private Object createImportLog(String billFormId, String listName) {
        DynamicObjectType objType = EntityMetadataCache.getDataEntityType(BOS_IMPORTLOG);
        DynamicObject dyn = (DynamicObject) objType.createInstance();
        dyn.set("name", listName);
        dyn.set("billstatus", "C");
        dyn.set("importstatus", "1");
        dyn.set("createtime", new TimeService().now());
        dyn.set("importtype", IMPORT_BILL);
        dyn.set("formid", billFormId);
        dyn.set("sourceObj_id", billFormId);
        ICodeRuleService coderule = ServiceFactory.getService(ICodeRuleService.class);
        dyn.set("billno", coderule.getNumber(BOS_IMPORTLOG, dyn, null));
        dyn = (DynamicObject) BusinessDataWriter.save(objType, new Object[] {dyn})[0];
        return dyn.getPkValue();
    }
}
