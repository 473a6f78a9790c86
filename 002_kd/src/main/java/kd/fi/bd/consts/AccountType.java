/*
 * Gives each account type its code as a string from "0" to "7", so comparisons against stored
 * codes use string equality, not integer checks.
 */
package kd.fi.bd.consts;

/**
 * Function: 科目类型常量
 * 科目类型编码
 */
public class AccountType {
    public static final String ASSETS = "0";
    public static final String LIABILITIES = "1";
    public static final String RIGHTSINTERESTS = "2";
    public static final String COST = "3";
    public static final String PROFITLOSS = "4";
    public static final String BW = "5";
    public static final String COMMON = "6";
    public static final String OTHER = "7";// 预留类型

}
