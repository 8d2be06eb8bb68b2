// Stand-in for the host platform: the plug-ins of an extension point: the classes registered under its name (the console's plugin command registers them).
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;

public class PluginProxy<T> {
    private static final Map<String, List<String>> REGISTRY = new LinkedHashMap<>();

    private final Class<T> type;
    private final String extensionPoint;
    private T defaultPlugin;

    private PluginProxy(Class<T> type, String extensionPoint) {
        this.type = type;
        this.extensionPoint = extensionPoint;
    }

    /** The plug-ins of the extension point that implement the type; defaultPlugin, when given, comes first. */
    public static <T> PluginProxy<T> create(Object defaultPlugin, Class<T> type, String extensionPoint) {
        PluginProxy<T> proxy = new PluginProxy<>(type, extensionPoint);
        proxy.defaultPlugin = type.isInstance(defaultPlugin) ? type.cast(defaultPlugin) : null;
        return proxy;
    }


    /** Registers a plug-in class under the extension point, after those registered before. */
    public static synchronized void register(String extensionPoint, String className) {
        REGISTRY.computeIfAbsent(extensionPoint, k -> new ArrayList<>()).add(className);
    }

    /** New instances of the registered classes, in the order they were registered. */
    public List<T> getPlugins() {
        List<T> plugins = new ArrayList<>();
        if (defaultPlugin != null) {
            plugins.add(defaultPlugin);
        }
        List<String> classNames;
        synchronized (PluginProxy.class) {
            classNames = new ArrayList<>(REGISTRY.getOrDefault(extensionPoint, new ArrayList<>()));
        }
        for (String className : classNames) {
            try {
                Object plugin = Class.forName(className).getDeclaredConstructor().newInstance();
                if (type.isInstance(plugin)) {
                    plugins.add(type.cast(plugin));
                }
            } catch (ReflectiveOperationException e) {
                throw new KDBizException("Cannot create the plug-in " + className + " of " + extensionPoint + ": " + e);
            }
        }
        return plugins;
    }
}
