/*
 * Business categories for the thread service, each with an explicit slot index from 0 to 2 instead
 * of relying on ordinal().
 */
package kd.fi.bd.threads;

/**
 * 线程业务类别：每个类别在线程服务中有自己的等待队列和线程数上限（见ThreadCategoryConfig）
 */
public enum ThreadCategoryEnum {
    /** 管道（数据流）处理 */
    FI_PIPE(0),
    /** 临时/一次性后台任务 */
    FI_TEMP(1),
    /** 通用任务 */
    FI_COMMON(2);

    /** 在线程服务各数组中的位置，与声明顺序一致 */
    private final int registerIndex;

    ThreadCategoryEnum(int registerIndex) {
        this.registerIndex = registerIndex;
    }

    public int getRegisterIndex() {
        return registerIndex;
    }
}
