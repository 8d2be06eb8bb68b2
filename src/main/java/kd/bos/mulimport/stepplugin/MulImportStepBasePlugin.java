/*
 * The base of the multi-entity import wizard's step plugins (bos_multi_importstart). It registers
 * the page's listeners: the toolbar, the tips and scheme-file links, the guide tab and the
 * attachment panel. An upload into the panel stores the file's storage path, URL-encoded, in the
 * page cache (mul_import_file_path); the steps read it, deleteFile removes the file, and closing
 * the page hands it to the close callback (MulImportAutoDeleteFile) to delete. It also moves the
 * wizard on to the import step, drives the upload progress bar to its end, and tells which target
 * entities the user may import into.
 */
package kd.bos.mulimport.stepplugin;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.api.BizAppService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.AttachmentResultListener;
import kd.bos.form.control.events.BeforeAttachmentUploadListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Subclasses are the wizard's step plugins. The class implements TabSelectListener but defines no
 * tabSelected, so each concrete subclass must supply it.
 */
public abstract class MulImportStepBasePlugin extends AbstractFormPlugin implements UploadListener, TabSelectListener {

    private static final Log log = LogFactory.getLog(MulImportStepBasePlugin.class);

    /**
     * Key of the Tab control whose pages are the wizard steps. registerListener, getCurrentTab and
     * next all look it up by this key.
     */
    public static final String KEY_GUIDE_TAB = "guidecontent";

    /**
     * Key of the Wizard control whose step indicator next moves forward.
     */
    public static final String KEY_WIZARD = "wizardap";

    /**
     * 第一步：选择实体并上传文件
     */
    public static final String TAB_FIRST = "tabpageap";

    /**
     * 第二步：导入
     */
    public static final String TAB_IMPORT = "tabpageap1";

    /**
     * Key of the attachment panel. The upload listeners are attached to it, and getImportFilePath
     * reads its attachment data.
     */
    public static final String UPLOAD_PANEL = "attachmentpanelap";

    /**
     * 上传文件在文件服务中的路径（URL编码）
     */
    public static final String CACHE_KEY_FILE_PATH = "mul_import_file_path";

    /**
     * 导入权限项
     */
    public static final String IMPORT_PERM_ITEM = "4730fc9f000003ae";

    /**
     * 向导页面使用的缓存key
     */
    private static final String[] MUL_IMPORT_CACHE_KEYS = {CACHE_KEY_FILE_PATH, "mul_import_choose_scheme",
            "mul_import_from_scheme", "mul_import_choose_scheme_id", "mul_import_scheme_reupload",
            "mul_import_set_flag", "mul_import_scheme_reset", "mul_import_scheme_save"};

    /**
     * Calls super first, then adds the tab select listener here, so a subclass gets tabSelected
     * without registering it again.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("tbmain");
        this.addClickListeners("opentips", "closetips", "downloadschemefile", "schemeoldfile");
        Tab tab = this.getControl(KEY_GUIDE_TAB);
        tab.addTabSelectListener(this);
        AttachmentPanel panel = this.getControl(UPLOAD_PANEL);
        panel.addUploadListener(this);
        // The two optional listener interfaces are checked at runtime, so a step plugin opts in
        // just by implementing them. A plugin that implements neither gets only the upload
        // listener.
        if (this instanceof BeforeAttachmentUploadListener) {
            panel.addBeforeUploadListener((BeforeAttachmentUploadListener) this);
        }
        if (this instanceof AttachmentResultListener) {
            panel.addAttachmentResultListener((AttachmentResultListener) this);
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        // Only the first URL is kept, so in a multi-file upload the later files are not recorded.
        // With no URL, the cached path is left as it was.
        Object[] urls = evt.getUrls();
        if (urls == null || urls.length == 0 || urls[0] == null) {
            return;
        }
        try {
            // Encoding here and decoding in getUploadFilePath round-trips the path, so a path with
            // spaces or non-ASCII characters comes back as uploaded. Each upload replaces the
            // cached value.
            this.getPageCache().put(CACHE_KEY_FILE_PATH, URLEncoder.encode(String.valueOf(urls[0]), "utf-8"));
        } catch (UnsupportedEncodingException e) {
            // Every Java runtime must support UTF-8. This branch only turns the checked exception
            // into an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // 关闭页签时由回调删除上传的文件
        String path = getUploadFilePath(this.getView());
        if (StringUtils.isNotBlank(path)) {
            // The path goes back as a one-element list, which matches the Collection shape the
            // close callback iterates. With no cached path, nothing is returned.
            this.getView().returnDataToParent(Collections.singletonList(path));
        }
    }

    /**
     * 当前用户有导入权限的实体（bos_entityobject的id）
     */
    protected Set<String> getHasImportPermEntity() {
        PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
        BizAppService bizAppService = ServiceFactory.getService(BizAppService.class);
        long userId = RequestContext.get().getCurrUserId();
        Set<String> hasPermEntity = new HashSet<>();
        // Reads every bos_entityobject row without a filter and makes one permission check per
        // entity, so the cost grows with the entity count. Each check uses the current user, org
        // id 0, the application resolved from the entity number, and the import permission item.
        for (DynamicObject entityObject : QueryServiceHelper.query("bos_entityobject", "id,number", null)) {
            String number = entityObject.getString("number");
            if (permissionService.checkPermission(userId, 0L, bizAppService.getAppIdByFormNum(number), number, IMPORT_PERM_ITEM)) {
                // The set holds entity ids as strings, not numbers.
                hasPermEntity.add(entityObject.getString("id"));
            }
        }
        return hasPermEntity;
    }

    /**
     * 清除以prefix开头的向导缓存
     */
    protected void clearPageCache(String prefix) {
        // Only keys listed in MUL_IMPORT_CACHE_KEYS are removed. For example, the prefix
        // mul_import_choose_scheme removes both mul_import_choose_scheme and
        // mul_import_choose_scheme_id, and mul_import_ removes all eight keys, including the
        // uploaded file path.
        for (String key : MUL_IMPORT_CACHE_KEYS) {
            if (key.startsWith(prefix)) {
                this.getPageCache().remove(key);
            }
        }
    }

    protected String getCurrentTab() {
        Tab tab = this.getControl(KEY_GUIDE_TAB);
        return tab.getCurrentTab();
    }

    /**
     * 进入导入步骤
     */
    protected void next() {
        // Acts only from the first tab, so a repeated call while already on the import tab changes
        // nothing.
        if (!StringUtils.equals(TAB_FIRST, this.getCurrentTab())) {
            return;
        }
        // The page counts as opened from a scheme whenever the schemeParam custom parameter is
        // present, whatever it holds. That decides which of the two save buttons is shown.
        boolean fromScheme = this.getView().getFormShowParameter().getCustomParam("schemeParam") != null;
        this.getView().setVisible(false, "baritenext");
        this.getView().setVisible(true, "bariteprev", "bariteimport");
        this.getView().setVisible(fromScheme, "savescheme1");
        this.getView().setVisible(!fromScheme, "savescheme2");
        Wizard wizard = this.getControl(KEY_WIZARD);
        Map<String, Object> currentStep = new HashMap<>();
        // Steps are zero-based: 1 marks the second step. The import step's tabSelected sets it
        // back to 0.
        currentStep.put("currentStep", 1);
        currentStep.put("currentStatus", "process");
        wizard.setWizardCurrentStep(currentStep);
        Tab tab = this.getControl(KEY_GUIDE_TAB);
        tab.activeTab(TAB_IMPORT);
    }

    /**
     * 删除上传的文件
     */
    protected void deleteFile() {
        // Uses the decoded path, so the file service gets the path exactly as the upload reported
        // it.
        String path = getUploadFilePath(this.getView());
        if (StringUtils.isBlank(path)) {
            return;
        }
        try {
            FileServiceFactory.getAttachmentFileService().delete(path);
        } catch (Exception e) {
            // A failed delete is only logged. The cache entry is still removed below, so
            // beforeClosed will not hand that path to the close callback.
            log.error("mul import delete file failed:", e);
        }
        this.getPageCache().remove(CACHE_KEY_FILE_PATH);
    }

    protected void setProgressColor(String color) {
        Map<String, Object> meta = new HashMap<>();
        meta.put("color", color);
        // Recolours the progressbarap control through a metadata update, passing the colour as
        // given.
        this.getView().updateControlMetadata("progressbarap", meta);
    }

    /**
     * 上传完成：进度到100并停止
     */
    protected void finishImporting(ProgressEvent evt) {
        // Pins the event at 100 and stops the bar's polling. The removed key is built from this
        // page's id, so only this page's percentage entry is dropped.
        evt.setProgress(100);
        ProgressBar progress = this.getControl("progressbarap");
        progress.stop();
        this.<Label>getControl("percentlabel").setText("100");
        this.getPageCache().remove("uploadingpercent" + this.getView().getPageId());
        // On completion, the percentage area is hidden and the success icon is shown in its place.
        this.getView().setVisible(false, "percentflex");
        this.getView().setVisible(true, "success_vectorap");
    }

    /**
     * 上传未完成：进度停在99
     */
    protected void continueImporting(ProgressEvent evt) {
        // Holds the bar at 99 instead of the real value, so it never reads complete before
        // finishImporting runs. The bar is not stopped, so polling continues.
        evt.setProgress(99);
        this.<Label>getControl("percentlabel").setText("99");
    }

    /**
     * The storage path of the file uploaded into the page, decoded; null when none was uploaded.
     */
    public static String getUploadFilePath(IFormView view) {
        // Returns null both when there is no entry and when the entry is blank.
        String path = view.getPageCache().get(CACHE_KEY_FILE_PATH);
        if (StringUtils.isBlank(path)) {
            return null;
        }
        try {
            return URLDecoder.decode(path, "utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The file to import: the one uploaded into the page, else the scheme's file bound to the
     * attachment panel; null when the panel holds no file.
     */
    public static String getImportFilePath(IFormView view) {
        AttachmentPanel panel = view.getControl(UPLOAD_PANEL);
        List<Map<String, Object>> attachments = panel.getAttachmentData();
        // An empty panel wins over the cache: even with a cached upload path, the result is null
        // once the panel holds no attachment.
        if (attachments.isEmpty()) {
            return null;
        }
        String uploaded = getUploadFilePath(view);
        if (StringUtils.isNotBlank(uploaded)) {
            return uploaded;
        }
        // Falls back to the first attachment's path entry, such as a scheme file bound to the
        // panel. A missing entry gives null.
        Object path = attachments.get(0).get("path");
        return path == null ? null : path.toString();
    }
}
