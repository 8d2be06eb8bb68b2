/*
 * Drives the form for a new import-entry template: when the form is created, or when the bound
 * business object changes, it sets a default number, makes sure the segregatedEntry show parameter
 * is present, fills the entry multi-select combo and rebuilds the tree entry "treeentryentity"
 * from the cached row info of that entity's metadata. The tree is rebuilt between beginInit and
 * endInit, so the bulk row writes are treated as initialisation rather than as user edits. Rows
 * for mandatory fields then get linkage triggered, so their isimport and ismustinput flags start
 * switched on.
 */
package kd.bos.form.plugin.importentry;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.plugin.importentry.model.ImportTreeRowInfo;
import kd.bos.form.plugin.importentry.model.ImportTreeRowTypeEnum;
import kd.bos.form.plugin.importentry.model.ImportTreeRowView;
import kd.bos.isv.ISVService;

public class ImportEntryTemplateCreatePlugin extends AbstractImportEntryTemplatePlugin {

    /**
     * Nothing happens when the model is being filled by an import. Without a bindEntityId custom
     * param, the combo stays disabled and the tree is not built. Unless customTemplate is exactly
     * TRUE, the business object is locked to the bound entity. initEntryMulCombo must run before
     * buildEntryTree, because buildEntryTree reads the combo value and leaves the tree empty when
     * that value is blank.
     */
    public void afterCreateNewData(final EventObject e) {
        final IDataModel model = this.getModel();
        if (((IBillModel)model).isFromImport()) {
            return;
        }
        final String entityId = (String)this.getView().getFormShowParameter().getCustomParam(PARAM_BINDENTITYID);
        if (StringUtils.isBlank(entityId)) {
            this.getView().setEnable(Boolean.FALSE, new String[] { MULCOMBO });
            return;
        }
        this.setDefaultNumber(entityId);
        if (!Boolean.TRUE.equals(this.getView().getFormShowParameter().getCustomParam(PARAM_CUSTOMTEMPLATE))) {
            this.getView().setEnable(Boolean.FALSE, new String[] { FIELD_BIZOBJ });
            this.getModel().setValue(FIELD_BIZOBJ, entityId);
        }
        this.createSegregatedEntryShowParam();
        this.getView().setEnable(Boolean.TRUE, new String[] { MULCOMBO });
        this.initEntryMulCombo(entityId, null);
        this.buildEntryTree(entityId);
    }

    /**
     * Leaves segregatedEntry always set to a Boolean: an existing value is written back as it is,
     * and a missing one becomes false.
     */
    private void createSegregatedEntryShowParam() {
        if (this.getView().getFormShowParameter().getCustomParam("segregatedEntry") != null) {
            final boolean isSegregatedEntry = (Boolean)this.getView().getFormShowParameter().getCustomParam("segregatedEntry");
            this.getView().getFormShowParameter().setCustomParam("segregatedEntry", isSegregatedEntry);
        }
        else {
            this.getView().getFormShowParameter().setCustomParam("segregatedEntry", false);
        }
    }

    /**
     * For an entity id such as "sal_order" the number becomes "sal_order_IMPT_ENTRY", and
     * "sal_order_IMPT_ENTRY_S" when the current ISV id equals the fixed value checked below. A
     * blank id leaves the number untouched.
     */
    protected void setDefaultNumber(final String entityId) {
        if (StringUtils.isNotBlank(entityId)) {
            String billno = entityId + "_IMPT_ENTRY";
            final String currentIsv = ISVService.getISVInfo().getId();
            if ("kingdee".equals(currentIsv)) {
                billno += "_S";
            }
            this.getModel().setValue(FIELD_NUMBER, billno);
        }
    }

    /**
     * Only bizobject is handled here. Both early returns inside that branch skip
     * super.propertyChanged, so the parent only sees changes to other properties or a successful
     * rebuild.
     */
    public void propertyChanged(final PropertyChangedArgs e) {
        final String propertyName = e.getProperty().getName();
        if (FIELD_BIZOBJ.equalsIgnoreCase(propertyName)) {
            final DynamicObject bizObj = (DynamicObject)e.getChangeSet()[0].getNewValue();
            if (bizObj == null) {
                // Clearing the business object empties the tree rows and the combo, so no rows of
                // the previous entity are left behind.
                this.functionWhenInitModel(v -> this.getModel().deleteEntryData(TREEENTRYENTITY));
                this.getView().updateView(TREEENTRYENTITY);
                this.getModel().setValue(MULCOMBO, null);
                this.getView().updateView(MULCOMBO);
                return;
            }
            // The entity id is taken from the number property of the selected basedata object, not
            // from its primary key.
            final String entityId = bizObj.getString(((BasedataEntityType)bizObj.getDataEntityType()).getNumberProperty());
            if (StringUtils.isBlank(entityId)) {
                return;
            }
            this.setDefaultNumber(entityId);
            this.createSegregatedEntryShowParam();
            this.initEntryMulCombo(entityId, null);
            this.buildEntryTree(entityId);
            this.getView().setEnable(Boolean.TRUE, new String[] { MULCOMBO });
            this.getView().updateView(TREEENTRYENTITY);
        }
        super.propertyChanged(e);
    }

    /**
     * Deletes all tree rows first, so a rebuild never appends to old rows. A blank combo ends with
     * an empty, refreshed tree. Otherwise the row info comes from the cache for the main entity
     * type, and each use converts it to a fresh view, one for creating the rows and one for the
     * linkage. Finally the grid is expanded.
     */
    private void buildEntryTree(final String number) {
        this.getModel().beginInit();
        this.functionWhenInitModel(v -> this.getModel().deleteEntryData(TREEENTRYENTITY));
        final String value = (String)this.getModel().getValue(MULCOMBO);
        if (StringUtils.isBlank(value)) {
            this.getModel().endInit();
            this.getView().updateView(TREEENTRYENTITY);
            return;
        }
        final MainEntityType mainType = EntityMetadataCache.getDataEntityType(number);
        final ImportTreeRowInfo importTreeRowInfo = this.getCacheOfImportTreeRowInfo(mainType, true);
        this.createEntryRow(mainType, this.treeRowFactory.convertInfoToView(importTreeRowInfo));
        this.triggerLinkage(mainType, this.treeRowFactory.convertInfoToView(importTreeRowInfo));
        this.getModel().endInit();
        this.getView().updateView(TREEENTRYENTITY);
        final TreeEntryGrid grid = (TreeEntryGrid)this.getControl(TREEENTRYENTITY);
        grid.setCollapse(false);
    }

    /**
     * Only head, entry and subentry property rows are considered. Of those, only rows whose
     * property is a FieldProp, BasedataProp or MulBasedataProp marked must-input get linkage;
     * every other row is skipped.
     */
    private void triggerLinkage(final MainEntityType mainEntityType, final ImportTreeRowView importTreeRowView) {
        for (final Map.Entry<Integer, ImportTreeRowView.RowView> entry : importTreeRowView.getTreeRowInfosAtRow().entrySet()) {
            final ImportTreeRowView.RowView treeRowInfo = entry.getValue();
            final IDataEntityProperty property = treeRowInfo.getProperty(mainEntityType);
            if (treeRowInfo.getTreeRowTypeEnum() != ImportTreeRowTypeEnum.HEAD_PROPERTY && treeRowInfo.getTreeRowTypeEnum() != ImportTreeRowTypeEnum.ENTITY_PROPERTY && treeRowInfo.getTreeRowTypeEnum() != ImportTreeRowTypeEnum.SUBENTITY_PROPERTY) {
                continue;
            }
            if ((!(property instanceof FieldProp) || !((FieldProp)property).isMustInput()) && (!(property instanceof BasedataProp) || !((BasedataProp)property).isMustInput()) && (!(property instanceof MulBasedataProp) || !((MulBasedataProp)property).isMustInput())) {
                continue;
            }
            // isimport is pushed before ismustinput, both with the value true.
            this.triggerLinkageFromProperty(importTreeRowView, treeRowInfo, true, FIELD_ISIMPORT);
            this.triggerLinkageFromProperty(importTreeRowView, treeRowInfo, true, FIELD_ISMUSTINPUT);
        }
    }
}
