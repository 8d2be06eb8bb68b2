/*
 * Helpers of the pages that delete import files: the application an import page's log belongs to,
 * and the application log of a deletion.
 */
package kd.bos.svc.util;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.api.BizAppService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;

public class ImportLogDeleteFileUtil {

    private static final Log log = LogFactory.getLog(ImportLogDeleteFileUtil.class);

    private ImportLogDeleteFileUtil() {
    }

    /**
     * The application of the page: the one it was opened in, else the application of the form.
     */
    public static String getBizAppId(String appId, String formId) {
        if (StringUtils.isNotBlank(appId)) {
            return appId;
        }
        return ServiceFactory.getService(BizAppService.class).getAppIdByFormNum(formId);
    }

    /**
     * 记录应用日志
     */
    public static void createAppLog(String formId, String bizAppId, MultiLangEnumBridge opName, MultiLangEnumBridge opDesc) {
        log.info(String.format("[%s][%s] %s: %s", bizAppId, formId, opName.loadKDString(), opDesc.loadKDString()));
    }
}
