package kd.macc.cad.common.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * Dates of the cost-accounting module: the system's current date and the fixed expiry date that a
 * record still in force carries.
 */
public class DateUtils {

    /** Now. */
    public static Date getCurrentSystemDate() {
        return new Date();
    }

    /** The "never expires" date stored in {@code expdate} of records still in force: 2999-12-31. */
    public static Date getDeFaultExpDate() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2999, Calendar.DECEMBER, 31);
        return c.getTime();
    }
}
