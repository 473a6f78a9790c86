/*
 * Runs a set number of consumer tasks that drain a shared concurrent queue of data blocks. Each
 * task hands every block to one consumer callback and marks the block completed with a success
 * flag. attach submits the tasks through the thread-pool function and moves the status from
 * starting to running. Producers call putToQueue, which queues the block, counts it as waiting and
 * wakes sleepers. The dataQueue object also serves as a monitor: consumers, close and the wait
 * methods sleep on it in 500 ms slices and are woken on every put and whenever a consumer empties
 * the queue. close drains or cancels the queue, switches to stopping so the consumer loops exit,
 * then joins their futures.
 */
package kd.fi.bd.util.pipe;

import java.io.Closeable;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Function;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.indexing.constant.CDCStageEnum;
import kd.fi.bd.threads.FIConfigurableThreadService;
import kd.fi.bd.threads.ThreadCategoryEnum;
import kd.fi.bd.util.exception.IExceptionListener;
import kd.fi.bd.util.pipe.datablock.IAsyncStreamDataBlock;
import kd.fi.bd.util.pipe.datablock.SimpleAsyncStreamDataBlock;

/**
 * 通用异步流管道
 * @param <E> 需要进行处理的数据结构
 */
public class AsyncStreamPipe<E> {

    private static final Log logger = LogFactory.getLog(AsyncStreamPipe.class);

    /** 管道状态：未启动 */
    public static final int PIPE_NOT_RUNNING = 0;

    /** 管道状态：启动中 */
    public static final int PIPE_STARTING = 1;

    /** 管道状态：运行中 */
    public static final int PIPE_RUNNING = 2;

    /** 管道状态：停止中 */
    public static final int PIPE_STOPPING = 3;

    /** 待处理数据队列 */
    protected ConcurrentLinkedQueue<IAsyncStreamDataBlock<E>> dataQueue = new ConcurrentLinkedQueue<>();

    /** 数据处理委托 */
    protected BiConsumer<Integer, IAsyncStreamDataBlock<E>> dataConsumer;

    /**
     * 管道状态
     * @see #PIPE_NOT_RUNNING
     * @see #PIPE_STARTING
     * @see #PIPE_RUNNING
     * @see #PIPE_STOPPING
     */
    protected AtomicInteger pipeStatus = new AtomicInteger(PIPE_NOT_RUNNING);

    /** 数据消费线程计数器 */
    protected AtomicInteger activeConsumerCnt = new AtomicInteger(0);

    /** 当前正在等待处理的DataBlock计数器 */
    protected AtomicInteger waitingDataBlockCnt;

    /** 异常处理器 */
    protected IExceptionListener exceptionListener;

    /** 数据消费者线程数量 */
    protected int consumerThreadCnt;

    /** 数据消费者线程 */
    protected List<Future> consumerThreadRefs;

    /** 线程池提供者 */
    protected Function<AsyncStreamPipe<E>.PipeConsumerTask, Future> threadPoolFunc;

    /**
     * 通用异步流管道构造函数
     * @param consumerThreadCnt 数据消费者线程数量
     * @param threadPoolFunc 线程池提供者函数
     */
    public AsyncStreamPipe(int consumerThreadCnt, Function<AsyncStreamPipe<E>.PipeConsumerTask, Future> threadPoolFunc) {
        this.consumerThreadCnt = consumerThreadCnt;
        this.consumerThreadRefs = new LinkedList<>();
        this.waitingDataBlockCnt = new AtomicInteger(0);
        this.threadPoolFunc = threadPoolFunc;
        if (this.threadPoolFunc == null)
            throw new IllegalArgumentException("Pipe required Thread Pool cannot be null!");
    }

    /**
     * 通用异步流管道构造函数
     * @param consumerThreadCnt 数据消费者线程数量
     */
    public AsyncStreamPipe(int consumerThreadCnt) {
        // Each consumer task is submitted under the FI_PIPE category. The returned Future is what
        // close later waits on.
        this(consumerThreadCnt, task ->
                FIConfigurableThreadService.getInstance().submit(ThreadCategoryEnum.FI_PIPE, task)
        );
    }
    
    /**
     * 通用异步流管道构造函数
     */
    public AsyncStreamPipe() {
        // A single consumer thread handles blocks one at a time in queue order.
        this(1);
    }

    /**
     * 通用异步流管道构造函数
     * @param consumerThreadCnt 数据消费者线程数量
     * @param threadPoolFunc 线程池提供者函数
     * @param consumer 数据处理委托，请注意程序有可能会以多线程模式进行调用，需要考虑线程安全问题
     */
    public AsyncStreamPipe(int consumerThreadCnt, Function<AsyncStreamPipe<E>.PipeConsumerTask, Future> threadPoolFunc, BiConsumer<Integer, IAsyncStreamDataBlock<E>> consumer) {
        this(consumerThreadCnt, threadPoolFunc);
        attach(consumer);
    }

    /**
     * A running pipe is first closed gracefully, which waits for its queue to empty, so the old
     * tasks stop before new ones start. Status becomes STARTING before submission because
     * isRunning counts STARTING as running; without that, a task that began at once would see a
     * stopped pipe and leave its loop immediately. With consumerThreadCnt 0, no tasks are
     * submitted and queued blocks are never consumed.
     */
    public void attach(BiConsumer<Integer, IAsyncStreamDataBlock<E>> consumer){
        if(isRunning())
            close();
        updatePipeStatus(PIPE_STARTING);
        this.dataConsumer = consumer;
        for(int i=0;i<consumerThreadCnt;i++)
            this.consumerThreadRefs.add(this.threadPoolFunc.apply(new PipeConsumerTask(i, consumer)));
        updatePipeStatus(PIPE_RUNNING);
    }

    /**
     * Reuses the last attached consumer. With clearQueue false, pending blocks stay queued; if the
     * pipe is still running, attach's close waits for them to drain first.
     */
    public void restart(boolean clearQueue){
        if(clearQueue)
            clearDataQueue();
        attach(this.dataConsumer);
    }

    /**
     * Every block still queued is told it was Canceled, with success false, before being dropped.
     * The counter is then forced to 0 rather than decremented once per block.
     */
    protected void clearDataQueue(){
        while(!dataQueue.isEmpty()){
            IAsyncStreamDataBlock<E> dataBlock;
            // poll can return null when a consumer took the block between the isEmpty check and
            // this call.
            if((dataBlock = dataQueue.poll()) != null)
                dataBlock.onStageCompleted(CDCStageEnum.Canceled, false);
        }
        dataQueue.clear();
        waitingDataBlockCnt.set(0);
    }

    /**
     * Callable submitted once per consumer slot. Its result is the number of consumers still
     * active after this one exits.
     */
    private class PipeConsumerTask implements Callable<Integer> {

        final int consumerIndex;
        final BiConsumer<Integer, IAsyncStreamDataBlock<E>> consumer;
        public PipeConsumerTask(int consumerIndex, BiConsumer<Integer, IAsyncStreamDataBlock<E>> consumer){
            this.consumerIndex = consumerIndex;
            this.consumer = consumer;
        }

        @Override
        public Integer call() throws Exception {
            return doDataConsume(this.consumerIndex, this.consumer);
        }
    }

    protected void updatePipeStatus(int statusCode){
        pipeStatus.set(statusCode);
    }

    public boolean isStopped(){
        int status = pipeStatus.get();
        // STOPPING already counts as stopped, while STARTING counts as running in isRunning.
        return status == PIPE_NOT_RUNNING || status == PIPE_STOPPING;
    }

    public boolean isRunning(){
        int status = pipeStatus.get();
        return status == PIPE_RUNNING || status == PIPE_STARTING;
    }

    protected int doDataConsume(int consumerIndex, BiConsumer<Integer, IAsyncStreamDataBlock<E>> consumer){
        // The increment followed by notifyAll on the counter lets any thread waiting on that
        // monitor see that a consumer has started.
        activeConsumerCnt.incrementAndGet();
        IAsyncStreamDataBlock<E> dataBlock = null;
        synchronized (activeConsumerCnt){
            activeConsumerCnt.notifyAll();
        }
        // The loop ends only when the status leaves RUNNING/STARTING (close sets STOPPING) or the
        // thread is interrupted. A block taken before the status change is still fully processed.
        while (isRunning()){
            try{
                if((dataBlock = dataQueue.poll()) != null){
                    // The count drops as soon as the block leaves the queue, before it is
                    // processed. So the wait methods track blocks taken, not blocks finished.
                    waitingDataBlockCnt.decrementAndGet();
                    // Waking waiters once the queue empties lets a graceful close stop sleeping
                    // before its 500 ms slice ends.
                    if(dataQueue.isEmpty()){
                        synchronized (dataQueue){
                            dataQueue.notifyAll();
                        }
                    }
                    consumer.accept(consumerIndex, dataBlock);
                    dataBlock.onStageCompleted(CDCStageEnum.Completed, true);
                }
                else {
                    synchronized (dataQueue){
                        // With no block available, the task sleeps up to 500 ms. A notifyAll from
                        // putToQueue ends the wait early.
                        dataQueue.wait(500);
                    }
                }
            }
            catch (InterruptedException ex){
                // The interrupt flag is restored and only this consumer ends, even though the pipe
                // may still be running.
                Thread.currentThread().interrupt();
                break;
            }
            catch (Exception ex){
                // A failing block is logged, passed to the listener if one is set, and marked
                // Completed with success false. The loop keeps consuming.
                logger.error(ex.getMessage(), ex);
                if(this.exceptionListener != null)
                    this.exceptionListener.onError(ex);
                if(dataBlock != null)
                    dataBlock.onStageCompleted(CDCStageEnum.Completed, false);
            }
        }
        // Example: this is 0 for the last of three consumers to exit.
        int result = activeConsumerCnt.decrementAndGet();
        synchronized (activeConsumerCnt){
            activeConsumerCnt.notifyAll();
        }
        return result;
    }

    protected static void closeClosable(Closeable src){
        if(src != null){
            try {
                src.close();
            }
            catch (Exception ignore){ }
        }
    }

    /**
     * Does nothing unless the pipe is running. With force, all queued blocks are cancelled at
     * once. Without force, the queue is checked at least every 500 ms until consumers have taken
     * every block.
     */
    public void close(boolean force){
        if(isRunning()){
            if(force){
                clearDataQueue();
            }
            else {
                while(!dataQueue.isEmpty()){
                    try {
                        synchronized (dataQueue){
                            dataQueue.wait(500);
                        }
                    }
                    catch (InterruptedException ex){
                        Thread.currentThread().interrupt();
                        break;
                    }
                    catch (Exception ex){
                        logger.error(ex.getMessage(), ex);
                    }
                }
            }
            // STOPPING is set only after the queue has drained or the wait was interrupted, so
            // consumers normally do not leave blocks behind. Failures of consumer tasks are
            // ignored while waiting.
            updatePipeStatus(PIPE_STOPPING);
            // Joining must follow the STOPPING update: consumers loop until the status changes, so
            // get would otherwise never return.
            for(Future future : this.consumerThreadRefs){
                try {
                    future.get();
                }
                catch (InterruptedException|ExecutionException ignore){}
            }
            // The pipe reports not running only after the futures are joined, so an attach after
            // close starts a fresh set of tasks.
            updatePipeStatus(PIPE_NOT_RUNNING);
        }
    }
    /**
     * 关闭管道，并等待队列中的数据处理完成随后关闭管道
     */
    public void close(){
        close(false);
    }

    /**
     * 推送数据
     * @param groupKey 数据分组键
     * @param srcDatas 源数据
     * @return 推送到管道中的数据块
     */
    public List<IAsyncStreamDataBlock<E>> putToQueue(Object groupKey, Collection<E> srcDatas){
        // Blocks are queued one by one in iteration order, each with the same group key. Consumers
        // may start on early blocks before this loop finishes.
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
        // The block is accepted even when the pipe is not running; it then stays queued until
        // attach starts consumers.
        dataQueue.offer(srcData);
        waitingDataBlockCnt.incrementAndGet();
        // Wakes idle consumers and any thread in close or the wait methods so they recheck their
        // condition.
        synchronized (dataQueue){
            dataQueue.notifyAll();
        }
        return srcData;
    }

    public IAsyncStreamDataBlock<E> peekFromQueue(){
        // Peeking does not remove the block and leaves the waiting count unchanged.
        return dataQueue.peek();
    }

    public int queueSize(){
        return dataQueue.size();
    }

    public boolean isEmpty(){
        return dataQueue.isEmpty();
    }


    public IExceptionListener getExceptionListener() {
        return exceptionListener;
    }

    public void setExceptionListener(IExceptionListener exceptionListener) {
        this.exceptionListener = exceptionListener;
    }

    public BiConsumer<Integer, IAsyncStreamDataBlock<E>> getDataConsumer() {
        return dataConsumer;
    }

    public int getConsumerThreadCnt() {
        return consumerThreadCnt;
    }

    /**
     * Only attach reads this value, so a change affects the next attach or restart, not tasks
     * already running.
     */
    public void setConsumerThreadCnt(int consumerThreadCnt) {
        this.consumerThreadCnt = consumerThreadCnt;
    }

    public int getActiveConsumerCnt() {
        return activeConsumerCnt.get();
    }

    /**
     * Running tasks keep the callback they received at attach; only restart picks up the new one.
     */
    public void setDataConsumer(BiConsumer<Integer, IAsyncStreamDataBlock<E>> dataConsumer) {
        this.dataConsumer = dataConsumer;
    }

    public int getPipeStatus() {
        return pipeStatus.get();
    }

    public int getWaitingDataBlockCnt() {
        return waitingDataBlockCnt.get();
    }

    /**
     * Backpressure for producers: with a limit of 100 and 150 blocks waiting, this returns once
     * consumers have taken 50. Interruption is rethrown as a RuntimeException, whereas close
     * restores the interrupt flag.
     */
    public void waitForDataBlockCnt(int waitForMaxValue){
        while(waitingDataBlockCnt.get() > waitForMaxValue){
            try {
                synchronized (dataQueue){
                    dataQueue.wait(500);
                }
            }
            catch (InterruptedException e){
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Returns as soon as the count reaches 0, even while the last blocks are still inside the
     * consumer. If blocks are queued and no consumers are attached, it keeps waiting.
     */
    public void waitForCompleted(){
        // 等待队列中所有数据块被消费者取出
        while(waitingDataBlockCnt.get() > 0){
            try {
                synchronized (dataQueue){
                    dataQueue.wait(500);
                }
            }
            catch (InterruptedException e){
                throw new RuntimeException(e);
            }
        }
    }
}
