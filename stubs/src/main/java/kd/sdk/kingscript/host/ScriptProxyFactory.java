// Stand-in for the host platform: makes Java proxies of script plug-ins; the stand-in runs no scripts.
package kd.sdk.kingscript.host;

import java.util.function.Supplier;

import kd.bos.exception.KDBizException;

public class ScriptProxyFactory {

    public static Object createPluginProxy(String scriptName, Supplier<Boolean> autoDebug) {
        throw new KDBizException(String.format("The stand-in has no script engine for the script plug-in %s.", scriptName));
    }
}
