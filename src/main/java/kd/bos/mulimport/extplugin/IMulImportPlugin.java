/*
 * Contract for a multi-entity import plugin. getSchemeNumber binds the plugin to one import
 * scheme. Every other hook has a default that does nothing, so an implementation overrides only
 * the hooks it needs.
 */
package kd.bos.mulimport.extplugin;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mulimport.extplugin.events.BeforeExecuteMulImportSaveOpEvent;
import kd.bos.mulimport.extplugin.events.MulImportSearchBdEvent;

public interface IMulImportPlugin {

    String getSchemeNumber();

    default DynamicObject setBaseData(Map<Integer, String> curRowData, String value){
        return null;
    }

    default void setThread4Import() {
    }

    /**
     * 保存操作执行前插件执行
     */
    default void beforeExecuteSaveOp(BeforeExecuteMulImportSaveOpEvent beforeExecuteMulImportSaveOpEvent) {

    }

    /**
     * 基础资料过滤条件
     */
    default void setFilter(MulImportSearchBdEvent mulImportSearchBdEvent) {

    }

}
