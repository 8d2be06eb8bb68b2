package kd.bos.svc.util.imp;

import kd.bos.form.IFormView;

/**
 * Helpers of the import operations.
 */
public class ImportCommonUtil {

    /**
     * The form id of the bill on the page, under which its imports are logged.
     */
    public static String getBillId(IFormView view) {
        return view.getEntityId();
    }
}
