// Stand-in for the host platform: the dimension objects (orgs) a user has a permission on.
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

/** The stand-in grants everything: all dimension objects are permitted. */
public class HasPermDimObjResult {
    private final List<Long> hasPermDimObjs = new ArrayList<>();

    public boolean hasAllDimObjPerm() {
        return true;
    }

    public List<Long> getHasPermDimObjs() {
        return hasPermDimObjs;
    }
}
