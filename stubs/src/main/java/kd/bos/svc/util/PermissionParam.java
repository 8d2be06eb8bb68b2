// Stand-in for the host platform: the platform switches about imported and exported files.
package kd.bos.svc.util;

import kd.bos.standin.Settings;

public class PermissionParam {

    /** Whether the files of an import or export are deleted once it is done: the parameter "clearImpExpFiles" (off when not set). */
    public static boolean isClearImpExpFiles() {
        return Boolean.TRUE.equals(Settings.typed(Settings.get("clearImpExpFiles")));
    }
}
