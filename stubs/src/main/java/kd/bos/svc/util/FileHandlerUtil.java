// Stand-in for the host platform: removes stored files.
package kd.bos.svc.util;

import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FileHandlerUtil {
    private static final Log log = LogFactory.getLog(FileHandlerUtil.class);

    /** Deletes the file from the file service; a file that cannot be deleted is logged, not reported. */
    public static void tryPhyDelFile(String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        try {
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            fileService.delete(url);
        } catch (RuntimeException e) {
            log.warn("Cannot delete the file " + url, e);
        }
    }
}
