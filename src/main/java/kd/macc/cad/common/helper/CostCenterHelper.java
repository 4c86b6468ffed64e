package kd.macc.cad.common.helper;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Filters on the cost-center list (bos_costcenter).
 */
public class CostCenterHelper {

    /** Enabled cost centers of the accounting org, within those production orgs when given. */
    public static QFilter getCostCenterFilter(Long orgId, List<Long> manuOrgIds, String appId, String entityId) {
        QFilter filter = new QFilter("accountorg", "=", orgId);
        filter.and(new QFilter("enable", "=", Boolean.TRUE));
        if (manuOrgIds != null && !manuOrgIds.isEmpty()) {
            filter.and(new QFilter("orgunit", "in", manuOrgIds));
        }
        return filter;
    }
}
