package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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

    /**
     * Rows of the entity (cost objects) of the org and of the orgs the group book serves, kept in that
     * book or in no book.
     */
    public static QFilter getGroupOrgCostaccountQFilter(Long orgId, Long costAccountId, String entity) {
        return new QFilter("org", "=", orgId).and(new QFilter("costaccount", "in", Arrays.asList(costAccountId, 0L)))
                .or(getGroupOrgCostaccountQFilter(Collections.singletonList(costAccountId), entity));
    }

    /** Cost records (output bills, calculation results) of the org kept in that book. */
    public static QFilter getGroupCropOrgCostaccountQFilter(Long orgId, Long costAccountId, String entity, boolean flag) {
        return new QFilter("org", "=", orgId).and(new QFilter("costaccount", "=", costAccountId));
    }

    /**
     * Rows of the entity (cost objects) of the books' orgs (each book's accounting org, and for a
     * group book the orgs it serves) kept in one of those books or in no book.
     */
    public static QFilter getGroupOrgCostaccountQFilter(Collection<Long> costAccountIds, String entity) {
        Set<Long> books = new LinkedHashSet<>(costAccountIds);
        Set<Long> orgs = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_costaccount", "calorg,orgentry.org org",
                new QFilter("id", "in", books).toArray())) {
            orgs.add(row.getLong("calorg"));
            if (row.getLong("org") != 0L) {
                orgs.add(row.getLong("org"));
            }
        }
        List<Long> bookOrNone = new ArrayList<>(books);
        bookOrNone.add(0L);
        return new QFilter("org", "in", orgs).and(new QFilter("costaccount", "in", bookOrNone));
    }

    /**
     * The orgs among those given that a group book (elimination pricing) serves, as its accounting
     * org or in its org entry, each with the ids of those books; empty when none.
     */
    public static Map<Long, List<Long>> getEliminPriceOrgs(Set<Long> orgIds) {
        Map<Long, List<Long>> out = new LinkedHashMap<>();
        DynamicObjectCollection rows = QueryServiceHelper.query("cal_bd_costaccount", "id,calorg,orgentry.org org",
                new QFilter("iseliminprice", "=", Boolean.TRUE).toArray());
        for (DynamicObject row : rows) {
            for (long org : new long[] {row.getLong("calorg"), row.getLong("org")}) {
                if (orgIds != null && orgIds.contains(org)) {
                    List<Long> books = out.computeIfAbsent(org, k -> new ArrayList<>());
                    if (!books.contains(row.getLong("id"))) {
                        books.add(row.getLong("id"));
                    }
                }
            }
        }
        return out;
    }
}
