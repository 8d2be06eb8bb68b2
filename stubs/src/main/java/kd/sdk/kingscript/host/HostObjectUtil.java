// Stand-in for the host platform: the Java object behind a script proxy.
package kd.sdk.kingscript.host;

public class HostObjectUtil {

    /** The object a proxy stands for; an object that is no proxy is its own host object. */
    public static Object getHostObject(Object proxy) {
        return proxy;
    }
}
