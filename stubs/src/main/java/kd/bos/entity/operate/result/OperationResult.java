// Stand-in for the host platform: the outcome of an operation.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errorInfos = new ArrayList<>();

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

    /** The primary keys of the data entities the operation handled; the list is live. */
    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /** Every error and validation message; the list is live. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errorInfos;
    }

    @Override
    public String toString() {
        return "success=" + success + ", pks=" + successPkIds + ", errors=" + errorInfos + (message == null ? "" : ", " + message);
    }
}
