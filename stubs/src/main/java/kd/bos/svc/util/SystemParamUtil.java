// Stand-in for the host platform: reads bill parameters from the stand-in's settings.
package kd.bos.svc.util;

import java.util.Optional;

import kd.bos.standin.Settings;

public class SystemParamUtil {

    /** The bill parameter kept as "entityNumber.key"; a text "true"/"false" reads as a Boolean. */
    public static Optional<Object> getBillParam(String entityNumber, String key) {
        return Optional.ofNullable(Settings.typed(Settings.get(entityNumber + "." + key)));
    }
}
