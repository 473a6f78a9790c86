/*
 * Splits a list into up to three slices, runs a caller-supplied function on each slice in a shared
 * fixed-size thread pool, and joins the slice results in slice order. Lists of twenty items or
 * fewer skip the pool and run on the calling thread. A failure or timeout in any slice surfaces as
 * a KDBizException.
 */
package kd.fi.bd.formplugin.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 批量执行
 *
 */
public class BatchProcessHelper {
    private static final Log logger = LogFactory.getLog(BatchProcessHelper.class);
    // 线程数量
    private static final int THREAD_POOL_SIZE = 3;
    // 分批数量阈值，不超过不分批
    private static final int BATCH_THRESHOLD = 20;
    // 每条数据的超时秒数
    private static final int THREAD_PER_TIMEOUTSEC = 10;
    private static final String THREAD_POOL_NAME = "fi/bd/common/threadpool";
    // 公共线程池
    private static ThreadPool threadPoolCommon = ThreadPools.newFixedThreadPool(THREAD_POOL_NAME, THREAD_POOL_SIZE);

    /**
     * 多线程处理数据
     *
     * @param data            待处理数据，List<DT> dataSource
     * @param processFunction 数据处理方法，Function<List<DT> , List<R>> processFunction
     */
    public static <R, DT> List<R> batchHandle(List<DT> data, Function<List<DT>, List<R>> processFunction) {
        if (CollectionUtils.isEmpty(data)) {
            // The shared immutable empty list is returned, so callers must not add to it.
            return Collections.EMPTY_LIST;
        }
        List<R> itemResults = new ArrayList<>(data.size());
        if (data.size() > BATCH_THRESHOLD) {
            // 线程池线程数固定，每批数据量 = 总数据量 / 线程数，最后一批取剩余全部
            int batchSize = Math.max(1, data.size() / THREAD_POOL_SIZE);
            List<Future<List<R>>> futures = new ArrayList<>(THREAD_POOL_SIZE);
            int consumListIndex = 0;
            // Tracks the largest slice so the wait per future grows with it.
            int maxBatchSize = 0;
            for (int k = 0; k < THREAD_POOL_SIZE; k++) {
                // Every slice but the last ends at (k+1)*batchSize, and the last runs to the end
                // of the list; e.g. 25 items give batchSize 8 and slices 0–8, 8–16, 16–25.
                consumListIndex = k < (THREAD_POOL_SIZE - 1) && (k + 1) * batchSize < data.size() ? (k + 1) * batchSize : data.size();
                // subList is a view of data, so data must not be structurally changed until all
                // tasks finish.
                List<DT> batchData = data.subList(k * batchSize, consumListIndex);
                if (batchData.size() > maxBatchSize) {
                    maxBatchSize = batchData.size();
                }
                // Each task runs with the caller's RequestContext, so the function sees the
                // submitting request's context.
                futures.add(threadPoolCommon.submit(() -> {
                    try {
                        return processFunction.apply(batchData);
                    } catch (Exception e1) {
                        logger.error(THREAD_POOL_NAME + e1.getMessage(), e1);
                        throw new KDBizException(THREAD_POOL_NAME + " failed");
                    }
                }, RequestContext.get()));
                if (consumListIndex >= data.size()) {
                    break;
                }
            }
            // Results are joined in submission order, which keeps slice order; each get waits on
            // its own, so the total wait can exceed one timeout (e.g. 9 items max gives 90 seconds
            // each).
            for (Future<List<R>> future : futures) {
                try {
                    // 获取返回结果
                    List<R> batchItemResults = future.get(THREAD_PER_TIMEOUTSEC * maxBatchSize, TimeUnit.SECONDS);
                    itemResults.addAll(batchItemResults);
                } catch (Exception e) {
                    logger.error(THREAD_POOL_NAME + e.getMessage(), e);
                    // The first failed slice aborts the whole call, and later futures are not
                    // awaited.
                    throw new KDBizException(THREAD_POOL_NAME + "get future result failed");
                }
            }
        } else {
            // The function's own list is returned as-is here.
            itemResults  = processFunction.apply(data);
        }
        return itemResults;
    }
}
