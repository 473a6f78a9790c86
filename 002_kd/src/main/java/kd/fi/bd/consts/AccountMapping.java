/*
 * Provides the field and entry keys of the account mapping scheme entity as string constants, with
 * no behavior.
 */
package kd.fi.bd.consts;

/**
 * Function: 科目映射方案基础常量
 */
public class AccountMapping {
    public static final String ID = "id";
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String SRC_ACT_TABLE = "srcacttable";
    public static final String GOAL_ACT_TABLE = "goalacttable";
    public static final String SRC_ACT = "srcact";
    public static final String GOAL_ACT = "goalact";
    public static final String ROW_INDEX = "rowindex";
    public static final String ACT_TB = "acttb";
    public static final String FIELD_KEY = "fieldkey";
    /**
     * The SHOW_ keys are src_act and goal_act, distinct strings from SRC_ACT and GOAL_ACT, so the
     * two pairs never address the same field.
     */
    public static final String SHOW_SRC_ACT = "src_act";
    public static final String SHOW_GOAL_ACT = "goal_act";
    public static final String IS_MAPPING = "ismapping";
    public static final String CREATE_ORG = "createorg";
    public static final String CREATE_ORG_ID = "createorg_id";

    /**
     * 分录字段
     */
    public static final String ENTRY_MAPPING_SHOW = "mappingshowentry";
    /**
     * Together with ENTRY_MAPPING_SHOW, these are three separate entry keys.
     */
    public static final String ENTRY_MAPPING_INFO = "mappinginfoentry";
    public static final String ENTRY_ACT_TB_FIELD_MAPPING = "acttbfieldmappingentry";

}
