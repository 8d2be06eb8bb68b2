/*
 * Shows a chosen business object's fields as a tree in the grid "treeentryentity" and keeps that
 * tree's checkboxes and lookup-property columns consistent. Each row has checkboxes for whether
 * the field is imported and whether it is mandatory, and base-data rows also choose which
 * reference properties to import and export. A tree model is built by treeRowFactory from the
 * bound main entity and the entries picked in the multi-combo, pruned, cached as JSON in the page
 * cache, and converted to an ImportTreeRowView whose row numbers match the grid rows.
 * createEntryRow fills the grid from that view, and propertyChanged then pushes checkbox edits up
 * and down the tree and locks the columns again. Saved template rows are unpacked into maps keyed
 * by entity path so that ids and import settings can be copied back onto rebuilt rows. The pop-ups
 * for export properties and for plugins both return through closedCallBack.
 */
package kd.bos.form.plugin.importentry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterTogetherMoveEntryRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.importentry.model.ImportTreeRowFactory;
import kd.bos.form.plugin.importentry.model.ImportTreeRowInfo;
import kd.bos.form.plugin.importentry.model.ImportTreeRowTypeEnum;
import kd.bos.form.plugin.importentry.model.ImportTreeRowView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * { @link AbstractImportEntryTemplatePlugin }  分录统一导入公用插件
 * 基类：供继承表单进行扩展使用<br>
 * 主要进行插件的注册，字段的加锁(禁用或启用)，和缓存存取接口的定义
 *
 */
public class AbstractImportEntryTemplatePlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * Resource project name passed as the third argument of every ResManager.loadKDString call in
     * this class.
     */
    public static final String BOS_IMPORT = "bos-import";
    /**
     * Key of the tree entry grid; every row index used in this class is an index into this entry.
     */
    protected static final String TREEENTRYENTITY = "treeentryentity";
    protected static final String TOOLBAR = "advcontoolbarap";
    protected static final String TOOLBAR_TBMAIN = "tbmain";
    protected static final String FIELD_BIZOBJ = "bizobject";
    protected static final String FIELD_ISMUSTINPUT = "ismustinput";
    protected static final String FIELD_ISIMPORT = "isimport";
    protected static final String FIELD_IMPORTPROP = "importprop";
    protected static final String FIELD_BIZOBJ_ID = "bizobject_Id";
    protected static final String BTN_MOVEUP = "advconbaritemap";
    protected static final String BTN_MOVEDOWN = "advconbaritemap1";
    protected static final String FIELD_ENTITYNAME = "entityname";
    protected static final String FIELD_ENTITYNUMBER = "entitynumber";
    protected static final String FIELD_ISBASEDATA = "isbasedata";
    protected static final String ENTITY_TEMP_LATEDESCKEY = "entitydescription";
    protected static final String FIELD_SEQ = "seq";
    protected static final String FIELD_NUMBER = "number";
    protected static final String FIELD_ID = "id";
    protected static final String FIELD_PID = "pid";
    protected static final String PARAM_BINDENTITYID = "bindEntityId";
    protected static final String PARAM_CUSTOMTEMPLATE = "customTemplate";
    protected static final String FILEPATH = "filepath";
    protected static final String FILENAME = "filename";
    protected static final String BTN_OK = "btnok";
    protected static final String EXPORTALL = "exportall";
    protected static final String FLEXPANELAPRESULT = "flexpanelapresult";
    protected static final String BTN_DOWNLOAD = "btndownload";
    protected static final String IMPORTENTRYPLUGIN = "ImportEntryPlugin";
    protected static final String OPTION_SETNULL = "SetNULL";
    protected static final String OPTION_SPLITSUBENTRIES = "SplitSubEntries";
    protected static final String MULCOMBO = "mulcombo";
    protected static final String FIELD_ISNEW = "isnew";
    /**
     * Column showing the captions of the chosen export properties; clicking it opens the selection
     * pop-up, wired in registerListener and handled in click.
     */
    private static final String EXPORTPROPNAME = "exportpropname";
    /**
     * Caption of the export-property pop-up, loaded once per plugin instance.
     */
    private final String RES_SELECT_PROPS = ResManager.loadKDString("选择属性", "ImportTemplatePlugin_5",
        BOS_IMPORT);
    /**
     * Form id of the pop-up combo; the three keys below are the custom parameter names it
     * receives: the selection limit, the option list and the preselected values.
     */
    private static final String BOS_POPCOMBO = "bos_popcombo";
    private static final String BOS_POPCOMBO_MAXSELECT = "maxselect";
    private static final String BOS_POPCOMBO_ITEMS = "items";
    private static final String BOS_POPCOMBO_VALUES = "values";
    /**
     * Holds the chosen export property names joined with commas, while EXPORTPROPNAME holds the
     * captions for those names.
     */
    private static final String EXPORTPROP = "exportprop";
    private static final String FIELD_TEMPLATETYPE = "templatetype";
    /**
     * Action id that tells closedCallBack that the export-property pop-up closed, as opposed to
     * the plugin editor.
     */
    private static final String CALLBACK_SELECTREFPROPS = "selectrefprops";

    /**
     * Header text written onto the isimport column whenever stored or model data is unpacked.
     */
    protected final String RES_IF_IMPORT = ResManager.loadKDString("是否导入", "ImportTemplatePlugin_1",
        BOS_IMPORT);
    protected final String RES_BILLHEAD_NAME = ResManager.loadKDString("单据头", "ImportTemplatePlugin_3",
        BOS_IMPORT);
    protected final String RES_ID_NAME = ResManager.loadKDString("匹配id", "ImportEntryTemplatePlugin_4",
        BOS_IMPORT);

    /**
     * Page cache key for the JSON of the tree model; written by refreshCacheOfImportEntryTreeInfo
     * and read by getCacheOfImportTreeRowInfo.
     */
    private static final String PAGECACHE_KEY_IMPORTENTRYTREEINFO = "PAGECACHE_KEY_IMPORTENTRYTREEINFO";
    /**
     * Page cache key for the Base64-serialized map of stored row data built by getStoreDatas.
     */
    protected static final String PAGECACHE_KEY_IMPORTSTOREDATA = "PAGECACHE_KEY_IMPORTSTOREDATA";
    /**
     * Serves three roles: the field that holds the plugin JSON, the clickable control key, and the
     * callback action id of the plugin editor.
     */
    protected static final String PLUGIN = "plugin";
    /**
     * 对象导入树型列表的构造工厂
     */
    protected ImportTreeRowFactory treeRowFactory = new ImportTreeRowFactory();
    private static final Log log = LogFactory.getLog(AbstractImportEntryTemplatePlugin.class);

    /**
     * Registers both toolbars for item clicks, the isimport and plugin controls and the
     * export-name column for clicks, and routes the bizobject lookup to beforeF7Select.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(TOOLBAR);
        this.addItemClickListeners(TOOLBAR_TBMAIN);
        this.addClickListeners(FIELD_ISIMPORT, PLUGIN);
        this.addClickListeners(EXPORTPROPNAME);
        // The business-object lookup gets this plugin as its before-select listener so that
        // beforeF7Select can add its custom parameter.
        BasedataEdit bizObject = this.getView().getControl(FIELD_BIZOBJ);
        bizObject.addBeforeF7SelectListener(this);
    }

    /**
     * 字段修改时触发联动行为,注意，一次联动传递 只进行一次进行解析
     *
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        if (FIELD_ISMUSTINPUT.equalsIgnoreCase(propertyName)) {
            // Only the first entry of the change set is read, so the row index and new value come
            // from that entry alone even if several rows changed at once.
            int currentRow = e.getChangeSet()[0].getRowIndex();
            Boolean currentValue = (Boolean) e.getChangeSet()[0].getNewValue();
            // The linkage runs first; afterwards, with the model out of init mode, a row newly
            // made mandatory is also marked for import, because a mandatory field must be
            // imported.
            triggerLinkage(e, FIELD_ISMUSTINPUT);

            // The new value is unboxed here, so it must be a non-null Boolean.
            if (currentValue) {
                getModel().setValue(FIELD_ISIMPORT, true, currentRow);
            }
        }
        // A separate if rather than an else, so it is checked independently of the mandatory
        // branch above.
        if (FIELD_ISIMPORT.equalsIgnoreCase(propertyName)) {
            triggerLinkage(e, FIELD_ISIMPORT);
        }
    }

    /**
     * Cell enable states are set by row index, so after rows are moved together the lock is
     * applied again from each row's isbasedata flag.
     */
    @Override
    public void afterTogetherMoveEntryRow(AfterTogetherMoveEntryRowEventArgs e) {
        dragEntryRow();
    }

    /**
     * 分录拖动后，锁住非基础资料行的导入属性和导出属性
     */
    private void dragEntryRow() {
        IDataModel model = getModel();
        // Walks every grid row; rows whose isbasedata is false get importprop and exportpropname
        // disabled, and rows with it true are left as they were.
        DynamicObjectCollection dynColl = getModel().getEntryEntity(TREEENTRYENTITY);
        for (int i = 0; i < dynColl.getRowCount(); i++) {
            boolean isbasedata = (boolean) model.getValue(FIELD_ISBASEDATA, i);
            if (!isbasedata) {
                this.getView().setEnable(false, i, FIELD_IMPORTPROP, EXPORTPROPNAME);
            }
        }
    }

    /**
     * 所有的联动联动在这里进行解析
     *
     * @param e       字段改变的监听事件
     * @param changeKey 单选框列 的列名, {@link AbstractImportEntryTemplatePlugin#FIELD_ISIMPORT}
     *                  或 {@link AbstractImportEntryTemplatePlugin#FIELD_ISMUSTINPUT}
     */
    private void triggerLinkage(PropertyChangedArgs e, String changeKey) {
        // The whole cascade runs between beginInit and endInit, and the grid is refreshed once by
        // updateView at the end, so the many setValue calls below are made in init mode.
        this.getModel().beginInit();
        DynamicObject bizDataEntity = (DynamicObject) this.getModel().getValue(FIELD_BIZOBJ);
        // The primary key of the selected business object is used as the entity number for the
        // metadata lookup, so bizobject must already be set.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(bizDataEntity.getPkValue().toString());

        // Reads the tree from the page cache without forcing a rebuild; it is rebuilt only when
        // the cache entry is blank.
        ImportTreeRowInfo importEntryTreeInfo = getCacheOfImportTreeRowInfo(dataEntityType, false);
        // 当前行
        int currentRow = e.getChangeSet()[0].getRowIndex();
        // 修改结果
        Boolean currentValue = (Boolean) e.getChangeSet()[0].getNewValue();

        // The view maps grid row index to RowView, so the changed row is looked up directly by its
        // grid index; this relies on createEntryRow having built the grid in the same order as the
        // view.
        ImportTreeRowView importTreeRowView = treeRowFactory.convertInfoToView(importEntryTreeInfo);
        ImportTreeRowView.RowView rowView = importTreeRowView.getTreeRowInfosAtRow().get(currentRow);

        // Dispatches on the kind of row edited: the main entity row, an entity row (head, entry or
        // sub-entry), or a property row under one of them.
        if (rowView.getTreeRowTypeEnum() == ImportTreeRowTypeEnum.MAINENTITY) {
            triggerLinkageFromMainEntity(importTreeRowView, currentValue, changeKey);
        }
        if (rowView.getTreeRowTypeEnum() == ImportTreeRowTypeEnum.HEAD
                || rowView.getTreeRowTypeEnum() == ImportTreeRowTypeEnum.ENTITY
                || rowView.getTreeRowTypeEnum() == ImportTreeRowTypeEnum.SUBENTITY) {
            triggerLinkageFromEntity(importTreeRowView, rowView, currentValue, changeKey);
        }
        if (rowView.getTreeRowTypeEnum() == ImportTreeRowTypeEnum.HEAD_PROPERTY
                || rowView.getTreeRowTypeEnum() == ImportTreeRowTypeEnum.ENTITY_PROPERTY
                || rowView.getTreeRowTypeEnum() == ImportTreeRowTypeEnum.SUBENTITY_PROPERTY) {
            triggerLinkageFromProperty(importTreeRowView, rowView, currentValue, changeKey);
        }
        // 锁住非基础资料行的导入属性
        resetLock(importTreeRowView, dataEntityType);

        this.getModel().endInit();
        this.getView().updateView(TREEENTRYENTITY);
    }

    /**
     * 锁住非基础资料行(以及弹性域行)的导入属性和导出属性
     * @param importTreeRowView 树表视图视图
     * @param dataEntityType 实体
     */
    private void resetLock(ImportTreeRowView importTreeRowView, MainEntityType dataEntityType) {

        // Rows that are base data and not flex fields keep their current state; every other row,
        // including entity rows with no field, has importprop and exportpropname disabled.
        Collection<ImportTreeRowView.RowView> rowViews = importTreeRowView.getTreeRowInfosAtRow().values();
        for (ImportTreeRowView.RowView rowView : rowViews) {
            IDataEntityProperty property = rowView.getProperty(dataEntityType);
            if (rowView.isBaseDataProp() && !(property instanceof FlexProp)) {
                continue;
            }
            this.getView().setEnable(false, rowView.getRow(), FIELD_IMPORTPROP);
            this.getView().setEnable(false, rowView.getRow(), EXPORTPROPNAME);
        }
    }

    /**
     * 主实体决定了所有属性的是否导入
     * 单据头和分录的从列表则是分开控制
     *
     * @param importEntryTreeInfo 树型列表
     * @param currentValue          当前编辑的主实体行的编辑结果
     * @param changeKey             处理单选框列的列名字
     */
    private void triggerLinkageFromMainEntity(ImportTreeRowView importEntryTreeInfo, Boolean currentValue, String changeKey) {
        // Writes the new value into every row of the view, including row 0 itself; for example,
        // clearing isimport on the main row clears it on every row.
        Set<Integer> rows = importEntryTreeInfo.getTreeRowInfosAtRow().keySet();
        for (Integer row : rows) {
            getModel().setValue(changeKey, currentValue, row);
        }
    }

    /**
     * 层级改变就决定了下级所有属性的是否导入
     *
     * @param importEntryTreeInfo 树型列表
     * @param rowView               当前编辑的实体行对象
     * @param currentValue          当前编辑的实体行的编辑结果
     * @param changeKey             处理单选框列的列名字
     */
    private void triggerLinkageFromEntity(ImportTreeRowView importEntryTreeInfo, ImportTreeRowView.RowView rowView, Boolean currentValue, String changeKey) {
        // 实体可以决定层级的是否导入
        int parentRow = rowView.getParentRow();
        // A row may only be fully ticked while all its children are ticked, so clearing an entity
        // row also clears its parent; ticking it does not tick the parent at this point.
        int currRow = rowView.getRow();

        if (!currentValue) {
            getModel().setValue(changeKey, false, parentRow);
        }
        // Pushes the same value down to the children of this entity row.
        triggerFromEntity(importEntryTreeInfo, currentValue, currRow, changeKey);
        // 子表
        if (rowView.getTreeRowTypeEnum() == ImportTreeRowTypeEnum.SUBENTITY) {

            // For a sub-entry the parent row is its entry row: ticking re-ticks the entry only if
            // all of the entry's children are now ticked, and clearing clears the entry.
            int entryRow = rowView.getParentRow();
            if (currentValue) {
                triggerChangeWithSameLevelRows(importEntryTreeInfo, entryRow, changeKey);
            } else {
                getModel().setValue(changeKey, false, entryRow);
            }
        }

        // The main row is recomputed last, from the final state of the top-level rows.
        setMainEntityButton(importEntryTreeInfo, changeKey);
    }

    /**
     * 根据实体修改值来决定
     * 包括 Head - 单据头
     * ENTITY - 单据头实体
     * SUBENTITY - 单据体实体
     *
     * @param importEntryTreeInfo 树型列表数据结构
     * @param currentValue          当前行被触发改变的 是否导入 值
     * @param currRow               当前行 由{@link ImportTreeRowView#getTreeRowInfosAtRow()} 解码
     * @param changeKey             处理单选框列的列名
     */

    private void triggerFromEntity(ImportTreeRowView importEntryTreeInfo, Boolean currentValue, int currRow, String changeKey) {
        // Direct children are found by scanning all rows for parentRow equal to currRow. The
        // method recurses only into SUBENTITY children, so sub-entry fields under an entry also
        // receive the value. For example, with entry row 5 having children 6 (a field) and 7 (a
        // sub-entry) whose child is 8, ticking row 5 sets rows 6 and 7, and the recursion then
        // sets row 8.
        List<ImportTreeRowView.RowView> childViews = importEntryTreeInfo.getTreeRowInfosAtRow().values()
                .stream().filter(val -> val.getParentRow() == currRow).collect(Collectors.toList());
        for (ImportTreeRowView.RowView view : childViews) {

            getModel().setValue(changeKey, currentValue, view.getRow());
            if (view.getTreeRowTypeEnum() == ImportTreeRowTypeEnum.SUBENTITY) {
                triggerFromEntity(importEntryTreeInfo, currentValue, view.getRow(), changeKey);
            }
        }
    }

    /**
     * 主实体下的一级行全部勾选时勾选主实体行，否则取消勾选
     */
    private void setMainEntityButton(ImportTreeRowView importEntryTreeInfo, String changeKey) {
        // Top-level rows are those whose parent is row 0, excluding row 0 itself. The main row is
        // ticked only when none of them holds false. With no top-level rows, nothing is found and
        // the main row is ticked.
        Optional<Object> anyNotChoose = importEntryTreeInfo.getTreeRowInfosAtRow().values()
                .stream()
                .filter(val -> val.getParentRow() == 0 && val.getRow() != 0)
                .map(ImportTreeRowView.RowView::getRow)
                .map((row) -> getModel().getValue(changeKey, row))
                .collect(Collectors.toList())
                .stream()
                .filter(value -> !(boolean) value)
                .findAny();

        if (!anyNotChoose.isPresent()) {
            getModel().setValue(changeKey, true, 0);
        } else {
            getModel().setValue(changeKey, false, 0);
        }
    }

    /**
     * 根据单据体属性决定值
     * 包括 单据头属性
     * 单据体实体属性
     * 单据体 子实体属性
     *
     * @param importEntryTreeInfo 树型列表
     * @param treeRowInfo           当前编辑的 单据头/单据体/单据体子实体/单据头属性/单据体属性/单据体子实体属性 的属性字段
     * @param currentValue          当前编辑的属性字段 的编辑结果
     * @param changeKey             处理单选框列的列名
     */
    protected void triggerLinkageFromProperty(ImportTreeRowView importEntryTreeInfo, ImportTreeRowView.RowView treeRowInfo, Boolean currentValue, String changeKey) {
        // refRow is a row this property depends on, with 0 meaning none; ref4Rows are the rows
        // that depend on this one. For example, if row 11 has refRow 10, ticking row 11 also ticks
        // row 10, and if row 10 lists 11 in ref4Rows, clearing row 10 also clears row 11.
        int refRow = treeRowInfo.getRefRow();
        List<Integer> ref4Rows = treeRowInfo.getRef4Rows();
        // 被弱相关 row 处理
        if (0 != refRow && currentValue) {
            // 基础资料属性只能是弱关联
            getModel().setValue(changeKey, true, treeRowInfo.getRefRow());
        }

        if (!currentValue && ref4Rows != null && ref4Rows.size() > 0) {
            for (Integer ref4Row : ref4Rows) {
                // 基础资料属性的子属性
                this.getModel().setValue(changeKey, false, ref4Row);
            }
        }

        // 单据体关联单据头 处理
        this.getModel().setValue(changeKey, false, treeRowInfo.getParentRow());
        // Clearing a property clears its parent entity row and the main row, since neither is
        // fully ticked any more.
        if (!currentValue) {
            this.getModel().setValue(changeKey, false, treeRowInfo.getParentRow());
            getModel().setValue(changeKey, false, 0);
        }

        //判断同级行是否已经全编辑
        int parentRow = treeRowInfo.getParentRow();
        // The parent is then recomputed from its children, so it is ticked again when all its
        // children are ticked.
        triggerChangeWithSameLevelRows(importEntryTreeInfo, parentRow, changeKey);

        // A sub-entry field also affects its grandparent entry row, which is found as the parent
        // of this row's parent: ticking re-checks the entry against its children, and clearing
        // clears the entry.
        if (treeRowInfo.getTreeRowTypeEnum() == ImportTreeRowTypeEnum.SUBENTITY_PROPERTY) {
            // The parent row must exist in the view; this lookup assumes a sub-entry field always
            // sits under a sub-entry row.
            int entryRow = importEntryTreeInfo.getTreeRowInfosAtRow().get(treeRowInfo.getParentRow()).getParentRow();
            if (currentValue) {
                triggerChangeWithSameLevelRows(importEntryTreeInfo, entryRow, changeKey);
            } else {
                getModel().setValue(changeKey, false, entryRow);
            }
        }

        // As with entity rows, the main row is recomputed last.
        setMainEntityButton(importEntryTreeInfo, changeKey);
    }

    /**
     * 判断同级行是否已经全编辑, 如果都编辑了则把分录行也编辑了
     *
     * @param importEntryTreeInfo 树型列表数据结构
     * @param entryRow              子实体行
     * @param changeKey             处理单选框列的列名
     */
    private void triggerChangeWithSameLevelRows(ImportTreeRowView importEntryTreeInfo, int entryRow, String changeKey) {

        // Collects the direct children of entryRow from the view.
        List<Integer> childRows = importEntryTreeInfo.getTreeRowInfosAtRow().values()
                .stream().filter(val -> val.getParentRow() == entryRow)
                .map(ImportTreeRowView.RowView::getRow).collect(Collectors.toList());

        // A null cell counts as not ticked, the same as false.
        Optional<Integer> disableSubEntry = childRows.stream()
                .filter(row -> {
                    Object value = getModel().getValue(changeKey, row);
                    return value == null || !(boolean) value;
                }).findAny();

        // This method only ever ticks entryRow and never clears it; callers clear parents
        // themselves. A row with no children is found to have none unticked, so it gets ticked.
        if (!disableSubEntry.isPresent()) {
            getModel().setValue(changeKey, true, entryRow);
        }
    }

    /**
     * 在ModelInit的包裹的Consumer
     *
     * @param consumer 在beginInit和endInit之间执行的操作
     */
    protected void functionWhenInitModel(Consumer<Void> consumer) {
        // The consumer receives null as its only argument; the caller's action runs in init mode
        // and endInit follows it.
        this.getModel().beginInit();
        consumer.accept(null);
        this.getModel().endInit();
    }

    /**
     * <pre>
     *     从PageCache获取分录树型列表对象ImportEntryTreeInfo
     *     如果pageCache不存在则创建必要的pageCache
     * </pre>
     *
     * @param mainEntityType 主实体
     * @param refresh        是否刷新缓存
     *
     */
    protected ImportTreeRowInfo getCacheOfImportTreeRowInfo(MainEntityType mainEntityType, Boolean refresh) {

        // A blank cache entry or refresh true rebuilds the tree from metadata and the entries
        // currently selected in the multi-combo, then stores it; otherwise the stored JSON is
        // returned, so a change to the combo is reflected only after a call with refresh true.
        String json = this.getPageCache().get(PAGECACHE_KEY_IMPORTENTRYTREEINFO);
        if (StringUtils.isBlank(json) || refresh) {
            ImportTreeRowInfo importTreeRowInfo = createImportEntryTreeInfo(mainEntityType, getNeedShowEntity());
            // 刷新缓存
            refreshCacheOfImportEntryTreeInfo(importTreeRowInfo);
            return importTreeRowInfo;
        } else {
            return SerializationUtils.fromJsonString(json, ImportTreeRowInfo.class);
        }
    }

    /**
     * 将树型列表对象写入页面缓存
     *
     * @param importTreeRowInfo 分录导入树型列表对象
     */
    protected void refreshCacheOfImportEntryTreeInfo(ImportTreeRowInfo importTreeRowInfo) {
        // Overwrites the single cache entry, so the next cached read returns this tree.
        this.getPageCache().put(PAGECACHE_KEY_IMPORTENTRYTREEINFO, SerializationUtils.toJsonString(importTreeRowInfo));
    }

    /**
     * 创建树型列表对象
     *
     * @param mainType         主实体
     * @param needShowEntity 需要展示的实体
     * @return 分录导入树型列表对象
     */
    private ImportTreeRowInfo createImportEntryTreeInfo(MainEntityType mainType, List<String> needShowEntity) {
        // Every tree built here goes through pruneAboutHead before it is returned and cached.
        ImportTreeRowInfo importTreeRowInfo = treeRowFactory.newInstance(mainType, needShowEntity);
        importTreeRowInfo.pruneAboutHead();
        return importTreeRowInfo;
    }

    /**
     * 清除导入信息
     */
    protected void clearImportInfo(int row) {
        // Resets the row's import property to null and its import flag to false before the row is
        // filled again.
        getModel().setValue(FIELD_IMPORTPROP, null, row);
        getModel().setValue(FIELD_ISIMPORT, false, row);
    }

    /**
     * 填充树型列表实体字段值
     *
     * @param currentEntityType 实体
     * @param row 行
     */
    protected void fillTreeRowInfoAboutEntity(EntityType currentEntityType, int row) {
        // Entity rows show their number and name, and the three editable property columns on them
        // are disabled.
        String entityNumber = getEntityNodeNumberInMainEntity(currentEntityType);
        String entityName = getEntityNodeNameInMainEntity(currentEntityType);

        getModel().setValue(FIELD_ENTITYNAME, entityName, row);
        getModel().setValue(FIELD_ENTITYNUMBER, entityNumber, row);
        this.getView().setEnable(false, row, FIELD_IMPORTPROP);
        this.getView().setEnable(false, row, ENTITY_TEMP_LATEDESCKEY);
        this.getView().setEnable(false, row, EXPORTPROPNAME);
    }

    /**
     * 根据实体类对象获取实体编码，其中主实体将会使用billhead
     *
     * @param currentEntityType 实体的类对象
     * @return 实体编码
     */
    protected String getEntityNodeNumberInMainEntity(EntityType currentEntityType) {
        // Returns the entity's own name, except that the main entity is always shown as
        // "billhead"; for example, an entry named entryentity keeps "entryentity".
        String entityNumber = currentEntityType.getName();
        if (currentEntityType instanceof MainEntityType) {
            entityNumber = "billhead";
        }
        return entityNumber;
    }

    /**
     * 根据实体类对象获取实体命名，其中主实体将会使用默认单据头这三个字
     *
     * @param currentEntityType 实体的类对象
     * @return 实体命名
     */
    protected String getEntityNodeNameInMainEntity(EntityType currentEntityType) {
        // A missing display name gives an empty string; the main entity always uses the localized
        // head caption instead.
        String entityName = currentEntityType.getDisplayName() != null ? currentEntityType.getDisplayName().toString() : "";
        if (currentEntityType instanceof MainEntityType) {
            entityName = RES_BILLHEAD_NAME;
        }
        return entityName;
    }

    /**
     * 填充树型列表实体属性字段值
     * @param property 实体属性
     * @param row 实体属性行
     */
    protected void fillTreeRowInfoAboutEntityProp(DynamicProperty property, int row) {
        // The caption falls back to the property name when no display name exists.
        String propertyName = property.getDisplayName() == null ? property.getName() : property.getDisplayName().toString();
        String propertyNumber = property.getName();
        // A primary key that is its parent's own key gets the match-id caption; inside an entry
        // its number becomes "<entry>.$matchid$", for example "entryentity.$matchid$", while on
        // the head the key keeps its plain name.
        if (property instanceof PKFieldProp && property == property.getParent().getPrimaryKey()) {
            propertyName = RES_ID_NAME;
            if (property.getParent() instanceof EntryType) {
                propertyNumber = property.getParent().getName() + ".$matchid$";
            }
        } else if (property.getName().equals(FIELD_PID) && property.getParent() instanceof TreeEntryType) {
            propertyName = ResManager.loadKDString("上级内码", "ImportTemplatePlugin_13", BOS_IMPORT);
            propertyNumber = property.getParent().getName() + "." + property.getName();
        }
        // Mandatory plain, base-data or multi-base-data fields get "*" appended to their caption,
        // so "Name" shows as "Name*".
        if ((property instanceof FieldProp && ((FieldProp) property).isMustInput())
                || (property instanceof BasedataProp && ((BasedataProp) property).isMustInput())
                || (property instanceof MulBasedataProp && ((MulBasedataProp) property).isMustInput())) {
            propertyName = propertyName + "*";
        }
        // The number written here is what getStoreDatas later uses to build store keys and what
        // getFieldNumber uses to find a field's cached reference properties.
        getModel().setValue(FIELD_ENTITYNAME, propertyName, row);
        getModel().setValue(FIELD_ENTITYNUMBER, propertyNumber, row);

    }

    /**
     * 填充树型列表实体属性导入字段值
     *
     * @param property 实体属性
     * @param row 实体属性的行
     */
    protected void fillTreeImportPropAboutEntityProp(IDataEntityProperty property, int row) {
        // Flex fields implement IBasedataField but are treated as plain fields here.
        boolean isbasedata = (property instanceof IBasedataField) && !(property instanceof FlexProp);
        if (isbasedata) {
            // 默认编码导入
            getModel().setValue(FIELD_IMPORTPROP, FIELD_NUMBER, row);
            getModel().setValue(FIELD_ISBASEDATA, true, row);
        } else {
            this.getView().setEnable(false, row, FIELD_IMPORTPROP);
        }
    }
    /**
     * 填充树型列表实体属性导出字段值
     *
     * @param property 实体属性
     * @param row 实体属性的行
     */
    protected void fillTreeExportPropAboutEntityProp(IDataEntityProperty property, int row) {
        boolean isbasedata = (property instanceof IBasedataField) && !(property instanceof FlexProp);
        if (isbasedata) {
            // 默认导出名称属性
            List<ComboItem> defaultItem = cacheRefProps(property);
            List<String> defaultItemValue = new ArrayList<>(defaultItem.size());
            List<String> defaultItemCaption = new ArrayList<>(defaultItem.size());
            for (ComboItem item : defaultItem) {
                defaultItemValue.add(item.getValue());
                defaultItemCaption.add(item.getCaption().toString());
            }
            if (defaultItem != null) {

                // Values and captions are joined in the same order; for example, a default list
                // with the name property gives "name" in exportprop and its caption in
                // exportpropname.
                getModel().setValue(EXPORTPROP, String.join(",", defaultItemValue), row);
                getModel().setValue(EXPORTPROPNAME,String.join(",", defaultItemCaption), row);
            }
            getModel().setValue(FIELD_ISBASEDATA, isbasedata, row);
        } else {
            // Non-base-data fields cannot choose export properties, so the column is disabled on
            // that row.
            this.getView().setEnable(false, row, EXPORTPROPNAME);
        }

    }
    /**
     * 缓存字段可选的引用属性，并返回默认展示的属性
     *
     * @param fldProperty 字段
     * @return 默认展示的属性
     */
    private List<ComboItem> cacheRefProps(IDataEntityProperty fldProperty) {
        String templateType = (String) this.getModel().getValue(FIELD_TEMPLATETYPE);
        List<ComboItem> dispComboList = new ArrayList<>();
        ComboItem dispCombo = null;
        List<ComboItem> refItems = new ArrayList<>();
        // Item-class and flex fields get a fixed choice of name or number, with name as the
        // default.
        if (fldProperty instanceof ItemClassProp || fldProperty instanceof FlexProp) {
            refItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("名称", "ImportTemplatePlugin_14", BOS_IMPORT)), "name"));
            refItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("编码", "ImportTemplatePlugin_15", BOS_IMPORT)), "number"));
            dispComboList.add(new ComboItem(new LocaleString(ResManager.loadKDString("名称", "ImportTemplatePlugin_14", BOS_IMPORT)), "name"));
        } else {
            // Other base-data fields offer every exportable, non-attachment property of the
            // referenced type; the default is the property named by the type's getNameProperty.
            BasedataEntityType type = (BasedataEntityType) ((IBasedataField) fldProperty).getComplexType();
            for (IDataEntityProperty refProp : type.getProperties()) {
                if (refProp instanceof AttachmentProp) {
                    continue;
                }
                if (refProp instanceof IFieldHandle && ((IFieldHandle) refProp).isExportable()) {
                    LocaleString disp = refProp.getDisplayName();
                    // A blank display name falls back to the property name as caption, while the
                    // item value is always the property name.
                    ComboItem temp = new ComboItem(StringUtils.isNotBlank(disp) ? disp : new LocaleString(refProp.getName()), refProp.getName());
                    String nameProperty = type.getNameProperty();
                    type.getNumberProperty();
                    if (refProp.getName().equals(nameProperty)) {
                        dispCombo = temp;
                        dispComboList.add(dispCombo);
                    }
                    refItems.add(temp);
                    // 物料类型的特殊操作
                    if ((fldProperty instanceof MaterielProp) && (type.getMasteridType() == 2 && StringUtils.equals(type.getMasteridPropName(), refProp.getName()))) {
                        refItems.addAll(handleMaterielProp(refProp));
                    }
                }
            }
        }

        // Cached under "refprops_" plus the field name only, so two fields with the same name in
        // different entities share one entry and the later write wins.
        this.getPageCache().put("refprops_" + fldProperty.getName(), SerializationUtils.toJsonString(refItems));
        return dispComboList;
    }
    /**
     * 物料特殊处理：追加物料基础资料的引用属性
     *
     * @param materielProp materiel
     */
    private List<ComboItem> handleMaterielProp(IDataEntityProperty materielProp) {
        // 获取物料基础资料对象
        BasedataEntityType type = (BasedataEntityType) ((IBasedataField) materielProp).getComplexType();
        // 获取物料基础资料的属性名和属性的显示名
        List<ComboItem> materielItems = new ArrayList<>();
        // Item values are dotted paths "<field>.<property>"; for example, a field named material
        // with a property number gives "material.number".
        String materielName = materielProp.getName();
        LocaleString displayName = materielProp.getDisplayName();
        // 获取物料基础资料的引用属性
        for (IDataEntityProperty refProp : type.getProperties()) {
            if (refProp instanceof AttachmentProp) {
                continue;
            }
            if (refProp instanceof IFieldHandle && ((IFieldHandle) refProp).isExportable()) {
                LocaleString name = refProp.getDisplayName();
                String appendName = materielName + "." + refProp.getName();
                // When both display names are present the caption is built from them, joined with
                // a dot; otherwise the caption is the value path itself.
                if (StringUtils.isNotBlank(displayName) && StringUtils.isNotBlank(name)) {
                    appendName = displayName + "." + name.toString();
                }
                ComboItem temp = new ComboItem(new LocaleString(appendName), materielName + "." + refProp.getName());
                materielItems.add(temp);
            }
        }
        return materielItems;
    }

    /**
     * 填充树型列表实体属性字段值以及是否导入、是否必填
     *
     * @param property 实体属性
     * @param propRow 实体属性行
     */
    protected void fillTreeIsImportAndIsMustInputAboutEntityProp(IDataEntityProperty property, int propRow) {
        // Mandatory fields start with both the import and mandatory boxes ticked; the other fields
        // keep the false import flag set by clearImportInfo.
        if ((property instanceof FieldProp && ((FieldProp) property).isMustInput())
                || (property instanceof BasedataProp && ((BasedataProp) property).isMustInput())
                || (property instanceof MulBasedataProp && ((MulBasedataProp) property).isMustInput())) {
            getModel().setValue(FIELD_ISIMPORT, true, propRow);
            getModel().setValue(FIELD_ISMUSTINPUT, true, propRow);
        }
    }

    /**
     * 根据树型视图创建分录行，同时填充行上的值
     *
     * @param mainEntityType    主实体对象
     * @param importTreeRowInfo 树型列表对象
     */
    protected void createEntryRow(MainEntityType mainEntityType, ImportTreeRowView importTreeRowInfo) {
        // Rows are created in the view's iteration order, and each row's number comes from the
        // view, so the grid rows end up indexed as the view expects.
        for (Map.Entry<Integer, ImportTreeRowView.RowView> entry : importTreeRowInfo.getTreeRowInfosAtRow().entrySet()) {
            ImportTreeRowView.RowView treeRowInfo = entry.getValue();

            if (treeRowInfo.getTreeRowTypeEnum() == ImportTreeRowTypeEnum.MAINENTITY) {
                // 绑定第0行
                functionWhenInitModel(v -> {
                    // The main row is appended with createNewEntryRow, so the grid must be empty
                    // at this point for it to land on row 0, the row the linkage treats as the
                    // main row.
                    int newEntryRow = getModel().createNewEntryRow(TREEENTRYENTITY);
                    log.debug(String.format("生成%s行, 主实体", newEntryRow));
                });

                // The main row shows the main entity's own display name and name, not the
                // "billhead" label used for head entity rows.
                getModel().setValue(FIELD_ENTITYNAME, mainEntityType.getDisplayName().toString(), treeRowInfo.getRow());
                getModel().setValue(FIELD_ENTITYNUMBER, mainEntityType.getName(), treeRowInfo.getRow());
                this.getView().setEnable(false, treeRowInfo.getRow(), FIELD_IMPORTPROP);
                this.getView().setEnable(false, treeRowInfo.getRow(), ENTITY_TEMP_LATEDESCKEY);
                this.getView().setEnable(false, treeRowInfo.getRow(), EXPORTPROPNAME);
            } else if (treeRowInfo.getTreeRowTypeEnum() == ImportTreeRowTypeEnum.HEAD
                    || treeRowInfo.getTreeRowTypeEnum() == ImportTreeRowTypeEnum.ENTITY
                    || treeRowInfo.getTreeRowTypeEnum() == ImportTreeRowTypeEnum.SUBENTITY) {
                // 创建实体行
                functionWhenInitModel(v -> {
                    // Entity rows are inserted as children of their parent row; row creation runs
                    // inside functionWhenInitModel, while the values are filled after endInit.
                    int newEntryRow = getModel().insertEntryRow(TREEENTRYENTITY, treeRowInfo.getParentRow());
                    log.info(String.format("生成%s行, 实体类型%s, 实体编码%s, 上级行%s",
                            newEntryRow,
                            treeRowInfo.getTreeRowTypeEnum().getDesc(),
                            treeRowInfo.getEntityNumber(),
                            treeRowInfo.getParentRow()));
                });
                fillTreeRowInfoAboutEntity(treeRowInfo.getEntityType(mainEntityType), treeRowInfo.getRow());

            } else if (treeRowInfo.getTreeRowTypeEnum() == ImportTreeRowTypeEnum.HEAD_PROPERTY
                    || treeRowInfo.getTreeRowTypeEnum() == ImportTreeRowTypeEnum.ENTITY_PROPERTY
                    || treeRowInfo.getTreeRowTypeEnum() == ImportTreeRowTypeEnum.SUBENTITY_PROPERTY) {
                // 创建属性行，同时填充属性网格
                functionWhenInitModel(v -> {
                    int newEntryRow = getModel().insertEntryRow(TREEENTRYENTITY, treeRowInfo.getParentRow());
                    log.debug(String.format("生成%s行, 实体类型%s, 属性编码%s, 上级行%s",
                            newEntryRow,
                            treeRowInfo.getTreeRowTypeEnum().getDesc(),
                            treeRowInfo.getPropertyNumber(),
                            treeRowInfo.getParentRow()));
                });
                // The row is cleared first, then caption and number, import default, export
                // default and finally the mandatory flags are filled in; the last step can turn
                // isimport back on.
                clearImportInfo(treeRowInfo.getRow());
                IDataEntityProperty property = treeRowInfo.getProperty(mainEntityType);
                // The property returned for a field row is cast to DynamicProperty, which
                // fillTreeRowInfoAboutEntityProp requires.
                fillTreeRowInfoAboutEntityProp((DynamicProperty) property, treeRowInfo.getRow());
                fillTreeImportPropAboutEntityProp(property, treeRowInfo.getRow());
                fillTreeExportPropAboutEntityProp(property, treeRowInfo.getRow());

                fillTreeIsImportAndIsMustInputAboutEntityProp(property, treeRowInfo.getRow());
            }
        }
    }

    /**
     * 获取页面缓存中的分录存储数据，缓存不存在时从模板数据进行拆包，
     * 并将拆包后的分录数据放入页面缓存
     */
    protected Optional<Map<String, Map<String, Object>>> loadDataEntiy() {
        // A cached map is returned as soon as one exists; otherwise it is built from the saved
        // template and cached.
        String mapJson = this.getPageCache().get(PAGECACHE_KEY_IMPORTSTOREDATA);
        if (StringUtils.isNotBlank(mapJson)) {
            Map<String, Map<String, Object>> storeDatas = (Map<String, Map<String, Object>>) SerializationUtils.deSerializeFromBase64(mapJson);
            return Optional.of(storeDatas);
        }
        // The isimport column header is set to the localized import caption on every path that
        // continues past the cache check.
        EntryGrid grid = this.getControl(TREEENTRYENTITY);
        grid.setColumnProperty(FIELD_ISIMPORT, "header", new LocaleString(RES_IF_IMPORT));

        // Without a selected business object there is nothing to unpack, and an empty Optional is
        // returned.
        String bizEntityId = (String) this.getModel().getValue(FIELD_BIZOBJ_ID);
        if (StringUtils.isNotBlank(bizEntityId)) {
            // Loads the saved template record with this form's id; when no record exists an empty
            // collection is used, so an empty map is cached.
            DynamicObject dynamicObject = BusinessDataServiceHelper
                    .loadSingleFromCache("bos_importentry_template",
                            new QFilter("id", "=", this.getModel().getValue("id")).toArray());

            boolean isNullDyn = dynamicObject == null;
            DynamicObjectCollection dynColl = isNullDyn
                    ? new DynamicObjectCollection()
                    : dynamicObject.getDynamicObjectCollection(TREEENTRYENTITY);

            Optional<Map<String, Map<String, Object>>> storeDatas = getStoreDatas(dynColl);
            // Stored Base64-serialized under its own key, separate from the tree JSON.
            this.getPageCache().put(PAGECACHE_KEY_IMPORTSTOREDATA, SerializationUtils.serializeToBase64(storeDatas.get()));
            return storeDatas;
        }
        return Optional.empty();
    }

    /**
     * 从当前模型的分录数据进行拆包，获取拆包分录数据
     */
    protected Optional<Map<String, Map<String, Object>>> loadDataEntiyFromModel() {
        // Unlike loadDataEntiy, this reads the rows currently in the grid rather than the saved
        // record, and it does not touch the page cache.
        EntryGrid grid = this.getControl(TREEENTRYENTITY);
        grid.setColumnProperty(FIELD_ISIMPORT, "header", new LocaleString(RES_IF_IMPORT));

        String bizEntityId = (String) this.getModel().getValue(FIELD_BIZOBJ_ID);
        if (StringUtils.isNotBlank(bizEntityId)) {
            DynamicObjectCollection dynColl = this.getModel().getEntryEntity(TREEENTRYENTITY);
            return getStoreDatas(dynColl);
        }
        return Optional.empty();
    }

    /**
     * 获取 Map<String, Map<String, Object>> storeDatas 分录存储数据
     *
     * @param dynColl 分录数据
     * @return 拆包的分录数据，信息使用内存达成双向绑定
     */
    private Optional<Map<String, Map<String, Object>>> getStoreDatas(DynamicObjectCollection dynColl) {
        // LinkedHashMap keeps row order. Each key is built from the most recent row with pid 0, so
        // the rows must come in tree order.
        Map<String, Map<String, Object>> storeDatas = new LinkedHashMap<>();
        String root = "";
        for (DynamicObject dyn : dynColl) {
            // A row with pid 0 is a root: its entity number becomes the key and the prefix for the
            // rows after it. For example, root "demo_bill" followed by a row "entryentity" gives
            // "demo_bill.entryentity".
            long pid = dyn.getLong(FIELD_PID);

            Map<String, Object> data = new HashMap<>();
            data.put(FIELD_ID, dyn.getPkValue());
            data.put(FIELD_PID, pid);
            data.put(FIELD_ISMUSTINPUT, dyn.getBoolean(FIELD_ISMUSTINPUT));
            data.put(FIELD_ISIMPORT, dyn.getBoolean(FIELD_ISIMPORT));
            data.put(FIELD_IMPORTPROP, dyn.getString(FIELD_IMPORTPROP));
            data.put(FIELD_ISBASEDATA, dyn.getBoolean(FIELD_ISBASEDATA));
            data.put(FIELD_SEQ, dyn.getInt(FIELD_SEQ));
            data.put(ENTITY_TEMP_LATEDESCKEY, dyn.getLocaleString(ENTITY_TEMP_LATEDESCKEY));
            data.put(EXPORTPROP, dyn.getString(EXPORTPROP));
            data.put(EXPORTPROPNAME, dyn.getString(EXPORTPROPNAME));

            // Rows with the same key map to one entry, with the later row winning; a row seen
            // before any root gets the prefix "", giving a key such as ".name".
            if (pid == 0) {
                root = dyn.getString(FIELD_ENTITYNUMBER);
                storeDatas.put(root, data);
            } else {
                storeDatas.put(root + "." + dyn.getString(FIELD_ENTITYNUMBER), data);
            }
        }
        return Optional.of(storeDatas);
    }

    /**
     * 获取需要在树表展示的实体
     *
     * @return 需要展示的实体集合
     */
    protected List<String> getNeedShowEntity() {
        // Returns an empty list when nothing is selected in the multi-combo.
        List<String> needShowEntity = new ArrayList<>();
        String value = (String) this.getModel().getValue(MULCOMBO);
        if (StringUtils.isBlank(value)) {
            return needShowEntity;
        }
        List<String> selectedEntries = Arrays.stream(value.split(",")).collect(Collectors.toList());
        DynamicObject bizObj = (DynamicObject) this.getModel().getValue(FIELD_BIZOBJ);
        // The form id is read from the business object's number property.
        String billFormId = bizObj.getString(((BasedataEntityType) bizObj.getDataEntityType()).getNumberProperty());
        MainEntityType mainType = null;
        try {
            // Works on a clone of the cached metadata; if cloning fails the error is logged and an
            // empty list is returned.
            mainType = (MainEntityType) EntityMetadataCache.getDataEntityType(billFormId).clone();
        } catch (CloneNotSupportedException e) {
            log.error(e);
        }
        if (mainType == null) {
            return needShowEntity;
        }
        // For each selected entity that is an EntryType but not a SubEntryType, the names of its
        // sub-entry properties are added before the entry itself. For example, selecting
        // entryentity with a sub-entry property subentryentity gives ["subentryentity",
        // "entryentity"].
        mainType.getAllEntities().entrySet().forEach(entry -> {
            if ((selectedEntries.contains(entry.getKey())
                    && entry.getValue() instanceof EntryType
                    && !(entry.getValue() instanceof SubEntryType))) {
                for (IDataEntityProperty property : entry.getValue().getProperties()) {
                    if (property instanceof SubEntryProp) {
                        needShowEntity.add(property.getName());
                    }
                }
                needShowEntity.add(entry.getKey());
            }
        });
        return needShowEntity;
    }

    /**
     * 初始化分录下拉控件
     *
     * @param entityId    单据id
     * @param mulComboValue 分录下拉控件原始值
     */
    protected void initEntryMulCombo(String entityId, String mulComboValue) {

        // 查到EntryType
        MulComboEdit mulCombo = this.getView().getControl(MULCOMBO);
        // Only entities whose class is exactly EntryType are offered; instances of any EntryType
        // subclass are excluded by the class equality test.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityId);
        List<EntityType> entryEntity = mainType.getAllEntities().values().stream()
                .filter(i -> i.getClass().equals(EntryType.class)).collect(Collectors.toList());

        // One option per entry, showing its display name and using its name as the value.
        List<ComboItem> keyfieldItems = new ArrayList<>(10);
        for (EntityType entityType : entryEntity) {
            keyfieldItems.add(new ComboItem(entityType.getDisplayName(), entityType.getName()));
            for (IDataEntityProperty property : entityType.getProperties()) {
                if (property instanceof SubEntryType) {
                    property.getName();
                }
            }
        }
        mulCombo.setComboItems(keyfieldItems);
        // Builds a comma list of all offered entry names, which split turns back into names.
        StringBuilder mulValueBuilder = new StringBuilder();
        for (EntityType entityType : entryEntity) {
            mulValueBuilder.append(entityType.getName()).append(",");
        }

        String mulValue = mulValueBuilder.toString();
        List<String> mulValues = new ArrayList<>();
        List<String> mulComboValues = new ArrayList<>();
        if (StringUtils.isNotBlank(mulValue)) {
            mulValues = Arrays.asList(mulValue.split(","));
        }
        if (StringUtils.isNotBlank(mulComboValue)) {
            mulComboValues = Arrays.asList(mulComboValue.split(","));
        }
        // The preset selection is the overlap between the offered entries and the passed value.
        // For example, offered "a,b" and saved "b,c" give "b". When nothing overlaps, or no value
        // is passed, every offered entry is selected.
        Collection<String> mulIntersection = org.apache.commons.collections4.CollectionUtils.intersection(mulValues, mulComboValues);
        String entryValues = String.join(",", mulIntersection);
        if (StringUtils.isBlank(entryValues)) {
            entryValues = mulValue;
        }
        // When the form is opened with segregatedEntry true, the entryKey parameter decides the
        // selection and the combo is locked.
        if ((boolean) this.getView().getFormShowParameter().getCustomParam("segregatedEntry")) {
            entryValues = (String) this.getView().getFormShowParameter().getCustomParam("entryKey");
            this.getView().setEnable(false, MULCOMBO);
        }
        // A blank selection is stored as null rather than as an empty string.
        this.getModel().setValue(MULCOMBO, StringUtils.isBlank(entryValues) ? null : entryValues);
        this.getView().updateView(MULCOMBO);
    }

    @Override
    public void click(EventObject evt) {
        // Dispatches on the key of the clicked control: the plugin control opens the plugin editor
        // and the export-name column opens the property picker.
        Control control = (Control) evt.getSource();
        String key = control.getKey();

        if (key.equals(PLUGIN)) {
            this.showPlugin();
        } else if (EXPORTPROPNAME.equals(key)) {
            this.showSelectExportPropForm();
        }
    }

    private void showSelectExportPropForm() {
        // Opens the combo pop-up as a modal form allowing up to 20 selections.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCaption(RES_SELECT_PROPS);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId(BOS_POPCOMBO);
        showParameter.setCustomParam(BOS_POPCOMBO_MAXSELECT, 20);

        // 找到当前行的数据
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(TREEENTRYENTITY);
        String propName = getFieldNumber(entryCurrentRowIndex);
        List<ComboItem> comboItems = getRefProps(propName);
        if (comboItems == null) {
            return;
        }
        showParameter.setCustomParam(BOS_POPCOMBO_ITEMS, comboItems);

        // 外面已经选中的属性值
        String valStr = (String) this.getModel().getValue(EXPORTPROP);
        if (StringUtils.isNotBlank(valStr)) {
            showParameter.setCustomParam(BOS_POPCOMBO_VALUES, Arrays.asList(valStr.split(",")));
        }

        // 模板类型
        String templatetype = (String) this.getModel().getValue(FIELD_TEMPLATETYPE);
        showParameter.setCustomParam(FIELD_TEMPLATETYPE, templatetype);
        // The result comes back to closedCallBack under CALLBACK_SELECTREFPROPS.
        showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_SELECTREFPROPS));

        this.getView().showForm(showParameter);
    }

    private String getFieldNumber(int rowIndex) {
        // String.valueOf turns a null cell into "null", so such a row looks up the key
        // "refprops_null".
        return String.valueOf(this.getModel().getValue(FIELD_ENTITYNUMBER, rowIndex));
    }

    private List<ComboItem> getRefProps(String propName) {
        // Returns null when nothing was cached for this field; otherwise it deserializes the list
        // written by cacheRefProps.
        String refpropStr = this.getPageCache().get("refprops_" + propName);
        if (refpropStr == null) {
            return null;
        }
        return SerializationUtils.fromJsonStringToList(refpropStr, ComboItem.class);
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Marks the business-object lookup with isAdminCtrl set to true in its custom parameters.
        beforeF7SelectEvent.getFormShowParameter().getCustomParams().put("isAdminCtrl", true);
    }

    /**
     * 进入插件编辑入口方法
     */
    private void showPlugin() {
        // The plugin field holds a JSON list of maps; it is opened in the IDE plugin editor
        // together with the current form id, and the result returns under the action id PLUGIN.
        Object value = this.getModel().getValue(PLUGIN);
        String formId = this.getView().getFormShowParameter().getFormId();
        List<?> plugins = getPluginsArray(value);
        FormShowParameter formShowParameter = buildShowParams(formId, plugins, new CloseCallBack(this, PLUGIN));

        this.getView().showForm(formShowParameter);
    }

    private List<?> getPluginsArray(Object val) {
        List<?> plugins = new ArrayList<>();
        // A null or empty value gives an empty list rather than a parse.
        if (val != null && StringUtils.isNotEmpty(val.toString())) {
            plugins = SerializationUtils.fromJsonStringToList(val.toString(), Map.class);
        }
        return plugins;
    }

    private FormShowParameter buildShowParams(String formId, List<?> plugins, CloseCallBack callback) {
        FormShowParameter showParam = new FormShowParameter();
        // Opens the IDE plugin form as a modal, passing the current list, the form id and a script
        // filter type for this template's plugins.
        showParam.setFormId("ide_plugins");
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        showParam.setCustomParam("value", plugins);
        showParam.setCustomParam("formId", formId);
        showParam.setCustomParam("scriptfiltertype", "importEntryTemplatePlugin");
        showParam.setCloseCallBack(callback);
        return showParam;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Routes pop-up results by action id: plugin lists go to callBackPlugin, and
        // export-property selections go to setExportProps.
        String actionId = closedCallBackEvent.getActionId();
        if (actionId.equals(PLUGIN)) {
            Object returnData = closedCallBackEvent.getReturnData();
            Map<String, Object> value = (Map<String, Object>) returnData;
            // Only a map whose "value" entry is a List is accepted; any other result leaves the
            // plugin field unchanged.
            if (value != null && value.get("value") != null && value.get("value") instanceof List) {
                List<Map<String, Object>> plugins = (List<Map<String, Object>>) value.get("value");
                this.callBackPlugin(PLUGIN, plugins);
            }
        } else if (CALLBACK_SELECTREFPROPS.equals(actionId)) {
            // A null result, such as from a pop-up closed without confirming, leaves the row
            // unchanged.
            List<String> retdata = (List<String>) closedCallBackEvent.getReturnData();
            if (retdata != null) {
                IDataModel model=this.getModel();
                // The values are written to whichever grid row is current when the pop-up closes.
                setExportProps(model, retdata, model.getEntryCurrentRowIndex(TREEENTRYENTITY));
            }
        }
    }

    private void setExportProps(IDataModel model, List<String> exportprops, int row) {
        // Captions are gathered in the order of the cached options, not the order of the
        // selection, while the values keep the selection order; a blank caption falls back to the
        // value.
        List<String> captions = new ArrayList<>();
        if (exportprops != null && !exportprops.isEmpty()) {
            String propName = getFieldNumber(row);
            for (ComboItem item : getRefProps(propName)) {
                if (exportprops.contains(item.getValue())) {
                    LocaleString disp = item.getCaption();
                    captions.add(StringUtils.isNotBlank(disp) ? disp.toString() : item.getValue());
                }
            }
        }

        // An empty selection writes empty strings to both columns; a null list writes null values
        // and empty captions.
        model.setValue(EXPORTPROP, exportprops == null ? null : String.join(",", exportprops), row);
        model.setValue(EXPORTPROPNAME, String.join(",", captions), row);
    }

    private void callBackPlugin(String actionId, List<Map<String, Object>> plugins) {
        // An empty list leaves the stored plugins as they are, so a pop-up returning nothing does
        // not clear them.
        if (plugins.isEmpty()) {
            return;
        }
        if (!CollectionUtils.isEmpty(plugins)) {
            this.getModel().setValue(actionId, SerializationUtils.toJsonString(plugins));
        }
    }

    /**
     * 从存储数据中恢复 分录id信息 - 输入参数
     *
     * @param importTreeRowView 分录导入树型列表信息
     * @param storeDatas          存储数据编码-存储数据
     */
    protected void restoreTreeRowPkIdInfosFromStore(ImportTreeRowView importTreeRowView, Map<String, Map<String, Object>> storeDatas) {
        // Each row view calls functionToConditionTreeRowType with the stored data and this
        // callback, which receives a store map and a grid row.
        for (Map.Entry<Integer, ImportTreeRowView.RowView> entry : importTreeRowView.getTreeRowInfosAtRow().entrySet()) {
            ImportTreeRowView.RowView treeRowInfo = entry.getValue();
            treeRowInfo.functionToConditionTreeRowType(storeDatas, this::restoreTreeRowPkIdInfo);
        }
    }

    /**
     * 恢复分录id信息的常用默认方法
     *
     * @param storeData store
     * @param row      row entity
     */
    private void restoreTreeRowPkIdInfo(Map<String, Object> storeData, int row) {
        // A stored id is copied onto the rebuilt row so it keeps the saved primary key; when none
        // is stored, the row's current id is written into the map instead. The stored pid is
        // copied in both cases.
        DynamicObject rowObj = this.getModel().getEntryRowEntity(TREEENTRYENTITY, row);
        if (storeData != null) {
            if (storeData.get(FIELD_ID) != null) {
                rowObj.set(FIELD_ID, storeData.get(FIELD_ID));
            } else {
                //  存储数据时id存储
                storeData.put(FIELD_ID, rowObj.get(FIELD_ID));
            }
            rowObj.set(FIELD_PID, storeData.get(FIELD_PID));
        }
    }

    /**
     * 从存储数据中恢复 分录行源数据信息 - 输入参数
     *
     * @param importTreeRowView 分录导入树型列表信息
     * @param storeDatas          存储数据编码-存储数据
     */
    protected void restoreTreeRowImportInfosFromStore(ImportTreeRowView importTreeRowView, Map<String, Map<String, Object>> storeDatas) {
        for (Map.Entry<Integer, ImportTreeRowView.RowView> entry : importTreeRowView.getTreeRowInfosAtRow().entrySet()) {
            ImportTreeRowView.RowView treeRowInfo = entry.getValue();
            treeRowInfo.functionToConditionTreeRowType(storeDatas, this::restoreTreeRowImportInfo);
        }
    }

    /**
     * 恢复分录行部分信息的常用默认方法
     *
     * @param storeData store
     * @param row      row entity
     */
    private void restoreTreeRowImportInfo(Map<String, Object> storeData, int row) {
        // Rows whose store map carries an isnew entry are skipped; getStoreDatas never writes that
        // key, so maps built there always pass this check.
        DynamicObject rowObj = this.getModel().getEntryRowEntity(TREEENTRYENTITY, row);
        // 本来就是新增的行，也可以直接剔除隐藏
        if (storeData != null && storeData.get(FIELD_ISNEW) == null) {
            // The row is cleared, then the stored mandatory flag, import flag, import property and
            // description are copied onto it.
            clearImportInfo(row);
            rowObj.set(FIELD_ISMUSTINPUT, storeData.get(FIELD_ISMUSTINPUT));
            rowObj.set(FIELD_ISIMPORT, storeData.get(FIELD_ISIMPORT));
            rowObj.set(FIELD_IMPORTPROP, storeData.get(FIELD_IMPORTPROP));
            rowObj.set(ENTITY_TEMP_LATEDESCKEY, storeData.get(ENTITY_TEMP_LATEDESCKEY));
            // Export properties are restored through setExportProps, so the captions come from the
            // current refprops cache; that cache must already be filled by createEntryRow for the
            // row's field.
            if (StringUtils.isNotBlank((String)storeData.get(EXPORTPROP))) {
                String[] propStr=((String)storeData.get(EXPORTPROP)).split(",");
                List<String> propStrList=Arrays.asList(propStr);
                setExportProps(this.getModel(),propStrList,row);
            }
        }
    }
}
