/*
 * What the basedata service's check before a multi-entity import returns: the objects it
 * accepts, and the message of each object it rejects.
 */
package kd.bos.mulimport.extplugin;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class MulImportCtrlBaseDataResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 未通过校验的数据包及其错误信息
     */
    private Map<DynamicObject, String> errorMessage2DynamicObjectMap = new LinkedHashMap<>();

    /**
     * 通过校验的数据包
     */
    private DynamicObject[] rightDynamicObjectArr = new DynamicObject[0];

    public Map<DynamicObject, String> getErrorMessage2DynamicObjectMap() {
        return errorMessage2DynamicObjectMap;
    }

    public void setErrorMessage2DynamicObjectMap(Map<DynamicObject, String> errorMessage2DynamicObjectMap) {
        this.errorMessage2DynamicObjectMap = errorMessage2DynamicObjectMap;
    }

    public DynamicObject[] getRightDynamicObjectArr() {
        return rightDynamicObjectArr;
    }

    public void setRightDynamicObjectArr(DynamicObject[] rightDynamicObjectArr) {
        this.rightDynamicObjectArr = rightDynamicObjectArr;
    }
}
