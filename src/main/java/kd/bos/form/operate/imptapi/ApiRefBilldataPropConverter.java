/*
 * Resolves imported values that point to other bills by looking them up by number, name or a
 * chosen property, and turns them into primary keys and loaded objects. While rows are parsed,
 * addSearchItem groups the search values by field, entity, org and search key. endParseValue then
 * runs two batch steps in order. loadRefBillPKsFromDB queries each group once and stores the keys
 * it finds, or errors for duplicates and misses, in the shared context. loadRefBillObjsFromDB
 * loads the objects for those keys into the context's cache so later conversion steps can read
 * them. Both buffers are cleared after each batch.
 */
package kd.bos.form.operate.imptapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.entity.filter.FilterUtil;
import kd.bos.entity.property.IRefBillField;
import kd.bos.entity.property.RefBillProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.utils.ConvertResult;
import kd.bos.utils.ImportConvertUtils;

class ApiRefBilldataPropConverter
        extends ApiBasedataPropConverter {
    /**
     * Maps each grouping key (an item whose search value is null) to the distinct raw values
     * queued for it; a blank value is kept as an entry too.
     */
    protected Map<RefBilldataItem, Set<String>> refBillSearchItems = new ConcurrentHashMap();

    public RefBillProp getRefBilldataProp() {
        return (RefBillProp) getProp();
    }

    public BasedataEntityType getRefBDType(RowMapper row) {
        return (BasedataEntityType) (((RefBillProp) getProp()).getComplexType());
    }

    public String getUserOrgPropName() {
        if ((getProp() instanceof IRefBillField)) {
            return ((IRefBillField) getProp()).getOrgProp();
        }
        return null;
    }

    public int getConvertSeq() {
        return ApiPropConvertSeq.RefBilldataProp.getValue();
    }

    /**
     * When addSerchId reports true, nothing more is queued here. Values that are not maps, or that
     * give no item, are dropped without an error.
     */
    protected void addSearchItem(RowMapper rowMapper, Object value) {
        if (addSerchId(rowMapper, value)) {
            return;
        }
        RefBilldataItem item = buildRefBilldataItem(rowMapper, value);
        if (item == null) {
            return;
        }
        // group search values under an item key without its value
        String searchValue = item.getSearchValue();
        item.setSearchValue(null);
        if (!getRefBillSearchItems().containsKey(item)) {
            Set<String> searchValues = new HashSet();
            getRefBillSearchItems().put(item, searchValues);
        }
        getRefBillSearchItems().get(item).add(searchValue);
    }

    /**
     * Only map values without an "id" entry are searched. When "importprop" is blank, the search
     * property falls back to "number" if present, otherwise to "name". That property is then
     * passed through convertDefaultImportProp to get the column that is queried. When "importprop"
     * is given, that same name is used both to read the value and as the search column.
     */
    protected RefBilldataItem buildRefBilldataItem(RowMapper rowMapper, Object val) {
        if (!(val instanceof Map)) {
            return null;
        }
        BasedataEntityType bdType = getRefBDType(rowMapper);
        if (bdType == null) {
            return null;
        }
        String searchKey = null;
        String searchValue = null;
        String dataType = "number";

        Map<String, String> map = (Map) val;


        if (map.containsKey("id")) {
            return null;
        }
        String importprop = map.get("importprop");
        if (StringUtils.isBlank(importprop)) {
            importprop = map.containsKey("number") ? "number" : "name";


            BasedataEntityType refPropType = getEntityType();
            dataType = convertDefaultImportProp(refPropType, importprop);
        } else {
            dataType = importprop;
        }
        searchValue = map.get(importprop);

        BasedataEntityType refMasterType = null;
        if (refMasterType == null) {
            searchKey = dataType;
        }
        if (StringUtils.isBlank(searchKey)) {
            return null;
        }
        Long useOrgId = getUseOrgId(rowMapper);
        return new RefBilldataItem(getProp().getName(), bdType.getName(), bdType, useOrgId, searchKey, searchValue, null);
    }

    /**
     * Keys must be resolved before objects are loaded, because loading reads the key sets that the
     * key step fills. A KDBizException is recorded as a general error not tied to a row, and in
     * that case the buffers are not cleared.
     */
    public void endParseValue() {
        try {
            loadRefBillPKsFromDB();

            loadRefBillObjsFromDB();


            this.refBillSearchItems.clear();
            this.searchPKs.clear();
        } catch (KDBizException bizException) {
            getContext().addErrorInfo(bizException.getMessage());
        }
    }

    /**
     * Works on a copy of the key map. For each bill type it collects the ids that are not yet in
     * the context cache and converts them to the primary key's type. A conversion error is thrown
     * as KDBizException, which endParseValue catches. The objects are then loaded and merged into
     * the per-type map in getBaseObjs. The shared ids set is cleared after each type so ids from
     * one type do not carry into the next.
     */
    private void loadRefBillObjsFromDB() {
        if (getSearchPKs().isEmpty()) {
            return;
        }
        Set<Object> ids = new HashSet(1000);

        Map<BasedataEntityType, Set<Object>> tempSearchPKs = new HashMap(getSearchPKs());
        for (Map.Entry<BasedataEntityType, Set<Object>> item : tempSearchPKs.entrySet()) {
            BasedataEntityType rbdType = item.getKey();
            Set<Object> pks = item.getValue();


            if (!getContext().getBaseObjs().containsKey(rbdType.getName())) {
                ids.addAll(pks);
            } else {


                for (Object id : item.getValue()) {
                    if (!getContext().getBaseObjs().get(rbdType.getName()).containsKey(id)) {
                        ids.add(id);
                    }
                }
            }
            if (!ids.isEmpty()) {


                ISimpleProperty primaryKey = rbdType.getPrimaryKey();


                String disPlayName = getBaseDataPropDisplayName();
                ConvertResult convertResult = ImportConvertUtils.convertIds(Arrays.asList(ids.toArray()), primaryKey.getPropertyType(), disPlayName);
                if (StringUtils.isNotBlank(convertResult.getErrMsg())) {
                    throw new KDBizException(convertResult.getErrMsg());
                }
                Map<Object, DynamicObject> objs = BusinessDataReader.loadFromCache(convertResult.getIds().toArray(), rbdType);
                if (!getContext().getBaseObjs().containsKey(rbdType.getName())) {
                    getContext().getBaseObjs().put(rbdType.getName(), new HashMap(objs.size()));
                }
                getContext().getBaseObjs().get(rbdType.getName()).putAll(objs);
                ids.clear();
            }
        }
    }


    /**
     * For each group, a blank value maps to a null key in the context, so later lookups find the
     * item but get no key. Values that are already in getRefBillPKs are not queried again. The
     * remaining values are searched with one query for the group. The shared buffers are cleared
     * after each group so results stay separate.
     */
    private void loadRefBillPKsFromDB() {
        if (getRefBillSearchItems().isEmpty()) {
            return;
        }
        List<Object> ids = new ArrayList(200);
        Map<BasedataItem, List<Object>> searchResult = new HashMap(200);
        List<String> billValuesToBeSearch = new ArrayList(200);

        Map<RefBilldataItem, Set<String>> tempSearchItems = new HashMap(getRefBillSearchItems());
        for (Map.Entry<RefBilldataItem, Set<String>> item : tempSearchItems.entrySet()) {
            RefBilldataItem refbilldataItem = item.getKey();
            Set<String> searchValues = item.getValue();
            for (String searchValue : searchValues) {
                RefBilldataItem valueItem = new RefBilldataItem(refbilldataItem
                        .getFieldKey(), refbilldataItem
                        .getEntityNumber(), refbilldataItem
                        .getRefBDType(), refbilldataItem
                        .getOrgId(), refbilldataItem
                        .getSearchKey(), searchValue, refbilldataItem
                        .getBizTag());
                if (StringUtils.isBlank(searchValue)) {
                    getContext().getRefBillPKs().put(valueItem, null);
                    continue;
                }
                if (!getContext().getRefBillPKs().containsKey(valueItem)) {
                    billValuesToBeSearch.add(searchValue);
                }
            }
            if (billValuesToBeSearch.isEmpty()) {
                continue;
            }

            queryRefBillPk(refbilldataItem, searchResult, ids, billValuesToBeSearch);
            billValuesToBeSearch.clear();
            ids.clear();
            searchResult.clear();
        }
    }


    public Map<RefBilldataItem, Set<String>> getRefBillSearchItems() {
        return this.refBillSearchItems;
    }

    protected BasedataEntityType getEntityType() {
        return (BasedataEntityType) getRefBilldataProp().getComplexType();
    }

    /**
     * Example: the values {A, B, C} return the rows (1,A), (2,A) and (3,B). B maps to one key, so
     * it is stored straight into getRefBillPKs and removed from the results. A keeps the list
     * [1,2], and C gets an empty list. Listeners of the import event may then change the remaining
     * lists. After that, one key gives a plain BizBasedataPk, more than one gives a duplicate
     * error, and an empty list gives a not-found error. All resolved keys are added to
     * getSearchPKs for the object-loading step.
     */
    private void queryRefBillPk(RefBilldataItem refbilldataItem, Map<BasedataItem, List<Object>> searchResult, List<Object> resultIds, List<String> billValuesToBeSearch) {
        ApiFilter filters = buildBaseDataFilter(refbilldataItem, billValuesToBeSearch);


        Map<BasedataItem, kd.bos.form.operate.webapi.BizBasedataPk> bizRefBillPKs = getContext().getBizBasePKs();

        ORM orm = ORM.create();

        String fields = "id," + refbilldataItem.getSearchKey();
        // Only the id and the search column are read; each row's search column is used to rebuild
        // the per-value item key.
        DataSet ds = orm.queryDataSet("ApiRefBilldataPropConverter.loadRefBillPKsFromDB()", refbilldataItem.getEntityNumber(), fields, filters.toArray(), "");
        Throwable e = null;
        try {
            Set<String> notExistValues = new HashSet(billValuesToBeSearch);

            for (Iterator rows = ds.iterator(); rows.hasNext(); ) {
                Row row = (Row) rows.next();
                Object pkValue = row.get("id");

                String searchValue = row.getString(refbilldataItem.getSearchKey());


                RefBilldataItem singleRefBillDataItem = new RefBilldataItem(refbilldataItem.getFieldKey(), refbilldataItem.getEntityNumber(), refbilldataItem
                        .getRefBDType(), refbilldataItem.getOrgId(), refbilldataItem.getSearchKey(), searchValue, refbilldataItem.getBizTag());

                if (!searchResult.containsKey(singleRefBillDataItem)) {
                    searchResult.put(singleRefBillDataItem, new ArrayList(4));
                }
                List<Object> curSearchResult = searchResult.get(singleRefBillDataItem);
                // The same key returned twice for one value is counted once, so only truly
                // different bills cause a duplicate error.
                if (curSearchResult.contains(pkValue)) {
                    continue;
                }
                curSearchResult.add(pkValue);
                notExistValues.remove(searchValue);
            }


            // unique matches are resolved directly; the rest stay for the event and error handling
            Iterator<Map.Entry<BasedataItem, List<Object>>> searchResultIterator = searchResult.entrySet().iterator();
            while (searchResultIterator.hasNext()) {
                Map.Entry<BasedataItem, List<Object>> entry = searchResultIterator.next();
                List<Object> pkIds = entry.getValue();
                if (pkIds.size() == 1) {
                    resultIds.add(pkIds.get(0));
                    getContext().getRefBillPKs().put(entry.getKey(), pkIds.get(0));
                    searchResultIterator.remove();
                }
            }
            for (String notExistValue : notExistValues) {
                RefBilldataItem singleRefBillDataItem = new RefBilldataItem(refbilldataItem
                        .getFieldKey(), refbilldataItem
                        .getEntityNumber(), refbilldataItem
                        .getRefBDType(), refbilldataItem
                        .getOrgId(), refbilldataItem
                        .getSearchKey(), notExistValue, refbilldataItem
                        .getBizTag());
                searchResult.put(singleRefBillDataItem, new ArrayList());
            }
        } catch (Throwable throwable) {
            e = throwable;
            throw throwable;
        } finally {
            // The data set is always closed; if the body has already failed, a failure while
            // closing is attached as suppressed so the first error is the one that is thrown.
            if (ds != null) {
                if (e != null) {
                    try {
                        ds.close();
                    } catch (Throwable throwable1) {
                        e.addSuppressed(throwable1);
                    }
                } else {
                    ds.close();
                }
            }
        }


        ModelEventProxy modelEventProxy = getContext().getModelEventProxy();

        if (modelEventProxy != null) {
            // The rowMapper field holds whatever was last set through beginParseValue or
            // setRowMapper, not a row tied to this batch.
            QueryImportBasedataEventArgs evt = new QueryImportBasedataEventArgs(rowMapper, searchResult);
            modelEventProxy.fireQueryImportBasedata(evt);
        }
        for (Map.Entry<BasedataItem, List<Object>> result : searchResult.entrySet()) {
            List<Object> pkIds = result.getValue();
            // Skips entries whose list a listener may have set to null.
            if (pkIds == null) {
                continue;
            }
            if (pkIds.size() == 1) {
                bizRefBillPKs.put(result.getKey(), new kd.bos.form.operate.webapi.BizBasedataPk(pkIds.get(0)));

                resultIds.add(pkIds.get(0));
                continue;
            }
            if (pkIds.size() > 1) {
                bizRefBillPKs.put(result.getKey(), new kd.bos.form.operate.webapi.BizBasedataPk(pkIds, buildRepeatError(result, filters)));
                continue;
            }
            bizRefBillPKs.put(result.getKey(), new kd.bos.form.operate.webapi.BizBasedataPk(pkIds, buildExistError(result, filters)));
        }
        if (!getSearchPKs().containsKey(refbilldataItem.getRefBDType())) {
            getSearchPKs().put(refbilldataItem.getRefBDType(), new HashSet(resultIds.size()));
        }
        getSearchPKs().get(refbilldataItem.getRefBDType()).addAll(resultIds);
    }

    protected BasedataItem rebulidBaseDataItem(BasedataItem basedataItem, String searchValue) {
        return new RefBilldataItem(basedataItem.getFieldKey(), basedataItem
                .getEntityNumber(), basedataItem
                .getRefBDType(), basedataItem.getOrgId(), basedataItem
                .getSearchKey(), searchValue, basedataItem.getBizTag());
    }

    /**
     * Builds the bill F7 filters with a fixed set of arguments and an empty extra filter list;
     * only the entity number comes from the item.
     */
    protected List<QFilter> getF7QFilter(IDataEntityProperty baseProp, IDataModel model, String formShowParameterAppId, BasedataItem basedataItem) {
        return FilterUtil.buildRefBillF7QFilters((IRefBillField) baseProp, model, formShowParameterAppId, basedataItem
                        .getEntityNumber(), new ArrayList(), "47150e89000000ac",
                true);
    }


    protected Object getPKid(BasedataEntityType refBDType, Object id) {
        return getRefBilldataProp().convertPKValueType(refBDType, id);
    }

    /**
     * Both error builders format the filter description stored for the item: one message reports a
     * duplicate bill number, the other a bill that could not be found.
     */
    private String buildRepeatError(Map.Entry<BasedataItem, List<Object>> searchResult, ApiFilter filters) {
        BasedataItem item = searchResult.getKey();
        return String.format(ResManager.loadKDString("导入时查询到重复的单据编号：%s。", "BOS_IMPORT_32", "bos-import", new Object[0]), new Object[]{filters.getFilterDesc().get(item)});
    }

    private String buildExistError(Map.Entry<BasedataItem, List<Object>> searchResult, ApiFilter filters) {
        BasedataItem item = searchResult.getKey();
        return String.format(ResManager.loadKDString("导入时找不到%s的单据。", "BOS_IMPORT_33", "bos-import", new Object[0]), new Object[]{filters.getFilterDesc().get(item)});
    }

    protected BasedataItem bulidItem(RowMapper rowMapper, Object srcVal) {
        return buildRefBilldataItem(rowMapper, srcVal);
    }


    /**
     * Checks with containsKey rather than a null test, because blank values are stored with a null
     * key and still count as resolved.
     */
    protected boolean isContainsItem(BasedataItem refBilldataItem) {
        return getContext().getRefBillPKs().containsKey(refBilldataItem);
    }


    protected Object getPKFromItem(BasedataItem refBilldataItem) {
        return getContext().getRefBillPKs().get(refBilldataItem);
    }
}
