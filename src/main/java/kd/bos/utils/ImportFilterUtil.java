package kd.bos.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.IBasedataField;
import kd.bos.orm.query.QFilter;

/**
 * Filters of basedata lookups on import.
 */
public class ImportFilterUtil {

    /**
     * The filters that the field's selection list (F7) applies, so that an import matches only
     * records a user could pick: the extra filters given and, for basedata with a status field,
     * enabled records only. The list returned may be added to.
     */
    public static List<QFilter> buildBaseDataF7QFilters(IBasedataField field, IDataModel model, String appId,
            String refEntityNumber, List<QFilter> extraFilters, String permItemId, boolean checkEnable) {
        List<QFilter> filters = new ArrayList<>(extraFilters);
        BasedataEntityType refType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(refEntityNumber);
        if (checkEnable && StringUtils.isNotBlank(refType.getForbidStatus())) {
            filters.add(new QFilter(refType.getForbidStatus(), "=", "1"));
        }
        return filters;
    }
}
