package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Cost types (cad_costtype) that cost calculation uses, as set up per book, accounting org and
 * production org (cal_costtypeset).
 */
public class CostTypeHelper {

    /**
     * The cost type that cost calculation uses for the book and accounting org: the one set up for
     * that production org when one is given and has its own, else the one set up for the whole org
     * (no production org); 0 when none is set up.
     */
    public static Long getCostTypeIdByManuOrgIdFromCal(Long costAccountId, Long orgId, Long manuOrgId) {
        QFilter[] filters = {new QFilter("costaccount", "=", costAccountId), new QFilter("org", "=", orgId)};
        DynamicObjectCollection rows = QueryServiceHelper.query("cal_costtypeset", "manuorg,costtype", filters);
        Long orgWide = 0L;
        for (DynamicObject row : rows) {
            long manuOrg = row.getLong("manuorg");
            if (manuOrgId != null && manuOrgId != 0L && manuOrg == manuOrgId) {
                return row.getLong("costtype");
            }
            if (manuOrg == 0L && orgWide == 0L) {
                orgWide = row.getLong("costtype");
            }
        }
        return orgWide;
    }
}
