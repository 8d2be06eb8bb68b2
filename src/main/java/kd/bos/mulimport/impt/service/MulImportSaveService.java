/*
 * Saves one batch of converted multi-entity import rows and reports progress. For each entity it
 * drains that entity's queue and lets the scheme's plugin adjust each object. It then runs base
 * data import validation and calls the entity's save operation. Validation errors, save errors and
 * thrown saves are written back to the entity's import result by Excel row. Per-entity counts are
 * then fed to the context and the import progress.
 */
package kd.bos.mulimport.impt.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.operate.Operations;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.util.SystemParamsUtils;
import kd.bos.mulimport.background.MulImportProgress;
import kd.bos.mulimport.extplugin.IMulImportPlugin;
import kd.bos.mulimport.extplugin.MulImportCtrlBaseDataResult;
import kd.bos.mulimport.extplugin.events.BeforeExecuteMulImportSaveOpEvent;
import kd.bos.mulimport.resolve.context.MulImportContext;
import kd.bos.mulimport.resolve.model.MulEntityImportingInfo;
import kd.bos.mulimport.resolve.model.MulImportConvertData;
import kd.bos.mulimport.result.model.MulEntityImportResult;
import kd.bos.service.IBaseDataService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class MulImportSaveService {
    private static final Log log = LogFactory.getLog(MulImportSaveService.class);

    /** 引入资源的Key */
    private static final String BOS_IMPORT = "bos-import";

    /** 是否优先导入缓存Key */
    private final String CACHE_KEY_CHOOSE_FIRST_IMPORT = "chooseFirstImport";

    /**
     * startRow is the Excel row under which a failure of the whole batch is reported. Each entity
     * gets exactly one progress entry, whether it had no data, threw during save or completed.
     */
    public void manageData(MulImportContext context, int startRow) {
        Set<String> entityNumberSet = context.getEntityNumberSet();

        // 结果展现集合
        Map<String, MulEntityImportResult> entityImportResult = context.getEntityImportResult();

        List<MulEntityImportingInfo> entityProgressInfos = new ArrayList<>();
        // index is bumped on every path, so progress entries stay consecutive: with three entities
        // where the second is empty, they get 0, 1 and 2.
        int index = 0;
        for (String entityNumber : entityNumberSet) {

            // 待转换数据源
            LinkedBlockingQueue<MulImportConvertData> entityDatas = (LinkedBlockingQueue<MulImportConvertData>) context.getEntityData(entityNumber);

            MulEntityImportResult importResult = entityImportResult.get(entityNumber);

            // An empty or missing queue skips saving but still adds a progress entry, so the
            // summary includes the entity.
            if (CollectionUtils.isEmpty(entityDatas)) {
                // 没有数据也加进结果集，方便结果汇总
                addEntityProgressInfo(entityProgressInfos, importResult, entityNumber, index++);
                continue;
            }

            //2. 读取待转换数据构造成dynamicObject集合(一次性取全部数据)
            Map<DynamicObject, Integer> entityDataMap = new HashMap<>(8);
            Map<Integer, MulImportConvertData> convertDataMap = new HashMap<>(8);

            // The size is read once because each poll shrinks the queue; looping on size() would
            // stop halfway. Polling also empties the queue, so these rows are not saved again.
            int size = entityDatas.size();
            for (int i = 0; i < size; i++) {
                MulImportConvertData data = entityDatas.poll();
                // The two maps link each object to its Excel row and each row back to its
                // converted data, so an error found on an object can be recorded against the right
                // row.
                entityDataMap.put(data.getData(), data.getExcelRow());
                convertDataMap.put(data.getExcelRow(), data);
            }
            //3. 保存dynamicObject集合
            OperateOption option = OperateOption.create();
            option.setVariableValue("importtype", "new");
            option.setVariableValue("autogeneratebillno", String.valueOf(true));
            option.setVariableValue("ignorewarn", String.valueOf(true));
            option.setVariableValue("batchImport", String.valueOf(true));
            option.setVariableValue("ignoreinteraction", String.valueOf(true));
            option.setVariableValue("importtag_of_datasource", String.valueOf(true));
            option.setVariableValue("updateEntrySummaryEnable", String.valueOf(true));

            // 增加导入保存权限校验控制参数
            String checkSavePerm = SystemParamsUtils.getCustomParam("SVC_IMPORT_CHECKSAVEPERM");
            // Save permission is checked only when the system parameter parses as true; a missing
            // or any other value leaves it off.
            if (Boolean.parseBoolean(checkSavePerm)) {
                option.setVariableValue("PERM_SAVEOP_NEEDCHECKPERM", String.valueOf(true));
            }

            Operations ops = EntityMetadataCache.getDataEntityOperations(FormMetadataCache.getFormConfig(entityNumber).getEntityTypeId());
            String opSave = ops.getSave();
            // The array order follows the HashMap key set, not Excel row order, which is why
            // errors are mapped back through entityDataMap.
            DynamicObject[] dynamicObjects = entityDataMap.keySet().toArray(new DynamicObject[0]);
            log.info("[mulImport current save：]" + entityDataMap.size() + " bills");
            // 支持多实体导入动态修改值,调用业务保存服务之前插件beforeExecuteSaveOp,对值进行修改
            IMulImportPlugin plugin = context.getPlugin();
            // The hook runs on every object before validation and save, so values it sets are both
            // validated and saved.
            if (null != plugin) {
                try (EntityTraceSpan span = EntityTracer.create(getClass().getSimpleName(), "mulImportCustomBeforeSave")) {
                    for (DynamicObject dynamicObject : dynamicObjects) {
                        plugin.beforeExecuteSaveOp(new BeforeExecuteMulImportSaveOpEvent(dynamicObject));
                    }
                }
            }

            OperationResult operationResult;
            try (EntityTraceSpan span = EntityTracer.create(getClass().getSimpleName(), "mulImportSave")) {
                if(dynamicObjects.length > 0){
                    log.info("kd.bos.mulimport.impt.service.MulImportSaveService --- entityNumber = " + entityNumber +
                            "，dynamicObjectsType = " + dynamicObjects[0].getDataEntityType().getName());
                }
                // 业务校验
                dynamicObjects = executeBdBusiness(dynamicObjects, importResult, entityDataMap, convertDataMap);
                // 保存
                operationResult = OperationServiceHelper.executeOperate(opSave, entityNumber, dynamicObjects, option);
            } catch (Exception e) {
                // Any exception fails the whole entity batch: every row is marked failed, a
                // progress entry is still added, and the loop moves on to the next entity.
                log.error(e);
                dealSaveFailResult(importResult, startRow, convertDataMap, e.getMessage());
                addEntityProgressInfo(entityProgressInfos, importResult, entityNumber, index++);
                continue;
            }

            //4. 处理dynamicObject集合保存后的结果
            if (null != operationResult && !operationResult.isSuccess()) {
                List<IOperateInfo> errorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
                for (IOperateInfo errorInfo : errorOrValidateInfo) {
                    if (errorInfo instanceof OperateErrorInfo) {
                        OperateErrorInfo operateErrorInfo = (OperateErrorInfo) errorInfo;
                        int dataEntityIndex = operateErrorInfo.getDataEntityIndex();
                        // The index points into the array that was actually saved, which is the
                        // validated array held in dynamicObjects.
                        DynamicObject dynamicObject = dynamicObjects[dataEntityIndex];

                        Integer excelRowIndex = entityDataMap.get(dynamicObject);
                        // An object missing from entityDataMap has no Excel row, so its error is
                        // dropped.
                        if (excelRowIndex == null) {
                            continue;
                        }
                        recodeErrorInfo(importResult, convertDataMap.get(excelRowIndex), excelRowIndex, errorInfo.getMessage());
                    }
                }
                entityDataMap.clear();
            }
            addEntityProgressInfo(entityProgressInfos, importResult, entityNumber, index++);
        }
        // Only non-entry entities count toward the total: a header entity with 5 rows plus its
        // entry entity with 12 rows gives 5.
        int totalBillNum = calculateWholeDataNum(entityImportResult);
        context.feedbackProgress(totalBillNum, entityProgressInfos, context.isFirstImport());
        MulImportProgress importProgress = context.getImportProgress();
        if (importProgress != null) {
            // The finished count sums converted rows over every progress entry, without the
            // entry-type check used for the total.
            int finishBillNum = this.calculateFinishBillNum(entityProgressInfos);
            boolean chooseFirstImport = Boolean.parseBoolean(context.getView().getPageCache().get(this.CACHE_KEY_CHOOSE_FIRST_IMPORT));
            context.getImportProgress().feedbackProgress(finishBillNum, totalBillNum, context.isFirstImport(), chooseFirstImport);
        }
    }

    /**
     * Runs the base data service's pre-import check on the batch and records each rejected
     * object's message against its Excel row. The service's accepted array replaces the input, so
     * rejected objects are not saved.
     */
    private DynamicObject[] executeBdBusiness(DynamicObject[] dynamicObjects, MulEntityImportResult importResult, Map<DynamicObject, Integer> entityDataMap,
                                              Map<Integer, MulImportConvertData> convertDataMap) {
        IBaseDataService baseDataService = ServiceFactory.getService(IBaseDataService.class);
        MulImportCtrlBaseDataResult mulImportCtrlBaseDataResult = baseDataService.validateBeforeBaseDataImport(dynamicObjects);
        // 有错，需要返回错误信息
        Map<DynamicObject, String> errorMessage2DynamicObjectMap = mulImportCtrlBaseDataResult.getErrorMessage2DynamicObjectMap();
        DynamicObject[] rightDynamicObjectArr = mulImportCtrlBaseDataResult.getRightDynamicObjectArr();
        if (MapUtils.isEmpty(errorMessage2DynamicObjectMap)) {
            return rightDynamicObjectArr;
        }
        for (Map.Entry<DynamicObject, String> entry : errorMessage2DynamicObjectMap.entrySet()) {
            DynamicObject ctrlBaseData = entry.getKey();
            String errorMsg = entry.getValue();
            // A rejected object that is not a key of entityDataMap cannot be tied to a row and is
            // skipped.
            Integer excelRowIndex = entityDataMap.get(ctrlBaseData);
            if (excelRowIndex == null) {
                continue;
            }
            recodeErrorInfo(importResult, convertDataMap.get(excelRowIndex), excelRowIndex, errorMsg);
        }
        return rightDynamicObjectArr;
    }

    /**
     * Reports a thrown save. With startRow 2 and rows 2, 3 and 4 in the batch, row 2 gets the
     * batch message and rows 3 and 4 get the resolve-first message. All three rows are marked
     * failed.
     */
    private void dealSaveFailResult(MulEntityImportResult importResult, int startRow, Map<Integer, MulImportConvertData> convertDataMap, String message){
        // 保存服务出错，本批数据保存失败
        String showMessage;
        // A blank message, or the literal text null, gets the generic text instead of an error
        // detail.
        if (StringUtils.isBlank(message) || StringUtils.equals("null", message)){
            showMessage = ResManager.loadKDString("保存服务出错，本批数据保存失败。", "MulImportStepPlugin_41", BOS_IMPORT);
        }else {
            // 保存服务出错，本批数据保存失败，错误信息：%s
            showMessage = String.format(ResManager.loadKDString("保存服务出错，本批数据保存失败，错误信息：%s", "MulImportStepPlugin_36", BOS_IMPORT), message);
        }
        importResult.recodeErrorInfo(startRow, showMessage);
        // 将本批数据全部标记为失败
        for (Map.Entry<Integer, MulImportConvertData> entry : convertDataMap.entrySet()) {
            MulImportConvertData convertData = entry.getValue();
            convertData.setSuccess(false);
            int excelRow = convertData.getExcelRow();
            importResult.setFailedRow(excelRow);
            // The start row already carries the batch message, so only later rows get the extra
            // one.
            if (excelRow > startRow) {
                // 增加分录行的报错信息，构建前端展示错误日志;保存服务出错，本批数据保存失败，请先解决报错。
                importResult.recodeErrorInfo(excelRow, String.format(ResManager.loadKDString("保存服务出错，本批数据保存失败，请先解决报错。", "MulImportStepPlugin_37", BOS_IMPORT), message));
            }
        }
    }

    /**
     * success is converted rows minus failed rows, so 10 converted with 3 failed gives 7; total is
     * the size of the result's row index list.
     */
    private void addEntityProgressInfo(List<MulEntityImportingInfo> entityProgressInfos, MulEntityImportResult importResult, String entityNumber, int index) {
        int total = importResult.getTotalRowsIndex().size();
        int covertDataSize = importResult.getCovertRows().size();
        int failed = importResult.getFailed();
        int success = covertDataSize - failed;
        // 结果集
        entityProgressInfos.add(new MulEntityImportingInfo(covertDataSize, entityNumber, importResult.getEntityName(), total, success, failed, index));
    }

    /**
     * 计算整个实体中所要导入的数据数量
     *
     * @param entityImportResult 实体名和实体导入结果的映射
     * @return 所要导入的数据数量（不含分录）
     */
    private int calculateWholeDataNum(Map<String, MulEntityImportResult> entityImportResult) {
        int wholeDataNum = 0;
        for (Map.Entry<String, MulEntityImportResult> importResultEntry : entityImportResult.entrySet()) {
            MulEntityImportResult importResult = importResultEntry.getValue();
            if (importResult.getEntityType() instanceof EntryType) {
                continue;
            }
            wholeDataNum += importResult.getTotalRowsIndex().size();
        }
        return wholeDataNum;
    }

    private int calculateFinishBillNum(List<MulEntityImportingInfo> entityProgressInfos) {
        int FinishBillNum = 0;
        for (MulEntityImportingInfo entityProgressInfo : entityProgressInfos) {
            FinishBillNum += entityProgressInfo.getCovertDataSize();
        }
        return FinishBillNum;
    }

    /**
     * Marks one row failed in both places it is tracked: the entity result gets the row and
     * message, and the converted data gets its success flag cleared.
     */
    private void recodeErrorInfo(MulEntityImportResult importResult, MulImportConvertData convertData, Integer excelRowIndex, String errorMsg) {
        importResult.setFailedRow(excelRowIndex);
        importResult.recodeErrorInfo(excelRowIndex, errorMsg);
        convertData.setSuccess(false);
    }
}
