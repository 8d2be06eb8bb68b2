// Stand-in for the host platform: the developer (ISV) the environment runs as, from the setting "isv.id" (none: blank).
package kd.bos.isv;

import kd.bos.standin.Settings;

public class ISVService {

    public static ISVInfo getISVInfo() {
        Object id = Settings.get("isv.id");
        return new ISVInfo(id == null ? "" : id.toString());
    }
}
