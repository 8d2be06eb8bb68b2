/*
 * Turns an imported list of row maps into rows of an entry or sub-entry on the data model, then
 * passes each row's values on to the converters of that entry's own properties. Each call first
 * pairs source maps with target rows as RowMapper objects, using the context's row-matching style:
 * by position, by primary key, or by match id in entry-only imports. For each pair it then sets
 * the model's current entry row and runs the sorted child converters. beginParseValue runs this
 * with row creation allowed, and setValue runs it after a field-permission check. All problems are
 * reported through the context, and the rows of an entry with errors are skipped.
 */
package kd.bos.form.operate.imptapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.form.plugin.importentry.model.ImportEntryTypeEnum;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;

/**
 * Converter for a property whose value is a List of Map rows. For a sub-entry, the RowMapper
 * passed in is the parent entry row, and the rows found here are resolved under it.
 */
class ApiEntryPropConverter extends ApiPropConverter {

    /**
     * Key of the row primary key in both source maps and model rows, compared as a string.
     */
    private static final String KEY_ENTRYID = "id";
    /**
     * Key of a target row index. The primary-key mapping writes it into a source map after
     * creating a row, so a later pass over the same map reuses that row instead of creating
     * another.
     */
    private static final String KEY_ENTRYROWINDEX = "rk";

    private static final String BOS_IMPORT = "bos-import";

    public EntryProp getEntryProp(){
        return (EntryProp) super.getProp();
    }

    public EntryType getEntryType(){
        return (EntryType) getEntryProp().getItemType();
    }

    @Override
    public int getConvertSeq(){
        return ApiPropConvertSeq.EntryProp.getValue();
    }

    @Override
    public void setValue(RowMapper rowMapper, DynamicObject activeRow, Object value){

        // A null value means no entry data, so no rows are touched and no permission error is
        // raised.
        if(value == null){
            return;
        }

        // Without write permission the error is tied to the Excel row, and no row of this entry is
        // created or changed.
        if(!this.hasFieldWriteControl()){
            this.getContext().addErrorInfo(rowMapper.getExcelRowIndex(), String.format(ResManager.loadKDString("“%s”无字段导入权限。",
                    "ApiPropConverter_0", BOS_IMPORT), this.getProp().getDisplayName().toString()));
            return;
        }

        this.execSetValue(rowMapper, activeRow, value);
    }

    /**
     * 值设置准备，比如元数据不存在的值，可以通过这个方法处理
     * @param rowMapper
     * @param value
     */
    @Override
    public void beginParseValue(RowMapper rowMapper, Object value){

        // First pass, with row creation allowed in entry-only mode, so later setValue calls find
        // the rows already in place.
        List<RowMapper> rowMapperList = buildSubRowMapper(rowMapper, value, Boolean.TRUE);

        // An empty list or a null result (error during primary-key matching) stops the pass for
        // this entry.
        if(rowMapperList == null || rowMapperList.isEmpty()){
            return;
        }

        for (RowMapper subRowMapper: rowMapperList) {

            // 设置当前行，使转换类取模型值时取到本行的值
            this.getContext().getModel().setEntryCurrentRowIndex(this.getProp().getName(), subRowMapper.getRowIndex());

            // The context pairs each key of this source map with the converter of the matching
            // property of the entry type, in convert order.
            List<ApiPropConvertItem> convertItems = this.getContext().sortPropConverters(this.getEntryType(), subRowMapper.getSourceObj());

            for (ApiPropConvertItem enumConvertItem: convertItems){
                enumConvertItem.getPropConverter()
                        .beginParseValue(subRowMapper, enumConvertItem.getValue());
            }

        }
    }

    @Override
    protected void execSetValue(RowMapper rowMapper, DynamicObject activeRow, Object value){

        // Second pass, without row creation. In entry-only mode the new rows are taken as the last
        // rows of the entry.
        List<RowMapper> rowMapperList = buildSubRowMapper(rowMapper, value, Boolean.FALSE);

        if(rowMapperList == null || rowMapperList.isEmpty()){
            return;
        }

        for (RowMapper subRowMapper: rowMapperList) {

            // 设置当前行，使转换类取模型值时取到本行的值
            this.getContext().getModel().setEntryCurrentRowIndex(this.getProp().getName(), subRowMapper.getRowIndex());

            List<ApiPropConvertItem> convertItems = this.getContext().sortPropConverters(this.getEntryType(), subRowMapper.getSourceObj());

            for (ApiPropConvertItem enumConvertItem: convertItems){
                enumConvertItem.getPropConverter()
                        .setValue(subRowMapper, subRowMapper.getTargetObj(), enumConvertItem.getValue());
            }
        }
    }

    /**
     * 构造分录和子分录的行号映射类
     * @param rowMapper
     * @param value
     * @return
     */
    private List<RowMapper> buildSubRowMapper(RowMapper rowMapper, Object value, Boolean isCreateRow){
        List<RowMapper> rowMapperList = new ArrayList<>();

        // Unchecked cast: the value must be a List of Map rows, or a ClassCastException is thrown
        // here.
        List<Map<String, Object>> entryDataList = (List<Map<String, Object>>) value;

        EntryType entity = this.getEntryType();

        // 根据分录行匹配方式来设置
        if(!this.getContext().isModify() || this.getContext().getEntyRowMatchStyle() == EntyRowMatchStyle.Postion){

            // Data that is not a modification is always mapped by position, whatever matching
            // style is configured.
            rowMapperList = this.getEntryRowMapByPostion(entity, entryDataList, rowMapper);

        }else {

            if (this.getContext().getEntyRowMatchStyle() == EntyRowMatchStyle.PrimaryKey) {
                rowMapperList = this.getEntryRowMapByPrimaryKey(entity, entryDataList, rowMapper);
            } else if(this.getContext().getEntyRowMatchStyle() == EntyRowMatchStyle.OnlyEntry){
                rowMapperList = this.getEntryRowMapForOnlyEntry(entity, entryDataList, rowMapper, isCreateRow);
            } else{
                // Any other style, such as sequence, falls back to primary-key matching through
                // getEntryRowMapBySeq.
                rowMapperList = this.getEntryRowMapBySeq(entity, entryDataList, rowMapper);
            }
        }

        return rowMapperList;
    }

    /**
     * 根据主键构造分录的行号映射
     * @param entity
     * @param entryDataList
     * @return
     */
    private List<RowMapper> getEntryRowMapByPrimaryKey(EntryType entity, List<Map<String, Object>> entryDataList, RowMapper parent){

        IDataModel model = this.getContext().getModel();

        // Points the parent entity at the parent row first, so the getEntryEntity call below
        // returns the rows that belong to that parent row.
        model.setEntryCurrentRowIndex(parent.getTargetObj().getDataEntityType().getName()
                , parent.getRowIndex());

        DynamicObjectCollection entryRowObjs = model.getEntryEntity(entity.getName());

        Map<String, DynamicObject> pkMap = new HashMap<>();
        Map<String, Integer> pkRowMap = new HashMap<>();

        // 父行主键为0或空白时，父行为新增的行
        Object parentPk = parent.getTargetObj().getPkValue();
        // A parent key of Long 0 or a blank value marks the parent as new. All its rows are then
        // treated as new, even rows that carry an id.
        boolean entityIdIsEmpty  = parentPk instanceof Long ? 0L == (Long)parentPk : StringUtils.isBlank(parentPk);

        // 父行已存在时，缓存分录行的主键与行号
        if(!entityIdIsEmpty){

            DynamicObject entyRow = null;

            // Caches each existing row under its id string, along with its position inside the
            // collection. The position is shifted by getStartRowIndex when a mapper is built.
            for (int i = 0, size = entryRowObjs.size(); i < size; i++) {

                entyRow = entryRowObjs.get(i);

                pkMap.put(entyRow.get(KEY_ENTRYID).toString(), entyRow);
                pkRowMap.put(entyRow.get(KEY_ENTRYID).toString(), i);
            }
        }

        boolean hasErr = false;

        List<RowMapper> result = new ArrayList<>(entryDataList.size());
        List<Integer> newRowIndexes = new ArrayList();
        Map<Object, Object> pkDuplicateMap = new HashMap<>();

        for (int i = 0; i < entryDataList.size(); i++) {

            Map<String, Object> entryDataMap = entryDataList.get(i);

            Object id = entryDataMap.get(KEY_ENTRYID);

            // A row index written by an earlier pass wins over the id, so rows created during
            // beginParseValue are reused rather than created twice. This index is used directly,
            // with no start-row offset.
            if(entryDataMap.containsKey(KEY_ENTRYROWINDEX)){

                int rowIndex = (Integer)entryDataMap.get(KEY_ENTRYROWINDEX);

                RowMapper rm = new RowMapper(
                        entryDataMap,
                        entryRowObjs.get(rowIndex), parent, rowIndex);

                result.add(rm);
            }
            else if(StringUtils.isBlank(id) || entityIdIsEmpty){ // 如果id为空，代表要新增
                // 收集新增的行
                newRowIndexes.add(i);

            }
            else{

                // An id not among the cached rows is reported. The loop keeps going so that every
                // bad row is reported in one run.
                if(pkRowMap.get(id.toString()) == null){

                    this.addPkNotExistError(parent, entity, entryDataMap, id, i);

                    hasErr = true;
                }else {

                    RowMapper rm = new RowMapper(
                            entryDataList.get(i),
                            pkMap.get(id.toString()), parent, pkRowMap.get(id.toString()) + entryRowObjs.getStartRowIndex());

                    result.add(rm);
                }
            }

            // 如果有导入Id，则判断是否有重复的情况
            if(StringUtils.isNotBlank(id)){

                // Duplicates are keyed on the raw id object, so a String id and a Long id with the
                // same digits are not matched. The stored value is rowNum + 1, or i + 1 when there
                // is no rowNum. Example: rows 0 and 2 without rowNum both have id 100, so row 2 is
                // reported as a repeat of row 1.
                Object r = pkDuplicateMap.get(id);

                if(r != null){
                    this.addPkRepeatError(parent, entity, entryDataMap, id, r, i);


                    hasErr = true;
                }

                pkDuplicateMap.put(id, ((Integer) entryDataMap.getOrDefault("rowNum", i)) + 1);
            }
        }

        // 如果有错误，则直接返回
        if(hasErr){
            // Returning null makes both passes skip every row of this entry, and no new rows are
            // created.
            return null;
        }

        // 异常处理完成后，处理需要新增的行
        if(!newRowIndexes.isEmpty()){

            if(entityIdIsEmpty){
                // When the parent is new, existing rows of the entry are cleared before the new
                // rows are added.
                model.deleteEntryData(entity.getName());
            }

            int[] newRowIndexs = model.batchCreateNewEntryRow(entity.getName(), newRowIndexes.size());

            // New rows are taken as the tail of entryRowObjs. Example: 3 existing rows plus 2 new
            // rows gives a size of 5, so the new rows sit at positions 3 and 4.
            int targetStartRk = entryRowObjs.size() - newRowIndexes.size();

            for (int i = 0; i < newRowIndexes.size(); i++) {

                Map<String, Object> entryDataMap = entryDataList.get(newRowIndexes.get(i));

                // Stores the position in the source map so a later pass takes the row-index branch
                // instead of creating the row again.
                entryDataMap.put(KEY_ENTRYROWINDEX, targetStartRk + i);

                RowMapper rm = new RowMapper(
                        entryDataMap,
                        entryRowObjs.get(targetStartRk + i), parent, newRowIndexs[i]);

                result.add(rm);
            }
        }

        return result;
    }

    /**
     * Reports a duplicate id. With an Excel row number the error is tied to that row. Otherwise
     * the message names the entry and the 1-based position i + 1, and for a sub-entry it adds the
     * parent entry and parent.getRowIndex() in front.
     */
    private void addPkRepeatError(RowMapper parent, EntryType entity, Map<String, Object> entryDataMap, Object id, Object r
            , int i) {

        if(entryDataMap.containsKey("rowNum")){ // 有Excel行号时按行号记录错误

            getContext().addErrorInfo((Integer)entryDataMap.get("rowNum")
                    , String.format( ResManager.loadKDString("分录%1$s的内码与第%2$s行重复：id=%3$s", "ApiEntryPropConverter_3", BOS_IMPORT)
                            , entity.getDisplayName()
                            , r
                            , id));
        }else {

            String entryMsg = ResManager.loadKDString("分录%1$s的第%2$s行的", "ApiEntryPropConverter_5", BOS_IMPORT);
            String subentryMsg = ResManager.loadKDString("子分录%1$s的第%2$s行的", "ApiEntryPropConverter_6", BOS_IMPORT);
            String msg = String.format( ResManager.loadKDString("内码与第%1$s行重复：id=%2$s", "ApiEntryPropConverter_1", BOS_IMPORT), r, id);

            // The sub-entry message puts the parent entry's name and row in front of the
            // sub-entry's name and row.
            if(getEntryProp() instanceof SubEntryProp) {
                msg = String.format(entryMsg, entity.getParent().getDisplayName(), parent.getRowIndex())
                        + String.format(subentryMsg, entity.getDisplayName(), i + 1) + msg;
            }
            else{
                msg = String.format(entryMsg, entity.getDisplayName(), i + 1) + msg;
            }

            getContext().addErrorInfo(msg);
        }
    }

    /**
     * Reports an id with no matching row, using the same message layout as addPkRepeatError.
     */
    private void addPkNotExistError(RowMapper parent, EntryType entity, Map<String, Object> entryDataMap, Object id, int i) {

        if(entryDataMap.containsKey("rowNum")){ // 有Excel行号时按行号记录错误

            getContext().addErrorInfo((Integer)entryDataMap.get("rowNum")
                    , String.format(ResManager.loadKDString("分录%1$s的内码在系统中不存在：id=%2$s", "ApiEntryPropConverter_4", BOS_IMPORT)
                            , entity.getDisplayName()
                            , id));
        }else {

            String entryMsg = ResManager.loadKDString("分录%1$s的第%2$s行的", "ApiEntryPropConverter_5", BOS_IMPORT);
            String subentryMsg = ResManager.loadKDString("子分录%1$s的第%2$s行的", "ApiEntryPropConverter_6", BOS_IMPORT);
            String msg = String.format( ResManager.loadKDString("内码在系统中不存在：id=%s", "ApiEntryPropConverter_0", BOS_IMPORT), id);

            if(getEntryProp() instanceof SubEntryProp) {
                msg = String.format(entryMsg, entity.getParent().getDisplayName(), parent.getRowIndex())
                        + String.format(subentryMsg, entity.getDisplayName(), i + 1) + msg;
            }
            else{
                msg = String.format(entryMsg, entity.getDisplayName(), i + 1) + msg;
            }

            getContext().addErrorInfo(msg);
        }
    }


    /**
     * 根据排序号构造分录的行号映射
     * @param entity
     * @param entryDataList
     * @return
     */
    private List<RowMapper> getEntryRowMapBySeq(EntryType entity, List<Map<String, Object>> entryDataList, RowMapper parent){

        // Sequence matching has no logic of its own and gives the same result as primary-key
        // matching.
        return getEntryRowMapByPrimaryKey(entity, entryDataList, parent);
    }

    /**
     * 根据父分类的分录位置来构造分录位置
     * @param entity
     * @param entryDataList
     * @param parent
     * @return
     */
    private List<RowMapper> getEntryRowMapByPostion(EntryType entity, List<Map<String, Object>> entryDataList, RowMapper parent){

        // Position mapping replaces the entry entirely: all existing rows are removed, and the
        // i-th source map is written into the i-th new row.
        getContext().getModel().deleteEntryData(entity.getName());

        if(entryDataList.size() > 0) {

            // Creates n rows, deletes row 0, then creates one more, so the entry again holds n
            // rows. Example: 3 maps give 3 created, 2 left, then 3 again.
            getContext().getModel().batchCreateNewEntryRow(entity.getName(), entryDataList.size());

            getContext().getModel().deleteEntryRow(entity.getName(), 0);

            getContext().getModel().createNewEntryRow(entity.getName());
        }

        DynamicObjectCollection rows = getContext().getModel().getEntryEntity(entity.getName());

        List<RowMapper> result = new ArrayList<>(entryDataList.size());

        for (int i = 0; i < entryDataList.size(); i++) {

            // Row i of the collection is paired with map i, and its reported index is shifted by
            // getStartRowIndex.
            RowMapper rm = new RowMapper(entryDataList.get(i),
                    rows.get(i), parent, i + rows.getStartRowIndex());

            result.add(rm);
        }

        return result;
    }

    /**
     * 仅支持单据体导入
     * 创建一条空白行，然后根据导入id和rowIndex进行覆盖，然后批量创建分录
     * @param entity
     * @param entryDataList
     * @param parent
     * @param isCreateRow
     * @return
     */
    private List<RowMapper> getEntryRowMapForOnlyEntry(EntryType entity, List<Map<String, Object>> entryDataList, RowMapper parent,Boolean isCreateRow){
        // Starts with every source row as an insert. divideSourceRows then moves matched rows to
        // updateRow and drops rows that cannot be matched.
        List<Map<String, Object>> insertRow = new ArrayList<>(entryDataList);

        List<Map<String, Object>> updateRow = new ArrayList<>();

        Map<Object, DynamicObject> rowData = new HashMap<>();

        divideSourceRows(entity, entryDataList, parent, insertRow, updateRow, rowData);

        // 已存在的行按匹配id更新，其余的行在已有分录之后新增（多建一条空白行后再删除）
        int entryStartRow = 0;

        int size = insertRow.size() + updateRow.size() ;

        Map<Object,Integer> indexList = new HashMap<>();
        IDataModel model = getContext().getModel();
        int i = 0;
        // Maps each existing row's id to its position. Rows with id "0" use their instance id as
        // the key, and rows with neither are skipped, though they keep their position.
        for (DynamicObject entryDataEntity : model.getEntryEntity(entity.getName())) {

            String id = entryDataEntity.getString(KEY_ENTRYID);
            // id 为0的也是新增的
            if(StringUtils.equals("0", entryDataEntity.getString(KEY_ENTRYID))) {
                // 没有实例id的行跳过
                if(entryDataEntity.getDataEntityState() == null || entryDataEntity.getDataEntityState().getInstanceId() == 0) {
                    i++;
                    continue;
                }
                // 使用实例id作为该行的标识
                id = String.valueOf(entryDataEntity.getDataEntityState().getInstanceId());
            }
            indexList.put(id, i++);
        }
        if(size > 0){

            // Rows are created only in the first pass. The second pass assumes they exist and
            // computes where they start.
            if(isCreateRow) {
                // New rows start after the rows already present. Example: 4 existing rows give
                // entryStartRow 4.
                entryStartRow = model.getEntryEntity(entity.getName()).size();
                model.beginInit();
                int[] createdRowIndexes = model.batchCreateNewEntryRow(entity.getName(), insertRow.size() + 1);
                model.deleteEntryRow(entity.getName(), createdRowIndexes[0]);
                model.endInit();

                // Only top-level entries record the mapping from model row index to Excel row
                // number in the context.
                if (!(entity instanceof SubEntryType)) {

                    BidiMap<Integer, Integer> entryRowMappingExcel = new DualHashBidiMap();
                    DynamicObjectCollection entryEntity = model.getEntryEntity(entity.getName());
                    for (int j = 0; j < updateRow.size(); j++) {
                        Map<String, Object> map = updateRow.get(j);
                        if (indexList.containsKey(map.get("$matchid$"))) {
                            Integer rowIndex = indexList.get(map.get("$matchid$"));
                            entryRowMappingExcel.put(rowIndex, (Integer) map.get("rowNum"));
                            // Puts the matched existing row object in place of the model row at
                            // the mapped index, so updates write into that object.
                            entryEntity.set(rowIndex, rowData.get(map.get("$matchid$")));
                        }
                    }

                    // Pairs each created row index from createdRowIndexes with the Excel row number of the
                    // insert map at the same position.
                    for (int j = 0; j < insertRow.size(); j++) {
                        entryRowMappingExcel.put(createdRowIndexes[j], (Integer) insertRow.get(j).get("rowNum"));
                    }
                    getContext().addEntryRowMappingExcelRowNum(entity.getName(), entryRowMappingExcel);
                }
            }else
                entryStartRow = getContext().getModel().getEntryEntity(entity.getName()).size() - insertRow.size();
        }

        List<RowMapper> result = new ArrayList<>(entryDataList.size());
        for(i=0; i<updateRow.size(); i++){//更新相关的数据
            Map<String, Object> updateDataMap = updateRow.get(i);
            // An update row whose match id is not in indexList gets no mapper, so its values are
            // not applied.
            if(indexList.containsKey(updateDataMap.get("$matchid$"))){
                DynamicObject row = rowData.get(updateDataMap.get("$matchid$"));
                RowMapper rm = new RowMapper(
                        updateDataMap,
                        row, parent,indexList.get(updateDataMap.get("$matchid$")));
                result.add(rm);
            }
        }
        // 重新获取单据体，以取到新建的行
        DynamicObjectCollection rows = getContext().getModel().getEntryEntity(entity.getName());
        for(i=0; i<insertRow.size(); i++){//新增的数据行
            RowMapper rm = new RowMapper(
                    insertRow.get(i),
                    rows.get(i + entryStartRow),parent, i + entryStartRow);
            result.add(rm);
        }

        return result;
    }

    /**
     * Splits source rows in place: insertRow loses every row that is moved to updateRow or
     * rejected, and rowData maps each match id to its existing row. In other import modes every
     * row stays an insert.
     */
    private void divideSourceRows(EntryType entity, List<Map<String, Object>> entryDataList, RowMapper parent, List<Map<String, Object>> insertRow, List<Map<String, Object>> updateRow, Map<Object, DynamicObject> rowData) {
        ImportEntryTypeEnum importEntryType = getContext().getImportEntryType();
        // 仅覆盖、覆盖并新增时区分新增和更新的行
        if (CollectionUtils.isNotEmpty(entryDataList) && (ImportEntryTypeEnum.OVERRIDE == importEntryType
                || ImportEntryTypeEnum.OVERRIDE_AND_NEW == importEntryType)) {
            // 获取当前entry的数据
            DynamicObjectCollection currentEntryList = getContext().getCurrentEntryList();
            // 将数据分为新增和更新，insertRow 初始为全部原始数据
            Iterator<Map<String, Object>> iterator = insertRow.iterator();
            // index counts source rows from 1 and is passed on for error messages.
            int index = 0;
            while (iterator.hasNext()) {
                index += 1;
                Map<String, Object> row = iterator.next();
                Object id = row.get("$matchid$");
                // In override-and-new mode a blank match id means a new row. In override-only mode
                // it falls through, fails to match, and is reported.
                if (ImportEntryTypeEnum.OVERRIDE_AND_NEW == importEntryType && StringUtils.isBlank(id)) {
                    // 匹配id为空的行按新增处理
                    continue;
                }
                // 从已存在的单据体中查找匹配的行
                DynamicObject existRow = getRowDynamicObject(id, currentEntryList, parent, entity);
                if (existRow == null) {
                    // 记录无法更新的错误
                    addUnableToUpdateError(parent, entity, row, id, index);
                    // Unmatched rows are dropped from inserts and not added to updates, so they
                    // are neither created nor changed.
                    iterator.remove();
                    continue;
                }
                updateRow.add(row);
                rowData.put(id, existRow);
                iterator.remove();
            }
        }
    }

    /**
     * Picks the message by blank versus unmatched id, and by whether an Excel row number is
     * present. Without one, the text names the entry, or the parent entry and sub-entry, and their
     * rows.
     */
    private void addUnableToUpdateError(RowMapper parent, EntryType entity, Map<String, Object> row, Object id, int index) {
        if(row.containsKey("rowNum")){ // 有Excel行号时按行号记录错误
            if (entity instanceof SubEntryType) {
                String msg = String.format(ResManager.loadKDString("子分录%1$s的匹配id为空", "ApiEntryPropConverter_7", BOS_IMPORT)
                        , entity.getDisplayName().toString());
                if(StringUtils.isNotBlank(id)){
                    msg = String.format(ResManager.loadKDString("子分录%1$s的匹配id：%2$s无法匹配到数据", "ApiEntryPropConverter_8", BOS_IMPORT)
                            , entity.getDisplayName().toString(), id);
                }
                getContext().addErrorInfo((Integer)row.get("rowNum"), msg);
            } else {
                String msg = String.format(ResManager.loadKDString("分录%1$s的匹配id为空", "ApiEntryPropConverter_9", BOS_IMPORT)
                        , entity.getDisplayName().toString());
                if(StringUtils.isNotBlank(id)){
                    msg = String.format(ResManager.loadKDString("分录%1$s的匹配id：%2$s无法匹配到数据", "ApiEntryPropConverter_10", BOS_IMPORT)
                            , entity.getDisplayName().toString(), id);
                }
                getContext().addErrorInfo((Integer)row.get("rowNum"), msg);
            }

        } else {
            if (entity instanceof SubEntryType) {
                String subEntryMsg = String.format(ResManager.loadKDString("分录%1$s第%2$s行的子分录%3$s第%4$s行的匹配id为空", "ApiEntryPropConverter_11", BOS_IMPORT),
                        entity.getParent().getDisplayName().toString(), parent.getRowIndex(),  entity.getDisplayName().toString(), index);
                if(StringUtils.isNotBlank(id)){
                    subEntryMsg = String.format(ResManager.loadKDString("分录%1$s第%2$s行的子分录%3$s第%4$s行的匹配id：%5$s无法匹配到数据", "ApiEntryPropConverter_12", BOS_IMPORT),
                            entity.getParent().getDisplayName().toString(), parent.getRowIndex(),  entity.getDisplayName().toString(), index, id);
                }
                getContext().addErrorInfo(subEntryMsg);
            } else {
                String entryMsg = String.format(ResManager.loadKDString("分录%1$s第%2$s行的匹配id为空", "ApiEntryPropConverter_13", BOS_IMPORT)
                        , entity.getDisplayName().toString(), index);
                if(StringUtils.isNotBlank(id)){
                    entryMsg = String.format(ResManager.loadKDString("分录%1$s第%2$s行的匹配id：%3$s无法匹配到数据", "ApiEntryPropConverter_14", BOS_IMPORT)
                            , entity.getDisplayName().toString(), index, id);
                }
                getContext().addErrorInfo(entryMsg);
            }
        }
    }

    private DynamicObject getRowDynamicObject(Object id, DynamicObjectCollection currentEntryList
                                        , RowMapper parent, EntryType entity) {
        // Blank and "0" ids never match, and an empty current list yields null.
        if (StringUtils.isBlank(id) || StringUtils.equals(id.toString(), "0")
                || CollectionUtils.isEmpty(currentEntryList)) {
            return null;
        }
        for (DynamicObject row : currentEntryList) {
            // For a sub-entry, only the current row that is the parent's own target object,
            // compared by identity, is searched, through its sub-entry collection.
            if (entity instanceof SubEntryType) {
                if (parent.getTargetObj() == null) {
                    continue;
                }
                if (row != parent.getTargetObj()) {
                    continue;
                }
                DynamicObjectCollection subEntryCollection = row.getDynamicObjectCollection(entity.getName());
                for (DynamicObject subRow : subEntryCollection) {
                    if (valueEquals(id.toString(), subRow)) {
                        return subRow;
                    }
                }
            } else {
                if (valueEquals(id.toString(), row)) {
                    return row;
                }
            }
        }
        return null;
    }

    /**
     * An id matches on the primary key unless that key is "0", or on the row's instance id.
     * Example: a new row with key 0 and instance id 7 matches the id "7".
     */
    private boolean valueEquals(String id, DynamicObject row) {
        String pkValue = String.valueOf(row.getPkValue());
        long instanceId = row.getDataEntityState().getInstanceId();
        return (!StringUtils.equals(pkValue, "0") && StringUtils.equals(id, pkValue))
                || StringUtils.equals(id, Long.toString(instanceId));
    }

}
