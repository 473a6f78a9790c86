/*
 * Compares dates either to the millisecond or by calendar day.
 */
package kd.fi.bd.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期比较
 */
public class Dates {

    private Dates() {
    }

    /**
     * 两个日期是否不同；ignoreTime 时只比较年月日。两个都为 null 视为相同，只有一个为 null 视为不同。
     */
    public static boolean notEquals(Date d1, Date d2, boolean ignoreTime) {
        if (d1 == null || d2 == null) {
            return d1 != d2;
        }
        if (!ignoreTime) {
            return d1.getTime() != d2.getTime();
        }
        return dayOf(d1) != dayOf(d2);
    }

    /**
     * yyyyMMdd 形式的整数
     */
    static int dayOf(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar months count from zero, hence the +1; the day is taken in the default time
        // zone, so two instants may share a day on one server and differ on another.
        return calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
    }
}
