/*
 * Runs the save step of an import: it sends the collected bill objects through the configured
 * operation with a fixed set of import options, and turns any thrown failure into a failed
 * OperationResult. It then builds the ApiResult stored on resultContext. doProcess must call
 * saveBillObjs before buildApiResult, because buildApiResult reads the save result that
 * saveBillObjs sets. For a request carrying a "data" key, one overall result is returned.
 * Otherwise each SingleBillResult is marked success or failure, given the bill number and org
 * number read back from the database, and given either its own errors or the shared ones.
 */
package kd.bos.form.impt.process.impl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.impt.SingleBillResult;
import kd.bos.form.impt.process.AbstractImportDataProcess;
import kd.bos.form.impt.process.ImportDataProcessPriority;
import kd.bos.login.util.SystemParamsUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.svc.util.SystemParamUtil;

/**
 * 保存数据
 */
public class SaveDataEntityProcess extends AbstractImportDataProcess {

    @Override
    public ImportDataProcessPriority priority() {
        return ImportDataProcessPriority.SAVE_DATA_ENTITY;
    }

    /**
     * Declared final, so the save-then-build order cannot be overridden; buildApiResult depends on
     * the save result that saveBillObjs places in resultContext.
     */
    @Override
    public final void doProcess() {
        // 批量保存
        saveBillObjs();
        // 构建保存结果
        ApiResult apiResult = buildApiResult();
        resultContext.setApiResult(apiResult);

    }

    /**
     * 数据保存
     *
     */
    private void saveBillObjs() {
        // With no bill objects no operation runs and no save result is set here, so buildApiResult
        // works with whatever the context already holds.
        if (resultContext.getBillObjs().isEmpty()) {
            return;
        }
        // All option variables are strings; boolean flags are passed as String.valueOf(true), that
        // is "true".
        OperateOption option = OperateOption.create();
        option.setVariableValue("importtype",
                metadataContext.getImportType());
        //开始组织option参数
        option.setVariableValue("autogeneratebillno", String.valueOf(true));
        option.setVariableValue("currbizappid",
                metadataContext.getFormShowParameterAppId());

        //导入时统一忽略告警保存
        option.setVariableValue("ignorewarn", String.valueOf(true));
        //标识为批量导入
        option.setVariableValue("batchImport", String.valueOf(true));
        //忽略交互
        option.setVariableValue("ignoreinteraction", String.valueOf(true));
        //是否只进行校验操作
        option.setVariableValue("onlyvalidate", String.valueOf(metadataContext.isOnlyValidate()));
        option.setVariableValue("appnumber", metadataContext.getFormShowParameterAppId());

        //标识为导入事务类型
        option.setVariableValue("importtag_of_datasource", String.valueOf(true));

        //为该操作添加应用标识，用于权限检查
        option.setVariableValue("SpecialDataPerm_CurrentAppId", metadataContext.getFormShowParameterAppId());
        //更新分录合计选项
        option.setVariableValue("updateEntrySummaryEnable", String.valueOf(true));
        // Save-permission checking is switched on when the custom parameter
        // SVC_IMPORT_CHECKSAVEPERM parses as true, or when the bill parameter importmainorgnoauth
        // is present and is a Boolean true. Boolean.parseBoolean gives false for null or any other
        // text, and a String "true" bill parameter does not count.
        String checkSavePerm = SystemParamsUtils.getCustomParam("SVC_IMPORT_CHECKSAVEPERM");
        String entityNumber = this.formView.getModel().getDataEntityType().getName();
        Optional<Object> billParam = SystemParamUtil.getBillParam(entityNumber, "importmainorgnoauth");
        boolean isImportMainOrgNoAuth = billParam.isPresent() && (billParam.get() instanceof Boolean) && (Boolean) billParam.get();
        if (Boolean.parseBoolean(checkSavePerm) || isImportMainOrgNoAuth) {
            option.setVariableValue("PERM_SAVEOP_NEEDCHECKPERM", String.valueOf(true));
        }
        // The import option customParamMap is serialized to JSON because operation variables only
        // hold strings.
        if (metadataContext.getOptions().get("customParamMap") != null) {
            option.setVariableValue("customParamMap", SerializationUtils.toJsonString(metadataContext.getOptions().get("customParamMap")));
        }

        try {
            // Options and bill objects are logged to the import monitor before the call, so they
            // are recorded even if the operation throws.
            metadataContext.getImportMonitor().addImportLog("before execute save Operate option ", metadataContext.getImportMonitor().safeToJsonStrng(option));
            metadataContext.getImportMonitor().addImportLog("before execute save Operate BillObjs ", metadataContext.getImportMonitor().safeToJsonStrng(resultContext.getBillObjs().toArray(new DynamicObject[0])));
            log.debug("before executeOperate save , option.VariableValue OperateOptionConst.BATCHIMPORT is " + option.getVariableValue("batchImport")
            + ",resultContext.getBillObjs().size is " + resultContext.getBillObjs().size()
            );
            // The operation number comes from the import metadata and the entity name from the
            // form model; the returned result becomes the context's save result.
            resultContext.setResultForSaveBillObjs(OperationServiceHelper.executeOperate(metadataContext.getOperationNumber(), formView.getModel().getDataEntityType().getName(),
            		resultContext.getBillObjs().toArray(new DynamicObject[0]), option));
        } catch (Throwable e) {
            // Throwable is caught, so errors as well as exceptions become a failed OperationResult
            // instead of ending the import step.
            log.warn(e);
            // 组装结果
            resultContext.setResultForSaveBillObjs(doExceptionWithSaveBillObjs(e));
        }

    }

    /**
     * Always returns a failed result; only the message varies with the kind of exception, as
     * chosen below.
     */
    private OperationResult doExceptionWithSaveBillObjs(Throwable e) {
        OperationResult errResult = new OperationResult();
        errResult.setSuccess(false);
        Throwable cause = e.getCause();
        // Only the direct cause is checked for a KDException error code; a KDException thrown as e
        // itself does not match these two branches.
        if (cause instanceof KDException && ((KDException) cause).getErrorCode() != null) {
            if ("bos.sQLDuplicateKey".equals(((KDException) cause).getErrorCode().getCode())){
                log.debug(e.getMessage());
                String errMsg = ResManager.loadKDString("分录内码在数据库中已存在，请检查模板数据，或联系管理员处理。", "ImportDataSave_15", "bos-import");
                // tryDealErrorMessage cuts the database text by index and by split on "=", which
                // throws when the text has an unexpected shape; any such failure keeps the generic
                // duplicate-key message.
                try{
                    errMsg=tryDealErrorMessage(e, errMsg);
                }catch (Throwable ignore){
                    log.debug("doExceptionWithSaveBillObjs.tryDealErrorMessage,error is : "+ignore);
                }
                errResult.setMessage(errMsg);
                return errResult;
            } else if("xdb.xdbMultiDBWrited".equals(((KDException) cause).getErrorCode().getCode())){
                log.debug(e.getMessage());
                String errMsg = ResManager.loadKDString("出现跨库事务，导致导入失败。", "ImportDataSave_19", "bos-import");
                errResult.setMessage(errMsg);
                return errResult;
            }
        }
        // When the cause is a RuntimeException that wraps an SQLException, that SQLException
        // replaces e so its message is reported; any other nesting leaves e unchanged.
        if (((cause instanceof RuntimeException))){
            cause = cause.getCause();
            if ( cause instanceof SQLException){
                e = cause;
            }
        }
        // Business and SQL exceptions report only their message, and so does every exception when
        // stack traces are hidden; otherwise the whole formatted exception becomes the message.
        if (e instanceof KDBizException || e instanceof SQLException || !SystemParamServiceHelper.isShowStackTrace()) {
            errResult.setMessage(e.getMessage());
        } else {
            if (SystemParamServiceHelper.isShowStackTrace()) {
                errResult.setMessage(ImportLogger.formatException(e));
            }
        }
        return errResult;
    }

    /**
     * Rewrites a duplicate-key database message as field name plus value, matching the column name
     * against property aliases of every entity in the form's type. Example: "... Key (fid)=(1001)
     * already exists" is cut to "(fid)=(1001)", stripped to "fid=1001", and split into name "fid"
     * and value "1001".
     */
    private String tryDealErrorMessage(Throwable e, String errMsg) {
        String message = e.getMessage();
        // A blank message leaves the caller's generic text untouched.
        if (StringUtils.isBlank(message)){
            return errMsg;
        }
        if (message.contains("Key ") && message.contains(" already exists")){
            String disPlayName= "";
            String value = "";
            // Adding 4 skips the text "Key " so the slice starts at the column list and ends
            // before " already exists".
            message = message.substring(message.indexOf("Key ") + 4 ,message.indexOf(" already exists"));
            message = message.replace("(","").replace(")","");
            String[] keyValue = message.split("=");
            disPlayName = keyValue[0];
            value = keyValue[1];
            Map<String, EntityType> allEntities = formView.getModel().getDataEntityType().getAllEntities();
            Set<Map.Entry<String, EntityType>> entries = allEntities.entrySet();
            // The break statements leave only the property loop; later entities are still scanned,
            // so the last entity with a matching alias decides disPlayName.
            for (Map.Entry<String, EntityType> entry : entries) {
                Iterator<IDataEntityProperty> iterator = entry.getValue().getProperties().iterator();
                while (iterator.hasNext()) {
                    IDataEntityProperty property = iterator.next();
                    if (!keyValue[0].equalsIgnoreCase(property.getAlias())) {
                       continue;
                    }
                    // A primary key field whose entity's parent is the main entity is labelled as
                    // an entry internal code; any other primary key is labelled as the bill
                    // internal code.
                    if (property  instanceof PKFieldProp ){
                        if (entry.getValue().getParent() instanceof MainEntityType){
                            disPlayName = ResManager.loadKDString("分录内码", "SaveDataEntityProcess_1", "bos-import");
                            break;
                        }
                        disPlayName = ResManager.loadKDString("单据内码", "SaveDataEntityProcess_2","bos-import");
                        break;
                    }else {
                        disPlayName = property.getDisplayName().getLocaleValue();
                        break;
                    }

                }
            }
            // If no alias matched, the raw column name from the database message is shown as the
            // field name.
            errMsg= String.format(ResManager.loadKDString("%1$s：%2$s在数据库中已存在，请检查模板数据，或联系管理员处理。", "SaveDataEntityProcess_0", "bos-import"), disPlayName, value);
        }
        return errMsg;
    }

    /**
     * 组装结果
     */
    private ApiResult buildApiResult() {
        // Combines the save result, the per-bill conversion results and the set of bill ids that
        // went into validation.
        IDataModel model = formView.getModel();
        List<SingleBillResult> convResults = resultContext.getSingleBillResult();
        Set<String> pkIds = resultContext.getPkIds();
        OperationResult saveResult = resultContext.getResultForSaveBillObjs();
        // With a "data" key there is one overall result. A successful save result is returned as
        // is, and a failed one is attached to a failure. With no save result, the first conversion
        // result's message and data are used. With neither, a bare failure is returned.
        if (metadataContext.getRequestData().containsKey("data")) {
            if (saveResult != null && saveResult.isSuccess()) {
                return ApiResult.success(saveResult);
            }
            ApiResult apiResult = new ApiResult();
            apiResult.setSuccess(false);
            if (saveResult != null) {
                apiResult.setData(saveResult);
            } else if (convResults.size() > 0) {
                apiResult.setMessage(convResults.get(0).getMessage());
                apiResult.setData(SingleBillResult.toMap(convResults.get(0)));
            }

            return apiResult;
        }
        ApiResult apiResult = new ApiResult();
        List<Map<String, Object>> billResults = new ArrayList<>();

        // Without a save result every conversion result is reported unchanged and the whole import
        // is marked failed.
        if (saveResult == null) {
            for (SingleBillResult item : convResults) {
                billResults.add(SingleBillResult.toMap(item));
            }
            apiResult.setSuccess(false);
            apiResult.setData(billResults);

        } else {
            // 成功的主键对象
            Set<String> successIds = new HashSet<>();
            // 缓存从数据库读取到的所有数据
            Map<String, DynamicObject> fromDB = new HashMap<>();
            BillEntityType mainType = (BillEntityType) model.getDataEntityType();
            IDataEntityProperty numberProp = null;
            // The bill-number and main-org properties are used for the read-back only when they
            // are stored fields; a blank bill-number name or a db-ignored field leaves the
            // reference null.
            IDataEntityProperty property = mainType.findProperty(mainType.getBillNo());
            MainOrgProp mainOrgProperty = null;
            if (StringUtils.isNotBlank(mainType.getBillNo()) && !property.isDbIgnore()) {
                numberProp = property;
            }
            MainOrgProp mainOrgProp = mainType.getMainOrgProperty();

            if (mainOrgProp != null && !mainOrgProp.isDbIgnore()) {
                mainOrgProperty = mainOrgProp;
            }

            // Saved ids are kept as strings so they compare by text with SingleBillResult ids and
            // with the keys of the reloaded data.
            if (saveResult.getSuccessPkIds() != null) {
                for (Object pk : saveResult.getSuccessPkIds()) {
                    if (pk != null) {
                        successIds.add(pk.toString());
                    }
                }
                fromDB = loadSuccessObjs(saveResult.getSuccessPkIds(), mainType, numberProp, mainOrgProperty);
            }

            // All the string type key indicates the primary key id, use the id to find error message.
            // 不包含任何单据信息的错误信息
            List<IOperateInfo> opFailInfos = new ArrayList<>();
            Map<String, List<IOperateInfo>> billErrors = new HashMap<>();
            splitErrorInfoByBill(pkIds, saveResult, opFailInfos, billErrors);
            // successCount is taken before the loop removes matched ids, so it counts every id the
            // operation reported as saved.
            int successCount = successIds.size();
            Map<Object, SingleBillResult> tmpSuccessResults = new HashMap<>();
            for (SingleBillResult item : convResults) {
                DynamicObject obj = null;
                // An item succeeds if the operation listed its id, or if its conversion succeeded
                // and the save recorded no error under its id.
                if (isIdExist(item.getId(), successIds)
                        || (item.isSuccess() && !isIdExist(item.getId(), billErrors.keySet()))) {
                    String itemIdStr = item.getId().toString();
                    successIds.remove(itemIdStr);
                    item.setSuccess(true);
                    obj = fromDB.get(itemIdStr);
                }

                // An item marked successful but missing from the database reload falls through to
                // processFailItem and is set back to failure.
                if (obj != null) {
                    processSuccessItem(item, obj, numberProp, mainOrgProperty, tmpSuccessResults);
                } else {
                    processFailItem(item, billErrors, opFailInfos);
                }
            }
            Set<Object> orgIds = tmpSuccessResults.keySet();
            //追加查询组织编码到返回数据中
            DynamicObjectCollection orgColl = QueryServiceHelper.query("bos_org", "id,number", new QFilter[] { new QFilter("id", "in", orgIds) });
            if (orgColl != null && orgColl.size() > 0) {
                for (DynamicObject orgDyn : orgColl) {
                    String orgId = orgDyn.getString("id");
                    String orgNumber = orgDyn.getString("number");
                    if (StringUtils.isNotEmpty(orgId) && StringUtils.isNotEmpty(orgNumber)) {
                        if (tmpSuccessResults.get(orgId) != null) {
                            tmpSuccessResults.get(orgId).setOrgNumber(orgNumber);
                        }
                    }
                }
            }
            for (SingleBillResult billResult : convResults) {
                billResults.add(SingleBillResult.toMap(billResult));
            }

            // Overall success needs the count of saved ids to equal the number of conversion
            // results; for example 3 saved out of 4 rows gives false.
            apiResult.setSuccess(successCount == billResults.size());
            apiResult.setData(billResults);
        }

        return apiResult;
    }

    /**
     * Copies the stored bill number onto the result and records the result under its org id for
     * the later org-number lookup.
     */
    private void processSuccessItem(SingleBillResult item, DynamicObject obj, IDataEntityProperty numberProp, MainOrgProp mainOrgProperty, Map<Object, SingleBillResult> tmpSuccessResults) {
        if (numberProp != null) {
            item.setNumber((String) numberProp.getValue(obj));
        }
        if (mainOrgProperty != null) {
            Object orgId = mainOrgProperty.getValue(obj);
            tmpSuccessResults.put(orgId, item);
        }
    }

    /**
     * A failed item gets the errors grouped under its own id. If it has no id, or no errors of its
     * own, it gets the shared list of errors that name no known bill.
     */
    private void processFailItem(SingleBillResult item, Map<String, List<IOperateInfo>> billErrors, List<IOperateInfo> opFailInfos) {
        item.setSuccess(false);
        String itemIdStr = null;
        if (StringUtils.isNotBlank(item.getId())) {
            itemIdStr = item.getId().toString();
        }
        item.setData(billErrors.getOrDefault(itemIdStr, opFailInfos));
    }


    /**
     * Reloads only the primary key, bill number and main org of the saved bills, keyed by the
     * primary key's string form so the keys match successIds.
     */
    private Map<String, DynamicObject> loadSuccessObjs(List<Object> successIds, BillEntityType mainType, IDataEntityProperty numberProp, IDataEntityProperty orgProp) {

        List<String> selectedFields = new ArrayList<>();
        selectedFields.add(mainType.getPrimaryKey().getName());
        if (numberProp != null) {
            selectedFields.add(numberProp.getName());
        }
        if (orgProp != null) {
            selectedFields.add(orgProp.getName());
        }

        DynamicObjectCollection objs = QueryServiceHelper.query(mainType.getName(), String.join(",", selectedFields), new QFilter[]{new QFilter("id", "in", successIds)});

        // 取结果集的主键属性，直接读取主键值作为map的key
        DynamicProperty id = objs.getDynamicObjectType().getProperty(mainType.getPrimaryKey().getName());
        Map<String, DynamicObject> map = new HashMap<>();
        if (objs != null) {
            for (DynamicObject obj : objs) {
                Object pkValue = id.getValueFast(obj);
                map.put(pkValue.toString(), obj);
            }
        }
        return map;
    }

    /**
     * 将操作失败的错误信息按照id与单据对应转为Map集合
     *
     * @param pkIds         总校验数据主键集合
     * @param saveResult    保存时异常信息
     * @param opFailInfos   总异常信息
     * @param billErrors    处理过的异常信息
     */
    private void splitErrorInfoByBill(Set<String> pkIds, OperationResult saveResult, List<IOperateInfo> opFailInfos, Map<String, List<IOperateInfo>> billErrors
    ) {
        // An explicitly empty success list together with a message means the whole save failed, so
        // that message becomes a shared error.
        if (saveResult.getSuccessPkIds() != null && saveResult.getSuccessPkIds().isEmpty() && StringUtils.isNotBlank(saveResult.getMessage())) {
            OperateErrorInfo errInfo = new OperateErrorInfo("", ErrorLevel.Error, null);
            errInfo.setMessage(saveResult.getMessage());
            opFailInfos.add(errInfo);
        }
        // Each error whose primary key belongs to a validated bill is grouped under that key;
        // errors with any other key, or none, go to the shared list.
        for (IOperateInfo info : saveResult.getAllErrorOrValidateInfo()) {
            Object pkValue = info.getPkValue();
            if (!isIdExist(pkValue, pkIds)) {
                opFailInfos.add(info);
                continue;
            }
            if (!isIdExist(pkValue, billErrors.keySet())) {
                billErrors.put(pkValue.toString(), new ArrayList<>());
            }
            billErrors.get(pkValue.toString()).add(info);
        }
        // When the save as a whole failed and no shared error was found, a generic unknown-failure
        // entry is added, so failed bills without their own errors still show a message.
        if (!saveResult.isSuccess() && opFailInfos.isEmpty()) {
            OperateErrorInfo errInfo = new OperateErrorInfo("", ErrorLevel.Error, null);
            errInfo.setMessage(ResManager.loadKDString("未知原因导致的保存失败。", "ImportDataSave_12", "bos-import"));
            opFailInfos.add(errInfo);
        }
    }

    /**
     * Blank or null ids never match; other ids compare by toString, so a numeric and a string key
     * with the same text are equal.
     */
    private boolean isIdExist(Object id, Set<String> successIds) {
        if (StringUtils.isBlank(id)) {
            return false;
        }
        return successIds.contains(id.toString());
    }

}
