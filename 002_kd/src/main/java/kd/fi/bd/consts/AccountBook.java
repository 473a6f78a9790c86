/*
 * Lists the field keys of the gl_accountbook entity as static string constants. The private
 * constructor keeps the class from being instantiated, so it is used only through its static
 * fields.
 */
package kd.fi.bd.consts;

public class AccountBook {
    public static final String ID = "id";
    public static final String ORG = "org";
    public static final String BOOKSTYPE = "bookstype";

    public static final String CURPERIOD = "curperiod";

    public static final String ACCOUNT_TABLE = "accounttable";

    /**
     * Matches EntityName.ACCOUNTBOOK and EntityName.GL_ACCOUNTBOOK.
     */
    public static final String ENTITY = "gl_accountbook";

    public static final String PERIOD_TYPE = "periodtype";
    public static final String START_PERIOD = "startperiod";

    public static final String ISENDINIT = "isendinit";

    public static final String ISBIZUNIT = "isbizunit";

    public static final String EXRATETABLE = "exratetable";

    public static final String DEFAULTVOUCHERTYPE = "defaultvouchertype";

    /**
     * Same value as ACCOUNT_TABLE, so both names address the one accounttable field.
     */
    public static final String ACCOUNTTABLE = "accounttable";

    public static final String CASH_INITPERIOD = "cashinitperiod";

    public static final String CASH_ISENDINIT = "isendinitcashflow";

    public static final String IS_ENABLE = "enable";

    /**
     * 年结损益科目
     */
    public static final String YEAR_PROFIT_ACCT = "yearprofitacct";

    private AccountBook(){}
}
