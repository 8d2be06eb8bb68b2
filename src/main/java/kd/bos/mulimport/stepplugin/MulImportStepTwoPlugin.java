/*
 * Drives the import step of the multi-entity import wizard (tab tabpageap1 of
 * bos_multi_importstart). Import copies the file to a local path, maps its sheets to the chosen
 * entities, and runs the import (MulImportTask) on the import thread pool while the progress bar
 * polls the progress it keeps in the page cache; when the task ends, the end page
 * bos_multi_import_end opens with its results. Previous goes back to the first step, as the end
 * page's OK does. The two save buttons store the chosen entities and the file as an import
 * scheme: the scheme the page was opened with (unless it is a copy), else a new one.
 */
package kd.bos.mulimport.stepplugin;

import com.alibaba.excel.support.ExcelTypeEnum;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mulimport.background.MulImportProgress;
import kd.bos.mulimport.background.MulImportTask;
import kd.bos.mulimport.resolve.context.MulImportContext;
import kd.bos.mulimport.resolve.model.MulImportDataMappingRule;
import kd.bos.mulimport.resolve.model.MulImportResolveTypeEnum;
import kd.bos.mulimport.resolve.model.MulImportTypeEnum;
import kd.bos.mulimport.resolve.service.MulImportMappingRuleService;
import kd.bos.mulimport.schemeplugin.model.SchemeOpenTypeEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.svc.thread.SvcTaskType;
import kd.bos.svc.thread.SvcThreadPools;

/**
 * This class is not a subclass of MulImportStepBasePlugin. It reaches that class's control keys
 * and static path helpers by name and listens on the same guide tab.
 */
public class MulImportStepTwoPlugin extends AbstractFormPlugin implements ProgresssListener, TabSelectListener {

    private static final Log log = LogFactory.getLog(MulImportStepTwoPlugin.class);

    /**
     * Resource project passed to ResManager.loadKDString for every message shown by this plugin.
     */
    private static final String BOS_IMPORT = "bos-import";

    private static final String IMPORT_PROGRESS_BAR = "importprogressbar";

    /**
     * Entity that saveScheme writes and getSchemeNumber and newSchemeNumber read.
     */
    private static final String SCHEME_ENTITY = "bos_multi_import_scheme";

    /**
     * Start of every generated scheme number, followed by the date and a six-digit counter.
     */
    private static final String SCHEME_NUMBER_PREFIX = "ImportScheme-";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("tbmain");
        Tab tab = this.getControl(MulImportStepBasePlugin.KEY_GUIDE_TAB);
        tab.addTabSelectListener(this);
        ProgressBar progressBar = this.getControl(IMPORT_PROGRESS_BAR);
        // While the bar is started, each poll calls onProgress, which reads the task's status and
        // percentage from the page cache.
        progressBar.addProgressListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if ("bariteprev".equals(key)) {
            Tab tab = this.getControl(MulImportStepBasePlugin.KEY_GUIDE_TAB);
            // Previous only switches the tab. The wizard indicator goes back to step 0 in
            // tabSelected when the first tab becomes active.
            tab.activeTab(MulImportStepBasePlugin.TAB_FIRST);
        } else if ("bariteimport".equals(key)) {
            this.startImport();
        } else if ("savescheme1".equals(key) || "savescheme2".equals(key)) {
            this.saveScheme();
        }
    }

    /**
     * Back on the first tab (Previous, or OK on the end page), the wizard is on its first step again.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        if (MulImportStepBasePlugin.TAB_FIRST.equals(tabSelectEvent.getTabKey())) {
            // Only the first tab resets the indicator. Other tabs leave it as it is, because
            // startImport and onProgress set steps 2 and 3 themselves.
            this.setWizardStep(0, "process");
        }
    }

    private void startImport() {
        List<DynamicObject> entityObjects = this.getTargetEntityObjects();
        String filePath = MulImportStepBasePlugin.getImportFilePath(this.getView());
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        // No chosen entity and no file path both lead to the same message. Nothing is copied or
        // started in either case.
        if (entityObjects.isEmpty() || StringUtils.isBlank(filePath)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择需导入数据的业务单据或者基础资料，并上传需要导入的数据。",
                    "MulImportStepTwoPlugin_0", BOS_IMPORT));
            return;
        }
        // A cached or scheme path can outlive the stored file, so its existence is checked before
        // reading it.
        if (!fileService.exists(filePath)) {
            this.getView().showTipNotification(ResManager.loadKDString("文件已不存在，请重新上传文件",
                    "MulImportStepTwoPlugin_1", BOS_IMPORT));
            return;
        }
        File localFile;
        try (InputStream in = fileService.getInputStream(filePath)) {
            // The copy always gets an .xlsx suffix, whatever the upload was called, which matches
            // the ExcelTypeEnum.XLSX the context is built with. Creating it inside the try reports
            // an IOException from the stream or from the temp file in the same way.
            localFile = File.createTempFile("mulimport", ".xlsx");
            Files.copy(in, localFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            log.error("mul import copy file failed:", e);
            this.getView().showErrorNotification(e.getMessage());
            return;
        }
        List<String> entityNumbers = new ArrayList<>();
        for (DynamicObject entityObject : entityObjects) {
            entityNumbers.add(entityObject.getString("number"));
        }
        // The importtype field must hold the exact name of a MulImportTypeEnum constant, since
        // valueOf accepts nothing else.
        MulImportTypeEnum importType = MulImportTypeEnum.valueOf(String.valueOf(this.getModel().getValue("importtype")));
        List<MulImportDataMappingRule> rules;
        try {
            // The rules come from the sheets of the local copy, matched against the chosen entity
            // numbers.
            rules = new MulImportMappingRuleService().buildRules(localFile.getPath(), entityNumbers, importType);
        } catch (Exception e) {
            log.error("mul import read sheets failed:", e);
            // The temp copy is deleted on each failure after it was made, so these early returns
            // leave no copy behind.
            localFile.delete();
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("读取Excel文件失败：%s",
                    "MulImportStepTwoPlugin_2", BOS_IMPORT), e.getMessage()));
            return;
        }
        // At least one rule must be of type HEAD. Per the message, when no sheet is named after a
        // chosen entity there is nothing to import.
        if (rules.stream().noneMatch(rule -> rule.getMulImportResolveTypeEnum() == MulImportResolveTypeEnum.HEAD)) {
            localFile.delete();
            this.getView().showErrorNotification(ResManager.loadKDString("Excel中没有名称为所选单据或基础资料的页签，请检查页签名称。",
                    "MulImportStepTwoPlugin_3", BOS_IMPORT));
            return;
        }

        // The context keeps the file service path, and the local copy's path is added separately
        // for reading.
        MulImportContext context = new MulImportContext(filePath, ExcelTypeEnum.XLSX, this.getView(), rules);
        context.setExcelPath(localFile.getPath());
        context.setFileName(this.getFileName(filePath));
        // A scheme number is set only when a chosen or opening scheme loads. Otherwise the context
        // keeps its own default.
        String schemeNumber = this.getSchemeNumber();
        if (StringUtils.isNotBlank(schemeNumber)) {
            context.setSchemeNumber(schemeNumber);
        }
        // MulImportProgress writes into this page's cache, and onProgress reads the same cache
        // back.
        context.setImportProgress(new MulImportProgress(this.getPageCache()));

        // Leftover status from an earlier run is cleared first. Otherwise the first poll could see
        // FINISHED or ERROR and end at once.
        this.getPageCache().remove(MulImportTask.CACHE_KEY_STATUS);
        this.getPageCache().put(MulImportProgress.CACHE_KEY_PERCENT, "0");
        // Hiding the buttons keeps a second import, a step back or a save from starting while the
        // task runs. onProgress shows only import and previous again afterwards.
        this.getView().setVisible(false, "bariteimport", "bariteprev", "savescheme1", "savescheme2");
        this.setWizardStep(2, "process");
        ProgressBar progressBar = this.getControl(IMPORT_PROGRESS_BAR);
        progressBar.setPercent(0);
        // The bar starts before the task is submitted, so polling covers the whole run. submit
        // hands the task to the import pool, and this method returns without waiting.
        progressBar.start();
        SvcThreadPools.submit(new MulImportTask(context), SvcTaskType.IMPORT_COMMON_TASK);
    }

    @Override
    public void onProgress(ProgressEvent evt) {
        String status = this.getPageCache().get(MulImportTask.CACHE_KEY_STATUS);
        ProgressBar progressBar = this.getControl(IMPORT_PROGRESS_BAR);
        Label label = this.getControl("importpercentlabel");
        // Each poll first checks the task's status. FINISHED or ERROR ends polling, and any other
        // value falls through to report the cached percentage.
        if (MulImportTask.STATUS_FINISHED.equals(status) || MulImportTask.STATUS_ERROR.equals(status)) {
            // The status is removed once read, so a later poll does not handle the same ending
            // twice.
            this.getPageCache().remove(MulImportTask.CACHE_KEY_STATUS);
            evt.setProgress(100);
            label.setText("100");
            progressBar.stop();
            this.getView().setVisible(true, "bariteimport", "bariteprev");
            if (MulImportTask.STATUS_ERROR.equals(status)) {
                // On error the indicator stays on step 2 with status error, the task's cached
                // message is shown, and no end page opens.
                this.setWizardStep(2, "error");
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("导入失败：%s",
                        "MulImportStepTwoPlugin_4", BOS_IMPORT), this.getPageCache().get(MulImportTask.CACHE_KEY_ERROR)));
                return;
            }
            // On success the indicator moves to step 3, finished, and the end page opens.
            this.setWizardStep(3, "finish");
            this.showEndForm();
            return;
        }
        String percent = this.getPageCache().get(MulImportProgress.CACHE_KEY_PERCENT);
        // A missing or blank percentage reads as 0. For example, a cached "42" sets both the bar
        // and the label to 42.
        int progress = StringUtils.isBlank(percent) ? 0 : Integer.parseInt(percent);
        evt.setProgress(progress);
        label.setText(String.valueOf(progress));
    }

    private void showEndForm() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_multi_import_end");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The task leaves a JSON object string in the cache, and every key of it becomes a custom
        // parameter of the modal end page.
        JSONObject endParams = JSON.parseObject(this.getPageCache().get(MulImportTask.CACHE_KEY_END_PARAM));
        for (Map.Entry<String, Object> param : endParams.entrySet()) {
            showParameter.setCustomParam(param.getKey(), param.getValue());
        }
        this.getView().showForm(showParameter);
    }

    /**
     * 保存方案：目标实体与文件
     */
    private void saveScheme() {
        List<DynamicObject> entityObjects = this.getTargetEntityObjects();
        String filePath = MulImportStepBasePlugin.getImportFilePath(this.getView());
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        // The existence check is folded into the same condition as the other checks, so a missing
        // file gets the general message here, unlike in startImport.
        if (entityObjects.isEmpty() || StringUtils.isBlank(filePath) || !fileService.exists(filePath)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择需导入数据的业务单据或者基础资料，并上传需要导入的数据。",
                    "MulImportStepTwoPlugin_0", BOS_IMPORT));
            return;
        }
        Map<String, Object> schemeParam = this.getView().getFormShowParameter().getCustomParam("schemeParam");
        Object schemeId = schemeParam == null ? null : schemeParam.get("id");
        Object openType = this.getView().getFormShowParameter().getCustomParam("schemeOpenType");
        // The open type is compared as text, so 2 and "2" both count as COPY.
        boolean isCopy = openType != null && String.valueOf(SchemeOpenTypeEnum.COPY.getType()).equals(String.valueOf(openType));
        DynamicObject scheme = null;
        // An existing scheme is loaded only when an id came with the page and the page is not a
        // copy. A copy, or a page without an id, goes on to create a new scheme.
        if (schemeId != null && !isCopy) {
            scheme = BusinessDataServiceHelper.loadSingle(schemeId, SCHEME_ENTITY);
        }
        if (scheme == null) {
            // A new scheme gets a fresh number and status A. Its name, targets and file are filled
            // in below, as for an existing scheme.
            scheme = BusinessDataServiceHelper.newDynamicObject(SCHEME_ENTITY, true, OperateOption.create());
            scheme.set("number", this.newSchemeNumber());
            scheme.set("status", "A");
        }
        String fileName = this.getFileName(filePath);
        // The name drops only the last extension: data.v2.xlsx becomes data.v2, and a name without
        // a dot is kept whole.
        scheme.set("name", fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName);
        DynamicObjectCollection targets = scheme.getDynamicObjectCollection("mulbasedatafield");
        // Targets are replaced, not merged. After the clear, there is one row per chosen entity.
        targets.clear();
        for (DynamicObject entityObject : entityObjects) {
            targets.addNew().set("fbasedataid", entityObject);
        }
        String oldPath = scheme.getString("filepath");
        // A new copy is uploaded only when the path differs from the scheme's stored one.
        // Re-saving with the scheme's own file keeps filepath, filename and filesize unchanged.
        if (!StringUtils.equals(oldPath, filePath)) {
            // 方案保存自己的文件副本，向导关闭时删除上传的文件不影响方案
            String schemePath = "/mulimport/scheme/" + UUID.randomUUID() + "/" + fileName;
            try (InputStream in = fileService.getInputStream(filePath)) {
                schemePath = fileService.upload(schemePath, in);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            scheme.set("filepath", schemePath);
            scheme.set("filename", fileName);
            scheme.set("filesize", this.getAttachmentSize());
            // The scheme's previous copy is removed once the new copy has replaced it.
            if (StringUtils.isNotBlank(oldPath) && fileService.exists(oldPath)) {
                fileService.delete(oldPath);
            }
        }
        OperationResult result = OperationServiceHelper.executeOperate("save", SCHEME_ENTITY, new DynamicObject[] {scheme},
                OperateOption.create());
        if (!result.isSuccess()) {
            // Messages from every error or validation entry are joined with no separator.
            StringBuilder message = new StringBuilder();
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                message.append(info.getMessage());
            }
            this.getView().showErrorNotification(message.toString());
            return;
        }
        // Records in the page cache that a save succeeded, under one of the keys that
        // clearPageCache can remove.
        this.getPageCache().put("mul_import_scheme_save", "1");
        this.getView().showTipNotification(String.format(ResManager.loadKDString("方案“%s”保存成功。",
                "MulImportStepTwoPlugin_5", BOS_IMPORT), scheme.getString("number")));
    }

    /**
     * ImportScheme-yyyyMMdd-NNNNNN, numbered on from the day's schemes.
     */
    private String newSchemeNumber() {
        // Scans every scheme number and keeps those with today's prefix and an all-digit tail. The
        // next number is the largest of these plus one: with 000003 and 000007 today it gives
        // 000008, and with none it gives 000001.
        String prefix = SCHEME_NUMBER_PREFIX + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "-";
        int last = 0;
        for (DynamicObject scheme : QueryServiceHelper.query(SCHEME_ENTITY, "number", null)) {
            String number = scheme.getString("number");
            if (number != null && number.startsWith(prefix) && StringUtils.isNumeric(number.substring(prefix.length()))) {
                last = Math.max(last, Integer.parseInt(number.substring(prefix.length())));
            }
        }
        return prefix + String.format("%06d", last + 1);
    }

    /**
     * 导入方案编码：页面上选择的方案，或打开向导的方案
     */
    private String getSchemeNumber() {
        // A scheme chosen on the page, held in the cache, takes precedence over the one the wizard
        // was opened with.
        Object schemeId = this.getPageCache().get("mul_import_choose_scheme_id");
        if (StringUtils.isBlank(schemeId)) {
            Map<String, Object> schemeParam = this.getView().getFormShowParameter().getCustomParam("schemeParam");
            schemeId = schemeParam == null ? null : schemeParam.get("id");
        }
        if (StringUtils.isBlank(schemeId)) {
            return null;
        }
        // Loads only the number field, through the cached loader, filtered by id.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(SCHEME_ENTITY, "number",
                new QFilter[] {new QFilter("id", "=", schemeId)});
        return scheme == null ? null : scheme.getString("number");
    }

    private List<DynamicObject> getTargetEntityObjects() {
        List<DynamicObject> entityObjects = new ArrayList<>();
        Object value = this.getModel().getValue("mulbasedatafield");
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                // Rows without a selected entity are skipped, so the list can be shorter than the
                // entry.
                DynamicObject entityObject = row.getDynamicObject("fbasedataid");
                if (entityObject != null) {
                    entityObjects.add(entityObject);
                }
            }
        }
        return entityObjects;
    }

    private String getFileName(String filePath) {
        AttachmentPanel panel = this.getControl(MulImportStepBasePlugin.UPLOAD_PANEL);
        List<Map<String, Object>> attachments = panel.getAttachmentData();
        // Prefers the first attachment's name. Otherwise it takes the part after the last slash,
        // so /a/b/data.xlsx gives data.xlsx, and a path without a slash is used whole.
        if (!attachments.isEmpty() && attachments.get(0).get("name") != null) {
            return String.valueOf(attachments.get(0).get("name"));
        }
        return filePath.substring(filePath.lastIndexOf('/') + 1);
    }

    private long getAttachmentSize() {
        AttachmentPanel panel = this.getControl(MulImportStepBasePlugin.UPLOAD_PANEL);
        // Returns the size of the first attachment that has a size entry, or 0 when none has one.
        for (Map<String, Object> attachment : panel.getAttachmentData()) {
            if (attachment.get("size") != null) {
                return Long.parseLong(String.valueOf(attachment.get("size")));
            }
        }
        return 0L;
    }

    /**
     * The steps used here are 0 for choosing, 2 while importing or on error, and 3 when finished.
     */
    private void setWizardStep(int step, String status) {
        Wizard wizard = this.getControl(MulImportStepBasePlugin.KEY_WIZARD);
        Map<String, Object> currentStep = new HashMap<>();
        currentStep.put("currentStep", step);
        currentStep.put("currentStatus", status);
        wizard.setWizardCurrentStep(currentStep);
    }
}
