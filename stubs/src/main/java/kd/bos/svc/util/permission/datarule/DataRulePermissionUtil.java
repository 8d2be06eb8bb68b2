// Stand-in for the host platform: the data rule of a user on an entity; the stand-in has no data rules.
package kd.bos.svc.util.permission.datarule;

import kd.bos.orm.query.QFilter;

public class DataRulePermissionUtil {

    /** The filter of the user's data rule on the entity; null, as no data rule is set. */
    public static QFilter getDataRule(long userId, String appId, String entityNumber) {
        return null;
    }
}
