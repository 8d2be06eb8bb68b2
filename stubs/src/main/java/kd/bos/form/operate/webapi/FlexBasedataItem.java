// Stand-in for the host platform: the lookup key of a flex field's base value, carrying the id given in the input.
package kd.bos.form.operate.webapi;

import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.BasedataItem;

public class FlexBasedataItem extends BasedataItem {
    private Object pkId;

    public FlexBasedataItem(String fieldKey, String entityNumber, BasedataEntityType refBDType, Long orgId,
            String searchKey, String searchValue) {
        super(fieldKey, entityNumber, refBDType, orgId, searchKey, searchValue);
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
