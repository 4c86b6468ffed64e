package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Production orgs that belong to an accounting org and that the login user may work with. An
 * accounting org's production orgs are the org itself when it has the production function ("05")
 * and the orgs it is related to by a business relation from the accounting view ("10") to the
 * production view ("05").
 */
public class ImportServiceHelper {

    private static final String QUERY_PERM_ITEM = "47150e89000000ac";

    /** The production orgs of the accounting org on which the user may query the form. */
    public static List<Long> getUserHasPermProOrgsByAccOrg(Long accOrgId, String entityId) {
        return getUserHasPermProOrgsByAccOrg(accOrgId, entityId, null);
    }

    /** The production orgs of the accounting org on which the user may query the form of the app. */
    public static List<Long> getUserHasPermProOrgsByAccOrg(Long accOrgId, String entityId, String appId) {
        List<Long> proOrgIds = new ArrayList<>();
        if (accOrgId == null) {
            return proOrgIds;
        }
        long userId = RequestContext.get().getCurrUserId();
        List<Long> permOrgIds = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityId, QUERY_PERM_ITEM);
        for (Object orgId : OrgUnitServiceHelper.getAllToOrg("10", "05", accOrgId, true)) {
            Long id = (Long) orgId;
            if (permOrgIds.contains(id) && !proOrgIds.contains(id)) {
                proOrgIds.add(id);
            }
        }
        return proOrgIds;
    }
}
