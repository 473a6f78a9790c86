/*
 * Collects, as string constants, the entity names used to load or query basedata and general
 * ledger objects; the class is final and holds no behavior.
 */
package kd.fi.bd.consts;

/**
 * ACCOUNTBOOK and GL_ACCOUNTBOOK hold the same name, and ACCOUNTVIEW and PERIOUD match
 * Account.ENTITY and Period.ENTITY, so either constant refers to the same entity.
 */
public final class EntityName {

    /**
     * 会计科目表
     */
    public static final String ACCOUNTVIEW = "bd_accountview";

    /**
     * Distinct from ACCOUNTVIEW above: bd_accounttable versus bd_accountview.
     */
    public static final String ACCOUNTTABLE = "bd_accounttable";

    /**
     * 科目类型
     */
    public static final String ACCOUNTTYPE = "bd_accounttype";

    /**
     * 预置的现金流量项目
     */
    public static final String PRESETCASHFLOW = "bd_presetcashflowitem";

    /**
     * 会计期间
     */
    public static final String PERIOUD = "bd_period";

    /**
     * 会计期间大纲
     */
    public static final String PERIOUDOUTLINE = "bd_periodoutline_tree";


    /**
     * 凭证
     */
    public static final String VOUCHER = "gl_voucher";

    /**
     * 期初余额表
     */
    public static final String INITBALANCE = "gl_initbalance";

    /**
     * 账簿
     */
    public static final String ACCOUNTBOOK = "gl_accountbook";

    /**
     * 现金流量项目
     */
    public static final String CASHFLOWITEM = "gl_cashflowitem";

    /**
     * 科目统一映射方案
     */
    public static final String BD_ACCOUNT_MAPPING = "bd_accountmapping";

    /**
     * 科目本地映射方案
     **/
    public static final String BD_ACCOUNT_TABLE_REF = "bd_accounttableref";
    /**
     * 账簿
     */
    public static final String GL_ACCOUNTBOOK = "gl_accountbook";

    /**
     * 账簿类型
     */
    public static final String BD_ACCOUNTBOOKSTYPE = "bd_accountbookstype";

    /**
     * 组织
     */
    public static final String BOS_ORG = "bos_org";
}
