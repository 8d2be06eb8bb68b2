// Stand-in for the host platform: the lookup key of one basedata dimension value of a flex value.
package kd.bos.form.operate.webapi;

import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.property.BasedataProp;

public class FlexValueBasedataItem extends BasedataItem {
    private FlexValueCacheKey cacheKey;
    private BasedataProp basedataProp;

    public FlexValueBasedataItem(String fieldKey, String baseEntityId, BasedataEntityType refBDType, Long orgId,
            String searchKey, String searchValue) {
        super(fieldKey, baseEntityId, refBDType, orgId, searchKey, searchValue);
    }

    public void setCacheKey(FlexValueCacheKey cacheKey) {
        this.cacheKey = cacheKey;
    }

    public BasedataProp getBasedataProp() {
        return basedataProp;
    }

    public void setBasedataProp(BasedataProp basedataProp) {
        this.basedataProp = basedataProp;
    }
}
