// Stand-in for the host platform: an operation of a form, with its key, name and parameter from the form metadata.
package kd.bos.form.operate;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;

public class DefaultDynamicFormOperate {
    private IFormView view;
    private String operateKey;
    private LocaleString operateName;
    private String permissionItemId;
    private String entryKey;
    private Map<String, Object> parameter;

    public void initialize(IFormView view, String operateKey, LocaleString operateName, String permissionItemId,
            Map<String, Object> parameter) {
        this.view = view;
        this.operateKey = operateKey;
        this.operateName = operateName;
        this.permissionItemId = permissionItemId;
        this.parameter = parameter;
        this.entryKey = parameter == null || parameter.get("entryId") == null ? null : parameter.get("entryId").toString();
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

    public String getEntryKey() {
        return entryKey;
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
