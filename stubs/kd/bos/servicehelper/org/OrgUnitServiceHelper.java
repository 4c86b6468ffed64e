package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

/**
 * Stand-in for the host platform's org service, answered from the store:
 * <ul>
 * <li>org functions: the {@code bos_org} row's text field {@code orgfunctions}, a comma list such as
 * "10,04,05" (10 accounting, 04 production, 05 inventory);</li>
 * <li>business relations between orgs of two functions: entity {@code bos_org_bizrelation}, rows
 * {fromorg: bos_org, fromviewtype: text, toorg: bos_org, toviewtype: text};</li>
 * <li>org structures (a tree per view type): entity {@code bos_org_structure}, rows
 * {org: bos_org, parent: bos_org, view: text, e.g. "04"}; view types compare as numbers.</li>
 * </ul>
 */
public final class OrgUnitServiceHelper {

    private OrgUnitServiceHelper() {
    }

    /** True iff the org's {@code orgfunctions} list contains the function. */
    public static boolean checkOrgFunction(Long orgId, String function) {
        DynamicObject org = orgId == null ? null : Store.load("bos_org", orgId);
        if (org == null || org.getString("orgfunctions") == null) {
            return false;
        }
        for (String f : org.getString("orgfunctions").split(",")) {
            if (f.trim().equals(function)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The orgs of the "to" view type related to the org (as "from" view type) by
     * {@code bos_org_bizrelation} rows; with includeSelf the org itself comes first when it has the
     * "to" function.
     */
    @SuppressWarnings("rawtypes")
    public static List getAllToOrg(String fromViewType, String toViewType, Long orgId, boolean includeSelf) {
        List<Long> out = new ArrayList<>();
        if (orgId == null) {
            return out;
        }
        if (includeSelf && checkOrgFunction(orgId, toViewType)) {
            out.add(orgId);
        }
        for (DynamicObject row : Store.rows("bos_org_bizrelation")) {
            long to = row.getLong("toorg");
            if (row.getLong("fromorg") == orgId && sameView(row.getString("fromviewtype"), fromViewType)
                    && sameView(row.getString("toviewtype"), toViewType) && !out.contains(to)) {
                out.add(to);
            }
        }
        return out;
    }

    /** All orgs below the given orgs in the view type's structure (children, their children ...). */
    public static List<Long> getAllSubordinateOrgs(long viewType, List<Long> orgIds, boolean includeSelf) {
        List<Long> out = new ArrayList<>();
        if (includeSelf) {
            for (Long id : orgIds) {
                if (!out.contains(id)) {
                    out.add(id);
                }
            }
        }
        List<Long> todo = new ArrayList<>(orgIds);
        List<Long> seen = new ArrayList<>(orgIds);
        while (!todo.isEmpty()) {
            long parent = todo.remove(0);
            for (DynamicObject row : Store.rows("bos_org_structure")) {
                long child = row.getLong("org");
                if (row.getLong("parent") == parent && sameView(row.getString("view"), String.valueOf(viewType))
                        && !seen.contains(child)) {
                    seen.add(child);
                    todo.add(child);
                    out.add(child);
                }
            }
        }
        return out;
    }

    private static boolean sameView(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        try {
            return Long.parseLong(a.trim()) == Long.parseLong(b.trim());
        } catch (NumberFormatException e) {
            return a.trim().equals(b.trim());
        }
    }
}
