/*
 * Adds the period entity name and its type, date range and adjustment-flag keys to the shared
 * BaseDataField keys.
 */
package kd.fi.bd.consts;

public class Period implements BaseDataField {

    public static final String ENTITY = "bd_period";
    
    /**
     * 期间类型字段
     */
    public static final String PERIODTYPE = "periodtype";
    /**
     * 期间开始时间字段
     */
    public static final String BEGINDATE = "begindate";
    public static final String ENDDATE = "enddate";
    
    public static final String IS_ADJUST = "isadjustperiod";
}
