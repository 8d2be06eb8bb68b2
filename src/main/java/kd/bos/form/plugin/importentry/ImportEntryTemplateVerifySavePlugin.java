/*
 * Checks an entry-import template before it is saved: a business object and at least one entry
 * must be chosen, at least one field must be imported, and a field marked mandatory must also be
 * imported. A failed check cancels the save and tells the user why.
 */
package kd.bos.form.plugin.importentry;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.form.plugin.importentry.model.ImportTreeRowView;

public class ImportEntryTemplateVerifySavePlugin extends ImportEntryTemplateCreatePlugin {
    private static final String OPERATE_SAVE = "save";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (!(args.getSource() instanceof DefaultDynamicFormOperate)
                || !OPERATE_SAVE.equals(((DefaultDynamicFormOperate) args.getSource()).getOperateKey())) {
            return;
        }
        String message = verify();
        if (message != null) {
            this.getView().showErrorNotification(message);
            args.setCancel(true);
        }
    }

    /**
     * The reason the template cannot be saved, or null. The tree's rows are judged by the kind of
     * node at the same row of the cached field tree.
     */
    private String verify() {
        DynamicObject bizObj = (DynamicObject) this.getModel().getValue(FIELD_BIZOBJ);
        if (bizObj == null) {
            return ResManager.loadKDString("请选择业务对象。", "ImportEntryTemplateVerifySavePlugin_0", BOS_IMPORT);
        }
        if (StringUtils.isBlank(this.getModel().getValue(MULCOMBO))) {
            return ResManager.loadKDString("请选择要导入的单据体。", "ImportEntryTemplateVerifySavePlugin_1", BOS_IMPORT);
        }
        String entityId = bizObj.getString(((BasedataEntityType) bizObj.getDataEntityType()).getNumberProperty());
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityId);
        ImportTreeRowView view = treeRowFactory.convertInfoToView(getCacheOfImportTreeRowInfo(mainType, false));
        boolean anyImported = false;
        List<String> mustInputNotImported = new ArrayList<>();
        for (ImportTreeRowView.RowView rowView : view.getTreeRowInfosAtRow().values()) {
            if (!rowView.getTreeRowTypeEnum().isProperty()) {
                continue;
            }
            boolean imported = Boolean.TRUE.equals(this.getModel().getValue(FIELD_ISIMPORT, rowView.getRow()));
            anyImported |= imported;
            if (!imported && Boolean.TRUE.equals(this.getModel().getValue(FIELD_ISMUSTINPUT, rowView.getRow()))) {
                // the grid's caption of a field mandatory in the metadata ends with "*"
                String name = String.valueOf(this.getModel().getValue(FIELD_ENTITYNAME, rowView.getRow()));
                mustInputNotImported.add(name.endsWith("*") ? name.substring(0, name.length() - 1) : name);
            }
        }
        if (!anyImported) {
            return ResManager.loadKDString("请至少选择一个要导入的字段。", "ImportEntryTemplateVerifySavePlugin_2", BOS_IMPORT);
        }
        if (!mustInputNotImported.isEmpty()) {
            return String.format(ResManager.loadKDString("字段“%s”设为必录，请同时勾选导入。", "ImportEntryTemplateVerifySavePlugin_3", BOS_IMPORT),
                    String.join("”、“", mustInputNotImported));
        }
        return null;
    }
}
