/*
 * Close callback of the wizard tab opened from the scheme list (action closeMulImportTab): the
 * closing wizard hands over the files it uploaded and did not keep, and they are deleted from the
 * file service.
 */
package kd.bos.mulimport.stepplugin;

import java.util.Collection;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MulImportAutoDeleteFile implements ICloseCallBack {

    private static final Log log = LogFactory.getLog(MulImportAutoDeleteFile.class);

    private static final String CLOSE_MUL_IMPORT_TAB = "closeMulImportTab";

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if (!StringUtils.equals(CLOSE_MUL_IMPORT_TAB, closedCallBackEvent.getActionId())) {
            return;
        }
        Object returnData = closedCallBackEvent.getReturnData();
        if (!(returnData instanceof Collection)) {
            return;
        }
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        for (Object path : (Collection<?>) returnData) {
            if (path == null || StringUtils.isBlank(path.toString())) {
                continue;
            }
            try {
                if (fileService.exists(path.toString())) {
                    fileService.delete(path.toString());
                    log.info("mul import tab closed, file deleted: " + path);
                }
            } catch (Exception e) {
                log.error("mul import tab closed, file delete failed: " + path, e);
            }
        }
    }
}
