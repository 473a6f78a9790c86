package kd.fi.bd.util.pipe.datablock;

import java.util.Collection;
import java.util.Map;
import java.util.function.BiFunction;

import kd.fi.bd.indexing.constant.CDCStageEnum;
import kd.fi.bd.model.common.PairTuple;

/**
 * A data block that remembers the stage it reached. A producer can wait for that stage with
 * waitStageChange, and an optional notifier is told of every stage change.
 *
 * @param <E> type of the carried data
 */
public class SimpleAsyncStreamDataBlock<E> implements IAsyncStreamDataBlock<E> {

    protected E data;
    protected Object groupId;
    /**
     * 是否需要新页
     */
    protected int requiredNewPage;
    /**
     * 是否需要Flush管道中的数据
     */
    protected int requiredFlush;
    /**
     * 是否最后一个数据块
     */
    protected boolean last;
    /**
     * Whether the stage was reached without error; null until a stage is reported.
     */
    protected Boolean stage_Status;
    /**
     * The stage reached; null until a stage is reported.
     */
    protected CDCStageEnum stage_Code;

    protected transient BiFunction<PairTuple<CDCStageEnum, Boolean>, IAsyncStreamDataBlock<E>, Boolean> stageChangeNotifier;

    private final transient Object stageLock = new Object();

    public SimpleAsyncStreamDataBlock(E data) {
        this(null, data);
    }

    public SimpleAsyncStreamDataBlock(Object groupKey, E data) {
        this(groupKey, data, 0, 0, false);
    }

    public SimpleAsyncStreamDataBlock(Object groupKey, E data, int requiredNewPage, int requiredFlush, boolean last) {
        this.groupId = groupKey;
        this.data = data;
        this.requiredNewPage = requiredNewPage;
        this.requiredFlush = requiredFlush;
        this.last = last;
    }

    @Override
    public E getData() {
        return data;
    }

    @Override
    public Object getGroupId() {
        return groupId;
    }

    /**
     * Null data, an empty collection or an empty map counts as empty.
     */
    @Override
    public boolean isEmpty() {
        if (data == null) {
            return true;
        }
        if (data instanceof Collection) {
            return ((Collection<?>) data).isEmpty();
        }
        if (data instanceof Map) {
            return ((Map<?, ?>) data).isEmpty();
        }
        if (data instanceof Object[]) {
            return ((Object[]) data).length == 0;
        }
        return false;
    }

    /**
     * Stores the stage, wakes every thread in waitStageChange, then tells the notifier, if any.
     */
    @Override
    public void onStageCompleted(CDCStageEnum stage, boolean success) {
        synchronized (stageLock) {
            this.stage_Code = stage;
            this.stage_Status = success;
            stageLock.notifyAll();
        }
        if (stageChangeNotifier != null) {
            stageChangeNotifier.apply(new PairTuple<>(stage, success), this);
        }
    }

    /**
     * Waits until a stage is reported and returns it with its success flag. A negative timeout
     * waits without limit. When the time runs out first, or the thread is interrupted, the stage
     * known at that moment is returned (null stage and false if none).
     */
    public PairTuple<CDCStageEnum, Boolean> waitStageChange(long timeoutMillis) {
        synchronized (stageLock) {
            long deadline = timeoutMillis < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeoutMillis;
            while (stage_Code == null) {
                long wait = timeoutMillis < 0 ? 0L : deadline - System.currentTimeMillis();
                if (timeoutMillis >= 0 && wait <= 0) {
                    break;
                }
                try {
                    stageLock.wait(wait);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            return new PairTuple<>(stage_Code, stage_Status != null && stage_Status);
        }
    }

    public void setStageChangeNotifier(BiFunction<PairTuple<CDCStageEnum, Boolean>, IAsyncStreamDataBlock<E>, Boolean> stageChangeNotifier) {
        this.stageChangeNotifier = stageChangeNotifier;
    }

    @Override
    public String toString() {
        return "SimpleAsyncStreamDataBlock{groupId=" + groupId + ", data=" + data + ", requiredNewPage=" + requiredNewPage
                + ", requiredFlush=" + requiredFlush + ", last=" + last + ", stage_Status=" + stage_Status
                + ", stage_Code=" + stage_Code + '}';
    }
}
