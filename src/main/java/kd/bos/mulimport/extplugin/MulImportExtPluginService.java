/*
 * Finds the import plugin bound to a scheme. It loads every registered implementation of the
 * plugin interface through the plugin proxy and returns the first one whose scheme number equals
 * the requested one.
 */
package kd.bos.mulimport.extplugin;

import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.collections.CollectionUtils;

public class MulImportExtPluginService {

    private static final Log log = LogFactory.getLog(MulImportExtPluginService.class);

    public IMulImportPlugin getPlugin(String schemeNumber) {
        try {
            // 获取插件集合
            PluginProxy<IMulImportPlugin> pluginProxy = PluginProxy.create(null, IMulImportPlugin.class,
                    "BOS_MULIMPORT_PLUGIN");
            List<IMulImportPlugin> plugins = pluginProxy.getPlugins();
            if (CollectionUtils.isEmpty(plugins)) {
                return null;
            }
            // 匹配对应方案的插件（通过getSchemeNumber匹配）
            for (IMulImportPlugin mulPlugin : plugins) {
                // The first match wins, so a later plugin that reports the same scheme number is
                // never returned.
                if (StringUtils.equals(mulPlugin.getSchemeNumber(), schemeNumber)) {
                    return mulPlugin;
                }
            }
        } catch (Exception e) {
            log.error("多实体导入插件获取异常", e);
        }
        // Null means there is no plugin: either nothing is registered, nothing matched, or loading
        // failed, and a loading failure is only logged.
        return null;
    }

    public void fireSetBaseData(IMulImportPlugin plugin, String entityNumber) {

    }
}
