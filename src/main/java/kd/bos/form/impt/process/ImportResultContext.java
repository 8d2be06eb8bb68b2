package kd.bos.form.impt.process;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.impt.SingleBillResult;

/**
 * What the steps of saving imported data hand on: the bills to save, the result of each bill, the
 * result of the save operation and the API result built from them.
 */
public class ImportResultContext {
    private final List<DynamicObject> billObjs = new ArrayList<>();
    private final List<SingleBillResult> singleBillResult = new ArrayList<>();
    private OperationResult resultForSaveBillObjs;
    private ApiResult apiResult;

    /**
     * The converted bills that go to the save; the list is live.
     */
    public List<DynamicObject> getBillObjs() {
        return billObjs;
    }

    /**
     * The result of every bill, saved or not; the list is live.
     */
    public List<SingleBillResult> getSingleBillResult() {
        return singleBillResult;
    }

    /**
     * The ids of the bills that went to the save, as text.
     */
    public Set<String> getPkIds() {
        Set<String> pkIds = new LinkedHashSet<>();
        for (SingleBillResult result : singleBillResult) {
            if (result.getBillObj() != null && result.getId() != null) {
                pkIds.add(result.getId().toString());
            }
        }
        return pkIds;
    }

    public OperationResult getResultForSaveBillObjs() {
        return resultForSaveBillObjs;
    }

    public void setResultForSaveBillObjs(OperationResult resultForSaveBillObjs) {
        this.resultForSaveBillObjs = resultForSaveBillObjs;
    }

    public ApiResult getApiResult() {
        return apiResult;
    }

    public void setApiResult(ApiResult apiResult) {
        this.apiResult = apiResult;
    }
}
