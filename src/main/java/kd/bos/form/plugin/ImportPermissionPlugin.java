package kd.bos.form.plugin;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.dto.ImportPermissionParam;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.mservice.ImportPermissionService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * The base of the import pages: the import permission check, its refusal, and the operation log
 * of an import.
 */
public class ImportPermissionPlugin extends AbstractFormPlugin implements IConfirmCallBack {
    private static final Log log = LogFactory.getLog(ImportPermissionPlugin.class);
    private final ImportPermissionService permissionService = new ImportPermissionService();

    public boolean validatePermission(ImportPermissionParam param) {
        return permissionService.validatePermission(param);
    }

    public void doFailCheckRight(OperationResult result) {
        permissionService.doFailCheckRight(getView(), result);
    }

    /** Logs the refused import of the user. */
    public void createNoPermissionOperationLog(OperationResult result) {
        log.info(String.format("import of %s refused: %s", getView().getFormShowParameter().getCustomParam("BillFormId"), result.getMessage()));
    }

    /** Logs the start of an import of the bill, and whether it started. */
    public void createOperationLogByStart(boolean started) {
        log.info(String.format("import of %s %s", getView().getFormShowParameter().getCustomParam("BillFormId"),
                started ? "started" : "failed to start"));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
    }
}
