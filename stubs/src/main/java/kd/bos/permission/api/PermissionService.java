// Stand-in for the host platform: the permission service.
package kd.bos.permission.api;

import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public interface PermissionService {

    FieldControlRules getFieldControlRules(long userId, String appId, String entityNum);

    boolean hasEnableOldDataRule();

    /** Whether the user holds the permission item on the entity in the org (0: any org). */
    boolean checkPermission(long userId, long orgId, String appId, String entityNum, String permItemId);

    /** The orgs in which the user holds the permission item on the entity. */
    HasPermDimObjResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId);

    /** The user's data rule on the entity as a filter, or null when no rule limits it. */
    QFilter getDataPermission(long userId, String appId, String entityNum);

    /** The data rule on the records a basedata field may refer to, or null when no rule limits it. */
    QFilter getDataRuleForBdProp(long userId, String appId, MainEntityType entityType, String fieldKey,
            String permItemId, List<Long> orgIds, Map<String, Object> params);
}
