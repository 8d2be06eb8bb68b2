// Stand-in for the host platform: who is told the answer to a confirmation, under which id.
package kd.bos.form;

public class ConfirmCallBackListener {
    private final String callBackId;
    private final IConfirmCallBack target;

    public ConfirmCallBackListener(String callBackId, IConfirmCallBack target) {
        this.callBackId = callBackId;
        this.target = target;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public IConfirmCallBack getTarget() {
        return target;
    }
}
