/*
 * Fills the entry-import settings form from parameters passed by the caller. The first list in
 * MetaContext supplies the fields, and its EntryEntity elements become choices of the operateparam
 * combo. The Parameter map supplies the stored segregated, fireplugin and entry selection. A
 * stored Parameter text that exactly equals one of the two firePlugin JSON literals overrides the
 * fireplugin value.
 */
package kd.bos.form.plugin.importentry;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.CultureInfoUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.operation.ImportEntryParameter;

/**
 * 单据体导入设置
 *
 */
public class ImportEntryParamEditPlugin extends AbstractFormPlugin {
	/**
	 * Only these exact strings are deserialized; any other stored text, even equivalent JSON with
	 * different spacing, is ignored.
	 */
	private static final String openFirePlugin = "{\"firePlugin\":true}";
	private static final String closeFirePlugin = "{\"firePlugin\":false}";

    @Override
    public void afterCreateNewData(EventObject e) {
        List<List<Map<String,Object>>> formContext = (List<List<Map<String,Object>>>) getView().getFormShowParameter().getCustomParams().get("MetaContext");
        Map<String, Object> parameter = (Map<String, Object>) getView().getFormShowParameter().getCustomParams().get("Parameter");
        // A missing Parameter map is replaced by an empty one, so the setting fields fall back to
        // false and the combo to its first item.
        if(parameter==null) parameter = new HashMap<>(16);
        parameter.put("OpType",getView().getFormShowParameter().getCustomParams().get("OpType"));
        updateComboItems(formContext.get(0), parameter);

    	getModel().setValue("segregated", parameter == null || !parameter.containsKey("segregated") ? false : parameter.get("segregated"));
        getModel().setValue("fireplugin", parameter == null || !parameter.containsKey("firePlugin") ? false : parameter.get("firePlugin"));
        getModel().setValue("segregated", parameter.getOrDefault("segregated", false));
        getModel().setValue("fireplugin", parameter.getOrDefault("firePlugin", false));
        String settingParameter = (String) parameter.get("Parameter");
        if (StringUtils.isNotBlank(settingParameter)
                && (StringUtils.equals(openFirePlugin, settingParameter)
                    || StringUtils.equals(closeFirePlugin, settingParameter))) {
            ImportEntryParameter importEntryParameter = SerializationUtils.fromJsonString(settingParameter, ImportEntryParameter.class);
            getModel().setValue("fireplugin", importEntryParameter.isFirePlugin());
        }

        super.afterCreateNewData(e);
    }

    /**
     * Turns each field map whose _Type_ is EntryEntity into an item labeled by its Name in the
     * default locale, with its Id as value. A null field list leaves the combo untouched and
     * selects nothing. A stored entryId takes precedence over the first item.
     */
    private void updateComboItems(List<Map<String,Object>> formContext, Map<String,Object> parameter) {
        List<ComboItem> operateParamItems = new ArrayList<>();

        if(formContext != null){
            for (Map<String,Object> field : formContext) {
                // Every field map must carry _Type_, and entry fields also need Name and Id; a
                // missing key fails with a NullPointerException.
                String fieldType = field.get("_Type_").toString();
                if(fieldType.equalsIgnoreCase("EntryEntity"))
                {
                    ComboItem item = new ComboItem(new LocaleString(CultureInfoUtils.getDefaultLCId(), field.get("Name").toString()), field.get("Id").toString());
                    operateParamItems.add(item);
                }
            }
            ComboEdit combo = (ComboEdit) this.getView().getControl("operateparam");
            combo.setComboItems(operateParamItems);
        }
        if(operateParamItems.size()>0) getModel().setValue("operateparam", (parameter != null && parameter.containsKey("entryId")) ? parameter.get("entryId") : operateParamItems.get(0).getValue());
    }

}
