// Stand-in for the host platform: permission checks of the current user, over the permission service.
package kd.bos.servicehelper.permission;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;

public class PermissionServiceHelper {

    /** Whether the user holds each permission item on the entity in any org (0). */
    public static Map<String, Boolean> checkMultiPermItemInfos(long userId, String entityNum, List<String> permItemIds) {
        PermissionService service = ServiceFactory.getService(PermissionService.class);
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (String permItemId : permItemIds) {
            result.put(permItemId, service.checkPermission(userId, 0L, null, entityNum, permItemId));
        }
        return result;
    }
}
