package kd.macc.cad.common.helper;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Cost accounts started for standard costing (sca_startstdcost) and the period lists they allow.
 */
public class StartCostHelper {

    /** {@code id in} the books of the org whose standard-cost start is enabled and initialised. */
    public static QFilter getEndInitCostAccountIdsFilter(Long orgId, String appNum) {
        QFilter[] filters = {new QFilter("org", "=", orgId), new QFilter("entryentity.isenabled", "=", Boolean.TRUE),
                new QFilter("entryentity.isinit", "=", Boolean.TRUE), new QFilter("appnum", "=", appNum)};
        DynamicObjectCollection rows = QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount as costaccountid", filters);
        Set<Long> ids = new HashSet<>();
        rows.forEach(row -> ids.add(row.getLong("costaccountid")));
        return new QFilter("id", "in", ids);
    }

    /** Periods of the book's period type; any typed period when the book was not started. */
    public static QFilter getPeriodTypeFilter(String appId, Long orgId, Long costAccountId) {
        QFilter[] filters = {new QFilter("appnum", "=", appId), new QFilter("org", "=", orgId),
                new QFilter("entryentity.costaccount", "=", costAccountId)};
        DynamicObjectCollection rows = QueryServiceHelper.query("sca_startstdcost", "entryentity.calpolicy.periodtype periodtype", filters);
        if (rows.isEmpty()) {
            return new QFilter("periodtype", ">", 0L);
        }
        Set<Long> periodTypeIds = new LinkedHashSet<>();
        rows.forEach(row -> periodTypeIds.add(row.getLong("periodtype")));
        return new QFilter("periodtype", "in", periodTypeIds);
    }

    /**
     * The org's default book among its enabled standard-cost books: the only one, else the main
     * account; 0 when there is none.
     */
    public static Long getCostAccountByAccoutOrg(Long orgId, String appId) {
        QFilter[] filters = {new QFilter("org", "=", orgId), new QFilter("entryentity.isenabled", "=", Boolean.TRUE),
                new QFilter("appnum", "=", appId)};
        DynamicObjectCollection rows = QueryServiceHelper.query("sca_startstdcost",
                "entryentity.costaccount.id id,entryentity.costaccount.ismainaccount ismainaccount", filters);
        if (rows.size() == 1) {
            return rows.get(0).getLong("id");
        }
        for (DynamicObject row : rows) {
            if (row.getBoolean("ismainaccount")) {
                return row.getLong("id");
            }
        }
        return 0L;
    }
}
