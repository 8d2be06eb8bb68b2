package kd.bos.form.operate.imptapi;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;
import kd.bos.service.ServiceFactory;

/**
 * Converts an org field. An org given by number or name is looked up at once, and its id is
 * written into the value, because the converters of the same row scope their basedata lookups by
 * this org before the batch lookups run.
 */
public class ApiOrgPropConverter extends ApiBasedataPropConverter {

    public String getPropDisplayName() {
        return getBaseDataPropDisplayName();
    }

    @Override
    public void beginParseValue(RowMapper rowMapper, Object value) {
        if (value instanceof Map && !((Map<?, ?>) value).containsKey("id")) {
            BasedataItem item = buildBasedataItem(rowMapper, value);
            if (item != null && StringUtils.isNotBlank(item.getSearchValue())) {
                BasedataEntityType orgType = item.getRefBDType();
                DynamicObjectCollection orgs = ServiceFactory.getService(IBaseDataService.class).queryBaseDataByDate(orgType.getName(),
                        null, new QFilter(item.getSearchKey(), "=", item.getSearchValue()), "id", null);
                if (orgs.size() == 1) {
                    DynamicObject org = orgs.get(0);
                    ((Map<String, Object>) value).put("id", org.get("id"));
                }
            }
        }
        super.beginParseValue(rowMapper, value);
    }
}
