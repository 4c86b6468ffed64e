package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Accounting orgs a user may work with on a report form.
 */
public class OrgHelper {

    private static final String QUERY_PERM_ITEM = "47150e89000000ac";

    /** Accounting orgs (org function "10") on which the login user may query this form. */
    public static List<Long> getHasPermAccountOrgIds(String entityId, String appId) {
        List<Long> orgIds = new ArrayList<>();
        long userId = RequestContext.get().getCurrUserId();
        for (Long orgId : PermissionServiceHelper.getAllPermOrgs(userId, appId, entityId, QUERY_PERM_ITEM)) {
            if (OrgUnitServiceHelper.checkOrgFunction(orgId, "10")) {
                orgIds.add(orgId);
            }
        }
        return orgIds;
    }
}
