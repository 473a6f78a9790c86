/*
 * Thread and queue limits for one category. A new config starts from built-in defaults, and
 * reloadThreadCategoryConfig replaces them with positive values of the fi.thread system
 * properties. copy and isSameConfig let a holder keep a snapshot and detect whether a reload
 * changed anything.
 */
package kd.fi.bd.threads;

import kd.fi.bd.util.optimizor.OptimizeControlPanel;

/**
 * 线程类别的运行配置：最大运行线程数与最大等待队列长度
 * <pre>
 * 系统参数（可按租户配置）：
 *   fi.thread.[类别小写].max_thread     最大运行线程数
 *   fi.thread.[类别小写].max_queue      最大等待队列长度
 * </pre>
 */
public class ThreadCategoryConfig {

    private static final String Prop_Prefix = "fi.thread.";

    protected final ThreadCategoryEnum baseCategory;
    protected int maxThreadCnt;
    protected int maxWaitingQueueSize;

    public ThreadCategoryConfig(ThreadCategoryEnum baseCategory) {
        if (baseCategory == null)
            throw new IllegalArgumentException("Thread Category cannot be null!");
        this.baseCategory = baseCategory;
        this.maxThreadCnt = getDefaultMaxThreadCnt(baseCategory);
        this.maxWaitingQueueSize = getDefaultMaxWaitingQueueSize(baseCategory);
    }

    /**
     * Skips the null check and the defaults; copy uses it to duplicate the current values.
     */
    protected ThreadCategoryConfig(ThreadCategoryEnum baseCategory, int maxThreadCnt, int maxWaitingQueueSize) {
        this.baseCategory = baseCategory;
        this.maxThreadCnt = maxThreadCnt;
        this.maxWaitingQueueSize = maxWaitingQueueSize;
    }

    /**
     * 管道类别中有长时间运行的消费者（AsyncStreamPipe），且消费者会等待同类别的其它管道任务（如ES上传），
     * 因此其线程上限需要留有余量
     */
    protected static int getDefaultMaxThreadCnt(ThreadCategoryEnum category) {
        // Example: FI_PIPE gets 16 threads, FI_TEMP gets 4, and FI_COMMON or any other constant
        // gets 8.
        switch (category) {
            case FI_PIPE:
                return 16;
            case FI_TEMP:
                return 4;
            default:
                return 8;
        }
    }

    /**
     * Queue defaults follow the same split: 10000 for FI_PIPE, 100 for FI_TEMP and 1000 for all
     * other categories.
     */
    protected static int getDefaultMaxWaitingQueueSize(ThreadCategoryEnum category) {
        switch (category) {
            case FI_PIPE:
                return 10000;
            case FI_TEMP:
                return 100;
            default:
                return 1000;
        }
    }

    /**
     * 从系统参数重新读取配置，未配置或配置值小于1时使用缺省值
     */
    public ThreadCategoryConfig reloadThreadCategoryConfig() {
        // Example: FI_TEMP reads fi.thread.fi_temp.max_thread and fi.thread.fi_temp.max_queue.
        String propPrefix = Prop_Prefix + baseCategory.name().toLowerCase();
        Integer threadCnt = OptimizeControlPanel.getSysPropertyInteger(propPrefix + ".max_thread", null);
        Integer queueSize = OptimizeControlPanel.getSysPropertyInteger(propPrefix + ".max_queue", null);
        // Zero or negative values fall back to the default. Example: for FI_TEMP with max_thread
        // unset and max_queue set to 50, the result is 4 threads and a queue of 50.
        this.maxThreadCnt = threadCnt != null && threadCnt > 0 ? threadCnt : getDefaultMaxThreadCnt(baseCategory);
        this.maxWaitingQueueSize = queueSize != null && queueSize > 0 ? queueSize : getDefaultMaxWaitingQueueSize(baseCategory);
        // The instance is changed in place, so a caller that needs the old values must call copy
        // first.
        return this;
    }

    public ThreadCategoryConfig copy() {
        return new ThreadCategoryConfig(baseCategory, maxThreadCnt, maxWaitingQueueSize);
    }

    public boolean isSameConfig(ThreadCategoryConfig other) {
        // Compares the category and both limits; a null argument gives false.
        return other != null && other.baseCategory == baseCategory
                && other.maxThreadCnt == maxThreadCnt && other.maxWaitingQueueSize == maxWaitingQueueSize;
    }

    public int getRegisterIndex() {
        return baseCategory.getRegisterIndex();
    }

    public ThreadCategoryEnum getBaseCategory() {
        return baseCategory;
    }

    public int getMaxThreadCnt() {
        return maxThreadCnt;
    }

    public int getMaxWaitingQueueSize() {
        return maxWaitingQueueSize;
    }

    @Override
    public String toString() {
        return "ThreadCategoryConfig{" +
                "baseCategory=" + baseCategory +
                ", maxThreadCnt=" + maxThreadCnt +
                ", maxWaitingQueueSize=" + maxWaitingQueueSize +
                '}';
    }
}
