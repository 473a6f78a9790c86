/*
 * Hands each pushed data block straight to an executor as its own task, with no queue, status or
 * shutdown step, so blocks may run concurrently and in any order. Each task passes the pipe's
 * thread category and the block to the data consumer. It then marks the block completed with a
 * flag saying whether the consumer returned normally. Failures go to the optional exception
 * listener and to the logger and are not rethrown to the producer. The constructors require a
 * logger, category, consumer and executor; the short form submits to FIConfigurableThreadService
 * under the given category.
 */
package kd.fi.bd.util.pipe;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.indexing.constant.CDCStageEnum;
import kd.fi.bd.threads.FIConfigurableThreadService;
import kd.fi.bd.threads.ThreadCategoryEnum;
import kd.fi.bd.util.exception.IExceptionListener;
import kd.fi.bd.util.pipe.datablock.IAsyncStreamDataBlock;
import kd.fi.bd.util.pipe.datablock.SimpleAsyncStreamDataBlock;

/**
 * 简单异步流管道
 * @param <E> 需要进行处理的数据结构
 */
public class SimpleAsyncPipe<E> {

    protected final Log logger;

    /** 线程类别标识（用于调用FIConfigurableThreadService） */
    protected ThreadCategoryEnum threadCategoryEnum;

    /** 数据处理者 */
    protected BiConsumer<ThreadCategoryEnum, IAsyncStreamDataBlock<E>> dataConsumer;

    /** 线程池提供者 */
    protected Consumer<Runnable> threadExecutor;

    /** 异常处理器 */
    protected IExceptionListener exceptionListener;

    /**
     * 简单异步流管道构造函数
     * @param threadCategoryEnum 线程类别标识
     * @param dataConsumer 数据处理者
     * @param threadExecutor 线程池提供者
     * @param logger 日志
     */
    public SimpleAsyncPipe(ThreadCategoryEnum threadCategoryEnum,
                           BiConsumer<ThreadCategoryEnum, IAsyncStreamDataBlock<E>> dataConsumer,
                           Consumer<Runnable> threadExecutor,
                           Log logger) {
        // The logger is checked first, so with several null arguments the logger error is the one
        // thrown.
        this.logger = logger;
        if(this.logger == null)
            throw new IllegalArgumentException("Logger is null!");

        this.threadCategoryEnum = threadCategoryEnum;
        if(this.threadCategoryEnum == null)
            throw new IllegalArgumentException("Thread Category cannot be null!");
        setDataConsumer(dataConsumer);
        setThreadExecutor(threadExecutor);
    }

    /**
     * 简单异步流管道构造函数
     * @param threadCategoryEnum 线程类别标识
     * @param dataConsumer 数据处理者
     */
    public SimpleAsyncPipe(ThreadCategoryEnum threadCategoryEnum,
                           BiConsumer<ThreadCategoryEnum, IAsyncStreamDataBlock<E>> dataConsumer) {
        // The lambda captures the constructor's category argument, not the field. A later
        // setThreadCategoryEnum therefore changes the category passed to the consumer, but not the
        // category the default executor submits under.
        this(threadCategoryEnum,
                dataConsumer,
                task -> FIConfigurableThreadService.getInstance().execute(threadCategoryEnum, task),
                LogFactory.getLog(SimpleAsyncPipe.class));
    }

    /**
     * Returns true only when the consumer finished without an exception. The finally step reports
     * that same flag to the block, so a failing block is still marked Completed, with false.
     * Errors are caught here, so the executor never sees them.
     */
    protected boolean doDataConsume(ThreadCategoryEnum threadCategoryEnum, IAsyncStreamDataBlock<E> dataBlock){
        boolean success = false;
        try {
            this.dataConsumer.accept(threadCategoryEnum, dataBlock);
            success = true;
        }
        catch (Exception ex){
            // The listener is notified before the error is logged.
            if(this.exceptionListener != null)
                this.exceptionListener.onError(ex);
            logger.error(ex.getMessage(), ex);
        }
        finally {
            dataBlock.onStageCompleted(CDCStageEnum.Completed, success);
        }
        return success;
    }

    /**
     * 推送数据
     * @param groupKey 数据分组键
     * @param srcDatas 源数据
     * @return 推送到管道中的数据块
     */
    public List<IAsyncStreamDataBlock<E>> putToQueue(Object groupKey, Collection<E> srcDatas){
        // Each element becomes a separate task, so blocks from one call may finish in any order.
        List<IAsyncStreamDataBlock<E>> result = new LinkedList<>();
        for(E src : srcDatas){
            result.add(putToQueue(groupKey, src));
        }
        return result;
    }

    /**
     * 推送数据
     * @param srcDatas 源数据
     * @return 推送到管道中的数据块
     */
    public List<IAsyncStreamDataBlock<E>> putToQueue(Collection<E> srcDatas){
        return putToQueue(null, srcDatas);
    }

    /**
     * 推送数据
     * @param groupKey 数据分组键
     * @param srcData 源数据
     * @return 推送到管道中的数据块
     */
    public IAsyncStreamDataBlock<E> putToQueue(Object groupKey, E srcData){
        return putToQueue(new SimpleAsyncStreamDataBlock<>(groupKey, srcData));
    }

    /**
     * 推送数据
     * @param srcData 源数据
     * @return 推送到管道中的数据块
     */
    public IAsyncStreamDataBlock<E> putToQueue(E srcData){
        return putToQueue(null, srcData);
    }

    /**
     * 推送数据
     * @param groupKey 数据分组键
     * @param srcData 源数据
     * @param requiredNewPage 是否需要新页
     * @param requiredFlush 是否需要Flush管道中的数据
     * @param last 是否是最后一个
     * @return 推送到管道中的数据块
     */
    public IAsyncStreamDataBlock<E> putToQueue(Object groupKey, E srcData, int requiredNewPage, int requiredFlush, boolean last){
        return putToQueue(new SimpleAsyncStreamDataBlock<>(groupKey, srcData, requiredNewPage, requiredFlush, last));
    }

    /**
     * 推送数据
     * @param srcData 源数据
     * @return 推送到管道中的数据块
     */
    public IAsyncStreamDataBlock<E> putToQueue(IAsyncStreamDataBlock<E> srcData){
        // Nothing is queued here: the block is submitted at once and returned before it is
        // processed. The caller learns the outcome through the block's stage callback.
        this.threadExecutor.accept((Runnable) () -> doDataConsume(this.threadCategoryEnum, srcData));
        return srcData;
    }

    public ThreadCategoryEnum getThreadCategoryEnum() {
        return threadCategoryEnum;
    }

    public void setThreadCategoryEnum(ThreadCategoryEnum threadCategoryEnum) {
        // Later tasks pass the new category to the consumer.
        this.threadCategoryEnum = threadCategoryEnum;
        if(this.threadCategoryEnum == null)
            throw new IllegalArgumentException("Thread Category cannot be null!");
    }

    public BiConsumer<ThreadCategoryEnum, IAsyncStreamDataBlock<E>> getDataConsumer() {
        return dataConsumer;
    }

    public Log getLogger() {
        return logger;
    }

    public void setDataConsumer(BiConsumer<ThreadCategoryEnum, IAsyncStreamDataBlock<E>> dataConsumer) {
        // Tasks read this field when they run, so swapping it also changes the consumer for tasks
        // that were submitted but have not started yet.
        this.dataConsumer = dataConsumer;
        if(dataConsumer == null)
            throw new IllegalArgumentException("Data Block Consumer cannot be null!");
    }

    public Consumer<Runnable> getThreadExecutor() {
        return threadExecutor;
    }

    public void setThreadExecutor(Consumer<Runnable> threadExecutor) {
        // Only later putToQueue calls use the new executor.
        this.threadExecutor = threadExecutor;
        if(threadExecutor == null)
            throw new IllegalArgumentException("Thread Pool Provider cannot be null!");
    }

    public IExceptionListener getExceptionListener() {
        return exceptionListener;
    }

    public void setExceptionListener(IExceptionListener exceptionListener) {
        this.exceptionListener = exceptionListener;
    }

}
