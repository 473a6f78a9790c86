/*
 * Two flags, fixed at construction, that choose how a disable runs and whether the enable records
 * are removed.
 */
package kd.fi.bd.accounttableref;

/**
 * 反启用参数
 */
public class DisableParam {

    /**
     * 真实的反启用：调用各应用的反启用接口；否则只把启用记录标记为反启用（D）
     */
    private final boolean realDisable;

    /**
     * 反启用并删除启用记录（还原数据）
     */
    private final boolean deleteRecord;

    public DisableParam(boolean realDisable, boolean deleteRecord) {
        this.realDisable = realDisable;
        this.deleteRecord = deleteRecord;
    }

    public boolean isRealDisable() {
        return realDisable;
    }

    public boolean isDeleteRecord() {
        return deleteRecord;
    }
}
