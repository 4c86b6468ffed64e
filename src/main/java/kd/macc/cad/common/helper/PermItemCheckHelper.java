package kd.macc.cad.common.helper;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Permission-item checks of the login user on a form.
 */
public class PermItemCheckHelper {

    /** True when the login user holds the permission item on the form (entity) in the org. */
    public static boolean isPerm(String entityId, String permItemId, String appId, Long orgId) {
        if (orgId == null) {
            return false;
        }
        long userId = RequestContext.get().getCurrUserId();
        return PermissionServiceHelper.checkPermission(userId, orgId, appId, entityId, permItemId);
    }
}
