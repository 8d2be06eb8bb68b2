/*
 * Runs one data import, either from an open import page or as a scheduled task. startImport reads
 * the import settings from the page's show parameters and builds an ImportContext and an
 * ImportMonitor with three report sections. It then picks a plugin and submits two worker jobs,
 * one per stage name, "resolveExcel" and "importData". execute is the task entry point: it
 * restores the request context, marks the run as task-driven, calls startImport and then blocks on
 * a one-count latch. When that wait ends it reports progress, releases the concurrency slot and
 * may delete the uploaded files.
 */
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.IImportDataPlugin;
import kd.bos.entity.report.ReportCotent;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.impt.background.ImportProgress;
import kd.bos.form.impt.background.ImportProgressImpl;
import kd.bos.form.impt.monitor.ImportConfigHelper;
import kd.bos.form.impt.monitor.ImportMonitor;
import kd.bos.form.impt.monitor.ReportMoudleEnum;
import kd.bos.limiter.impl.ConcurrencyLimiter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.script.ProjectInitializerManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.svc.thread.SvcTaskType;
import kd.bos.svc.thread.SvcThreadPools;
import kd.bos.svc.util.FileHandlerUtil;
import kd.bos.svc.util.PermissionParam;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.utils.ImportPluginUtils;
import kd.sdk.kingscript.host.HostObjectUtil;
import kd.sdk.kingscript.host.ScriptProxyFactory;

import org.apache.commons.collections4.MapUtils;

// 导入业务服务
public class ImportService extends AbstractTask {
  private static final String BOS_IMPORT = "bos-import";
  public static final String PAGE_ID = "pageId";

  public static final String LOG_ID = "logId";

  public static final String FORM_ID = "bos_importlog";

  public static final String IS_DELETED = "isdeleted";
  private static final Log log = LogFactory.getLog(ImportService.class);
  private static final String BTN_OK = "btnok";
  private static final String SUCCESSPANEL = "successpanel";
  private static final String FAILPANEL = "failpanel";
  private static final String BTNCLOSE = "buttonap";
  private static final String SUSPENDPANEL = "suspendpanel";
  private static final String BILLFORMID = "BillFormId";
  /**
   * Stays null unless setTaskId is called. It is recorded in the monitor and is required before
   * getImportProgress will create a progress object.
   */
  protected String taskId = null;

  /**
   * Created lazily by getImportProgress. It stays null for runs started from a page rather than by
   * execute.
   */
  private ImportProgress importProgress;

  /**
   * Starts at one, and execute waits on it. It is handed out only through ImportContext and
   * ImportConfig, so only code holding one of those can count it down and end the wait.
   */
  private final CountDownLatch countDownLatch = new CountDownLatch(1);

  // 调度任务启动标志
  private Boolean isFromTask = Boolean.FALSE;
  // 插件类型：脚本插件为4
  private static final String IMPORTPLUGIN_TYPE = "ImportPlugin_type";

  // 最大线程数取 bos.importing.thread.max，默认12
  protected static ThreadPool threadPool =
      ThreadPools.newCachedThreadPool(
          "ImportThreadPool",
          2,
          ImportPluginUtils.parseInt(System.getProperty("bos.importing.thread.max", "12"), 12));

  // 启动导入：隐藏对话框控件，组装导入上下文并提交导入线程
  public void startImport(String pageId, String logId) {
    final SessionManager sm = SessionManager.getCurrent();
    sm.setRequestThread(true);
    // 取导入页面视图
    IFormView formView = sm.getView(pageId);
    // Hides the success, failure and suspend panels and the close and OK buttons while the import
    // is starting.
    formView.setVisible(Boolean.FALSE, FAILPANEL, SUCCESSPANEL, BTNCLOSE, BTN_OK, SUSPENDPANEL);
    FormShowParameter params = formView.getFormShowParameter();
    String appid = (String) params.getCustomParam("ServiceAppId");
    String checkRightAppId = (String) params.getCustomParam("CheckRightAppId");
    // 表单显示参数中的应用id
    String formShowParameterAppId = params.getAppId();
    String billFormId = (String) params.getCustomParam(BILLFORMID);
    String listName = (String) params.getCustomParam("ListName");
    String pluginName = (String) params.getCustomParam("ImportPlugin");
    String pluginType = (String) params.getCustomParam(IMPORTPLUGIN_TYPE);
    // 导入数据文件路径
    String url = (String) params.getCustomParam("Url");
    // 图片压缩包路径
    String imgZipUrl = (String) params.getCustomParam("imgZipUrl");
    String attZipUrl = (String) params.getCustomParam("attZipUrl");
    String opSaveKey = (String) params.getCustomParam("OpSave");
    String importType = (String) params.getCustomParam("Type");
    String keyfields = (String) params.getCustomParam("KeyFields");
    // This is an unchecked cast. A null or empty map is not added to the context options.
    Map<Object, Object> customParamMap =
        (Map<Object, Object>) params.getCustomParam("customParamMap");
    // Boolean.valueOf(String) gives false for null or any text other than "true" in any case, so
    // these four flags are never null. That matters because forUpdateMultiLangFields is unboxed
    // when the plugin is chosen.
    Boolean overrideEntry = Boolean.valueOf((String) params.getCustomParam("OverrideEntry"));
    Boolean setNULL = Boolean.valueOf((String) params.getCustomParam("SetNULL"));
    Boolean splitSubEntries = Boolean.valueOf((String) params.getCustomParam("SplitSubEntries"));
    Boolean forUpdateMultiLangFields =
        Boolean.valueOf((String) params.getCustomParam("ForUpdateMultiLangFields"));
    // 导入监控相关
    ImportMonitor importMonitor = new ImportMonitor();
    // 设置是否启用监控
    importMonitor.setMonitorEnable(ImportConfigHelper.getSettingOfMonitorEnable(billFormId));
    RequestContext rc = RequestContext.get();
    // Reads the import.readOriginalNum JVM property and treats it as false when it is missing.
    String readOriginalNumString =
        System.getProperty("import.readOriginalNum", Boolean.toString(false));
    Boolean readOriginalNum = Boolean.parseBoolean(readOriginalNumString);
    // getImportProgress() is passed here, so page-started imports get a null progress object.
    ImportContext ctx =
        new ImportContext(
                formView,
                logId,
                appid,
                checkRightAppId,
                listName,
                billFormId,
                opSaveKey,
                url,
                formShowParameterAppId,
                isFromTask,
                taskId,
                countDownLatch,
                getImportProgress(),
                imgZipUrl,
                importMonitor,
                readOriginalNum)
            .addOption("importtype", importType)
            .addOption("KeyFields", keyfields)
            .addOption("ForUpdateMultiLangFields", forUpdateMultiLangFields)
            .addOption("OverrideEntry", overrideEntry)
            .addOption("SetNULL", setNULL)
            .addOption("SplitSubEntries", splitSubEntries);
    if (MapUtils.isNotEmpty(customParamMap)) {
      ctx.addOption("customParamMap", customParamMap);
    }
    ctx.setAttZipUrl(attZipUrl);
    ctx.addOption("appid", appid);
    // 导入监控报表
    Map<ReportMoudleEnum, ReportCotent> reportCotentMap = new HashMap<>(3);
    // 设导入参数报表赋值
    ReportCotent importParamReportCotent =
        importMonitor.buildReportCotent(1, logId, 3, ReportMoudleEnum.IMPORTPARM);
    reportCotentMap.put(ReportMoudleEnum.IMPORTPARM, importParamReportCotent);
    // 设插件监控报表赋值
    ReportCotent pluginMonitorReportCotent =
        importMonitor.buildReportCotent(2, logId, 3, ReportMoudleEnum.PLUGINMONITOR);
    reportCotentMap.put(ReportMoudleEnum.PLUGINMONITOR, pluginMonitorReportCotent);
    // 设导入日志赋值
    ReportCotent importLogReportCotent =
        importMonitor.buildReportCotent(3, logId, 3, ReportMoudleEnum.IMPORTLOG);
    reportCotentMap.put(ReportMoudleEnum.IMPORTLOG, importLogReportCotent);
    // Attaches the report map to the monitor before any addParam call records a parameter.
    importMonitor.setReportCotentMap(reportCotentMap);
    // 设应用ID
    importMonitor.addParam(
        "appId", appid, ResManager.loadKDString("应用ID", "ImportService_0", BOS_IMPORT));
    // 设验权应用ID
    importMonitor.addParam(
        "checkRightAppId",
        checkRightAppId,
        ResManager.loadKDString("验权应用ID", "ImportService_1", BOS_IMPORT));
    // 设导入实体标识
    importMonitor.addParam(
        "billFormId",
        billFormId,
        ResManager.loadKDString("导入实体标识", "ImportService_2", BOS_IMPORT));
    // 设保存操作key
    importMonitor.addParam(
        "opSaveKey",
        opSaveKey,
        ResManager.loadKDString("保存操作key", "ImportService_3", BOS_IMPORT));
    // 设导入原始文件的url
    importMonitor.addParam(
        "url", url, ResManager.loadKDString("导入原始文件url", "ImportService_4", BOS_IMPORT));
    // 设是否通过调度任务导入
    importMonitor.addParam(
        "isFromTask",
        isFromTask,
        ResManager.loadKDString("是否通过调度任务导入", "ImportService_5", BOS_IMPORT));
    importMonitor.addParam(
        "taskId", taskId, ResManager.loadKDString("调度任务ID", "ImportService_6", BOS_IMPORT));
    // 设导入类型
    importMonitor.addParam(
        "importtype", importType, ResManager.loadKDString("导入类型", "ImportService_7", BOS_IMPORT));
    // 设导入匹配条件
    importMonitor.addParam(
        "keyfields",
        keyfields,
        ResManager.loadKDString("导入匹配条件", "ImportService_8", BOS_IMPORT));
    importMonitor.addParam(
        "ForUpdateMultiLangFields",
        forUpdateMultiLangFields,
        ResManager.loadKDString("#ForUpdateMultiLangFields参数值", "ImportService_9", BOS_IMPORT));
    importMonitor.addParam(
        "OverrideEntry",
        overrideEntry,
        ResManager.loadKDString("#OverrideEntry参数值", "ImportService_10", BOS_IMPORT));
    importMonitor.addParam(
        "SetNULL",
        setNULL,
        ResManager.loadKDString("#SetNULL参数值", "ImportService_11", BOS_IMPORT));
    importMonitor.addParam(
        "SplitSubEntries",
        splitSubEntries,
        ResManager.loadKDString("#SplitSubEntries参数值", "ImportService_12", BOS_IMPORT));
    importMonitor.addParam(
        "pluginName",
        pluginName,
        ResManager.loadKDString("导入操作插件类全路径", "ImportService_13", BOS_IMPORT));
    // 判断插件脚本类型
    IImportDataPlugin plugin;
    IImportDataPlugin pluginCheck;
    // For a script plugin, plugin is a proxy and pluginCheck is its host object. This lets the
    // BatchImportPlugin type test below look past the proxy.
    if (StringUtils.equals(pluginType, String.valueOf(4))) {
      plugin =
          (IImportDataPlugin)
              ScriptProxyFactory.createPluginProxy(pluginName, ProjectInitializerManager::getEngineAutoDebug);
      pluginCheck = (IImportDataPlugin) HostObjectUtil.getHostObject(plugin);
    } else {
      // Falls back to BatchImportPlugin when ForUpdateMultiLangFields is true or no plugin name
      // was given. Otherwise it instantiates the named class. For example, a blank name gives a
      // BatchImportPlugin, which sends the run down the batch path.
      plugin =
          (forUpdateMultiLangFields || StringUtils.isBlank(pluginName))
              ? new BatchImportPlugin()
              : (IImportDataPlugin) TypesContainer.createInstance(pluginName);
      pluginCheck = plugin;
    }
    // 设导入模式
    String importModel = ResManager.loadKDString("老导入（插件基类不是BatchImportPlugin，通过两个调度任务启动）", "ImportService_14", BOS_IMPORT);
    // The old-mode label is the default and is replaced only when the checked object is a
    // BatchImportPlugin.
    if (pluginCheck instanceof BatchImportPlugin) {
      importModel = ResManager.loadKDString("新导入（插件基类是BatchImportPlugin，通过两个导入线程启动）", "ImportService_15", BOS_IMPORT);
      // The cast is applied to plugin, which may be the script proxy, not to pluginCheck.
      // setContext is given the request context, the import context and both stage names, and it
      // returns the object to run.
      BatchImportPlugin batchPlugin = ((IImportDataPluginSupportKS) plugin)
              .setContext(rc, ctx, Arrays.asList(BatchImportPlugin.STAGE_RESOLVE_EXCEL, BatchImportPlugin.STAGE_IMPORT_DATA));

      // The same batchPlugin object is submitted twice, once for each of the two stage names it
      // was given.
      SvcThreadPools.submit(batchPlugin, SvcTaskType.IMPORT_COMMON_TASK, rc);
      SvcThreadPools.submit(batchPlugin, SvcTaskType.IMPORT_COMMON_TASK, rc);
    } else {
      // Both ImportDataTask jobs share one ImportConfig, which carries the latch. Each job is
      // named by its stage.
      ImportConfig conf = new ImportConfig(formView, ctx, isFromTask, countDownLatch);
      SvcThreadPools.submit(
          new ImportDataTask(rc, conf, BatchImportPlugin.STAGE_RESOLVE_EXCEL), SvcTaskType.IMPORT_COMMON_TASK, rc);
      SvcThreadPools.submit(
          new ImportDataTask(rc, conf, BatchImportPlugin.STAGE_IMPORT_DATA), SvcTaskType.IMPORT_COMMON_TASK, rc);
    }
    // Sets the page cache flag only after both jobs have been submitted.
    formView.getPageCache().put("isStartImportService", "true");
    // The chosen import mode is the last parameter recorded in the monitor.
    importMonitor.addParam(
        "importModel", importModel, ResManager.loadKDString("导入模式", "ImportService_16", BOS_IMPORT));
  }

  @Override
  public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
    try {
      // The request context may arrive as a RequestContext or as a JSON object. Either form is
      // installed on this thread before startImport, so RequestContext.get() inside it returns
      // this context.
      Object requestContextStr = map.get("requestcontext");
      if (StringUtils.isNotBlank(requestContextStr)) {
        RequestContext reqctx;
        if (requestContextStr instanceof RequestContext) {
          reqctx = (RequestContext) requestContextStr;
        } else {
          reqctx = ((JSONObject) requestContextStr).toJavaObject(RequestContext.class);
        }
        RequestContext.set(reqctx);
      }
      // Must be set before startImport so the monitor records true and getImportProgress can
      // create the progress object.
      this.isFromTask = Boolean.TRUE;
      // String.valueOf turns a missing log id into the text "null" rather than a null reference.
      String logId = String.valueOf(map.get(LOG_ID));
      startImport((String) map.get(PAGE_ID), logId);
      // Blocks this task thread until the import workers count the latch down.
      countDownLatch.await();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      log.error("导入调度任务线程异常" + e, e);
    } finally {
      // Runs whether the wait ended normally or was interrupted. It reports the log id and then
      // marks the progress complete.
      getImportProgress().feedbackLogId(map.get(LOG_ID));
      getImportProgress().complete();
      // The concurrency slot is released only when a non-empty concurrentID was given.
      if (map.get("concurrentID") != null
          && StringUtils.isNotEmpty(map.get("concurrentID").toString())) {
        // 计数减一
        ConcurrencyLimiter.release(map.get("concurrentID").toString());
      }
      // 导入功能存在文件时，根据参数设置删除导入文件
      if (PermissionParam.isClearImpExpFiles()) {
        // Each file path is converted to a String only when present. A null path is passed through
        // as null.
        FileHandlerUtil.tryPhyDelFile(map.get("Url") != null ? map.get("Url").toString() : null);
        FileHandlerUtil.tryPhyDelFile((map.get("imgZipUrl") != null) ? map.get("imgZipUrl").toString() : null);
        FileHandlerUtil.tryPhyDelFile((map.get("attZipUrl") != null) ? map.get("attZipUrl").toString() : null);
        // Loads the import log record by id and sets its isdeleted field to "2". It is saved with
        // the updateModifyDate option set to "false".
        DynamicObject logObj = BusinessDataServiceHelper.loadSingle(map.get(LOG_ID), FORM_ID);
        logObj.set(IS_DELETED, "2");
        OperateOption option = OperateOption.create();
        option.setVariableValue("updateModifyDate", "false");
        SaveServiceHelper.update(logObj, option);
      }
    }
  }

  /**
   * Must be called before execute for task progress to be tracked, because getImportProgress
   * checks taskId.
   */
  public void setTaskId(String id) {
    this.taskId = id;
  }

  public ImportProgress getImportProgress() {
    // A progress object is created only on a task-driven run, with a non-blank taskId, when none
    // exists yet. For example, a page-started import has isFromTask false, so this returns null.
    if (isFromTask && importProgress == null && StringUtils.isNotBlank(taskId)) {
      importProgress = new ImportProgressImpl(taskId);
    }
    return importProgress;
  }
}
