/*
 * Names the fields of the gl_balance entity, combining its own keys with those of BaseDataField
 * and IBalance.
 */
package kd.fi.bd.consts;

public class Balance implements IBalance, BaseDataField {
    public static final String ENTITY = "gl_balance";
    public static final String END_PERIOD = "endperiod";

    /**
     * Begin, debit, credit and end each come in qty, for and local forms, giving twelve amount
     * keys that follow one naming pattern.
     */
    public static final String BEGIN_QTY = "beginqty";
    public static final String BEGIN_FOR = "beginfor";
    public static final String BEGIN_LOCAL = "beginlocal";
    public static final String DEBIT_QTY = "debitqty";
    public static final String DEBIT_FOR = "debitfor";
    public static final String DEBIT_LOCAL = "debitlocal";
    public static final String CREDIT_QTY = "creditqty";
    public static final String CREDIT_FOR = "creditfor";
    public static final String CREDIT_LOCAL = "creditlocal";
    public static final String END_QTY = "endqty";
    public static final String END_FOR = "endfor";
    public static final String END_LOCAL = "endlocal";
    public static final String COUNT = "count";

    /**
     * Same value as BaseDataField.UNIT.
     */
    public static final String MEASUREUNIT = "measureunit";
}
