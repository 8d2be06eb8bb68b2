// Stand-in for the host platform: the save operation of a bill: saves the page's data entity and shows the outcome.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class Save extends DefaultDynamicFormOperate {

    @Override
    public OperationResult invokeOperation() {
        OperationResult result = OperationServiceHelper.executeOperate("save", getView().getEntityId(),
                new DynamicObject[] {getView().getModel().getDataEntity()}, OperateOption.create());
        if (result.isSuccess()) {
            getView().getModel().setDataChanged(false);
            getView().showTipNotification("Saved.");
        } else {
            StringBuilder errors = new StringBuilder();
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                errors.append(info.getMessage());
            }
            getView().showErrorNotification(errors.toString());
        }
        return result;
    }
}
