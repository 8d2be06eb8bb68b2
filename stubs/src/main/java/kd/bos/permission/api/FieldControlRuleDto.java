// Stand-in for the host platform: the field permission rule of one org.
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

public class FieldControlRuleDto {
    private Long mainOrgId;
    private boolean includeSubOrg;
    private List<Long> subOrgId = new ArrayList<>();
    private FieldControlRule fieldControlRule;

    public Long getMainOrgId() {
        return mainOrgId;
    }

    public boolean getIncludeSubOrg() {
        return includeSubOrg;
    }

    public List<Long> getSubOrgId() {
        return subOrgId;
    }

    public FieldControlRule getFieldControlRule() {
        return fieldControlRule;
    }
}
