// Stand-in for the host platform: system parameters for the service side, from the stand-in's settings.
package kd.bos.servicehelper.parameter;

import kd.bos.standin.Settings;

public class SystemParamServiceHelper {

    /** Whether users see the stack traces of errors: the public parameter "showstacktrace" (off when not set). */
    public static boolean isShowStackTrace() {
        return Boolean.TRUE.equals(Settings.typed(Settings.get("showstacktrace")));
    }
}
