package kd.macc.cad.common.helper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Group-cost books (elimination pricing): a book flagged {@code iseliminprice} serves several orgs,
 * listed in its entry {@code orgentry}.
 */
public class GroupCostHelper {

    public static boolean isEliminPrice(Long costAccountId) {
        DynamicObject book = QueryServiceHelper.queryOne("cal_bd_costaccount", "iseliminprice",
                new QFilter("id", "=", costAccountId).toArray());
        return book != null && book.getBoolean("iseliminprice");
    }

    /** Enabled cost centers of the org or of any org the group book serves. */
    public static QFilter getCostCenterFilter(Long orgId, Long costAccountId, String appId, String entityId) {
        QFilter filter = new QFilter("accountorg", "=", orgId);
        filter.or(new QFilter("accountorg", "in", QueryServiceHelper.query("cal_bd_costaccount", "orgentry.org org",
                new QFilter("id", "=", costAccountId).toArray()).stream().map(row -> row.getLong("org")).toArray(Long[]::new)));
        return new QFilter("enable", "=", Boolean.TRUE).and(filter);
    }

    /** Rows of the entity (cost objects) of the org kept in that book or in no book. */
    public static QFilter getGroupOrgCostaccountQFilter(Long orgId, Long costAccountId, String entity) {
        return new QFilter("org", "=", orgId).and(new QFilter("costaccount", "in", Arrays.asList(costAccountId, 0L)));
    }
}
