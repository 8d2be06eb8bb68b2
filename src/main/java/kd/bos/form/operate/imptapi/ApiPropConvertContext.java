/*
 * Holds the shared state for one run of converting API or import rows into a data model. It caches
 * a converter per property, primary keys and loaded objects for base data, settings read from
 * system parameters, and per-row error messages. Callers set the Excel row index first, then call
 * sortPropConverters to get converter/value pairs in conversion order. Converters consult
 * isNeedUpdate, the main org and the caches, and report problems through addErrorInfo.
 * convert2WebApiApiPropConvertContext copies part of this state into the webapi context.
 * Construction calls several services, so a RequestContext with a numeric user id must be present.
 */
package kd.bos.form.operate.imptapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.api.BizAppService;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.form.plugin.importentry.model.ImportEntryTypeEnum;
import kd.bos.login.util.SystemParamsUtils;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.mservice.sysparam.SystemParamService;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.apache.commons.collections4.list.TreeList;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Getters hand out the live collections rather than copies, so anything a caller adds or clears is
 * seen by every converter that uses this context.
 */
public class ApiPropConvertContext {
    public static final String ENTITYNUMBER = "number";
    /**
     * Fixed for the life of the context; its entity type supplies the form name for parameter
     * keys, permission lookup and the "entity.field" keys in isNeedUpdate.
     */
    private final IDataModel model;

    private ModelEventProxy modelEventProxy;
    private HasPermDimObjResult hasPermResult;
    /**
     * 表单交互参数appId
     */
    private String formShowParameterAppId;

    // 是否需要校验基础资料的使用权限，默认关闭
    private boolean checkBasedataPerm = false;

    // 是否设置需要修改（false：新增）
    private boolean modify;
    // 是否是导入模式
    private boolean importMode = false;
    // 分录行匹配方式
    private EntyRowMatchStyle entyRowMatchStyle = EntyRowMatchStyle.Postion;
    // 需要需要更新的字段，如果为空，则更新所有字段
    private Set<String> needUpdateFields;
    /**
     * Null until setDataConvertOrder is called; it is passed to ApiPropConvertItemSort only by the
     * entity-typed sortPropConverters.
     */
    protected List<String> dataConvertOrder;
    /**
     * Not read inside this class; it is only stored and copied into the webapi context.
     */
    private boolean checkImportable;

    // 属性转换
    protected Map<String, IApiPropConverter> propConverters = new HashMap<>(200);
    // 组织转换
    protected IApiPropConverter mainOrgPropConverter;
    /**
     * Filled lazily by getMainOrgId or set explicitly; once non-null it is never refreshed from
     * the model.
     */
    private Long mainOrgId;
    // 导入参数时的组织 number
    private String mainOrgNumber;

    // 基础资料主键对象
    protected Map<BasedataItem, Object> basePKs = new HashMap<>(1000);
    /**
     * Unlike basePKs, it cannot be supplied through a constructor and is not carried into the
     * webapi context.
     */
    protected Map<BasedataItem, Object> refBillPKs = new HashMap<>(1000);
    // 业务单元到基础资料的关联
    protected Map<BasedataItem, kd.bos.form.operate.webapi.BizBasedataPk> bizBasePKs = new LinkedHashMap<>(1000);
    // 缓存
    protected Map<String, Map<Object, DynamicObject>> baseObjs = new HashMap<>(1000);
    // 错误信息，Map<Excel行号，List<错误描述>>
    private final Map<Integer, List<String>> errorInfo = new HashMap<>(10000);
    /**
     * Row that the one-argument addErrorInfo files messages under, so it must be set before each
     * row's converters run.
     */
    private int entityExcelRowIndex;
    /**
     * Flat list behind the deprecated error methods; it keeps insertion order and is cleared
     * together with errorInfo.
     */
    private final List<String> errorInfos = new TreeList();
    // 控制规则
    private FieldControlRules fieldControlRules;
    /**
     * Starts as null rather than Optional.empty(), so readers must check for null before
     * unwrapping it.
     */
    private Optional<List<Long>> mainOrgSuperiorOrgs;
    // 是否缓存上级组织信息
    private boolean isCacheMainOrgSuperiorOrgs;
    /**
     * Keyed by entity name; each set holds primary key values that are recorded as not found in
     * the database.
     */
    private final Map<String, Set<Object>> basedataPkIdsWithOutInDB = new HashMap<>();
    /**
     * 分录行与excel行号的映射关系
     */
    private final BidiMap<Integer, Integer> entryRowMappingExcelRows = new DualHashBidiMap<>();

    /** 实体标识,Qfilter */
    private Map<String, QFilter> entityOrgIdQFilterMapping = new HashMap<>();

    /** 辅助核算标识,Qfilter */
    private Map<String, QFilter> assistantOrgIdQFilterMapping = new HashMap<>();

    /** 附件存放目录 **/
    private String attDirPath = "";

    /** 附件列表 **/
    private List<AttachmentPanelAp> attachmentPanelAps = new ArrayList<>();

    /** 附件服务器目录路径 **/
    private final List<AttachmentPanelForImportDto> attachmentPanelTempUrlList = new ArrayList<>();

    /** 附件字段相关信息 **/
    private final Set<AttachmentFieldForImportDto> attachmentFieldAttPkSet = new HashSet<>();


    private DynamicObjectCollection currentEntryList;

    /**
     * 导入的分录类型
     */
    private ImportEntryTypeEnum importEntryType;

    /**
     * Stays null unless the custom parameter import_limit_scale holds only digits.
     */
    private Integer scale;
    // 基础资料缓存数量最大值
    int cacheBdMaxVal = 100000;
    // 是否校验弹性域属性
    private boolean checkFlexProperty;

    /**
     * 表体默认复合属性是否分部取值
     */
    private boolean itemCLassPropGetPart;

    @Deprecated
    public ApiPropConvertContext(IDataModel model) {
        // A null basePKs keeps the default map created at field initialisation.
        this(model, null);
    }

    @Deprecated
    public ApiPropConvertContext(IDataModel model, Map<BasedataItem, Object> basePKs) {
        // Passes a null event proxy, which can be set later through setModelEventProxy.
        this(model, null, basePKs);
    }

    public ApiPropConvertContext(IDataModel model, ModelEventProxy modelEventProxy, Map<BasedataItem, Object> basePKs) {
        this.model = model;

        this.modelEventProxy = modelEventProxy;

        // 传递进来，可以避免每个转换器再次查询基础资料
        if (basePKs != null) {
            // The caller's map is used as is, not copied, so keys resolved by converters become
            // visible to the caller as well.
            this.basePKs = basePKs;
        }

        // 控制基础资料的使用权限，默认关闭
        SystemParamService systemParamService = ServiceFactory.getService(SystemParamService.class);
        // Only a Boolean TRUE turns the check on; null, Boolean false or any other object,
        // including the string "true", leaves it off.
        this.checkBasedataPerm = Boolean.TRUE.equals(systemParamService.loadPublicParameterFromCache("import_basedata_checkperm"));

        // Runs last because it needs the model's form name; it may leave fieldControlRules null.
        initFieldControlRule();
    }

    public ApiPropConvertContext(IDataModel model, ModelEventProxy modelEventProxy,
                                 Map<BasedataItem, Object> basePKs, Map<String, Map<Object, DynamicObject>> baseObjs) {
        this(model, modelEventProxy, basePKs);

        // 传递进来，可以避免每个转换器再次查询基础资料
        if (baseObjs != null) {
            // The outer map is copied entry by entry, but the inner per-entity maps are the
            // caller's own objects.
            this.baseObjs.putAll(baseObjs);
        }
        String scale = SystemParamsUtils.getCustomParam("import_limit_scale");
        if(NumberUtils.isDigits(scale)){
            this.scale = Integer.parseInt(scale);
        }

        String cacheBdMax = SystemParamsUtils.getCustomParam("SVC_IMPORT_CACHEBDMAX");
        if (StringUtils.isNumeric(cacheBdMax)) {
            // Only a numeric value replaces the default limit of 100000.
            cacheBdMaxVal = Integer.parseInt(cacheBdMax);
        }

        String checkFlexPropertyStr = SystemParamsUtils.getCustomParam("CHECKFLEXPROPERTY");
        if (StringUtils.isNotBlank(checkFlexPropertyStr)) {
            // Any value other than "true" (ignoring case) sets false; a blank or missing value
            // keeps the default false.
            checkFlexProperty = Boolean.parseBoolean(checkFlexPropertyStr);
        }

        String formId = this.model.getDataEntityType().getName();
        // The key is per form: for a form named X the parameter read is SVC_IMPTITEMCLASSPART_X.
        String itemCLassPropGetPartStr = SystemParamsUtils.getCustomParam("SVC_IMPTITEMCLASSPART_"+formId);
        if (StringUtils.isNotBlank(itemCLassPropGetPartStr)) {
            itemCLassPropGetPart = Boolean.parseBoolean(itemCLassPropGetPartStr);
        }
    }

    public String getFormShowParameterAppId() {
        return formShowParameterAppId;
    }

    public void setFormShowParameterAppId(String formShowParameterAppId) {
        this.formShowParameterAppId = formShowParameterAppId;
    }

    public IDataModel getModel() {
        return model;
    }

    public boolean isModify() {
        return modify;
    }

    public void setModify(boolean modify) {
        this.modify = modify;
    }

    public boolean isImportMode() {
        return importMode;
    }

    public void setImportMode(boolean importMode) {
        this.importMode = importMode;
    }

    public boolean isCheckBasedataPerm() {
        return checkBasedataPerm;
    }

    public EntyRowMatchStyle getEntyRowMatchStyle() {
        return entyRowMatchStyle;
    }

    public void setEntyRowMatchStyle(EntyRowMatchStyle entyRowMatchStyle) {
        this.entyRowMatchStyle = entyRowMatchStyle;
    }

    public Set<String> getNeedUpdateFields() {
        return needUpdateFields;
    }

    public void setNeedUpdateFields(Set<String> needUpdateFields) {
        this.needUpdateFields = needUpdateFields;
    }

    public Map<String, IApiPropConverter> getPropConverters() {
        return propConverters;
    }

    public IApiPropConverter getMainOrgPropConverter() {
        return mainOrgPropConverter;
    }

    /**
     * Returns null when the entity has no main org property or the model holds no org value. The
     * first non-null result is cached, so later changes to the model's org are not seen.
     */
    public Long getMainOrgId() {
        // 如果为空，尝试从主数据包取数
        if (mainOrgId == null && !StringUtils.isBlank(getModel().getDataEntityType().getMainOrg())) {
            DynamicObject mainOrg = (DynamicObject)getModel().getValue(getModel().getDataEntityType().getMainOrg());
            if (mainOrg != null) {
                mainOrgId = (Long)mainOrg.getPkValue();
            }
        }
        return mainOrgId;
    }

    /**
     * Same lazy lookup as getMainOrgId, reading the org's "number" field. No setter exists, so the
     * value always comes from the model.
     */
    public String getMainOrgNumber() {
        // 如果为空，尝试从主数据包取数
        if (mainOrgNumber == null && !StringUtils.isBlank(getModel().getDataEntityType().getMainOrg())) {
            DynamicObject mainOrg = (DynamicObject)getModel().getValue(getModel().getDataEntityType().getMainOrg());
            if (mainOrg != null) {
                mainOrgNumber = mainOrg.getString(ENTITYNUMBER);
            }
        }
        return mainOrgNumber;
    }

    public void setMainOrgId(Long mainOrgId) {
        this.mainOrgId = mainOrgId;
    }

    public int getEntityExcelRowIndex() {
        return entityExcelRowIndex;
    }

    public void setEntityExcelRowIndex(int entityExcelRowIndex) {
        this.entityExcelRowIndex = entityExcelRowIndex;
    }

    public Map<BasedataItem, Object> getBasePKs() {
        return basePKs;
    }

    public Map<BasedataItem, Object> getRefBillPKs() {
        return refBillPKs;
    }

    public Map<String, Map<Object, DynamicObject>> getBaseObjs() {
        return baseObjs;
    }

    /**
     * Two gates in order. First, in import mode a field whose handle is not importable is always
     * skipped. Then a null or empty update set lets every field through. Otherwise the field must
     * be listed by its bare name or as "entity.field". For main entity "bill" and field "qty",
     * either "qty" or "bill.qty" qualifies.
     */
    public boolean isNeedUpdate(IDataEntityProperty prop) {
        // 导入时，不导入不可导入的字段
        if (isImportMode() && prop instanceof IFieldHandle) {
            if (!((IFieldHandle)prop).isImportable()) {
                return false;
            }
        }
        // 启用了导入更新字段列表，校验是否是可更新字段
        if (getNeedUpdateFields() == null || getNeedUpdateFields().isEmpty()) {
            return true;
        }

        // Uses the main entity's name even when the property belongs to an entry.
        String entityKeyTmp = getModel().getDataEntityType().getName() + "." + prop.getName();
        return (getNeedUpdateFields().contains(prop.getName()) || getNeedUpdateFields().contains(entityKeyTmp));
    }

    /**
     * A null from create is not cached, so create runs again on every later call for that name.
     * Each new converter whose property is a MainOrgProp replaces the stored org converter.
     */
    @Deprecated
    public IApiPropConverter getPropConverter(String propName) {
        if (!propConverters.containsKey(propName)) {
            IApiPropConverter propConverter = IApiPropConverter.create(this, propName);
            if (propConverter != null) {
                propConverters.put(propName, propConverter);
            }
            // 保存一个组织的转换器
            if (propConverter != null && propConverter.getProp() instanceof MainOrgProp) {
                mainOrgPropConverter = propConverter;
            }
        }

        return propConverters.get(propName);
    }

    /**
     * Entry "id" and tree-entry "pid" are renamed so they do not clash with the main entity's own
     * id. For an entry named e1, "id" becomes "e1.id". On the main entity, "id" stays "id".
     */
    public IApiPropConverter getPropConverter(EntityType entityType, String propName) {
        if ("id".equalsIgnoreCase(propName) && entityType instanceof EntryType) {
            propName = entityType.getName() + ".id";
        }
        if ("pid".equalsIgnoreCase(propName) && entityType instanceof TreeEntryType) {
            propName = entityType.getName() + ".pid";
        }
        if (!propConverters.containsKey(propName)) {
            IApiPropConverter propConverter = IApiPropConverter.create(this, propName);
            if (propConverter != null) {
                propConverters.put(propName, propConverter);
            }
            // 保存一个组织的转换器
            if (propConverter != null && propConverter.getProp() instanceof MainOrgProp) {
                mainOrgPropConverter = propConverter;
            }
        }

        return propConverters.get(propName);
    }

    /**
     * Keeps every key of the row, even when no converter was created, and sorts without
     * dataConvertOrder.
     */
    @Deprecated
    public List<ApiPropConvertItem> sortPropConverters(Map<String, Object> sourceRow) {
        List<ApiPropConvertItem> items = new ArrayList<>(sourceRow.size());
        for (Map.Entry<String, Object> fieldItem : sourceRow.entrySet()) {
            IApiPropConverter propConverter = getPropConverter(fieldItem.getKey());
            Object value = fieldItem.getValue();
            items.add(new ApiPropConvertItem(propConverter, value));
        }

        items.sort(new ApiPropConvertItemSort());
        return items;
    }

    /**
     * Keeps only fields whose property's parent matches entityType's name, ignoring case. A row
     * holding fields from several entries therefore yields just this entity's fields. Attachment
     * panel converters have no property, so they are kept by a separate check. Items are ordered
     * by dataConvertOrder when it is set.
     */
    public List<ApiPropConvertItem> sortPropConverters(EntityType entityType, Map<String, Object> sourceRow) {
        List<ApiPropConvertItem> items = new ArrayList<>(sourceRow.size());
        for (Map.Entry<String, Object> fieldItem : sourceRow.entrySet()) {
            IApiPropConverter propConverter = getPropConverter(entityType, fieldItem.getKey());
            if (propConverter == null) {
                continue;
            }
            if(propConverter.getProp() != null
                    && StringUtils.equalsIgnoreCase(propConverter.getProp().getParent().getName() , entityType.getName())){
                Object value = fieldItem.getValue();
                items.add(new ApiPropConvertItem(propConverter, value));
            }
            if (propConverter.getProp() == null && propConverter instanceof ApiAttachmentPanelConverter) {
                Object value = fieldItem.getValue();
                items.add(new ApiPropConvertItem(propConverter, value));
            }
        }

        items.sort(new ApiPropConvertItemSort(dataConvertOrder));
        return items;
    }

    /**
     * @deprecated 请使用addErrorInfo(int rowIndex, String errInfo)
     */
    @Deprecated
    @SuppressWarnings("unused")
    public void addErrorInfos(String errorInfos) {
        this.errorInfos.add(errorInfos);
    }

    /**
     * @deprecated 请使用getErrorInfo()
     */
    @Deprecated
    @SuppressWarnings("unused")
    public List<String> getErrorInfos() {
        return errorInfos;
    }


    @SuppressWarnings("unused")
    public void clearErrorInfos() {
        // Clears both the deprecated flat list and the per-row map.
        errorInfos.clear();
        errorInfo.clear();
    }

    /**
     * Files the message under whatever row setEntityExcelRowIndex last set.
     */
    public void addErrorInfo(String errInfo) {
        addErrorInfo(entityExcelRowIndex, errInfo);
    }

    /**
     * Blank messages are dropped, and so is a message already recorded for the same row. Each row
     * keeps at most 50 messages, and each message is cut to 1000 characters.
     */
    public void addErrorInfo(int rowIndex, String errInfo) {
        if (StringUtils.isBlank(errInfo)) {
            return;
        }

        List<String> errInfoList = errorInfo.get(rowIndex);
        if(CollectionUtils.isNotEmpty(errInfoList) && errInfoList.contains(errInfo)){
            return;
        }
        if(CollectionUtils.isEmpty(errInfoList)){
            // A new list is created only for a row's first message; the put below is what stores
            // it in the map.
            errInfoList = new TreeList<>();
        }
        // Once a row holds 50 messages, later ones are silently discarded.
        if(limitFieldNum(errInfoList)) return;
        errInfo = limitFieldLength(errInfo);
        errInfoList.add(errInfo);

        errorInfo.put(rowIndex, errInfoList);
    }

    /**
     * Returns true once the list has reached 50 entries.
     */
    public boolean limitFieldNum(List<String> errInfoList) {
        return errInfoList.size() >= 50;
    }

    public String limitFieldLength(String errInfo) {
        // Keeps the first 1000 characters; shorter messages are returned unchanged.
        errInfo = errInfo.length() <= 1000 ? errInfo : errInfo.substring(0, 1000);
        return errInfo;
    }

    public Map<Integer, List<String>> getErrorInfo() {
        return errorInfo;
    }

    public HasPermDimObjResult getHasPermResult() {
        return hasPermResult;
    }

    public void setHasPermResult(HasPermDimObjResult hasPermResult) {
        this.hasPermResult = hasPermResult;
    }

    public ModelEventProxy getModelEventProxy() {
        return modelEventProxy;
    }

    public void setModelEventProxy(ModelEventProxy modelEventProxy) {
        this.modelEventProxy = modelEventProxy;
    }

    public Map<BasedataItem, kd.bos.form.operate.webapi.BizBasedataPk> getBizBasePKs() {
        return bizBasePKs;
    }

    public Map<RefBilldataItem, String> getRefBillPKErrors() {
        return refBillPKErrors;
    }



    public FieldControlRules getFieldControlRules() {
        return fieldControlRules;
    }

    public void setFieldControlRules(FieldControlRules fieldControlRules) {
        this.fieldControlRules = fieldControlRules;
    }

    public BidiMap<Integer, Integer> getEntryRowMappingExcelRows() {
        return entryRowMappingExcelRows;
    }

    public Map<String, QFilter> getEntityOrgIdQFilterMapping() {
        return entityOrgIdQFilterMapping;
    }

    public void setEntityOrgIdQFilterMapping(Map<String, QFilter> entityOrgIdQFilterMapping) {
        this.entityOrgIdQFilterMapping = entityOrgIdQFilterMapping;
    }

    /**
     * Insertion-ordered, so errors come out in the order they were added.
     */
    protected Map<RefBilldataItem, String> refBillPKErrors = new LinkedHashMap<>(1000);

    /**
     * Reads the rules for the current user, the form's app and the form. With no app id, or when
     * the service returns null or an empty rule list, the field keeps its previous value, so null
     * means no rules apply. Long.parseLong throws if the request's user id is not numeric.
     */
    private void initFieldControlRule() {
        String formId = model.getDataEntityType().getName();
        long userId = Long.parseLong(RequestContext.get().getUserId());
        BizAppService bizAppService = ServiceFactory.getService(BizAppService.class);
        String appId = bizAppService.getAppIdByFormNum(formId);
        if (StringUtils.isBlank(appId)) {
            return;
        }
        PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
        FieldControlRules fieldControlRules = permissionService.getFieldControlRules(userId, appId, formId);
        if (fieldControlRules == null || fieldControlRules.getFieldControlRuleDtos() == null
            || fieldControlRules.getFieldControlRuleDtos().isEmpty()) {
            return;
        }
        this.fieldControlRules = fieldControlRules;
    }

    /**
     * Returns this so it can be chained after construction.
     */
    public ApiPropConvertContext setDataConvertOrder(List<String> dataConvertOrder) {
        this.dataConvertOrder = dataConvertOrder;
        return this;
    }

    public void setCheckImportable(boolean checkImportable) {
        this.checkImportable = checkImportable;
    }

    public boolean isCheckImportable() {
        return checkImportable;
    }

    public Optional<List<Long>> getMainOrgSuperiorOrgs() {
        return mainOrgSuperiorOrgs;
    }

    public void setMainOrgSuperiorOrgs(Optional<List<Long>> mainOrgSuperiorOrgs) {
        this.mainOrgSuperiorOrgs = mainOrgSuperiorOrgs;
    }

    public boolean isCacheMainOrgSuperiorOrgs() {
        return isCacheMainOrgSuperiorOrgs;
    }

    public void setCacheMainOrgSuperiorOrgs(boolean cacheMainOrgSuperiorOrgs) {
        isCacheMainOrgSuperiorOrgs = cacheMainOrgSuperiorOrgs;
    }

    public String getAttDirPath() {
        return attDirPath;
    }

    public void setAttDirPath(String attDirPath) {
        this.attDirPath = attDirPath;
    }

    public List<AttachmentPanelAp> getAttachmentPanelAps() {
        return attachmentPanelAps;
    }

    public void setAttachmentPanelAps(List<AttachmentPanelAp> attachmentPanelAps) {
        this.attachmentPanelAps = attachmentPanelAps;
    }

    public List<AttachmentPanelForImportDto> getAttachmentPanelTempUrlList() {
        return attachmentPanelTempUrlList;
    }

    public Set<AttachmentFieldForImportDto> getAttachmentFieldAttPkSet() {
        return attachmentFieldAttPkSet;
    }

    /**
     * Creates the set for the entity on first use.
     */
    public void recordPkIdsWithOutInDB(MainEntityType entityType, Object pkId) {
        Set<Object> pkIdsWithOutInDB = basedataPkIdsWithOutInDB.computeIfAbsent(entityType.getName(), x -> new HashSet<>());
        pkIdsWithOutInDB.add(pkId);
    }

    /**
     * computeIfAbsent also registers an empty set for an entity queried for the first time; the
     * answer is still false.
     */
    public boolean existPkIdsWithOutInDB(MainEntityType entityType, Object pkId) {
        Set<Object> pkIdsWithOutInDB = basedataPkIdsWithOutInDB.computeIfAbsent(entityType.getName(), x -> new HashSet<>());
        return pkIdsWithOutInDB.contains(pkId);
    }

    /**
     * Mappings from every entry go into one shared bidirectional map. A BidiMap keeps values
     * unique, so adding an Excel row that is already mapped drops the earlier entry-row key.
     */
    public void addEntryRowMappingExcelRowNum(String entryName, Map<Integer, Integer> mapping) {
        entryRowMappingExcelRows.putAll(mapping);
    }

    /**
     * Builds a webapi context over the same model, proxy, basePKs and baseObjs, then copies the
     * settings below. Per-row errorInfo, refBillPKs, modify, entyRowMatchStyle and the attachment
     * data are not passed on.
     */
    public kd.bos.form.operate.webapi.ApiPropConvertContext convert2WebApiApiPropConvertContext(){
        kd.bos.form.operate.webapi.ApiPropConvertContext apiPropConvertContext =
            new kd.bos.form.operate.webapi.ApiPropConvertContext(this.model,this.modelEventProxy, this.basePKs, this.baseObjs);
        apiPropConvertContext.setHasPermResult(this.hasPermResult);
        apiPropConvertContext.setImportMode(this.importMode);
        apiPropConvertContext.setNeedUpdateFields(this.needUpdateFields);
        apiPropConvertContext.setDataConvertOrder(this.dataConvertOrder);
        apiPropConvertContext.setCheckImportable(checkImportable);
        // Copies the field directly, not getMainOrgId(), so if the org was never resolved or set,
        // null is passed.
        apiPropConvertContext.setMainOrgId(this.mainOrgId);
        apiPropConvertContext.getBizBasePKs().putAll(this.bizBasePKs);
        // Only the deprecated flat error list is carried over; errors recorded per row are not.
        apiPropConvertContext.getErrorInfos().addAll(this.errorInfos);
        apiPropConvertContext.setFieldControlRules(fieldControlRules);
        apiPropConvertContext.setMainOrgSuperiorOrgs(this.mainOrgSuperiorOrgs);
        apiPropConvertContext.setCacheMainOrgSuperiorOrgs(this.isCacheMainOrgSuperiorOrgs);
        return apiPropConvertContext;
    }

    public DynamicObjectCollection getCurrentEntryList() {
        return currentEntryList;
    }

    public void setCurrentEntryList(DynamicObjectCollection currentEntryList) {
        this.currentEntryList = currentEntryList;
    }

    public ImportEntryTypeEnum getImportEntryType() {
        return importEntryType;
    }

    public void setImportEntryType(ImportEntryTypeEnum importEntryType) {
        this.importEntryType = importEntryType;
    }

    public Integer getScale() {
        return scale;
    }

    public Map<String, QFilter> getAssistantOrgIdQFilterMapping() {
        return assistantOrgIdQFilterMapping;
    }

    /**
     * Defaults to 100000 and is overridden only by a numeric SVC_IMPORT_CACHEBDMAX parameter.
     */
    public int getCacheBdMaxVal() {
        return cacheBdMaxVal;
    }

    public boolean isCheckFlexProperty() {
        return checkFlexProperty;
    }

    /**
     * False unless the form-specific parameter read in the four-argument constructor is "true".
     */
    public boolean isItemCLassPropGetPart() {
        return itemCLassPropGetPart;
    }
}
