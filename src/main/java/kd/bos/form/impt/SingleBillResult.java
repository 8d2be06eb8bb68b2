package kd.bos.form.impt;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The result of one bill of an import: whether it was saved, its number and org number, and the
 * messages or operation infos of its failure.
 */
public class SingleBillResult {
    private Object id;
    /**
     * The bill converted for the save; its primary key is the result's id once the bill has one.
     */
    private final DynamicObject billObj;
    private boolean success;
    private String message;
    private String number;
    private String orgNumber;
    private Object data;

    /**
     * The result of a bill converted into the data entity, which goes to the save.
     */
    public SingleBillResult(DynamicObject billObj) {
        this.billObj = billObj;
        this.success = true;
    }

    /**
     * The result of a bill that did not reach the save.
     */
    public SingleBillResult(Object id, String message) {
        this.billObj = null;
        this.id = id;
        this.message = message;
    }

    /**
     * The id given, else the primary key of the converted bill: a new bill gets it from the save.
     */
    public Object getId() {
        if (id == null && billObj != null) {
            Object pk = billObj.getPkValue();
            return pk == null || "0".equals(pk.toString()) ? null : pk;
        }
        return id;
    }

    public DynamicObject getBillObj() {
        return billObj;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    /**
     * The operation infos of the failure (a list of IOperateInfo), or what else explains it.
     */
    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /**
     * The result as the API returns it.
     */
    public static Map<String, Object> toMap(SingleBillResult result) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", result.getId());
        map.put("success", result.isSuccess());
        map.put("number", result.getNumber());
        map.put("orgNumber", result.getOrgNumber());
        map.put("message", result.getMessage());
        map.put("data", result.getData());
        return map;
    }
}
