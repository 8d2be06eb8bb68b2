// Stand-in for the host platform: the copy operation of a bill: a new page of the bill that starts with a copy of the page's data.
package kd.bos.form.operate;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.FormView;
import kd.bos.standin.Store;

public class Copy extends DefaultDynamicFormOperate {

    @Override
    public OperationResult invokeOperation() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(getView().getEntityId());
        parameter.setStatus(OperationStatus.ADDNEW);
        FormView.openCopy(parameter, FormView.page(getView().getPageId()), Store.copy(getView().getModel().getDataEntity()));
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        return result;
    }
}
