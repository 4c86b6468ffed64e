package kd.macc.cad.common.helper;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Checks and defaults shared by the calculation report forms.
 */
public class CalcRptHelper {

    /** True when every one of the keys has a filter value: not null, not an empty list, not blank text. */
    public static boolean verifyMustInput(ReportQueryParam param, List<String> keys) {
        for (String key : keys) {
            FilterItemInfo item = param.getFilter().getFilterItem(key);
            Object value = item == null ? null : item.getValue();
            if (value == null || value instanceof Collection && ((Collection<?>) value).isEmpty()
                    || value instanceof String && ((String) value).trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** The currency of the book's calc policy, or null. */
    public static Long getCurrency(DynamicObject costAccount) {
        DynamicObject policy = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency",
                new QFilter("id", "=", costAccount.getLong("calpolicy")).toArray());
        return policy == null ? null : policy.getLong("currency");
    }

    /** The book's current period in the org's system control, or null. */
    public static Object getCurrPeriod(Long orgId, Long costAccountId) {
        DynamicObject row = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("entry.costaccount", "=", costAccountId)});
        return row == null ? null : row.getLong("currentperiod");
    }
}
