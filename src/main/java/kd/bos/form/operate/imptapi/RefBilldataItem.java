package kd.bos.form.operate.imptapi;

import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.BasedataItem;

/**
 * The lookup key of a value of a field that refers to another bill.
 */
public class RefBilldataItem extends BasedataItem {

    public RefBilldataItem(String fieldKey, String entityNumber, BasedataEntityType refBDType, Long orgId,
            String searchKey, String searchValue, String bizTag) {
        super(fieldKey, entityNumber, refBDType, orgId, searchKey, searchValue, bizTag, null);
    }
}
