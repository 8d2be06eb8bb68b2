/*
 * Holds the state shared by one multi-entity import: the uploaded file's URL, name and disk path,
 * the error file URL, the Excel type, the entity numbers and per-entity results, the scheme's
 * extension plugin, and the background progress object. The three feedbackProgress overloads write
 * progress detail, a status string and the finished-entity set into the view's page cache. Each
 * uses its own key, so a status update never overwrites progress detail. The plugin is only looked
 * up when setSchemeNumber is called, so getPlugin returns null until then. The constructor is
 * protected, so instances are built through the data and mapping subclasses.
 */
package kd.bos.mulimport.resolve.context;

import com.alibaba.excel.support.ExcelTypeEnum;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.mservice.sysparam.SystemParamService;
import kd.bos.mulimport.background.MulImportProgress;
import kd.bos.mulimport.extplugin.IMulImportPlugin;
import kd.bos.mulimport.extplugin.MulImportExtPluginService;
import kd.bos.mulimport.resolve.model.MulEntityImportingInfo;
import kd.bos.mulimport.result.model.MulEntityImportResult;
import kd.bos.service.ServiceFactory;

/**
 * 多实体导入缓存数据上下文
 *
 */
public class MulImportCacheContext {
    /**
     * 上传的Excel文件FileServiceUrl
     */
    private String fileUrl;
    /**
     * 优化之后的Excel文件在磁盘上的路径
     */
    private String excelPath;
    /**
     * 上传的Excel的文件名称
     */
    private String fileName;
    /**
     * 错误文件的FileServiceUrl
     */
    private String errorFileUrl;
    /**
     * Excel的类型
     */
    private ExcelTypeEnum excelTypeEnum;
    /**
     * 导入时是否校验基础资料权限（取自系统公共参数）
     */
    boolean checkBaseDataPerm = Boolean.TRUE.equals(
            ServiceFactory.getService(SystemParamService.class).loadPublicParameterFromCache(IMPORT_BASEDATA_CHECKPERM));
    /**
     * 导入校验基础资料权限的系统参数key值
     */
    private static final String IMPORT_BASEDATA_CHECKPERM = "import_basedata_checkperm";
    /**
     * 实体集合
     */
    private Set<String> entityNumberSet = new LinkedHashSet<>();
    /**
     * 实体导入结果
     */
    private Map<String, MulEntityImportResult> entityImportResult = new LinkedHashMap<>();
    /**
     * 插件
     */
    private IMulImportPlugin plugin;
    /**
     * 方案
     */
    private String schemeNumber;
    /**
     * 导入后台任务进度实体
     */
    private MulImportProgress importProgress;
    /**
     * 导入后台任务进度暂存key
     */
    private static final String CACHE_KEY_PROGRESS = "Cache_Multi_Import_Progress";
    /**
     * Key for the plain status string; it is kept apart from the progress key so the two values
     * can be updated independently.
     */
    private static final String CACHE_KEY_STATUS = "Cache_Multi_Import_Status";
    /**
     * Key for the finished-entity set, which is stored as a JSON string rather than in the Base64
     * serialized form used for progress detail.
     */
    private static final String CACHE_MULTI_IMPORT_ENTITY_STATUS = "CACHE_MULTI_IMPORT_ENTITY_STATUS";
    /**
     * 完成解析的实体
     */
    private Set<String> finishEntity = new HashSet<>();
    /**
     * 当前视图
     */
    private final IFormView view;

    /**
     * 接受文件路径、Excel类型与当前视图
     * @param fileUrl 上传文件的URL
     */

    protected MulImportCacheContext(String fileUrl, ExcelTypeEnum excelTypeEnum, IFormView view) {
        // Only the file URL, Excel type and view are fixed here; file name, paths, scheme, plugin
        // and progress stay null until their setters run.
        this.fileUrl = fileUrl;
        this.excelTypeEnum = excelTypeEnum;
        this.view = view;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getErrorFileUrl() {
        return errorFileUrl;
    }

    public void setErrorFileUrl(String errorFileUrl) {
        this.errorFileUrl = errorFileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public ExcelTypeEnum getExcelTypeEnum() {
        return excelTypeEnum;
    }

    public void setExcelTypeEnum(ExcelTypeEnum excelTypeEnum) {
        this.excelTypeEnum = excelTypeEnum;
    }

    public boolean isCheckBaseDataPerm() {
        return checkBaseDataPerm;
    }

    public Set<String> getEntityNumberSet() {
        // Returns the live set, so callers add entity numbers to it directly; LinkedHashSet keeps
        // the order in which numbers were first added.
        return entityNumberSet;
    }

    public Map<String, MulEntityImportResult> getEntityImportResult() {
        // Live map handed out without copying; LinkedHashMap keeps results in insertion order when
        // they are iterated.
        return entityImportResult;
    }

    public IFormView getView() {
        return this.view;
    }

    /**
     * Null until setSchemeNumber finds a plugin for the scheme.
     */
    public IMulImportPlugin getPlugin() {
        return plugin;
    }

    public String getExcelPath() {
        return excelPath;
    }

    public void setExcelPath(String excelPath) {
        this.excelPath = excelPath;
    }

    public String getSchemeNumber() {
        return schemeNumber;
    }

    public void setSchemeNumber(String schemeNumber) {
        this.schemeNumber = schemeNumber;
        // A new service is created on every call, and the plugin lookup depends only on the scheme
        // number.
        MulImportExtPluginService mulImportExtPluginService = new MulImportExtPluginService();
        IMulImportPlugin importPlugin = mulImportExtPluginService.getPlugin(schemeNumber);
        // The plugin is only replaced when one is found, so switching to a scheme without a plugin
        // keeps the previously found plugin.
        if(importPlugin != null) {
            this.plugin = importPlugin;
        }
    }

    /**
     * Packs the total count, the per-entity info list and the first-import flag into one map and
     * stores it Base64-serialized, replacing any earlier progress entry under the same key.
     */
    public void feedbackProgress(int wholeDataNum, List<MulEntityImportingInfo> entityProgressInfos, boolean isFirstImport) {
        Map<String, Object> progressInfo = new HashMap<>();
        progressInfo.put("wholeDataNum", wholeDataNum);
        progressInfo.put("entityProgressInfos", entityProgressInfos);
        progressInfo.put("isFirstImport", isFirstImport);
        view.getPageCache().put(CACHE_KEY_PROGRESS, SerializationUtils.serializeToBase64(progressInfo));
    }

    public void feedbackProgress(String status) {
        // The status string is stored as given, with no serialization.
        view.getPageCache().put(CACHE_KEY_STATUS, status);
    }

    public void feedbackProgress(Set<String> finishEntity) {
        // Serializes the set passed in rather than the finishEntity field, so the cached value
        // reflects whatever the caller supplies.
        view.getPageCache().put(CACHE_MULTI_IMPORT_ENTITY_STATUS, SerializationUtils.toJsonString(finishEntity));
    }

    public MulImportProgress getImportProgress() {
        return importProgress;
    }

    public void setImportProgress(MulImportProgress importProgress) {
        this.importProgress = importProgress;
    }

    public Set<String> getFinishEntity() {
        return finishEntity;
    }

    public void setFinishEntity(Set<String> finishEntity) {
        // Replaces the reference outright; entries of the previous set are not carried over.
        this.finishEntity = finishEntity;
    }

}
