package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The currency a cost account (book) works in: the currency of its calc policy.
 */
public class CurrencyHelper {

    /** The currency id of the book's calc policy, or null when the book or its policy has none. */
    public static Long getCurrency(long costAccountId) {
        DynamicObject row = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.currency currency",
                new QFilter("id", "=", costAccountId).toArray());
        return row == null || row.getLong("currency") == 0L ? null : row.getLong("currency");
    }

    /** The currency id of the book's calc policy, or null (also for a null book). */
    public static Object getCurrency(DynamicObject costAccount) {
        return costAccount == null ? null : getCurrency(DynamicObject.toLong(costAccount.getPkValue()));
    }
}
