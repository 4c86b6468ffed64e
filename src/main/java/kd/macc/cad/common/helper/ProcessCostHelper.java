package kd.macc.cad.common.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Process costing: whether a cost account (book) splits costs by process (its system parameter
 * {@code enableprocess} in cad_sysparam).
 */
public class ProcessCostHelper {

    /** True when process costing is enabled for the book. */
    public static boolean isEnableProcessCost(Long costAccountId) {
        QFilter[] filters = {new QFilter("costaccount", "=", costAccountId), new QFilter("enableprocess", "=", Boolean.TRUE)};
        return QueryServiceHelper.queryOne("cad_sysparam", "id", filters) != null;
    }
}
