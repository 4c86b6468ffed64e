package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Profit centres ({@code bos_profitcenter}: org, group = a {@code bos_profitcentergroup}) that the
 * cost reports filter by.
 */
public class ProfitCenterHelper {

    /**
     * The ids of the profit centres of the orgs within the groups; a null set puts no restriction on
     * that side.
     */
    public static List<Long> getProfitCenterIdsByGroup(Set<Long> orgIds, Set<Long> groupIds) {
        List<QFilter> filters = new ArrayList<>();
        if (orgIds != null) {
            filters.add(new QFilter("org", "in", orgIds));
        }
        if (groupIds != null) {
            filters.add(new QFilter("group", "in", groupIds));
        }
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_profitcenter", "id", filters.toArray(new QFilter[0]))) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** The ids of the profit centres of the book's accounting org ({@code cal_bd_costaccount.calorg}). */
    public static List<Long> getProfitCenterIdsByCostAccount(Long costAccountId) {
        List<Long> ids = new ArrayList<>();
        DynamicObject book = QueryServiceHelper.queryOne("cal_bd_costaccount", "calorg",
                new QFilter("id", "=", costAccountId).toArray());
        if (book == null) {
            return ids;
        }
        for (DynamicObject row : QueryServiceHelper.query("bos_profitcenter", "id",
                new QFilter("org", "=", book.getLong("calorg")).toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** True when the accounting org's parameter ({@code cad_accorgparam}) enables profit centres. */
    public static boolean isEnableProfitCenter(Long orgId) {
        return QueryServiceHelper.queryOne("cad_accorgparam", "enableprofitcenter", new QFilter[] {
            new QFilter("org", "=", orgId), new QFilter("enableprofitcenter", "=", Boolean.TRUE)}) != null;
    }

    /** True when the book accounts costs by profit centre ({@code cal_bd_costaccount.accountcosttype} "C"). */
    public static boolean isProfitCenterCostAccount(Long costAccountId) {
        return QueryServiceHelper.queryOne("cal_bd_costaccount", "accountcosttype", new QFilter[] {
            new QFilter("id", "=", costAccountId), new QFilter("accountcosttype", "=", "C")}) != null;
    }
}
