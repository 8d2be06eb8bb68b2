/*
 * Holds the lookup caches and assembled rows that field converters share during one import.
 * Permission-free structures pair query-key sets or maps with the DynamicObjects fetched for them.
 * The checked structures do the same for lookups that respect main-org, org and base-data
 * permission. Separate maps hold parent redundancy fields and temporary entry rows. Every map is
 * final, created empty and returned without copying, so callers fill and read them in place.
 * MulImportBaseDataPropConvert, for example, reads getCheckedBaseDataDynMap or
 * getBaseDataDynMapNoCtrl depending on isCheckBaseDataPerm.
 */
package kd.bos.mulimport.resolve.context;

import com.alibaba.excel.support.ExcelTypeEnum;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.form.IFormView;
import kd.bos.mulimport.resolve.model.MulImportCheckedBaseDataKey;
import kd.bos.mulimport.resolve.model.MulImportCheckedMainOrgKey;
import kd.bos.mulimport.resolve.model.MulImportConvertData;

/**
 * 多实体导入数据上下文
 */
public class MulImportDataContext extends MulImportCacheContext {

    /**
     * Protected, so only subclasses such as MulImportContext create instances.
     */
    protected  MulImportDataContext(String fileUrl, ExcelTypeEnum excelTypeEnum, IFormView view){
        super(fileUrl, excelTypeEnum, view);
    }

    /**
     * 提交时额外校验的字段对应的组织查询去重list - 无权限
     */
    private final Map<String, Set<String>> orgList4SearchNoCtrl = new HashMap<>();
    /**
     * 提交时额外校验的字段对应的主业务组织查询去重list - 无权限
     */
    private final Map<String, Set<String>> mainOrgList4SearchNoCtrl = new HashMap<>();
    /**
     * 提交时额外校验的字段对应的组织数据包 - 无权限
     */
    private final Map<String, DynamicObject> orgDynMapNoCtrl = new HashMap<>();
    /**
     * 提交时额外校验的字段对应的主业务组织数据包 - 无权限
     */
    private final Map<String, DynamicObject> mainOrgDynMapNoCtrl = new HashMap<>();
    /**
     * 提交时额外校验的字段对应的基础资料查询去重list - 无权限
     */
    private final Map<String, Map<String, Set<String>>> baseDataListMap4SearchNoCtrl = new HashMap<>();
    /**
     * 提交时额外校验的字段对应的基础资料数据包 - 无权限
     */
    private final Map<BasedataItem, DynamicObject> BaseDataDynMapNoCtrl = new HashMap<>();
    /**
     * 按实体编码存放的组装且格式化后的数据
     */
    private Map<String, Queue<MulImportConvertData>> assembledEntityData;

    /**
     * 获取提交时额外校验的字段对应的组织查询去重list - 无权限
     */
    public Map<String, Set<String>> getOrgList4SearchNoCtrl() {
        // Returns the live map; callers create each inner set themselves before adding org keys.
        return orgList4SearchNoCtrl;
    }

    /**
     * 获取提交时额外校验的字段对应的主业务组织查询去重list - 无权限
     */
    public Map<String, Set<String>> getMainOrgList4SearchNoCtrl() {
        return mainOrgList4SearchNoCtrl;
    }

    /**
     * 获取提交时额外校验的字段对应的组织数据包 - 无权限
     */
    public Map<String, DynamicObject> getOrgDynMapNoCtrl() {
        // Filled and read in place by callers; nothing in this class clears it during an import.
        return orgDynMapNoCtrl;
    }

    /**
     * 获取提交时额外校验的字段对应的主业务组织数据包 - 无权限
     */
    public Map<String, DynamicObject> getMainOrgDynMapNoCtrl() {
        return mainOrgDynMapNoCtrl;
    }

    /**
     * 获取提交时额外校验的字段对应的基础资料查询去重list - 无权限
     */
    public Map<String, Map<String, Set<String>>> getBaseDataListMap4SearchNoCtrl() {
        // Two-level map; neither the inner maps nor their sets exist until a caller adds them.
        return baseDataListMap4SearchNoCtrl;
    }

    /**
     * 获取提交时额外校验的字段对应的基础资料数据包 - 无权限
     */
    public Map<BasedataItem, DynamicObject> getBaseDataDynMapNoCtrl() {
        // Keyed by BasedataItem, so a lookup hits only when the converter builds the key with the
        // same arguments used when the map was filled.
        return BaseDataDynMapNoCtrl;
    }

    /**
     * 获取组装且格式化后的数据
     * @param entityNumber 实体编码
     */
    public Queue<MulImportConvertData> getEntityData(String entityNumber) {
        // Created lazily on first request; the outer map is a plain HashMap.
        if(assembledEntityData == null) {
            assembledEntityData = new HashMap<>();
        }
        // Each entity number gets one queue, created on first request and reused afterwards. For
        // example, two calls with "bd_customer" return the same LinkedBlockingQueue, so rows added
        // through one call are seen by the other.
        return assembledEntityData.computeIfAbsent(entityNumber, data -> new LinkedBlockingQueue<>());
    }

    /**
     * 已检查过主业务组织控制的字段对应的主业务组织查询去重list 子实体-父实体-父实体id-主业务组织
     */
    private final Map<String, Set<MulImportCheckedMainOrgKey>> checkedMainOrgMap4Search = new HashMap<>();
    /**
     * 已检查过主业务组织控制的字段对应的主业务组织数据包
     * 父实体-父实体id-dyn
     */
    private final Map<String, Map<String, DynamicObject>> checkedMainOrgMapDynMap = new HashMap<>();
    /**
     * 已检查过业务组织控制的字段对应的主业务组织查询去重list
     * 子实体-父实体-父实体id-组织实体字段-org
     */
    private final Map<String, Map<String, Map<String, Set<String>>>> checkedOrgMap4Search = new HashMap<>();
    /**
     * 已检查过业务组织控制的字段对应的组织数据包
     * 子实体-父实体-父实体id-字段-dyn
     */
    private final Map<String, Map<String, Map<String, DynamicObject>>> checkedOrgDynMap = new HashMap<>();
    /**
     * 已检查过权限的字段对应的基础资料查询去重list
     */
    private final Map<String, Set<MulImportCheckedBaseDataKey>> checkedBaseDataMap4Search = new HashMap<>();
    /**
     * 已检查过权限的字段对应的基础资料数据包
     */
    private final Map<BasedataItem, DynamicObject> checkedBaseDataDynMap = new HashMap<>();
    /**
     * 父实体冗余字段映射
     * 子实体-父实体-冗余字段编码-父实体引用字段编码
     */
    private final Map<String, Map<String, String>> redundancyFieldMap = new HashMap<>();
    /**
     * 导入创建子实体时中间临时分录的行数据，用于查询后的最终数据的匹配
     */
    private final Map<String, Map<String, String>> entryRedundancyMiddleMap = new HashMap<>();

    /**
     * Live map of temporary entry row data, matched against the final rows after they are queried.
     */
    public Map<String, Map<String, String>> getEntryRedundancyMiddleMap() {
        return entryRedundancyMiddleMap;
    }

    /**
     * Sets of MulImportCheckedMainOrgKey per entry; callers create each set before adding keys.
     */
    public Map<String, Set<MulImportCheckedMainOrgKey>> getCheckedMainOrgMap4Search() {
        return checkedMainOrgMap4Search;
    }

    /**
     * Three nested levels, none created here; callers must add each inner map and set before
     * inserting org values.
     */
    public Map<String, Map<String, Map<String, Set<String>>>> getCheckedOrgMap4Search() {
        return checkedOrgMap4Search;
    }

    /**
     * Deduplicated base-data keys gathered for permission-checked queries; their results go into
     * getCheckedBaseDataDynMap.
     */
    public Map<String, Set<MulImportCheckedBaseDataKey>> getCheckedBaseDataMap4Search() {
        return checkedBaseDataMap4Search;
    }

    /**
     * Live map; entries appear only when a caller records a redundant field against its parent
     * reference field.
     */
    public Map<String, Map<String, String>> getRedundancyFieldMap() {
        return redundancyFieldMap;
    }

    /**
     * Results for the keys in getCheckedMainOrgMap4Search, filled by callers after querying.
     */
    public Map<String, Map<String, DynamicObject>> getCheckedMainOrgMapDynMap() {
        return checkedMainOrgMapDynMap;
    }

    /**
     * Mirrors getCheckedOrgMap4Search level by level, holding fetched objects instead of key sets.
     */
    public Map<String, Map<String, Map<String, DynamicObject>>> getCheckedOrgDynMap() {
        return checkedOrgDynMap;
    }

    /**
     * MulImportBaseDataPropConvert looks up here first with the row's use org, then with the org
     * cleared. Entries therefore need to be stored under whichever of those two key forms they
     * should match.
     */
    public Map<BasedataItem, DynamicObject> getCheckedBaseDataDynMap() {
        return checkedBaseDataDynMap;
    }

    /**
     * 根据冗余的字段来重复使用的主数据对象
     */
    private final Map<String, Map<String,List<DynamicObject>>> collectedMainDynamicObject = new HashMap<>();

    /**
     * Lists of already-built main objects, grouped by two string keys, so rows sharing redundant
     * field values can reuse one object.
     */
    public Map<String, Map<String,List<DynamicObject>>> getCollectedMainDynamicObject() {
        return collectedMainDynamicObject;
    }

    /**
     * 存储单据类型查询到的编码 name
     */
    private final Map<String, List<Object>> billQueryValue = new HashMap<>();

    /**
     * Live map of bill-type query results; the list holds Object values, so readers must cast them
     * themselves.
     */
    public Map<String, List<Object>> getBillQueryValue() {
        return billQueryValue;
    }
}
