package kd.macc.cad.common.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The cost account (book) an accounting org works with by default.
 */
public class CostAccountHelper {

    /**
     * The org's default book for the app: the one book whose standard-cost start
     * (sca_startstdcost) is enabled and initialised. 0 when the org has none or several.
     */
    public static Long getCostAccountByAccoutOrg(Long orgId, String appId) {
        QFilter[] filters = {new QFilter("org", "=", orgId), new QFilter("entryentity.isenabled", "=", Boolean.TRUE),
                new QFilter("entryentity.isinit", "=", Boolean.TRUE), new QFilter("appnum", "=", appId)};
        DynamicObjectCollection rows = QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount.id id", filters);
        Set<Long> bookIds = new LinkedHashSet<>();
        rows.forEach(row -> bookIds.add(row.getLong("id")));
        return bookIds.size() == 1 ? bookIds.iterator().next() : 0L;
    }
}
