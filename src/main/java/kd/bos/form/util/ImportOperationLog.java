package kd.bos.form.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * The app log of the import pages: what a user did on which form, in the user's language.
 */
public class ImportOperationLog {
    private static final Log log = LogFactory.getLog(ImportOperationLog.class);
    private static final ImportOperationLog INSTANCE = new ImportOperationLog();

    private ImportOperationLog() {
    }

    public static ImportOperationLog getInstance() {
        return INSTANCE;
    }

    /** Logs that the current user did the operation on the form, e.g. "download demo_bill: ...". */
    public void createAppLog(String formId, MultiLangEnumBridge opName, MultiLangEnumBridge opDesc) {
        log.info(String.format("user %s, %s %s: %s", RequestContext.get().getUserId(), opName.loadKDString(), formId,
                opDesc.loadKDString()));
    }
}
