/*
 * Converts a base-data reference field of a web API import row into the referenced DynamicObject,
 * in two phases. During parsing, beginParseValue records each row value. A map with an id goes
 * into searchPKs under its referenced type. A map keyed by number, name or an explicit importprop
 * goes into searchItems, grouped under a value-less BasedataItem. endParseValue then runs one
 * IBaseDataService query per group, stores unique matches in the context's basePKs and other
 * outcomes (pk, duplicate error or not-found error) in bizBasePKs, and loads all collected ids
 * into the context's baseObjs cache. Afterwards execSetValue resolves each row from those shared
 * context maps, falls back to single loads, and writes the object or records a row error.
 */
package kd.bos.form.operate.imptapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.MasterBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.form.impt.basecache.ImportSourceObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.IBaseDataService;
import kd.bos.service.ServiceFactory;
import kd.bos.svc.util.SystemParamUtil;
import kd.bos.utils.ConvertResult;
import kd.bos.utils.ImportConvertUtils;
import kd.bos.utils.ImportFilterUtil;
import kd.bos.utils.ImportNameVersionHandler;

/**
 * Protected hooks such as getRefBDType, bulidItem, getF7QFilter and getDataRuleFilter let
 * subclasses change how the referenced type, lookup items and filters are chosen, while the batch
 * flow stays the same.
 */
class ApiBasedataPropConverter extends ApiPropConverter {
    protected static final String NUMBER = "number";
    private static final String ORG_NUMBER = "number";
    private static final String ORG_NAME = "name";
    protected static final String BOS_IMPORT = "bos-import";
    protected static final Log log = LogFactory.getLog(ApiBasedataPropConverter.class);
    /**
     * Pending lookups for the current parse pass. Each key is a BasedataItem whose search value is
     * null, so all values for one field, entity, search key, org and version control share one set
     * and one batch query. endParseValue clears it.
     */
    protected Map<BasedataItem, Set<String>> searchItems = new ConcurrentHashMap<>();
    /**
     * Ids waiting to be loaded as objects, per referenced entity type. It is filled by rows that
     * send an id and by queryBasePk with the pks it found, then drained by loadBaseObjsFromDB.
     */
    protected Map<BasedataEntityType, Set<Object>> searchPKs = new ConcurrentHashMap<>();

    public BasedataProp getBasedataProp() {
        return (BasedataProp) this.getProp();
    }

    /**
     * Every caller goes through this method for the referenced type, so an override changes it for
     * item building, id collection and object loading alike.
     */
    public BasedataEntityType getRefBDType(RowMapper row) {
        return (BasedataEntityType) ((BasedataProp) this.getProp()).getComplexType();
    }

    public Map<BasedataItem, Set<String>> getSearchItems() {
        return this.searchItems;
    }

    public Map<BasedataEntityType, Set<Object>> getSearchPKs() {
        return this.searchPKs;
    }

    /**
     * Objects are cached in the context's getBaseObjs, keyed by entity name. This method keeps no
     * state and always returns a new empty map.
     */
    @Deprecated
    public Map<BasedataItem, Map<Object, DynamicObject>> getBaseObjs() {
        return new HashMap<>();
    }

    /**
     * Returns the org property configured on the field when it is an IBasedataField. Otherwise it
     * returns null, which makes the org lookups fall back to the entity's main org.
     */
    public String getUserOrgPropName() {
        if (this.getProp() instanceof IBasedataField) {
            return ((IBasedataField) this.getProp()).getOrgProp();
        }
        return null;
    }


    /**
     * Resolves the org used to scope base-data queries for this row: the field's own org property,
     * or else the entity's main org property. When the chosen property is the main org, the
     * context's main org id is returned without reading the row. Otherwise the row value gives the
     * id, from a DynamicObject pk or a map's id entry; e.g. {"id":"1001"} yields 1001L and
     * {"number":"X"} yields 0. The result is 0 when no property exists or the row has no value.
     */
    public Long getUseOrgId(RowMapper row) {
        Long useOrgId = 0L;
        String useOrgPropKey = getUserOrgPropName();
        if (StringUtils.isBlank(useOrgPropKey)) {
            useOrgPropKey = this.getContext().getModel().getDataEntityType().getMainOrg();
        }
        if (StringUtils.isBlank(useOrgPropKey)) {
            return useOrgId;
        }
        // 如果业务实体参数是主业务组织的话,直接返回
        if (StringUtils.equals(useOrgPropKey, this.getContext().getModel().getDataEntityType().getMainOrg())) {
            return this.getContext().getMainOrgId();
        }

        Object orgVal = row.getValueFromSourceObj(useOrgPropKey, true);
        if (orgVal == null) {
            return useOrgId;
        }
        if (orgVal instanceof DynamicObject) {
            useOrgId = (Long) ((DynamicObject) orgVal).getPkValue();
        } else if (orgVal instanceof Map) {
            Map<String, Object> mapVal = (Map<String, Object>) orgVal;
            if (mapVal.containsKey("id")) {
                Object id = mapVal.get("id");
                if (id instanceof Long) {
                    useOrgId = (Long) id;
                } else if (id != null) {
                    // Ids that are not already a Long are parsed from their text, so an Integer 5
                    // and the string "5" both become 5L.
                    useOrgId = Long.valueOf(id.toString());
                }
            }
        }
        return useOrgId;
    }

    /**
     * Follows the same resolution order as getUseOrgId but yields the org number. It takes the
     * main org number from the context, the number of a DynamicObject, or the map's number entry,
     * and returns an empty string when nothing applies.
     */
    public String getUseOrgNumber(RowMapper row) {
        String orgNumber = "";
        String useOrgPropKey = getUserOrgPropName();
        if (StringUtils.isBlank(useOrgPropKey)) {
            useOrgPropKey = this.getContext().getModel().getDataEntityType().getMainOrg();
        }
        if (StringUtils.isBlank(useOrgPropKey)) {
            return orgNumber;
        }
        // 如果业务实体参数是主业务组织的话,直接返回
        if (StringUtils.equals(useOrgPropKey, this.getContext().getModel().getDataEntityType().getMainOrg())) {
            return this.getContext().getMainOrgNumber();
        }

        Object orgVal = row.getValueFromSourceObj(useOrgPropKey, true);
        if (orgVal == null) {
            return orgNumber;
        }
        if (orgVal instanceof DynamicObject) {
            orgNumber = (String) ((DynamicObject) orgVal).get(NUMBER);
        } else if (orgVal instanceof Map) {
            Map<String, Object> mapVal = (Map<String, Object>) orgVal;
            if (mapVal.containsKey(NUMBER)) {
                Object number = mapVal.get(NUMBER);
                return String.valueOf(number);
            }
        }
        return orgNumber;
    }


    /**
     * Gives this converter's position in the ordering defined by ApiPropConvertSeq.
     */
    @Override
    public int getConvertSeq() {
        return ApiPropConvertSeq.BasedataProp.getValue();
    }

    @Override
    public void beginParseValue(RowMapper rowMapper, Object value) {
        // The row is kept so queryBasePk can hand it to the import event. Each call overwrites it,
        // so only the last row parsed before endParseValue is held.
        this.rowMapper = rowMapper;
        addSearchItem(rowMapper, value);
    }

    @Override
    public void endParseValue() {
        // Must run after every beginParseValue of the pass. Searches are resolved to pks before
        // objects are loaded because queryBasePk adds the pks it finds to searchPKs, which
        // loadBaseObjsFromDB then reads.
        try {
            loadBasePKsFromDB();
            loadBaseObjsFromDB();

            // The pending sets are cleared only on success. After a KDException they stay filled,
            // and the message is added as a general error rather than a row error.
            this.searchItems.clear();
            this.searchPKs.clear();

        } catch (KDException exception) {
            getContext().addErrorInfo(exception.getMessage());
        }
    }

    @Override
    protected void execSetValue(RowMapper rowMapper, DynamicObject activeRow, Object srcVal) {
        try {
            // Only a DynamicObject or null is written; a null source value therefore clears the
            // field. A bare id, returned when the object could not be loaded, is not written
            // because convertWebApiValue has already recorded why.
            Object targetVal = convertWebApiValue(rowMapper, srcVal);
            if (targetVal == null || targetVal instanceof DynamicObject) {
                this.getContext().getModel().setFieldValueForWebApi(this.getProp(), activeRow, targetVal, this.getContext().isCheckImportable());
            }
        } catch (KDBizException bizException) {
            //抛出NOT_FOUND_VALUE异常后不再执行之后步骤，之前已添加了错误提示。
            if (bizException.getErrorCode() != null && StringUtils.equals("NOT_FOUND_VALUE", bizException.getErrorCode().getCode())) {
                return;
            }
            // Any other business error is reported against the row's Excel index, and conversion
            // of the other rows goes on.
            getContext().addErrorInfo(rowMapper.getExcelRowIndex(), bizException.getMessage());
        }

    }


    /**
     * Builds the lookup key for a map value that has no id. The search key is the importprop named
     * by the caller, or else the entity's number property when the map has number and its name
     * property otherwise. For masterid type 2 the key is prefixed with the master property name.
     * Returns null for non-maps, maps with an id, a missing type or a blank key. Example:
     * {"number":"A01"} on a plain type gives the number property as search key and "A01" as value.
     */
    protected BasedataItem buildBasedataItem(RowMapper rowMapper, Object val) {
        if (val != null && val instanceof Map) {
            BasedataEntityType bdType = this.getRefBDType(rowMapper);
            if (bdType == null) {
                return null;
            }
            String searchKey = null;
            String searchValue = null;
            String dataType = NUMBER;

            if (val instanceof Map) {
                Map<String, String> map = (Map<String, String>) val;
                if (map.containsKey("id")) {
                    return null;
                }
                String importprop = map.get("importprop");
                if (StringUtils.isBlank(importprop)) {
                    // Without importprop the map is read by its own key, with number taking
                    // precedence over name, e.g. {"name":"Foo","number":"A1"} searches number. The
                    // query uses the entity's actual number or name property.
                    importprop = map.containsKey(NUMBER) ? NUMBER : ORG_NAME;
                    BasedataEntityType refPropType = getEntityType();
                    //缺少枚举定义更好的解决方案
                    dataType = convertDefaultImportProp(refPropType, importprop);
                } else {
                    dataType = importprop;
                }
                // The value is read with the map key importprop, so an explicit importprop must be
                // both the map key and the queried property.
                searchValue = map.get(importprop);
            }


            MasterBasedataProp masterIdProp = null;
            BasedataEntityType refMasterType = null;
            // A masterid type of 2 with a MasterBasedataProp makes the search go through the
            // master record; with a master property named m, a number search becomes m.number.
            if (bdType.getMasteridType() == 2) {
                masterIdProp = (MasterBasedataProp) bdType.findProperty(bdType.getMasteridPropName());
                if (masterIdProp != null) {
                    refMasterType = (BasedataEntityType) masterIdProp.getComplexType();
                }
            }
            if (refMasterType == null) {
                searchKey = dataType;
            } else {
                // 主数据类型
                searchKey = masterIdProp.getName() + "." + dataType;
            }

            if (StringUtils.isBlank(searchKey)) {
                return null;
            }
            // The org id and version-control date are carried in the item and later passed to
            // queryBaseDataByDate, so they scope which records can match.
            Long useOrgId = this.getUseOrgId(rowMapper);
            String controlVersionDate = ImportNameVersionHandler.getVersionControl(rowMapper.getTargetObj().getDataEntityType(), new ImportSourceObject(rowMapper.getSourceObj(), null));
            return new BasedataItem(getProp().getName(), bdType.getName(), bdType,
                    useOrgId, searchKey, searchValue, null, controlVersionDate);
        } else {
            return null;
        }
    }


    /**
     * Used only to map a default number or name key to the entity's real property; unlike
     * getRefBDType it takes no row.
     */
    protected BasedataEntityType getEntityType() {
        return (BasedataEntityType) this.getBasedataProp().getComplexType();
    }

    /**
     * Any key other than name, including number, maps to the number property.
     */
    protected String convertDefaultImportProp(BasedataEntityType refPropType, String importprop) {
        if ("name".equals(importprop)) {
            importprop = refPropType.getNameProperty();
        } else {
            importprop = refPropType.getNumberProperty();
        }
        return importprop;
    }

    protected void addSearchItem(RowMapper rowMapper, Object value) {
        // Ids are routed to searchPKs and stop here.
        if (addSerchId(rowMapper, value)) {
            return;
        }
        BasedataItem item = buildBasedataItem(rowMapper, value);
        if (item == null) {
            return;
        }
        // Items already resolved in the context's basePKs during an earlier pass are not searched
        // again.
        if (getContext().getBasePKs().containsKey(item)) {
            return;
        }
        // The value is stripped before the item is used as a map key, so all values of one group
        // collect in a single set and later go into one query.
        String searchValue = item.getSearchValue();
        item.setSearchValue(null);
        if (!getSearchItems().containsKey(item)) {
            Set<String> searchValues = new HashSet();
            getSearchItems().put(item, searchValues);
        }
        getSearchItems().get(item).add(searchValue);
    }

    protected boolean addSerchId(RowMapper rowMapper, Object value) {
        // Returns true only when the value is a map with a non-blank id and the field has a
        // referenced type; the id is then queued under that type for object loading. Returning
        // false lets addSearchItem try number or name instead.
        if (!(value instanceof Map)) {
            return false;
        }
        Object id = null;
        if (value instanceof Map) {
            Map<String, String> map = (Map<String, String>) value;
            id = map.get("id");
            if (StringUtils.isBlank(id)) {
                return false;
            }
        }

        BasedataEntityType bdType = this.getRefBDType(rowMapper);
        if (bdType == null) {
            return false;
        }

        if (!getSearchPKs().containsKey(bdType)) {
            getSearchPKs().put(bdType, new HashSet());
        }
        getSearchPKs().get(bdType).add(id);
        return true;
    }


    private void loadBasePKsFromDB() {
        // Resolves every pending group with one query each. Each value is rebuilt into a full
        // item. Blank values get a null pk in basePKs, so later lookups find them and clear the
        // field. Values already in basePKs are not queried again; e.g. a group holding A01, an
        // empty value and B02, with A01 already known, queries only B02.
        if (this.getSearchItems().isEmpty()) {
            return;
        }
        IBaseDataService baseDataService = ServiceFactory.getService(IBaseDataService.class);

        List<Object> ids = new ArrayList<>(200);
        Map<BasedataItem, List<Object>> map = new HashMap<>(200);
        List<String> valuesToSearch = new ArrayList<>(200);

        // Works on a copy of the pending groups, which endParseValue clears afterwards.
        Map<BasedataItem, Set<String>> tempSearchItems = new HashMap<>(getSearchItems());

        for (Entry<BasedataItem, Set<String>> item : tempSearchItems.entrySet()) {
            BasedataItem basedataItem = item.getKey();
            Set<String> searchValues = item.getValue();
            for (String searchValue : searchValues) {
                BasedataItem valueItem = new BasedataItem(basedataItem.getFieldKey(), basedataItem.getEntityNumber(),
                        basedataItem.getRefBDType(), basedataItem.getOrgId(), basedataItem.getSearchKey(), searchValue, basedataItem.getBizTag(),
                        basedataItem.getVersionControl());
                if (StringUtils.isBlank(searchValue)) {
                    getContext().getBasePKs().put(valueItem, null);
                    continue;
                }
                if (!getContext().getBasePKs().containsKey(valueItem)) {
                    valuesToSearch.add(searchValue);
                }
            }
            if (valuesToSearch.isEmpty()) {
                continue;
            }
            queryBasePk(baseDataService, basedataItem, map, ids, valuesToSearch);
            // The buffers are reused for every group and cleared after each query, so one group's
            // results never carry into the next.
            valuesToSearch.clear();
            ids.clear();
            map.clear();
        }

    }

    /**
     * 批量查询基础资料的数据
     */
    private void queryBasePk(IBaseDataService baseDataService, BasedataItem basedataItem, Map<BasedataItem,
            List<Object>> searchResult, List<Object> resultIds, List<String> searchValues) {
        // Runs one date-aware query for a group and sorts the hits by the value found on each
        // record. A value matching exactly one record goes straight into basePKs. Ambiguous and
        // unmatched values stay in searchResult, are passed to the import event, and then get a
        // bizBasePKs entry carrying a pk, a duplicate message or a not-found message. The filter
        // built here also supplies the texts of those messages.
        ApiFilter filters = buildBaseDataFilter(basedataItem, searchValues);
        Set<Object> bdIdsForOrg = null;
        Map<BasedataItem, Object> basePKs = this.getContext().getBasePKs();

        Map<BasedataItem, kd.bos.form.operate.webapi.BizBasedataPk> bizBasePKs = this.getContext().getBizBasePKs();
        // Only id and the search key are selected; the key's value is what maps each record back
        // to its input value.
        String fields = "id," + basedataItem.getSearchKey();
        // Starts as all requested values; each value seen in a result is removed, leaving the
        // unmatched ones.
        Set<String> notExistValues = new HashSet(searchValues);

        try {
            DynamicObjectCollection objColl = baseDataService.queryBaseDataByDate(basedataItem.getEntityNumber(), basedataItem.getOrgId(),
                    filters.toQFilter(), fields, ImportNameVersionHandler.parseVersionControlDate(basedataItem.getVersionControl()));
            for (DynamicObject dynamicObject : objColl) {
                Object pkValue = dynamicObject.get("id");
                String searchValue = dynamicObject.getString(basedataItem.getSearchKey());
                if (bdIdsForOrg != null && !bdIdsForOrg.contains(pkValue)) {
                    continue;
                }

                BasedataItem valueItem = new BasedataItem(basedataItem.getFieldKey(), basedataItem.getEntityNumber(),
                        basedataItem.getRefBDType(), basedataItem.getOrgId(), basedataItem.getSearchKey(), searchValue,
                        basedataItem.getBizTag(), basedataItem.getVersionControl());

                if (!searchResult.containsKey(valueItem)) {
                    searchResult.put(valueItem, new ArrayList<>(4));
                }
                List<Object> curSearchResult = searchResult.get(valueItem);
                // A record repeated in the result is skipped, so it is not counted as a duplicate
                // of itself.
                if (curSearchResult.contains(pkValue)) {
                    continue;
                }

                curSearchResult.add(pkValue);
                notExistValues.remove(searchValue);
            }
            // Unique matches are committed to basePKs and removed, so only ambiguous values remain
            // in searchResult before the unmatched ones are added.
            Iterator<Entry<BasedataItem, List<Object>>> searchResultIterator = searchResult.entrySet().iterator();
            while (searchResultIterator.hasNext()) {
                Entry<BasedataItem, List<Object>> entry = searchResultIterator.next();
                List<Object> pkIds = entry.getValue();
                if (pkIds.size() == 1) {
                    resultIds.add(pkIds.get(0));
                    basePKs.put(entry.getKey(), pkIds.get(0));
                    searchResultIterator.remove();
                }
            }

            // 未查询到结果的放入结果集中，后续会提示不存在
            for (String notExistValue : notExistValues) {
                BasedataItem singleBaseDataItem = new BasedataItem(basedataItem.getFieldKey(), basedataItem.getEntityNumber(),
                        basedataItem.getRefBDType(), basedataItem.getOrgId(), basedataItem.getSearchKey(), notExistValue,
                        basedataItem.getBizTag(), basedataItem.getVersionControl());
                // An empty list marks a missing value. After the event it produces a not-found
                // error unless it was given pks.
                searchResult.put(singleBaseDataItem, new ArrayList<>());
            }
            ModelEventProxy modelEventProxy = getContext().getModelEventProxy();
            if (modelEventProxy != null) {
                // Handlers get the last parsed row and the map of ambiguous and missing values.
                // The loop below reads the map after the event, so changes made to its lists
                // decide the outcome.
                QueryImportBasedataEventArgs evt = new QueryImportBasedataEventArgs(rowMapper, searchResult);
                modelEventProxy.fireQueryImportBasedata(evt);
            }

            for (Entry<BasedataItem, List<Object>> item : searchResult.entrySet()) {
                List<Object> pkIds = item.getValue();
                // A null list is skipped and leaves no bizBasePKs entry for that value.
                if (pkIds == null) {
                    continue;
                }
                // After the removal above, a single pk here can only come from a change made
                // during the event. It is recorded in bizBasePKs rather than basePKs.
                if (pkIds != null && pkIds.size() == 1) {
                    bizBasePKs.put(item.getKey(), new kd.bos.form.operate.webapi.BizBasedataPk(pkIds.get(0)));
                    resultIds.add(pkIds.get(0));
                    continue;
                }
                // For two or more pks, all pks are kept together with a duplicate message that
                // lists at most three of them.
                if (pkIds != null && pkIds.size() > 1) {
                    bizBasePKs.put(item.getKey(),
                            new kd.bos.form.operate.webapi.BizBasedataPk(pkIds,
                                    buildRepeatError(item, filters)));
                    continue;

                }

                // Only an empty list reaches this point, and it gets the not-found message.
                bizBasePKs.put(item.getKey(), new kd.bos.form.operate.webapi.BizBasedataPk(pkIds, buildExistError(item, filters)));

            }

            // Found pks are queued so loadBaseObjsFromDB loads their objects in the same pass.
            if (!this.getSearchPKs().containsKey(basedataItem.getRefBDType())) {
                this.getSearchPKs().put(basedataItem.getRefBDType(), new HashSet<>(resultIds.size()));
            }
            this.getSearchPKs().get(basedataItem.getRefBDType()).addAll(resultIds);
        } catch (KDException e) {
            // When the query fails, every value not yet matched gets an entry with the
            // query-failed message, which assignmentId reports on each row that uses it.
            log.error(ResManager.loadKDString("查询基础资料失败，请查看日志分析。", "ApiBasedataPropConverter_19", BOS_IMPORT, new Object[0]), e.getMessage());
            for (String notExistValue : notExistValues) {
                BasedataItem singleBaseDataItem = new BasedataItem(basedataItem.getFieldKey(), basedataItem.getEntityNumber(),
                        basedataItem.getRefBDType(), basedataItem.getOrgId(), basedataItem.getSearchKey(), notExistValue,
                        basedataItem.getBizTag(), basedataItem.getVersionControl());
                bizBasePKs.put(singleBaseDataItem, new kd.bos.form.operate.webapi.BizBasedataPk(null,
                        ResManager.loadKDString("查询基础资料失败，请查看日志分析。", "ApiBasedataPropConverter_19", BOS_IMPORT, new Object[0])));
            }


        }
    }


    /**
     * 对引入的值进行精确查询
     */
    private void loadBaseObjsFromDB() {
        // Loads objects for every queued id that the context's baseObjs does not hold yet, per
        // entity type. Ids are first converted to the primary key's type; a conversion error
        // aborts the whole load with a KDBizException, which endParseValue records. Loaded objects
        // are merged into baseObjs under the type's name, where loadFromLocalCache finds them.
        if (this.getSearchPKs().isEmpty()) {
            return;
        }

        // One buffer serves all types: it is cleared after each load and stays empty for a type
        // whose ids are all cached.
        Set<Object> ids = new HashSet(1000);

        Map<BasedataEntityType, Set<Object>> tempSearchPKs = new HashMap<>(getSearchPKs());

        for (Entry<BasedataEntityType, Set<Object>> item : tempSearchPKs.entrySet()) {
            BasedataEntityType bdType = item.getKey();
            Set<Object> pks = item.getValue();
            if (!this.getContext().getBaseObjs().containsKey(bdType.getName())) {
                ids.addAll(pks);
            } else {
                for (Object id : item.getValue()) {
                    if (!this.getContext().getBaseObjs().get(bdType.getName())
                            .containsKey(id)) {
                        ids.add(id);
                    }
                }
            }
            if (!ids.isEmpty()) {
                ISimpleProperty primaryKey = bdType.getPrimaryKey();
                String disPlayName = getBaseDataPropDisplayName();
                ConvertResult convertResult = ImportConvertUtils.convertIds(Arrays.asList(ids.toArray()), primaryKey.getPropertyType(), disPlayName);
                if (StringUtils.isNotBlank(convertResult.getErrMsg())) {
                    throw new KDBizException(convertResult.getErrMsg());
                }
                // Ids the reader does not return are simply absent from objs; loadFromLocalCache
                // tries them again per row.
                Map<Object, DynamicObject> objs = BusinessDataReader.loadFromCache(convertResult.getIds().toArray(), bdType);
                if (!this.getContext().getBaseObjs().containsKey(bdType.getName())) {
                    this.getContext().getBaseObjs().put(bdType.getName(), new HashMap(objs.size()));
                }
                this.getContext().getBaseObjs().get(bdType.getName()).putAll(objs);
                ids.clear();
            }
        }
    }

    protected DynamicObject loadFromLocalCache(BasedataEntityType refBDType, Object id, int rowIndex) {

        // Messages use the type's display name, or its entity name when no display name is set.
        String disPlayName = (refBDType.getDisplayName() != null) ? refBDType.getDisplayName().toString() : refBDType.getName();
        // Checks first that the id converts to the primary key type; otherwise a row error is
        // added and null is returned.
        ConvertResult convertResult = ImportConvertUtils.convertId(id, refBDType.getPrimaryKey().getPropertyType(), disPlayName);
        String errMsg = convertResult.getErrMsg();
        if (StringUtils.isNotBlank(errMsg)) {
            getContext().addErrorInfo(rowIndex, errMsg);
            return null;
        }

        // The converted pk is used for every lookup below, so it must have the same type as the
        // keys stored in baseObjs.
        Object pkId = getPKid(refBDType, id);


        if (this.getContext().getBaseObjs().containsKey(refBDType.getName())
                && this.getContext().getBaseObjs().get(refBDType.getName()).containsKey(pkId)) {

            return this.getContext().getBaseObjs().get(refBDType.getName()).get(pkId);
        }
        // Ids recorded as missing in an earlier row return null without another read.
        if (getContext().existPkIdsWithOutInDB(refBDType, pkId)) {
            return null;
        }
        // On a cache miss a single load is made; a miss there is recorded so the same unknown id
        // in later rows causes no further reads.
        Map<Object, DynamicObject> objs = BusinessDataReader.loadFromCache(new Object[]{pkId}, refBDType);
        if (!this.getContext().getBaseObjs().containsKey(refBDType.getName())) {
            this.getContext().getBaseObjs().put(refBDType.getName(), new HashMap<>());
        }
        this.getContext().getBaseObjs().get(refBDType.getName()).putAll(objs);
        if (objs.containsKey(pkId)) {
            return objs.get(pkId);
        } else {
            getContext().recordPkIdsWithOutInDB(refBDType, pkId);
        }
        return null;
    }

    protected Object getPKid(BasedataEntityType refBDType, Object id) {
        return this.getBasedataProp().convertPKValueType(refBDType, id);
    }


    /**
     * 构造查询基础资料的过滤器
     */
    protected ApiFilter buildBaseDataFilter(BasedataItem basedataItem, List<String> searchValues) {
        // Builds the QFilters and per-value descriptions for one group. Each description reads
        // field label, dot, search-key label, then =value or an empty marker, e.g.
        // Customer.Number=A01. One value uses an equals filter and several use an in filter. When
        // the context checks base-data permission, F7 filters and a data-rule filter are appended,
        // except for a main org field whose bill parameter importmainorgnoauth is true.
        ApiFilter apiFilter = new ApiFilter();

        StringBuilder sb = new StringBuilder();
        for (String value : searchValues) {
            BasedataEntityType baseType = basedataItem.getRefBDType();
            // Descriptions are keyed by full items that carry the value, the same form as the keys
            // of searchResult, so the error builders can look them up.
            BasedataItem item = rebulidBaseDataItem(basedataItem, value);
            sb.setLength(0);
            sb.append(getBaseDataPropDisplayName()).append('.');
            sb.append(getDisplayName(baseType, basedataItem.getSearchKey()));
            if (StringUtils.isNotBlank(value)) {
                sb.append('=').append(value);
            } else {
                sb.append(ResManager.loadKDString("为空", "ApiBasedataPropConverter_12", BOS_IMPORT, new Object[0]));
            }

            apiFilter.getSearchName().put(item, getDisplayName(baseType, basedataItem.getSearchKey()));
            apiFilter.getFilterDesc().put(item, sb.toString());
        }
        if (searchValues.size() == 1) {
            apiFilter.getFilters().add(new QFilter(basedataItem.getSearchKey(), "=", searchValues.get(0)));
        } else {
            apiFilter.getFilters().add(new QFilter(basedataItem.getSearchKey(), "in", searchValues));
        }
        if (this.getContext().isCheckBasedataPerm()) {
            String entityNumber = this.getContext().getModel().getDataEntityType().getName();
            // 获取是否忽略主业务组织的权限
            Optional<Object> billParam = SystemParamUtil.getBillParam(entityNumber, "importmainorgnoauth");
            // The parameter counts only when it is present and is a Boolean true; any other value
            // keeps permission filtering on.
            boolean isImportMainOrgNoAuth = billParam.isPresent() && billParam.get() instanceof Boolean && (boolean) billParam.get();
            // 主业务组织字段在单据参数允许时不加权限过滤条件
            if (getProp() instanceof MainOrgProp && isImportMainOrgNoAuth) {
                return apiFilter;
            }
            String formShowParameterAppId = this.getContext().getFormShowParameterAppId();

            IDataModel model = this.getContext().getModel();
            IDataEntityProperty baseProp = model.getProperty(basedataItem.getFieldKey());
            // The app id is put into the model's context variables before the F7 and data-rule
            // filters are built from that model.
            model.putContextVariable("APPID", formShowParameterAppId);

            // 使用过滤条件
            List<QFilter> fieldFilters = getF7QFilter(baseProp, model, formShowParameterAppId, basedataItem);


            // 使用人
            QFilter qfilter = getDataRuleFilter(basedataItem, model, formShowParameterAppId);

            if (qfilter != null) {
                fieldFilters.add(qfilter);
            }


            if (fieldFilters != null) {
                apiFilter.getFilters().addAll(fieldFilters);
            }
        }
        return apiFilter;
    }

    /**
     * Returns a copy of the group item that carries one concrete search value.
     */
    protected BasedataItem rebulidBaseDataItem(BasedataItem basedataItem, String searchValue) {
        return new BasedataItem(basedataItem.getFieldKey(), basedataItem.getEntityNumber(),
                basedataItem.getRefBDType(), basedataItem.getOrgId(), basedataItem.getSearchKey(),
                searchValue
                , basedataItem.getBizTag(),
                basedataItem.getVersionControl());
    }

    /**
     * Delegates to ImportFilterUtil for the field's configured F7 filters, built from the model,
     * the app id and the referenced entity.
     */
    protected List<QFilter> getF7QFilter(IDataEntityProperty baseProp, IDataModel model, String formShowParameterAppId, BasedataItem basedataItem) {
        return ImportFilterUtil.buildBaseDataF7QFilters((IBasedataField) baseProp, model, formShowParameterAppId, basedataItem.getEntityNumber(),
                new ArrayList<>(), "47150e89000000ac", true);
    }


    /**
     * Gives the field label used in messages: the display name if it is not blank, else the
     * property name.
     */
    protected String getBaseDataPropDisplayName() {
        IDataEntityProperty prop = this.getProp();
        LocaleString displayName = prop.getDisplayName();
        if (displayName == null) {
            return prop.getName();
        }
        if (StringUtils.isNotBlank(displayName.toString())) {
            return displayName.toString();
        }
        return prop.getName();
    }


    /**
     * Chooses between two permission models. With the old data rule enabled, it returns the user's
     * data permission for the app and entity. Otherwise it returns the rule for this base-data
     * field, limited to the item's org id.
     */
    protected QFilter getDataRuleFilter(BasedataItem basedataItem, IDataModel model, String appId) {
        PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
        if (permissionService.hasEnableOldDataRule()) {
            return permissionService.getDataPermission(RequestContext.get().getCurrUserId(), appId, basedataItem.getEntityNumber());
        }
        List<Long> orgIdList = new ArrayList<>(1);
        orgIdList.add(basedataItem.getOrgId());
        return permissionService.getDataRuleForBdProp(RequestContext.get().getCurrUserId(),
                appId, model.getDataEntityType(), basedataItem.getFieldKey(), "4730fc9f000003ae",
                orgIdList,
                new HashMap<>());
    }


    protected Object convertWebApiValue(RowMapper rowMapper, Object srcVal) {
        // Resolves one row's value to a DynamicObject; non-map values, including null, are
        // returned unchanged. A map with an id uses that id directly. Otherwise the item is looked
        // up in basePKs. For a reference to the entity being imported it is then looked up under
        // the entity name after a self-reference check. Last comes bizBasePKs, where an error ends
        // the row with NOT_FOUND_VALUE. The id is loaded through loadFromLocalCache; if that fails
        // for a well-formed id, an id-does-not-exist error is added and the id itself is returned.
        if (srcVal == null || !(srcVal instanceof Map)) {
            return srcVal;
        }
        Object id = null;
        DynamicObject obj = null;
        BasedataItem singleBaseDataItem = bulidItem(rowMapper, srcVal);

        if (singleBaseDataItem == null) {
            // With no item and no id, the value is an error only when the row supplies a type
            // through the ItemClassProp type property; without one, nothing is set.
            if (!(srcVal instanceof Map) || (!((Map) srcVal).containsKey("id"))) {
                String basedataEntityNum = this.getProp() instanceof ItemClassProp ? (String) rowMapper.getValueFromSourceObj(((ItemClassProp) this.getProp()).getTypePropName(), false) : null;
                if (basedataEntityNum == null) {
                    return null;
                }
                String errMsg = ResManager.loadKDString("“%s”未传入合法值，请传入id、number或name",
                        "ApiBasedataPropConverter_1", BOS_IMPORT, new Object[0]);

                this.getContext().addErrorInfo(rowMapper.getExcelRowIndex(),
                        String.format(errMsg, getProp().getDisplayName().toString()));
                return null;
            }
            id = ((Map) srcVal).get("id");
        } else {
            // Hits include blank values, which map to a null pk and so clear the field.
            if (isContainsItem(singleBaseDataItem)) {
                id = getPKFromItem(singleBaseDataItem);
            } else {
                String oldFieldKey = null;
                // A field that refers to the entity being imported is looked up under the entity
                // name. The original key is kept so assignmentId can fall back to it.
                if (StringUtils.equalsIgnoreCase(singleBaseDataItem.getEntityNumber(), this.getContext().getModel().getDataEntityType().getName())) {
                    oldFieldKey = singleBaseDataItem.getFieldKey();
                    singleBaseDataItem.setFieldKey(this.getContext().getModel().getDataEntityType().getName());
                    Boolean isRefSelf = isRefSelf(rowMapper, singleBaseDataItem);
                    // A row whose own value for the search key equals the referenced value points
                    // at itself and is refused, e.g. a record with number A01 that references
                    // number A01.
                    if (isRefSelf) {
                        String displayName = getDisplayName(getContext().getModel().getDataEntityType(), oldFieldKey);
                        String errMsg = String.format(ResManager.loadKDString("“%1$s”字段，编码=“%2$s”，导入失败，不允许使用当前正在导入的基础资料编码",
                                "ApiBasedataPropConverter_17", BOS_IMPORT, new Object[0]), displayName,
                                singleBaseDataItem.getSearchValue());

                        this.getContext().addErrorInfo(rowMapper.getExcelRowIndex(), errMsg);
                        // The NOT_FOUND_VALUE code tells execSetValue that the message is already
                        // recorded.
                        throw new KDBizException(new ErrorCode("NOT_FOUND_VALUE", ""), new Object[0]);
                    }
                    if (this.getContext().getBasePKs().containsKey(singleBaseDataItem)) {
                        id = this.getContext().getBasePKs().get(singleBaseDataItem);
                    }
                }
                // With nothing in basePKs, the batch outcome in bizBasePKs decides: either a pk or
                // a recorded error.
                if (id == null) {
                    AssignmentIdResult assignmentIdResult = assignmentId(rowMapper, null, singleBaseDataItem, oldFieldKey);
                    if (assignmentIdResult.isContainsError()) {
                        throw new KDBizException(new ErrorCode("NOT_FOUND_VALUE", ""), new Object[0]);
                    }
                    id = assignmentIdResult.getId();
                }
            }
        }
        BasedataEntityType bdType = null;
        if (singleBaseDataItem == null) {
            bdType = this.getRefBDType(rowMapper);
        } else {
            bdType = singleBaseDataItem.getRefBDType();
        }


        if (id != null) {
            obj = loadFromLocalCache(bdType, id, rowMapper.getExcelRowIndex());
        }

        if (obj != null) {
            return obj;
        }

        // The does-not-exist message is added only when the id converts to the key type; a
        // malformed id already got its own message from loadFromLocalCache.
        if (id != null && StringUtils.isBlank(ImportConvertUtils
                .convertId(id, bdType.getPrimaryKey().getPropertyType(), bdType.getName()).getErrMsg())) {
            this.getContext().addErrorInfo(rowMapper.getExcelRowIndex(),
                    String.format(ResManager.loadKDString("%1$s的内码“%2$s”不存在。",
                            "ApiBasedataPropConverter_15", BOS_IMPORT, new Object[0]),
                            this.getProp().getDisplayName(), id));
        }
        return id;
    }

    protected BasedataItem bulidItem(RowMapper rowMapper, Object srcVal) {
        // This builds the item used when converting a row. Overriding it leaves addSearchItem
        // unchanged, since that calls buildBasedataItem directly.
        return buildBasedataItem(rowMapper, srcVal);
    }


    protected boolean isContainsItem(BasedataItem basedataItem) {
        return this.getContext().getBasePKs().containsKey(basedataItem);
    }

    protected Object getPKFromItem(BasedataItem basedataItem) {
        return this.getContext().getBasePKs().get(basedataItem);
    }

    /**
     * Looks the item up in bizBasePKs and retries with oldFieldKey when one is given; the retry
     * changes the item's field key in place. Returns the stored pk when the entry has no error and
     * the passed id when there is no entry. An error entry is reported on the row and flagged in
     * the result.
     */
    protected AssignmentIdResult assignmentId(RowMapper rowMapper, Object id, BasedataItem basedataItem, String oldFieldKey) {
        boolean isContainsError = false;
        kd.bos.form.operate.webapi.BizBasedataPk bizPk = this.getContext().getBizBasePKs().get(basedataItem);
        if (bizPk == null && oldFieldKey != null) {
            basedataItem.setFieldKey(oldFieldKey);
            bizPk = this.getContext().getBizBasePKs().get(basedataItem);
        }
        if (bizPk != null) {
            if (bizPk.getError() == null) {
                id = bizPk.getPk();
            } else {
                this.getContext().addErrorInfo(rowMapper.getExcelRowIndex(), bizPk.getError());
                isContainsError = true;
            }
        }
        return new AssignmentIdResult(id, isContainsError);
    }

    /**
     * Compares, as text, the row's own source value for the search key, found by searching up
     * through parent rows, with the referenced value. The result is false when the key or the row
     * value is missing.
     */
    protected Boolean isRefSelf(RowMapper rowMapper, BasedataItem basedataItem) {
        String searchKey = basedataItem.getSearchKey();
        Object currentVal = getSearchValue(searchKey, rowMapper);
        String searchValue = basedataItem.getSearchValue();
        if (StringUtils.isNotEmpty(searchKey) && (currentVal != null)) {
            if (StringUtils.isNotEmpty(searchKey)) {
                return currentVal.toString().equals(searchValue);
            }
        }
        return Boolean.FALSE;
    }


    /**
     * Walks up the parent chain until a row's source holds the key, and returns null once it runs
     * out of rows.
     */
    private Object getSearchValue(String searchKey, RowMapper rowMapper) {

        if (rowMapper == null || rowMapper.getSourceObj() == null) {
            return null;
        }
        Object currentVal = rowMapper.getSourceObj().get(searchKey);
        if (currentVal != null) {
            return currentVal;
        } else {
            return getSearchValue(searchKey, rowMapper.getParent());
        }
    }


    /**
     * Builds the message for an ambiguous value from its filter description, any common filter
     * descriptions and the pks found. The pks are cut to three with an ellipsis, so five pks
     * [1,2,3,4,5] show as [1, 2, 3]…….
     */
    private String buildRepeatError(Entry<BasedataItem, List<Object>> searchResult, ApiFilter filters) {
        StringBuilder sb = new StringBuilder();
        BasedataItem item = searchResult.getKey();
        sb.append("“");
        sb.append(filters.getFilterDesc().get(item));
        sb.append("”");
        for (String msg : filters.getCommonfilterDesc()) {
            sb.append('，').append(msg);
        }
        sb.append('，').append(ResManager.loadKDString("符合基础资料字段查询条件", "ApiBasedataPropConverter_7", BOS_IMPORT, new Object[0]));
        String displayName = getDisplayName(this.getContext().getModel().getDataEntityType(), item.getFieldKey());
        return String.format(ResManager.loadKDString("%1$s的“%2$s”在系统中查询到重复的“%3$s”，重复的内码为：%4$s。",
                "ApiBasedataPropConverter_18", BOS_IMPORT, new Object[0]),
                sb, displayName, displayName, searchResult.getValue().size() > 3 ? (searchResult.getValue().subList(0, 3) + "……") : searchResult.getValue()
        );
    }

    /**
     * Gives the label for a property in messages: fixed labels for id and pid, otherwise the
     * property's display name. It falls back to the key itself when the property or its name is
     * missing or blank.
     */
    protected String getDisplayName(EntityType entityType, String propKey) {
        if ("id".equals(propKey)) {
            return ResManager.loadKDString("内码", "ApiBasedataPropConverter_13", BOS_IMPORT, new Object[0]);
        } else if ("pid".equals(propKey)) {
            return ResManager.loadKDString("上级内码", "ApiBasedataPropConverter_14", BOS_IMPORT, new Object[0]);
        }
        IDataEntityProperty prop = EntityTypeUtil.getDataEntityProperty(propKey, entityType, false);
        if (prop == null) {
            return propKey;
        }
        LocaleString displayName = prop.getDisplayName();
        if (displayName == null || StringUtils.isBlank(displayName.toString())) {
            return propKey;
        }
        return displayName.toString();
    }

    /**
     * Builds the message for a value with no match from its filter description and the field's
     * label.
     */
    private String buildExistError(Entry<BasedataItem, List<Object>> searchResult, ApiFilter filters) {
        BasedataItem item = searchResult.getKey();
        StringBuilder errorMsg = new StringBuilder();
        String bdName = getDisplayName(this.getContext().getModel().getDataEntityType(), item.getFieldKey());
        String filterDesc = filters.getFilterDesc().get(item);
        String searchName = filters.getSearchName().get(item);
        errorMsg.append(String.format(ResManager.loadKDString("导入失败，导入时找不到%1$s的%2$s。", "BasedataPropCache_4", BOS_IMPORT, new Object[0]),
                filterDesc, bdName));
        return errorMsg.toString();
    }

}
