/*
 * Returns localized texts for operation-log export headers and for result messages. Each text is
 * looked up through ResManager by a resource key in the fi-bd-common project, with the Chinese
 * text passed alongside. The class is final with a private constructor, so it is used only through
 * static calls. Most getters return the raw template, so texts holding %1$s-style placeholders
 * must be filled by the caller with String.format; only getMessageConstantsE006Text formats its
 * own template.
 */
package kd.fi.bd.consts;

import kd.bos.dataentity.resource.ResManager;

/**
 * Function: 操作日志导出标题文本加入多语
 *
 */
public final class BDCommonResource {

    /**
     * Blocks instantiation; every member is static.
     */
    private BDCommonResource() {
    }

    /**
     * 成功
     */
    public static String getSuccessText() {
        // Each header getter passes an empty argument array, and these header texts have no
        // placeholders to fill.
        return ResManager.loadKDString("成功", "ExportHeader_0", "fi-bd-common", new Object[0]);
    }

    /**
     * 失败
     */
    public static String getFailedText() {
        return ResManager.loadKDString("失败", "ExportHeader_1", "fi-bd-common", new Object[0]);
    }

    /**
     * 跳过
     */
    public static String getSkipText() {
        return ResManager.loadKDString("跳过", "ExportHeader_2", "fi-bd-common", new Object[0]);
    }
    /**
     * 延迟
     */
    public static String getDelayText() {
        return ResManager.loadKDString("延迟", "ExportHeader_12", "fi-bd-common", new Object[0]);
    }

    /**
     * 组织ID
     */
    public static String getOrgIdText() {
        return ResManager.loadKDString("组织ID", "ExportHeader_3", "fi-bd-common", new Object[0]);
    }

    /**
     * 组织名称
     */
    public static String getOrgNameText() {
        return ResManager.loadKDString("组织名称", "ExportHeader_4", "fi-bd-common", new Object[0]);
    }

    /**
     * 科目ID
     */
    public static String getAccountIdText() {
        return ResManager.loadKDString("科目ID", "ExportHeader_5", "fi-bd-common", new Object[0]);
    }

    /**
     * 科目编码
     */
    public static String getAccountNumberText() {
        return ResManager.loadKDString("科目编码", "ExportHeader_6", "fi-bd-common", new Object[0]);
    }

    /**
     * 科目名称
     */
    public static String getAccountNameText() {
        return ResManager.loadKDString("科目名称", "ExportHeader_7", "fi-bd-common", new Object[0]);
    }

    /**
     * 结果
     */
    public static String getResultText() {
        return ResManager.loadKDString("结果", "ExportHeader_8", "fi-bd-common", new Object[0]);
    }


    /**
     * 描述消息
     */
    public static String getDescriptionText() {
        return ResManager.loadKDString("描述消息", "ExportHeader_9", "fi-bd-common", new Object[0]);
    }

    /**
     * 消息类型编码
     */
    public static String getMessageCodeText() {
        return ResManager.loadKDString("消息类型编码", "ExportHeader_10", "fi-bd-common", new Object[0]);
    }

    /**
     * 执行次序
     */
    public static String getExecuteOrderText() {
        return ResManager.loadKDString("执行次序", "ExportHeader_11", "fi-bd-common", new Object[0]);
    }

    /**
     * 组织%1$s不存在编码为%2$s的科目
     */
    public static String getMessageConstantsS001Text() {
        // Returns the template unformatted: a caller fills %1$s with the organization and %2$s
        // with the account number, for example String.format(text, "A01", "1001").
        return ResManager.loadKDString("组织%1$s不存在编码为%2$s的科目", "MeesageConstants_S001", "fi-bd-common", new Object[0]);
    }

    /**
     * 组织%1$s编码为%2$s的科目已经完全包含本次要添加的维度信息。
     */
    public static String getMessageConstantsS002Text() {
        return ResManager.loadKDString("组织%1$s编码为%2$s的科目已经完全包含本次要添加的维度信息。",
                "MeesageConstants_S002", "fi-bd-common", new Object[0]);
    }

    /**
     * 组织%1$s编码为%2$s的科目创建组织：%3$s不在本次执行的组织范围内。
     */
    public static String getMessageConstantsS003Text() {
        // This template has three placeholders, the third being the creating organization, so
        // String.format needs three arguments in that order.
        return ResManager.loadKDString("组织%1$s编码为%2$s的科目创建组织：%3$s不在本次执行的组织范围内。",
                "MeesageConstants_S003", "fi-bd-common", new Object[0]);
    }

    /**
     * 组织%1$s编码为%2$s的科目由上级组织：%3$s执行个性化新增，该组织不进行处理。
     */
    public static String getMessageConstantsS004Text() {
        return ResManager.loadKDString("组织%1$s编码为%2$s的科目由上级组织：%3$s执行个性化新增，该组织不进行处理。",
                "MeesageConstants_S004", "fi-bd-common", new Object[0]);
    }

    /**
     * 组织%1$s编码为%2$s的科目由上级组织：%3$s执行新增维度，该组织不进行处理。
     */
    public static String getMeesageConstantsS005Text() {
        // As in S004, the third placeholder takes the upper-level organization that performed the
        // action.
        return ResManager.loadKDString("组织%1$s编码为%2$s的科目由上级组织：%3$s执行新增维度，该组织不进行处理。",
                "MeesageConstants_S005", "fi-bd-common", new Object[0]);
    }


    /**
     * 顶层节点不在批量增加核算范围内，继续执行保存操作。
     */
    public static String getMeesageConstantsS006Text() {
        // Has no placeholders, so it can be shown without formatting.
        return ResManager.loadKDString("顶层节点不在批量增加核算范围内，继续执行保存操作。",
                "MeesageConstants_S006", "fi-bd-common", new Object[0]);
    }

    /**
     * 版本化日期后已经存在版本化记录。
     */
    public static String getMessageConstantsE001Text() {
        return ResManager.loadKDString("版本化日期后已经存在版本化记录。", "MeesageConstants_E001",
                "fi-bd-common", new Object[0]);
    }

    /**
     * 版本化日期之后存在业务发生:
     */
    public static String getMessageConstantsE002Text() {
        // Ends with a colon and carries no placeholder, so any detail has to be appended by the
        // caller.
        return ResManager.loadKDString("版本化日期之后存在业务发生:", "MeesageConstants_E002",
                "fi-bd-common", new Object[0]);
    }

    /**
     * 由于当前组织的下级组织版本化科目失败，因此上级组织版本化科目会失败，请检查版本化失败的下级组织。
     */
    public static String getMessageConstantsE003Text() {
        return ResManager.loadKDString("由于当前组织的下级组织版本化科目失败，因此上级组织版本化科目会失败，请检查版本化失败的下级组织。",
                "MeesageConstants_E003", "fi-bd-common", new Object[0]);
    }

    /**
     * 系统异常: %1$s, TraceId: %2$s。
     */
    public static String getMessageConstantsE006Text(String errorMsg, String traceId) {
        // Loads the template first and then formats it, so errorMsg lands in %1$s and traceId in
        // %2$s; for example, "timeout" and "t1" appear in those two slots, and a null argument
        // prints as null.
        return String.format(ResManager.loadKDString("系统异常: %1$s, TraceId: %2$s。",
                "MeesageConstants_E006", "fi-bd-common", new Object[0]), errorMsg, traceId);
    }
}
