package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Accounting orgs a user may work with on a report form, and settings of an accounting org: its
 * multi-factory switch (entity {@code cad_accorgparam}: org, enablemultifactory) and its main book.
 */
public class OrgHelper {

    private static final String QUERY_PERM_ITEM = "47150e89000000ac";

    /** Accounting orgs (org function "10") on which the login user may query this form. */
    public static List<Long> getHasPermAccountOrgIds(String entityId, String appId) {
        return getHasPermAccountOrgIdsByPermItem(entityId, appId, QUERY_PERM_ITEM);
    }

    /** Accounting orgs (org function "10") on which the login user holds the permission item on this form. */
    public static List<Long> getHasPermAccountOrgIdsByPermItem(String entityId, String appId, String permItemId) {
        List<Long> orgIds = new ArrayList<>();
        long userId = RequestContext.get().getCurrUserId();
        for (Long orgId : PermissionServiceHelper.getAllPermOrgs(userId, appId, entityId, permItemId)) {
            if (OrgUnitServiceHelper.checkOrgFunction(orgId, "10")) {
                orgIds.add(orgId);
            }
        }
        return orgIds;
    }

    /** Accounting orgs usable on this form: those the login user may query it on. */
    public static List<Long> getCurrAccountOrg(String entityId, String appId) {
        return getHasPermAccountOrgIds(entityId, appId);
    }

    /**
     * The usable accounting orgs ({@link #getCurrAccountOrg}) that have started cost calculation: the
     * org's system control ({@code cal_sysctrlentity}) holds a book with a current period.
     */
    public static List<Long> getCurrStartCalcAccountOrg(String entityId, String appId) {
        List<Long> orgIds = new ArrayList<>();
        for (Long orgId : getCurrAccountOrg(entityId, appId)) {
            DynamicObjectCollection rows = QueryServiceHelper.query("cal_sysctrlentity", "entry.currentperiod currentperiod",
                    new QFilter[]{new QFilter("org", "=", orgId), new QFilter("entry.currentperiod", ">", 0L)});
            if (!rows.isEmpty()) {
                orgIds.add(orgId);
            }
        }
        return orgIds;
    }

    /** True when the accounting org's parameter ({@code cad_accorgparam}) enables several factories. */
    public static boolean isOrgEnableMultiFactory(Long orgId) {
        DynamicObjectCollection rows = QueryServiceHelper.query("cad_accorgparam", "enablemultifactory",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("enablemultifactory", "=", Boolean.TRUE)});
        return !rows.isEmpty();
    }

    /**
     * The org's main book for the app: among the books whose standard-cost start
     * ({@code sca_startstdcost}) is enabled, the one that is a main account; null when there is none.
     */
    public static Long getCostAccountByOrg(Long orgId, String appId) {
        QFilter[] filters = {new QFilter("org", "=", orgId), new QFilter("appnum", "=", appId),
                new QFilter("entryentity.isenabled", "=", Boolean.TRUE)};
        DynamicObjectCollection rows = QueryServiceHelper.query("sca_startstdcost",
                "entryentity.costaccount.id id,entryentity.costaccount.ismainaccount ismainaccount", filters);
        for (DynamicObject row : rows) {
            if (row.getBoolean("ismainaccount")) {
                return row.getLong("id");
            }
        }
        return null;
    }
}
