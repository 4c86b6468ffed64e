package kd.macc.cad.common.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The accounting periods (bd_period) a cost account (book) works in: its current period in the
 * system control (cal_sysctrlentity) and the period of its calc policy's period type that holds a
 * date.
 */
public class PeriodHelper {

    /** The book's current period as a bd_period object, or null when the book has none. */
    public static DynamicObject getCurrentPeriod(Long costAccountId) {
        DynamicObject row = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod",
                new QFilter("entry.costaccount", "=", costAccountId).toArray());
        if (row == null || row.getLong("currentperiod") == 0L) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(row.getLong("currentperiod"), "bd_period");
    }

    /**
     * The book's period that holds the date: of the period type of the book's calc policy, not an
     * adjustment period, the last one to begin on or before the date. Null when there is none.
     */
    public static DynamicObject getPeriodByDate(Date date, Long costAccountId) {
        DynamicObject book = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.periodtype periodtype",
                new QFilter("id", "=", costAccountId).toArray());
        if (date == null || book == null) {
            return null;
        }
        QFilter[] filters = {new QFilter("periodtype", "=", book.getLong("periodtype")),
                new QFilter("isadjustperiod", "=", Boolean.FALSE), new QFilter("begindate", "<=", date)};
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id", filters, "begindate desc");
        if (periods.isEmpty()) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(periods.get(0).getLong("id"), "bd_period");
    }
}
