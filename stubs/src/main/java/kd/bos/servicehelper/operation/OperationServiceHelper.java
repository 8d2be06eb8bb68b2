// Stand-in for the host platform: running an entity's operations on data entities.
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.standin.Store;

/**
 * The stand-in knows one operation, "save": every data entity gets its primary keys, is checked
 * for fields that must be entered (header and entry rows), and is saved when it passes; each
 * missing field is an error of that data entity. The result succeeds when no data entity failed;
 * it lists the primary keys of those that were saved.
 */
public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        OperationResult result = new OperationResult();
        if ("save".equals(operationKey)) {
            for (int i = 0; i < dataEntities.length; i++) {
                DynamicObject obj = dataEntities[i];
                Store.assignIds(obj);
                int errors = result.getAllErrorOrValidateInfo().size();
                checkMustInput(obj, obj, null, -1, i, result);
                if (errors == result.getAllErrorOrValidateInfo().size()) {
                    Store.save(entityNumber, obj);
                    result.getSuccessPkIds().add(obj.getPkValue());
                }
            }
        } else {
            throw new KDBizException(String.format("The stand-in has no operation %s for %s.", operationKey, entityNumber));
        }
        result.setSuccess(result.getAllErrorOrValidateInfo().isEmpty());
        return result;
    }

    private static void checkMustInput(DynamicObject bill, DynamicObject obj, DynamicCollectionProperty entry, int row,
            int index, OperationResult result) {
        DynamicObjectType type = obj.getDynamicObjectType();
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof DynamicCollectionProperty) {
                List<DynamicObject> rows = (DynamicObjectCollection) obj.get(prop.getName());
                for (int r = 0; r < rows.size(); r++) {
                    checkMustInput(bill, rows.get(r), (DynamicCollectionProperty) prop, r, index, result);
                }
            } else if (prop instanceof IFieldHandle && ((IFieldHandle) prop).isMustInput() && isEmpty(obj.get(prop.getName()))) {
                String field = "“" + prop.getDisplayName() + "”";
                String message = entry == null ? "请填写" + field + "。"
                        : "“" + entry.getDisplayName() + "”第" + (row + 1) + "行：请填写" + field + "。";
                addError(result, "MustInput", bill.getPkValue(), index, message);
            }
        }
    }

    private static boolean isEmpty(Object value) {
        return value == null || value instanceof String && ((String) value).trim().isEmpty()
                || value instanceof LocaleString && value.toString().trim().isEmpty();
    }

    private static void addError(OperationResult result, String code, Object pk, int index, String message) {
        OperateErrorInfo error = new OperateErrorInfo(code, ErrorLevel.Error, pk);
        error.setMessage(message);
        error.setDataEntityIndex(index);
        result.getAllErrorOrValidateInfo().add(error);
    }
}
