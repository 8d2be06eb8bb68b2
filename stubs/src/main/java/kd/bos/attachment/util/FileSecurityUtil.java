// Stand-in for the host platform: file helpers.
package kd.bos.attachment.util;

import java.io.File;

public class FileSecurityUtil {

    public static void safeDeleteFile(File file) {
        if (file != null && file.exists() && !file.delete()) {
            file.deleteOnExit();
        }
    }
}
