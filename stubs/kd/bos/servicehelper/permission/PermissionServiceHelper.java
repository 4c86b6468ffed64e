package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

/**
 * Stand-in for the host platform's permission service, answered from the store entity
 * {@code perm_userperm}: rows {user: long, org: bos_org, entitynum: text, permitem: text}. A row grants
 * the user the permission item on the entity (form) in the org; an empty entitynum or permitem means
 * "all"; a null permItemId argument means "any item". The app id is not checked.
 */
public final class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    /** The orgs (in data order, no duplicates) where the user holds the item on the entity. */
    public static List<Long> getAllPermOrgs(long userId, String appId, String entityId, String permItemId) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject row : Store.rows("perm_userperm")) {
            long org = row.getLong("org");
            if (grants(row, userId, entityId, permItemId) && !orgs.contains(org)) {
                orgs.add(org);
            }
        }
        return orgs;
    }

    public static boolean checkPermission(long userId, long orgId, String appId, String entityId,
            String permItemId) {
        for (DynamicObject row : Store.rows("perm_userperm")) {
            if (row.getLong("org") == orgId && grants(row, userId, entityId, permItemId)) {
                return true;
            }
        }
        return false;
    }

    private static boolean grants(DynamicObject row, long userId, String entityId, String permItemId) {
        String entity = row.getString("entitynum");
        String item = row.getString("permitem");
        return row.getLong("user") == userId
                && (entity == null || entity.isEmpty() || entity.equals(entityId))
                && (permItemId == null || item == null || item.isEmpty() || item.equals(permItemId));
    }
}
