package kd.macc.cad.common.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The calc-key columns a cost account (book) reduces costs by, set up in the book's system
 * parameters (cad_sysparam).
 */
public class CalcKeycolHelper {

    /**
     * The dimension columns, beyond the material, that the book's calc keys carry for cost reduction
     * (cad_sysparam {@code reductkeycols}, a comma list, for the org, book and app). Empty when none
     * are set up: then costs are matched by the material alone.
     */
    public static Set<String> getCostaccountReductKeyCols(Long orgId, Long costAccountId, String appNum) {
        QFilter[] filters = {new QFilter("org", "=", orgId), new QFilter("costaccount", "=", costAccountId),
                new QFilter("appnum", "=", appNum)};
        Set<String> cols = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_sysparam", "reductkeycols", filters)) {
            String list = row.getString("reductkeycols");
            if (list == null) {
                continue;
            }
            for (String col : list.split(",")) {
                if (!col.trim().isEmpty()) {
                    cols.add(col.trim());
                }
            }
        }
        return cols;
    }
}
