// Stand-in for the host platform: languages; the stand-in runs in one.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.LocaleString;

public class CultureInfoUtils {

    public static String getDefaultLCId() {
        return LocaleString.LANG;
    }
}
