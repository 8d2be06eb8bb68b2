/*
 * Handles opening and copying a saved import-entry template. The tree is rebuilt from the entity
 * metadata, and the stored row data from loadDataEntiy is merged into the cached row info. Stored
 * per-row info is then restored, and isimport is cleared up the tree wherever a row is not
 * imported. After each rebuild the model is marked unchanged, and changing the combo rebuilds the
 * tree again.
 */
package kd.bos.form.plugin.importentry;

import java.util.EventObject;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.plugin.importentry.model.ImportTreeRowInfo;
import kd.bos.form.plugin.importentry.model.ImportTreeRowView;

public class ImportEntryTemplateLoadPlugin extends ImportEntryTemplateVerifySavePlugin {

    /**
     * A blank stored business object id leaves the form as loaded. The saved combo value is passed
     * to initEntryMulCombo so the stored selection is kept, whereas creation passes null.
     */
    public void afterLoadData(EventObject e) {
        String entityId = (String) this.getModel().getValue(FIELD_BIZOBJ_ID);
        if (StringUtils.isBlank(entityId)) {
            return;
        }
        if (!Boolean.TRUE.equals(this.getView().getFormShowParameter().getCustomParam(PARAM_CUSTOMTEMPLATE))) {
            this.getView().setEnable(Boolean.valueOf(false), new String[] {FIELD_BIZOBJ});
            this.getModel().setValue(FIELD_BIZOBJ, entityId);
        }
        this.createSegregateEntryParam();
        this.getView().setEnable(Boolean.valueOf(true), new String[] {MULCOMBO});
        String value = (String) this.getModel().getValue(MULCOMBO);
        this.initEntryMulCombo(entityId, value);
        this.buildEntryTree(entityId, false);
        // Resets the dirty flag so the rows written during the rebuild do not make the loaded
        // template look modified.
        this.getModel().setDataChanged(false);
    }

    private void createSegregateEntryParam() {
        if (this.getView().getFormShowParameter().getCustomParam("segregatedEntry") != null) {
            boolean isSegregatedEntry = ((Boolean) this.getView().getFormShowParameter().getCustomParam("segregatedEntry")).booleanValue();
            this.getView().getFormShowParameter().setCustomParam("segregatedEntry", Boolean.valueOf(isSegregatedEntry));
        } else {
            this.getView().getFormShowParameter().setCustomParam("segregatedEntry", Boolean.valueOf(false));
        }
    }

    /**
     * A copy gets a fresh number derived from its entity id. buildEntryTree is called with isCopy
     * true, which skips restoring the stored pk-id info while still restoring the import info.
     */
    public void afterCopyData(EventObject e) {
        String entityId = (String) this.getModel().getValue(FIELD_BIZOBJ_ID);
        this.setDefaultNumber(entityId);
        String value = (String) this.getModel().getValue(MULCOMBO);
        this.createSegregateEntryParam();
        this.initEntryMulCombo(entityId, value);
        this.buildEntryTree(entityId, true);
        this.getModel().setDataChanged(false);
    }

    /**
     * A blank combo clears the tree and stops there. Otherwise the stored data is merged into the
     * cached row info, and the cache is refreshed before the view is built. The order of steps is:
     * create rows, restore pk ids unless copying, restore import info, then reset isimport flags.
     */
    private void buildEntryTree(String number, boolean isCopy) {
        this.getModel().beginInit();
        String value = (String) this.getModel().getValue(MULCOMBO);
        if (StringUtils.isBlank(value)) {
            this.functionWhenInitModel(v -> {
                this.getModel().deleteEntryData(TREEENTRYENTITY);
            });
            this.getModel().endInit();
            this.getView().updateView(TREEENTRYENTITY);
            return;
        }
        Optional<Map<String, Map<String, Object>>> storeDatas = this.loadDataEntiy();
        if (!storeDatas.isPresent()) {
            this.getModel().endInit();
            return;
        }
        this.functionWhenInitModel(v -> {
            this.getModel().deleteEntryData(TREEENTRYENTITY);
        });
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(number);
        ImportTreeRowInfo importTreeRowInfo = this.getCacheOfImportTreeRowInfo(dataEntityType, true);
        importTreeRowInfo.comparatorTreeRowInfo(storeDatas.get());
        this.refreshCacheOfImportEntryTreeInfo(importTreeRowInfo);
        ImportTreeRowView importTreeRowView = this.treeRowFactory.convertInfoToView(importTreeRowInfo);
        this.createEntryRow(dataEntityType, importTreeRowView);
        if (!isCopy) {
            this.restoreTreeRowPkIdInfosFromStore(importTreeRowView, storeDatas.get());
        }
        this.restoreTreeRowImportInfosFromStore(importTreeRowView, storeDatas.get());
        this.resetTreeRowImportInfos(importTreeRowView);
        this.getModel().endInit();
        this.getView().updateView(TREEENTRYENTITY);
        TreeEntryGrid grid = (TreeEntryGrid) this.getControl(TREEENTRYENTITY);
        grid.setCollapse(false);
    }

    /**
     * An isimport that is null counts as not imported. If any row is not imported, row 0 is also
     * set to false. For example, if row 5 under parent row 2 is unchecked, rows 2 and 0 both
     * become false. Each write sits in its own beginInit/endInit pair.
     */
    private void resetTreeRowImportInfos(ImportTreeRowView importTreeRowView) {
        Map<Integer, ImportTreeRowView.RowView> treeRowInfosAtRow = importTreeRowView.getTreeRowInfosAtRow();
        boolean hasClosed = false;
        for (ImportTreeRowView.RowView rowView : treeRowInfosAtRow.values()) {
            int currentRow = rowView.getRow();
            Object value = this.getModel().getValue(FIELD_ISIMPORT, currentRow);
            if (value != null && ((Boolean) value).booleanValue()) {
                continue;
            }
            // a row that is not imported also clears its parent row
            int parentRow = rowView.getParentRow();
            this.getModel().beginInit();
            this.getModel().setValue(FIELD_ISIMPORT, Boolean.valueOf(false), parentRow);
            this.getModel().endInit();
            hasClosed = true;
        }
        if (hasClosed) {
            this.getModel().beginInit();
            this.getModel().setValue(FIELD_ISIMPORT, Boolean.valueOf(false), 0);
            this.getModel().endInit();
        }
    }

    /**
     * super runs first, so the inherited handling applies to every property. Here only mulcombo
     * matters: it rebuilds the tree for the selected business object's number in non-copy mode,
     * and does nothing if no object is selected or its number is blank.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        this.getModel();
        String propertyName = e.getProperty().getName();
        e.getChangeSet()[0].getRowIndex();
        if (MULCOMBO.equalsIgnoreCase(propertyName)) {
            DynamicObject bizObj = (DynamicObject) this.getModel().getValue(FIELD_BIZOBJ);
            if (bizObj == null) {
                return;
            }
            String entityId = bizObj.getString(((BasedataEntityType) bizObj.getDataEntityType()).getNumberProperty());
            if (StringUtils.isBlank(entityId)) {
                return;
            }
            this.buildEntryTree(entityId, false);
            this.getModel().setDataChanged(false);
        }
    }
}
