package kd.macc.cad.common.helper;

import java.util.Set;

/**
 * The cost account (book) an accounting org works with by default.
 */
public class CostAccountHelper {

    /**
     * The org's default book for the app: the one book whose standard-cost start
     * (sca_startstdcost) is enabled and initialised. 0 when the org has none or several.
     */
    public static Long getCostAccountByAccoutOrg(Long orgId, String appId) {
        Set<Long> bookIds = StartCostHelper.getStartedCostAccountIds(orgId, appId, true);
        return bookIds.size() == 1 ? bookIds.iterator().next() : 0L;
    }
}
