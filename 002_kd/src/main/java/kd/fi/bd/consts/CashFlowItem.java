/*
 * Lists the field keys of the gl_cashflowitem entity. Many of them, such as MASTERID, CREATEORG,
 * USEORG, ENABLE and LONGNUMBER, redeclare BaseDataField keys with identical values, so references
 * through either type yield the same string.
 */
package kd.fi.bd.consts;

public class CashFlowItem implements BaseDataField {
    
    public static final String MASTERID = "masterid";
    public static final String ENTITY = "gl_cashflowitem";
    public static final String CREATEORG = "createorg";
    public static final String CREATEORG_ID = "createorg_id";
    public static final String USEORG = "useorg";
    public static final String USEORG_ID = "useorg_id";
    public static final String PARENT = "parent";
    public static final String PARENT_ID = "parent_id";
    /**
     * CTLSTRATEGY and CTRLSTRATEGY below hold the same key, as does the inherited
     * BaseDataField.CTRLSTRATEGY.
     */
    public static final String CTLSTRATEGY = "ctrlstrategy";
    public static final String LEVEL = "level";
    public static final String ENABLE = "enable";
    public static final String ISLEAF = "isleaf";
    public static final String ISPREFIT = "isprefit";
    public static final String NOTICE = "notice";
    public static final String ISASSIST = "isassist";
    public static final String ASSISTENTRY = "assistentry";
    /**
     * These ENTRY_ keys sit apart from the item-level isassist flag and the assistentry entry key
     * above.
     */
    public static final String ENTRY_ISREQUIRE = "isrequire";
    public static final String ENTRY_ISDETAIL = "isdetail";
    public static final String ENTRY_ITEM = "asstypeid";
    public static final String DIRECTION = "direction";
    public static final String DEALACTIVITY = "isdealactivity";
    public static final String TYPE = "type";
    /**
     * TYPE_MAIN and TYPE_SUPP are values of the TYPE field rather than field keys, compared as
     * strings.
     */
    public static final String TYPE_MAIN = "1";
    public static final String TYPE_SUPP = "3";
    public static final String EXCHANGERATE = "isexchangerate";
    public static final String SCHEDULEITEM = "isscheduleitem";
    public static final String LONGNUMBER = "longnumber";
    /**
     * Same value as Account.MAXITEM.
     */
    public static final int MAXITEM = 8;
    public static final String FULLNAME = "fullname";

    public static final String CTRLSTRATEGY = "ctrlstrategy";

}
