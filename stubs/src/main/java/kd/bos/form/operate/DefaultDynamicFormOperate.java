// Stand-in for the host platform: an operation of a form, with its key, name and parameter from the form metadata.
package kd.bos.form.operate;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;

public class DefaultDynamicFormOperate {
    private IFormView view;
    private String operateKey;
    private LocaleString operateName;
    private String permissionItemId;
    private Map<String, Object> parameter;
    /** The id of the bill's main org, when it has one set. */
    protected Long mainOrgId;

    public void initialize(IFormView view, String operateKey, LocaleString operateName, String permissionItemId,
            Map<String, Object> parameter) {
        this.view = view;
        this.operateKey = operateKey;
        this.operateName = operateName;
        this.permissionItemId = permissionItemId;
        this.parameter = parameter;
        String mainOrg = view.getModel().getDataEntityType().getMainOrg();
        Object org = mainOrg == null ? null : view.getModel().getValue(mainOrg);
        this.mainOrgId = org instanceof DynamicObject ? (Long) ((DynamicObject) org).getPkValue() : null;
    }

    /** Checks the user's permission item on the page's entity in the org; a refusal fails the result. */
    protected void doPermission(OperationResult result, String permissionItemId, long orgId) {
        if (permissionItemId != null && !ServiceFactory.getService(PermissionService.class).checkPermission(
                RequestContext.get().getCurrUserId(), orgId, view.getFormShowParameter().getAppId(), view.getEntityId(), permissionItemId)) {
            result.setSuccess(false);
            result.setMessage("No permission for " + operateName + ".");
        }
    }

    public IFormView getView() {
        return view;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public LocaleString getOperateName() {
        return operateName;
    }

    public String getPermissionItemId() {
        return permissionItemId;
    }

    public String getRealPermissionEntityId() {
        return view.getEntityId();
    }

    public Map<String, Object> getParameter() {
        return parameter;
    }

    public boolean needSelectData() {
        return false;
    }

    public OperationResult invokeOperation() {
        return new OperationResult();
    }
}
