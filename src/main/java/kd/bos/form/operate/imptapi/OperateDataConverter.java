package kd.bos.form.operate.imptapi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.BidiMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.importentry.model.ImportEntryTypeEnum;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;

/**
 * Converts import data (one bill's JSON, or an entry's rows) into a data model, in three passes:
 * filterBasedatas gives every value to its converter and creates the entry rows,
 * cacheBasedataPKIds looks up the basedata of all values in batch, and convertComplexProperty
 * writes the values. Errors are kept per Excel row.
 */
public class OperateDataConverter {
    /** The permission item of import, by which the orgs the user may import into are found. */
    private static final String IMPORT_PERM_ITEM = "4730fc9f000003ae";

    private final IDataModel model;
    private final ApiPropConvertContext context;

    public OperateDataConverter(IDataModel model, ModelEventProxy modelEventProxy, Map<BasedataItem, Object> basePKs,
            Map<String, Map<Object, DynamicObject>> baseObjs) {
        this.model = model;
        this.context = new ApiPropConvertContext(model, modelEventProxy, basePKs, baseObjs);
        MainEntityType entityType = model.getDataEntityType();
        context.setImportMode(true);
        context.setHasPermResult(ServiceFactory.getService(PermissionService.class).getAllPermOrgs(
                RequestContext.get().getCurrUserId(), entityType.getAppId(), entityType.getName(), IMPORT_PERM_ITEM));
    }

    public void setCurrentEntryList(DynamicObjectCollection currentEntryList) {
        context.setCurrentEntryList(currentEntryList);
    }

    public void setImportEntryType(ImportEntryTypeEnum importEntryType) {
        context.setImportEntryType(importEntryType);
    }

    public void setCheckImportable(boolean checkImportable) {
        context.setCheckImportable(checkImportable);
    }

    public void setDataConvertOrder(List<String> dataConvertOrder) {
        context.setDataConvertOrder(dataConvertOrder);
    }

    public void setModify(boolean modify) {
        context.setModify(modify);
    }

    public void setEntyRowMatchStyle(EntyRowMatchStyle entyRowMatchStyle) {
        context.setEntyRowMatchStyle(entyRowMatchStyle);
    }

    /**
     * Pass one: each value of the data goes to its converter, which queues basedata lookups; the
     * entry converters create the entry rows and do the same for the rows' values.
     */
    public void filterBasedatas(JSONObject data, DynamicObject dataEntity, int rowIndex) {
        RowMapper rowMapper = new RowMapper(data, dataEntity, null, rowIndex);
        context.setEntityExcelRowIndex(rowMapper.getExcelRowIndex());
        for (ApiPropConvertItem item : context.sortPropConverters(model.getDataEntityType(), data)) {
            try {
                item.getPropConverter().beginParseValue(rowMapper, item.getValue());
            } catch (KDBizException e) {
                context.addErrorInfo(rowMapper.getExcelRowIndex(), e.getMessage());
            }
        }
    }

    /**
     * Pass two: every converter made so far, those of the entries too, looks up its queued values,
     * in convert order so that flex fields find their basedata loaded.
     */
    public void cacheBasedataPKIds() {
        List<ApiPropConvertItem> converters = new ArrayList<>();
        for (IApiPropConverter converter : context.getPropConverters().values()) {
            converters.add(new ApiPropConvertItem(converter, null));
        }
        converters.sort(new ApiPropConvertItemSort());
        for (ApiPropConvertItem item : converters) {
            try {
                item.getPropConverter().endParseValue();
            } catch (KDBizException e) {
                context.addErrorInfo(e.getMessage());
            }
        }
    }

    /**
     * Pass three: the values are written into the data entity and its entry rows.
     */
    public void convertComplexProperty(JSONObject data, DynamicObject dataEntity, int rowIndex) {
        RowMapper rowMapper = new RowMapper(data, dataEntity, null, rowIndex);
        context.setEntityExcelRowIndex(rowMapper.getExcelRowIndex());
        for (ApiPropConvertItem item : context.sortPropConverters(model.getDataEntityType(), data)) {
            IApiPropConverter converter = item.getPropConverter();
            if (converter.getProp() == null || context.isNeedUpdate(converter.getProp())) {
                converter.setValue(rowMapper, dataEntity, item.getValue());
            }
        }
    }

    public Map<Integer, List<String>> getContextErrorInfo() {
        return context.getErrorInfo();
    }

    public BidiMap<Integer, Integer> getEntryRowMappingExcelRows() {
        return context.getEntryRowMappingExcelRows();
    }
}
