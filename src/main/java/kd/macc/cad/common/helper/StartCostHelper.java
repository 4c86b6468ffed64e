package kd.macc.cad.common.helper;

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
        return new QFilter("id", "in", getStartedCostAccountIds(orgId, appNum, true));
    }

    /** {@code id in} the books of the org whose standard-cost start is enabled for the app. */
    public static QFilter getEnabledCostAccountIdsFilter(Long orgId, String appId) {
        return new QFilter("id", "in", getStartedCostAccountIds(orgId, appId, false));
    }

    /** The books of the org whose standard-cost start is enabled for the app (and initialised, if asked). */
    static Set<Long> getStartedCostAccountIds(Long orgId, String appNum, boolean initialised) {
        QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("entryentity.isenabled", "=", Boolean.TRUE))
                .and(new QFilter("appnum", "=", appNum));
        if (initialised) {
            filter.and(new QFilter("entryentity.isinit", "=", Boolean.TRUE));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount as costaccountid", filter.toArray());
        Set<Long> ids = new LinkedHashSet<>();
        rows.forEach(row -> ids.add(row.getLong("costaccountid")));
        return ids;
    }

    /**
     * Filter on the period list ({@code bd_period}) of the periods the book may use in the org: those
     * of the book's period type (its calc policy's) from the start period up to the current period of
     * the org's cost system control ({@code cal_sysctrlentity}), built as
     * {@code periodtype = t and id >= start and id <= current}. The value of the filter itself is the
     * period type and that of its second nest the current period (Long); all are 0 when the book has
     * no current period in the org.
     */
    public static QFilter getUsePeriodFilter(Long orgId, Long costAccountId) {
        QFilter[] filters = {new QFilter("org", "=", orgId), new QFilter("entry.costaccount", "=", costAccountId)};
        DynamicObject ctrl = QueryServiceHelper.queryOne("cal_sysctrlentity",
                "entry.startperiod.id startperiod,entry.currentperiod.id currentperiod", filters);
        DynamicObject book = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.periodtype periodtype",
                new QFilter[] {new QFilter("id", "=", costAccountId)});
        long periodType = 0L;
        long startPeriod = 0L;
        long currentPeriod = 0L;
        if (ctrl != null && book != null && ctrl.getLong("currentperiod") != 0L) {
            periodType = book.getLong("periodtype");
            startPeriod = ctrl.getLong("startperiod");
            currentPeriod = ctrl.getLong("currentperiod");
        }
        return new QFilter("periodtype", "=", Long.valueOf(periodType))
                .and(new QFilter("id", ">=", Long.valueOf(startPeriod)))
                .and(new QFilter("id", "<=", Long.valueOf(currentPeriod)));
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
