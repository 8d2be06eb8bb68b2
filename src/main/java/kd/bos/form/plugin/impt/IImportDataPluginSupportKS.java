/*
 * Contract for an import plugin that supplies its own defaults: setContext takes the request
 * context, import context and primary field list and returns the BatchImportPlugin to use, while
 * the getters give the default import type, key fields, override fields, locked UIs and whether to
 * hide the override tip, which stays false unless overridden.
 */
package kd.bos.form.plugin.impt;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.field.ComboItem;

public interface IImportDataPluginSupportKS {

    /**
     * 导入数据前初始化操作
     *
     * @param ctx          请求上下文
     * @param dataCtx      导入上下文
     * @param primaryField 字段列表
     * @return 导入插件
     */
    BatchImportPlugin setContext(RequestContext ctx, ImportContext dataCtx, List<String> primaryField);

    /**
     * 默认导入类型
     */
    String getDefaultImportType();

    /**
     * 覆盖字段配置
     */
    List<ComboItem> getOverrideFieldsConfig();

    /**
     * 默认关键字段
     */
    String getDefaultKeyFields();

    /**
     * 默认锁定的界面
     */
    List<String> getDefaultLockUIs();

    /**
     * 覆盖导入时是否隐藏提示，默认不隐藏
     */
    default boolean isHideTipWhenOverride() {
        return false;
    }

}
