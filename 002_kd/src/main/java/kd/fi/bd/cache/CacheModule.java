package kd.fi.bd.cache;

/**
 * The modules that keep values in the shared cache; each module has its own key space.
 */
public enum CacheModule {
    /**
     * 科目版本化新增核算维度
     */
    addingassit,
    /**
     * 凭证摘要索引任务状态
     */
    GL_Voucher
}
