package kd.bos.form.mservice;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.dto.ImportPermissionParam;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;

/**
 * Checks that the user may run an import or a template download.
 */
public class ImportPermissionService {

    /**
     * True when the user has the permission item on the entity in every main org given (or at all
     * when none is given). A refusal is written into the param's result.
     */
    public boolean validatePermission(ImportPermissionParam param) {
        if (StringUtils.isBlank(param.getPermissionItemId())) {
            return true;
        }
        PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
        long userId = RequestContext.get().getCurrUserId();
        boolean permitted = param.getMainOrgIds().isEmpty()
                ? permissionService.checkPermission(userId, 0L, param.getBizAppId(), param.getPermissionEntityId(), param.getPermissionItemId())
                : param.getMainOrgIds().stream().allMatch(orgId -> permissionService.checkPermission(userId, orgId,
                        param.getBizAppId(), param.getPermissionEntityId(), param.getPermissionItemId()));
        if (!permitted && param.getResult() != null) {
            param.getResult().setSuccess(false);
            param.getResult().setMessage(String.format(ResManager.loadKDString("无“%s”的操作权限。", "ImportPermissionService_0", "bos-import"),
                    param.getOperateName()));
        }
        return permitted;
    }

    public void doFailCheckRight(IFormView view, OperationResult result) {
        view.showErrorNotification(result.getMessage());
    }
}
