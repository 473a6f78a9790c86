// Stand-in of the host platform (kd.bos.*): the user's regional formats; every user has the default date format.
package kd.bos.servicehelper.inte;

public class InteServiceHelper {

    private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";

    /** The user's date format pattern. */
    public static String getDateFormat(Long userId) {
        return DEFAULT_DATE_FORMAT;
    }

    /** The user's format settings; here the date format pattern. */
    public static String getUserFormat(long userId) {
        return DEFAULT_DATE_FORMAT;
    }
}
