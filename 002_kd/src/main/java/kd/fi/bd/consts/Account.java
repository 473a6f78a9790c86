/*
 * Holds the string keys used to read and write fields of the bd_accountview account entity, along
 * with a few helpers. The helpers are a formatter that builds a nested id path, six getters that
 * return localized profit-and-loss type labels, and a fixed map from currency-accounting keys to
 * integer codes. It inherits the shared keys of BaseDataField and redeclares some of them, such as
 * MASTERID, LONGNUMBER and CURRENCY, with the same values, so Account.X and BaseDataField.X
 * resolve to equal strings.
 */
package kd.fi.bd.consts;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
* Function:科目基本配置常量
*/
public class Account implements BaseDataField {
    public static final String ENTITY = "bd_accountview";
    /**
     * IS_LEAF and ISLEAF below hold the same key, so either name reads the same field.
     */
    public static final String IS_LEAF = "isleaf";
    public static final String HELPCODE = "helpcode";
    public static final String LEVEL = "level";
    public static final String LONGNUMBER = "longnumber";
    public static final String FULLNAME = "fullname";

    public static final String ACCOUNTTABLE = "accounttable";
    public static final String ACCOUNTTABLE_ID = "accounttable_id";

    public static final String ACCOUNTTYPE = "accounttype";
    public static final String ACCOUNTTYPE_ID = "accounttype_id";
    public static final String PARENT = "parent";
    public static final String PARENT_ID = "parent_id";
    public static final String PLTYPE = "pltype";
    public static final String DC = "dc";
    public static final String ISLEAF = "isleaf";
    public static final String MASTERID = "masterid";
    /**
     * 计提方向
     */
    public static final String DIRECTION = "accrualdirection";
    /**
     * 控制层次
     */
    public static final String CONTROLLEVEL = "orgcontrollevel";
    public static final String ISALLOWCA = "isallowca";
    public static final String ISMANUAL = "ismanual";
    public static final String ISCASH = "iscash";
    public static final String ISBANK = "isbank";
    public static final String ISCASHEQUIVALENT = "iscashequivalent";
    public static final String ISJOURNAL = "isjournal";
    public static final String ISACNOTICE = "acnotice";

    public static final String ACCHECK = "accheck";
    public static final String ISCHANGECURRENCY = "ischangecurrency";

    public static final String ISQTY = "isqty";
    public static final String MEASUREUNITGROUP = "measureunitgroup";
    public static final String MEASUREUNIT = "measureunit";

    /**
     * 含核算项目
     */
    public static final String ISASSIST = "isassist";

    public static final String BW = "bw";

    public static final String ASSIST_ENTRY = "checkitementry";
    public static final String ASSIST_ITEM = "asstactitem";

    public static final String ISREQUIRE = "isrequire";
    public static final String ISDETAIL = "isdetail";

    public static final String ENACCHECK = "enaccheck";

    /**
     * CashFlowItem declares its own MAXITEM with the same value, so the two limits are separate
     * constants that happen to agree.
     */
    public static final int MAXITEM = 8;

    public static final String DEFAULTVAL = "defaultval";
    public static final String DEFAULTVALID = "defaulid";

    /**
     * 核算币别
     */
    public static final String CURRENCY_ENTRY = "currencyentry";
    public static final String CURRENCY_TYPE = "acctcurrency";
    public static final String CURRENCY = "currency";
    public static final String CURRENCY_SYMBOL = "currencysymbol";

    /**
     * These three keys are also the keys of the currency-type map below, which turns them into the
     * codes 1, 2 and 3.
     */
    public static final String NO_CURRENCY = "nocurrency";
    public static final String DES_CURRENCY = "descurrency";
    public static final String ALL_CURRENCY = "allcurrency";

    /**
     * Appends ".id" to any key: getDotId("parent") returns "parent.id", and a null key yields
     * "null.id" because String.format prints null as text.
     */
    public static String getDotId(String key) {
        return String.format("%s.id", key);
    }

    /**
     * 科目损益类型枚举：
     * 【收入要素, 成本要素, 管理费用, 销售费用, 财务费用, 其它损益类型】
     */
    public static String getPLTYPE_1() {
        // The labels come from method calls rather than constants, so each call resolves the text
        // through ResManager at that moment, using its own resource key in the fi-bd-common
        // project.
        return ResManager.loadKDString("收入要素", "Account_0", "fi-bd-common", new Object[0]);
    }

    public static String getPLTYPE_2() {
        return ResManager.loadKDString("成本要素", "Account_1", "fi-bd-common", new Object[0]);
    }

    public static String getPLTYPE_3() {
        return ResManager.loadKDString("管理费用", "Account_2", "fi-bd-common", new Object[0]);
    }

    public static String getPLTYPE_4() {
        return ResManager.loadKDString("销售费用", "Account_3", "fi-bd-common", new Object[0]);
    }

    public static String getPLTYPE_5() {
        return ResManager.loadKDString("财务费用", "Account_4", "fi-bd-common", new Object[0]);
    }

    public static String getPLTYPE_6() {
        return ResManager.loadKDString("其它损益类型", "Account_5", "fi-bd-common", new Object[0]);
    }

    /**
     * 科目的币别类型枚举: 科目币别核算
     *
     */
    private static final Map<String, Integer> CURTYPEVALS = new HashMap<>();
    static {
        // 不核算币别
        CURTYPEVALS.put(NO_CURRENCY, 1);
        // 外币核算
        CURTYPEVALS.put(DES_CURRENCY, 2);
        // 多币别核算
        CURTYPEVALS.put(ALL_CURRENCY, 3);
    }

    /**
     * 获取科目的币别类型枚举
     * Note：属性getter
     */
    public static Map<String, Integer> getCurtypevals() {
        // Returns the single static map itself, not a copy, so every caller sees the same three
        // entries: nocurrency to 1, descurrency to 2, allcurrency to 3.
        return CURTYPEVALS;
    }

    /**
     * 生效日期
     */
    public static final String STARTDATE = "startdate";

    /**
     * 失效日期
     */
    public static final String ENDDATE = "enddate";

    public static final String ACCOUNTTYPETREEROOTKEY = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

}
