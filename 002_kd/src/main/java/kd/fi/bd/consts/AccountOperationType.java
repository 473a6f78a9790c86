package kd.fi.bd.consts;

/**
 * 科目操作类型，记录在科目操作日志中
 */
public enum AccountOperationType {
    /**
     * 新增
     */
    ADD,
    /**
     * 修改
     */
    EDIT,
    /**
     * 删除
     */
    DELETE,
    /**
     * 版本化
     */
    VERSION,
    /**
     * 删除版本化记录
     */
    VERSION_DELETE,
    /**
     * 版本化新增核算维度
     */
    VERSION_ADD_ASSIST,
    /**
     * 分配
     */
    ASSIGN,
    /**
     * 取消分配
     */
    UNASSIGN
}
