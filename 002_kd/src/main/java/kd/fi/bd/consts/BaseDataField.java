/*
 * Declares field keys and separators shared by the basedata constant classes. An implementing
 * class sees them unqualified and may redeclare one to shadow it.
 */
package kd.fi.bd.consts;

/**
 * Function:基础公共字段定义，其他模块如有通用字段，可以全局搜索，变更
 * 尽量在应用内定义
 *
 */
public interface BaseDataField {

    /**
     * Interface fields are implicitly public static final, so the modifiers here add nothing.
     */
    public static final String ID = "id";
    public static final String MASTERID = "masterid";

    public static final String USEORG = "useorg";
    public static final String USEORG_ID = "useorg_id";

    public static final String ORG = "org";
    public static final String ORG_ID = "org_id";

    public static final String CREATETIME = "createtime";
    public static final String MODIFYTIME = "modifytime";
    public static final String CREATOR_ID = "creator_id";
    public static final String MODIFIER_ID = "modifier_id";
    public static final String CREATEORG = "createorg";
    public static final String CREATEORG_ID = "createorg_id";
    public static final String ENABLE = "enable";

    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String LONGNUMBER = "longnumber";
    public static final String CTRLSTRATEGY = "ctrlstrategy";

    /**
     * UNIT below holds measureunit, the same key as Balance.MEASUREUNIT and Account.MEASUREUNIT.
     */
    public static final String ACCT = "account";
    public static final String ASSGRP = "assgrp";
    public static final String UNIT = "measureunit";
    public static final String BOOKTYPE = "booktype";
    public static final String PERIOD = "period";
    public static final String CURRENCY = "currency";
    /**
     * Equals what Account.getDotId(PERIOD) builds, "period.id", kept as a ready constant.
     */
    public static final String PERIOD_ID = "period.id";
    /**
     * Separators for assembling field lists and paths; for example, ID + COMMA + NAME gives
     * "id,name".
     */
    public static final String COMMA = ",";
    public static final String POINT = ".";
    public static final String BLANK_SPACE = " ";
    public static final String ACCTTABLE = "accounttable";
}
