/*
 * Queues batches of full-text index records and writes them to Elasticsearch on the consumer
 * threads of an asynchronous pipe. A caller first registers a target index with registerESTarget,
 * which returns that target's sequence number in esSyncObjects. addData then wraps the values and
 * their target into an ESIndexSyncDataBlock and puts it on the shared SimpleAsyncPipe. The pipe
 * hands each block to onProcessDataBlock, which may delete the block's primary keys first, then
 * inserts its values through the target's FullTextUpdater and reports the Completed stage on the
 * block. The name-to-number map and the target list are shared by all callers, and the shown code
 * only adds to them.
 */
package kd.fi.bd.indexing.es;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import kd.bos.fulltext.BatchValue;
import kd.bos.fulltext.FullTextUpdater;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.fi.bd.indexing.constant.CDCStageEnum;
import kd.fi.bd.indexing.constant.ExIndexConstant;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.bd.model.indexing.es.ESIndexSyncDataBlock;
import kd.fi.bd.threads.ThreadCategoryEnum;
import kd.fi.bd.util.pipe.SimpleAsyncPipe;
import kd.fi.bd.util.pipe.datablock.IAsyncStreamDataBlock;
import kd.fi.bd.util.timemeter.TimeCostMeter;

/**
 * ES 索引的数据同步工具
 * <pre>
 * 应用示例:
 *    (1) 初始化SyncHelper：
 *     int esIdx = ESIndexRecordSyncHelper.getInstance().registerESTarget(moduleName, meta, true);
 *    (2) 推送数据到异步处理管道:
 *     ESIndexSyncDataBlock dataBlock = ESIndexRecordSyncHelper.getInstance().addData(groupKey, esIdx, values);
 * </pre>
 *
 * @see kd.fi.bd.util.pipe.SimpleAsyncPipe
 */
public class ESIndexRecordSyncHelper
{
    private static class SingletonHolder
    {
        /**
         * Built when getInstance is first called, through the holder-class idiom, using the
         * default consumer count from ExIndexConstant.
         */
        private static ESIndexRecordSyncHelper instance = new ESIndexRecordSyncHelper();
    }

    public static ESIndexRecordSyncHelper getInstance()
    {
        return ESIndexRecordSyncHelper.SingletonHolder.instance;
    }

    private static final Log logger = LogFactory.getLog(ESIndexRecordSyncHelper.class);

    /**
     * One slot per consumer, filled lazily by getTimeCostMeter; its length is the consumerCnt
     * given to the constructor.
     */
    private TimeCostMeter[] _timeCostMeters;
    /**
     * 要同步的ES对象（支持多个ES）
     */
    private Map<String, Integer> esSyncObjectIndex;
    /**
     * A target's position in this list is the registration sequence number handed to callers and
     * stored in esSyncObjectIndex. Entries are only appended here, so a number, once given out,
     * keeps pointing at the same target.
     */
    private List<ESSyncTargetInfo> esSyncObjects;

    /**
     * 初始化一个新的同步工具对象
     */
    protected ESIndexRecordSyncHelper(int consumerCnt)
    {
        _timeCostMeters = new TimeCostMeter[consumerCnt];
        esSyncObjects = new ArrayList<>(2);
        esSyncObjectIndex = new ConcurrentHashMap<>(consumerCnt);

        // ************** 初始化管道运行参数 **************
        this.processPipe = new SimpleAsyncPipe<>(ThreadCategoryEnum.FI_PIPE,
                this::onProcessDataBlock);
        this.processPipe.setExceptionListener(ex -> {
            logger.error("ESIndexRecordSyncHelper AsyncStreamPipe Error: " + ex.getMessage(), ex);
            return true;

        });
    }

    protected ESIndexRecordSyncHelper() {
        this(ExIndexConstant.ES_Upload_Thread_Cnt);
    }

    // region Properties
    protected SimpleAsyncPipe<BatchValue[]> processPipe;


    // endregion

    // region Config Data Function(s):
    /**
     * 注册ES同步目标 & 同时重置相关变量， Register Or Reset ES sync operation on-demand
     *
     * @param esIndexMeta : 要注册的ES的索引对象
     * @param  completedNotifier : 完成后事件通知回调
     * @param  forceDeleteBeforeUpload : 上传前是否强制删除ES已有相关数据
     */
    public int registerESTarget(String moduleName, FullTextSearchIndexMeta esIndexMeta,
                                BiFunction<PairTuple<CDCStageEnum, Boolean>, IAsyncStreamDataBlock<BatchValue[]>, Boolean> completedNotifier,
                                boolean forceDeleteBeforeUpload) {
        if (esIndexMeta == null) throw new IllegalArgumentException("Cannot Register Null FullTextSearchIndexMeta!");
        if (StringUtils.isEmpty(esIndexMeta.getIndexName())) {
            throw new IllegalArgumentException("ES Index Name cannot be null!");
        }
        String esTargetIndexName = esIndexMeta.getIndexName();

        // The index is registered in system properties only once per index name, whichever module
        // registers that name later.
        if(!ExIndexConstant.isESIndexRegisteredOnSystemProperty(esTargetIndexName)){ // 仅在第一次进行注册操作
            ExIndexConstant.registerESIndexOnSystemProperty(moduleName, esTargetIndexName);
        }

        // The first lookup takes no lock. Only a miss locks esSyncObjects, and the second lookup
        // inside the lock stops two threads that register the same name from appending two
        // entries.
        Integer index = esSyncObjectIndex.get(esTargetIndexName);
        if (index == null) {
            synchronized (esSyncObjects) {
                if ((index = esSyncObjectIndex.get(esTargetIndexName)) == null) {
                    // The new number is the list size before the append, so the first index
                    // registered gets 0 and the second gets 1. The map entry is written only after
                    // the list holds the target.
                    index = esSyncObjects.size();
                    esSyncObjects.add(new ESSyncTargetInfo(esTargetIndexName,
                            forceDeleteBeforeUpload, esIndexMeta, completedNotifier));
                    esSyncObjectIndex.put(esTargetIndexName, index);
                }
            }
        } else { // ES 信息可能有变更，这里重新设置下
            // A repeat registration keeps the same number and target object and replaces only the
            // meta, the notifier and the delete flag. The FullTextUpdater is not rebuilt here, so
            // query properties from the new meta reach it only when reloadESUpdater runs, as it
            // does in clearESIndexAllData.
            ESSyncTargetInfo targetInfo = esSyncObjects.get(index);
            targetInfo.setEsIndexMeta(esIndexMeta);
            targetInfo.setCompletedNotifier(completedNotifier);
            targetInfo.setForceDeleteBeforeUpload(forceDeleteBeforeUpload);
        }
        return index;
    }

    /**
     * Registers with no completion notifier.
     */
    public int registerESTarget(String moduleName, FullTextSearchIndexMeta esIndexMeta, boolean forceDeleteBeforeUpload) {
        return registerESTarget(moduleName, esIndexMeta, null, forceDeleteBeforeUpload);
    }

    /**
     * 清空ES Index的全部数据
     */
    public synchronized void clearESIndexAllData(int esIndexSeqNum) {
        // Synchronized on the helper, so two clears cannot interleave.
        ESSyncTargetInfo targetInfo = esSyncObjects.get(esIndexSeqNum);
        if(targetInfo == null) throw new IllegalArgumentException(
                String.format("Cannot found registered ES Index [%s]", esIndexSeqNum));
        String esIndexName = targetInfo.getEsIndexMeta().getIndexName();

        // deleteAll runs on the current updater first. The client in ElasticSearchHelper is
        // reloaded before reloadESUpdater runs, because reloadESUpdater fetches its new updater
        // from that helper.
        targetInfo.getEsUpdater().deleteAll(esIndexName);

        // reload full text Query/Updater object
        ElasticSearchHelper.instance.reloadFullTextClient(esIndexName);
        targetInfo.reloadESUpdater(); // 重置FullTextUpdater
    }

    /**
     * Returns null for a name that was never registered.
     */
    public Integer getESIndexRegsiterSeqNum(String esIndexEntityName) {
        return esSyncObjectIndex.get(esIndexEntityName);
    }
    public ESSyncTargetInfo getRegisteredESSyncTargetInfo(String esIndexEntityName) {
        Integer index = esSyncObjectIndex.get(esIndexEntityName);
        return index == null ? null : esSyncObjects.get(index);
    }
    /**
     * An out-of-range number gives null instead of an exception.
     */
    public ESSyncTargetInfo getRegisteredESSyncTargetInfo(int index) {
        return index >= 0 && index < esSyncObjects.size() ? esSyncObjects.get(index) : null;
    }


    /**
     * Runs on a pipe consumer thread for each queued block. Each block gets a fresh TimeCostMeter
     * rather than one of the per-consumer slots.
     */
    protected void onProcessDataBlock(ThreadCategoryEnum consumerNum,
                                      IAsyncStreamDataBlock<BatchValue[]> srcDataBlock) {
        if(!(srcDataBlock instanceof ESIndexSyncDataBlock)){
            throw new IllegalArgumentException(String.format("Required ESIndexSyncDataBlock Data Block Type!, " +
                            "consumerNum=%s, srcDataBlock=%s",
                    consumerNum, srcDataBlock));
        }
        ESIndexSyncDataBlock dataBlock = (ESIndexSyncDataBlock) srcDataBlock;
        ESSyncTargetInfo esSyncTargetInfo = dataBlock.getRefESSyncTargetInfo();
        FullTextUpdater esUpdater = esSyncTargetInfo.getEsUpdater();
        String esIndexEntityName = esSyncTargetInfo.getEntityName();

        TimeCostMeter timeCostMeter = createNewTimeCostMeter();
        // With forced delete, the rows whose keys the block cached are removed from the entity
        // before the insert below writes them again. A block with no cached keys skips the delete.
        if (esSyncTargetInfo.isForceDeleteBeforeUpload()) {
            Object[] pks = dataBlock.get_cache_BatchValue_pks(); // 尝试获取PK对象
            if (pks != null && pks.length > 0) {
                esUpdater.delete(esIndexEntityName, pks);
                timeCostMeter.outputTimeLog("--> esUpdater consumerNum:{}: delete {} From ES Index {}, Time Cost={}",
                        consumerNum, pks.length, esIndexEntityName, timeCostMeter.getAndReset(0));
            }
        }
        // completedWithError is set only when the insert throws. The finally block reports the
        // Completed stage with success false in that case and true otherwise, including for an
        // empty block. The exception is still rethrown to the pipe.
        boolean completedWithError = false;
        try {
            if (!dataBlock.isEmpty()) {
                esUpdater.insert(esIndexEntityName, dataBlock.getData());
                timeCostMeter.outputTimeLog("--> esUpdater consumerNum:{}: insert {} ES Index {}, Time Cost={}",
                        consumerNum, dataBlock.size(), esIndexEntityName, timeCostMeter.getAndReset(0));
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            completedWithError = true;
            throw ex;
        } finally { // 表示同步已完成
            srcDataBlock.onStageCompleted(CDCStageEnum.Completed, !completedWithError);
            timeCostMeter.outputTimeLog("--> esUpdater consumerNum:{}: " +
                            "Completed on ES Index {}: With Error:{}, Total Time Cost={}",
                    consumerNum, esIndexEntityName, completedWithError, timeCostMeter.getAndReset(1));
        }
    }

    // **********************************************************************************
    // endregion


    // region ES Add Data To Queue:
    // *************************************************************************************************
    public ESIndexSyncDataBlock addData(Object groupKey, int esIndexEntityRegSeqNum, BatchValue[] values) {
        // An unknown sequence number returns null and queues nothing.
        if(esIndexEntityRegSeqNum < 0 || esIndexEntityRegSeqNum >= esSyncObjects.size()) return null;
        ESSyncTargetInfo esSyncTargetInfo = esSyncObjects.get(esIndexEntityRegSeqNum);
        // Each target's counter numbers its blocks from 1 upward, so the third block queued for a
        // target gets 3.
        return (ESIndexSyncDataBlock) processPipe.putToQueue(
                new ESIndexSyncDataBlock(groupKey, esSyncTargetInfo.getEsSyncStatistic().incrementAndGet(),
                values, esSyncTargetInfo));
    }
    public ESIndexSyncDataBlock addData(Object groupKey, String esIndexEntityName, BatchValue[] values) {
        Integer index = esSyncObjectIndex.get(esIndexEntityName);
        // Unlike the numeric overload, an unregistered name throws, and the message lists every
        // value that was passed in.
        if(index == null){
            throw new IllegalArgumentException(String.format(
                    "ES Target (%s) not registered! --> Add Values=%s", esIndexEntityName,
                    Arrays.deepToString(values)));
        }
        return addData(groupKey, (int) index, values);
    }

    // endregion

    // region Local Helper Function(s)
    protected TimeCostMeter getTimeCostMeter(int index, boolean reset) {
        // Creates a slot's meter lazily. A newly created meter is returned as it is, and reset
        // applies only to an existing one. index must be below the consumer count given to the
        // constructor.
        TimeCostMeter timeCostMeter;
        if ((timeCostMeter = _timeCostMeters[index]) == null) {
            return (_timeCostMeters[index] = createNewTimeCostMeter());
        }
        if (reset) timeCostMeter.reset();
        return _timeCostMeters[index];
    }

    protected TimeCostMeter createNewTimeCostMeter() {
        // Meter output goes to this class's info log.
        return TimeCostMeter.create((template, params) -> logger.info(template, params), 2);
    }
    // **********************************************************************************
    // endregion

}
