package kd.macc.sca.algox.utils;

/**
 * The default cost account (book) of an accounting org in the standard-cost app.
 */
public class CostAccountHelper {

    /**
     * The org's default book for the app (see the cost-accounting module's
     * {@code getCostAccountByAccoutOrg}); 0, never null, when there is none.
     */
    public static Long getDefaultAccountByAcctOrg(long orgId, String appNum) {
        Long bookId = kd.macc.cad.common.helper.CostAccountHelper.getCostAccountByAccoutOrg(orgId, appNum);
        return bookId == null ? 0L : bookId;
    }
}
