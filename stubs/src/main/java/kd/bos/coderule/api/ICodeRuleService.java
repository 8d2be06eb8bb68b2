// Stand-in for the host platform: numbers for new records by code rule.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {
    String getNumber(String entityNumber, DynamicObject dataEntity, String orgId);
}
