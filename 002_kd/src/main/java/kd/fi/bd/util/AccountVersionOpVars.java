/*
 * Reads and writes flags and a message text on an OperateOption, so that the account save
 * operation and its callers agree on the same string keys. Flags are stored as strings, and isOn
 * treats only "1" as on; a null option, a missing key or any other value reads as off. set writes
 * "1" for true and turns an existing key to "0" for false or null, but never creates a key just to
 * switch it off. Only the auto-assign flag falls back to a JVM system property when the option
 * does not carry it. Failure messages build up in one variable as newline-separated "id:message"
 * lines.
 */
package kd.fi.bd.util;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

/**
 * 科目保存操作的操作参数：版本化、版本化新增末级、界面保存、批量新增核算维度等标识，
 * 以及写回给调用方的失败信息。标识以 "1" 表示开启。
 */
public class AccountVersionOpVars {

    /**
     * 版本化
     */
    public static final String VAR_VERSIONING = "isversion";
    /**
     * 版本化新增末级
     */
    public static final String VAR_VERSION_ADD_LEAF = "isversionaddleaf";
    /**
     * 科目编辑界面保存
     */
    public static final String VAR_VIEW_SAVE = "viewsave";
    /**
     * 只执行校验，不保存数据
     */
    public static final String VAR_ONLY_VALIDATOR_WORK = "onlyvalidatorwork";
    /**
     * 版本化新增核算维度
     */
    public static final String VAR_ADDING_ASSIST = "isaddingassist";
    /**
     * 批量（带下级组织和下级科目）新增核算维度
     */
    public static final String VAR_BATCH_ADDING_ASSIST = "isbatchaddingassist";
    /**
     * 版本化后自动分配给原来使用该科目的下级组织
     */
    public static final String VAR_AUTO_ASSIGN_CHILD = "autoassignchild";
    /**
     * 未设置操作参数时，版本化后是否自动分配下级组织的系统参数
     */
    public static final String PROP_AUTO_ASSIGN_CHILD = "fi.bd.accversion.autoassignchild";
    /**
     * 操作失败信息
     */
    public static final String VAR_MESSAGES = "accountversionmsgs";

    private AccountVersionOpVars() {
    }

    public static boolean isVersioning(OperateOption option) {
        return isOn(option, VAR_VERSIONING);
    }

    /**
     * The Boolean parameter may be null, and set treats null like false.
     */
    public static void setVersioning(OperateOption option, Boolean value) {
        set(option, VAR_VERSIONING, value);
    }

    public static boolean isVersionAddLeaf(OperateOption option) {
        return isOn(option, VAR_VERSION_ADD_LEAF);
    }

    /**
     * The primitive value is boxed and goes through the same set rule as the other setters.
     */
    public static void setVersionAddLeaf(OperateOption option, boolean value) {
        set(option, VAR_VERSION_ADD_LEAF, value);
    }

    public static boolean isViewSave(OperateOption option) {
        return isOn(option, VAR_VIEW_SAVE);
    }

    public static boolean isOnlyValidatorWork(OperateOption option) {
        return isOn(option, VAR_ONLY_VALIDATOR_WORK);
    }

    /**
     * Passing null or false leaves the key absent if it was never set, so isOnlyValidatorWork
     * stays false.
     */
    public static void setIsOnlyValidatorWork(OperateOption option, Boolean value) {
        set(option, VAR_ONLY_VALIDATOR_WORK, value);
    }

    public static void setAddingAssist(OperateOption option, Boolean value) {
        set(option, VAR_ADDING_ASSIST, value);
    }

    public static boolean isBatchAddingAssist(OperateOption option) {
        return isOn(option, VAR_BATCH_ADDING_ASSIST);
    }

    public static void setIsBatchAddingAssist(OperateOption option, Boolean value) {
        set(option, VAR_BATCH_ADDING_ASSIST, value);
    }

    /**
     * 操作参数优先；未设置时取系统参数，默认自动分配
     */
    public static boolean isAutoAssignChildAfterVersioned(OperateOption option) {
        // The option decides whenever it contains the key, even if the value is "0". For example,
        // a stored "0" returns false without the system property being read.
        if (option != null && option.containsVariable(VAR_AUTO_ASSIGN_CHILD)) {
            return isOn(option, VAR_AUTO_ASSIGN_CHILD);
        }
        // The property defaults to "true". Boolean.parseBoolean accepts only "true" (any case), so
        // any other configured value turns auto-assignment off.
        return Boolean.parseBoolean(System.getProperty(PROP_AUTO_ASSIGN_CHILD, "true"));
    }

    /**
     * 把某个科目的失败信息追加到操作参数中，每条一行："科目id:信息"
     */
    public static void addMessageToOption(OperateOption option, ExtendedDataEntity dataEntity, String msg) {
        // A null entity produces the prefix "null:", because string concatenation renders a null
        // key that way.
        Object pk = dataEntity == null ? null : dataEntity.getDataEntity().getPkValue();
        String line = pk + ":" + msg;
        // An absent, null or empty existing value starts the text fresh, so the first line has no
        // leading newline. Later lines are appended after "\n".
        String existing = option.containsVariable(VAR_MESSAGES) ? option.getVariableValue(VAR_MESSAGES) : "";
        option.setVariableValue(VAR_MESSAGES, existing == null || existing.isEmpty() ? line : existing + "\n" + line);
    }

    private static boolean isOn(OperateOption option, String key) {
        // containsVariable is checked before the value is read, and the constant is compared first
        // so a null value reads as off.
        return option != null && option.containsVariable(key) && "1".equals(option.getVariableValue(key));
    }

    /**
     * 开启时写 "1"；关闭时只覆盖已有的值为 "0"，未设置过的不写
     */
    private static void set(OperateOption option, String key, Boolean value) {
        // Boolean.TRUE.equals treats a null value as false.
        if (Boolean.TRUE.equals(value)) {
            option.setVariableValue(key, "1");
        } else if (option.containsVariable(key)) {
            option.setVariableValue(key, "0");
        }
    }
}
