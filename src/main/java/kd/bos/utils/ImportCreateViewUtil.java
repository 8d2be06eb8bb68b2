package kd.bos.utils;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;

/**
 * The hidden views an import converts its rows in: a web-API view of the bill, and the blank data
 * it starts from.
 */
public class ImportCreateViewUtil {

    /**
     * What a web-API view of a new bill of the form is made with.
     */
    public static FormShowParameter createShowParameter(String billFormId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(billFormId);
        parameter.setStatus(OperationStatus.ADDNEW);
        return parameter;
    }

    /**
     * The data entity a new model starts from: a new one of the model's type, or, when a blank one
     * made before is given, that one; with copy, a new one that takes its header values, so that
     * the given one stays as it is.
     */
    public static DynamicObject getBlankDataEntity(IDataModel model, DynamicObject blankDataEntity, boolean copy) {
        if (blankDataEntity == null) {
            return model.getDataEntityType().createInstance();
        }
        if (!copy) {
            return blankDataEntity;
        }
        DynamicObject dataEntity = model.getDataEntityType().createInstance();
        for (IDataEntityProperty property : blankDataEntity.getDataEntityType().getProperties()) {
            if (property instanceof ISimpleProperty || property instanceof IComplexProperty) {
                dataEntity.set(property, blankDataEntity.get(property));
            }
        }
        return dataEntity;
    }
}
