/*
 * Wraps one batch of BatchValue records bound for an ES index as a block of an async data stream.
 * The block is tagged with a group key and a sequence number and linked to the ESSyncTargetInfo it
 * is written for. The constructor registers that target's completion notifier as the block's
 * stage-change notifier, so stage changes of the block reach the target. The ids of the batch are
 * pulled out lazily and cached; both the cache and the target reference are transient fields.
 */
package kd.fi.bd.model.indexing.es;

import java.util.Arrays;

import kd.bos.fulltext.BatchValue;
import kd.fi.bd.indexing.es.ESSyncTargetInfo;
import kd.fi.bd.util.pipe.datablock.SimpleAsyncStreamDataBlock;

/**
 * ES索引同步的数据块模型
 *
 */
public class ESIndexSyncDataBlock extends SimpleAsyncStreamDataBlock<BatchValue[]> {

    /**
     * 顺序号
     */
    protected long seqNum;
    /**
     * 对ESSyncTargetInfo的引用
     */
    protected transient ESSyncTargetInfo _cache_ref_ESSyncTargetInfo;
    /**
     * 对BatchValue的pks的缓存
     */
    protected transient Object[] _cache_BatchValue_pks;


    public ESIndexSyncDataBlock(Object groupKey, long seqNum, BatchValue[] data, ESSyncTargetInfo refESSyncTargetInfo) {
        super(data);
        super.groupId = groupKey;
        this.seqNum = seqNum;
        this._cache_ref_ESSyncTargetInfo = refESSyncTargetInfo;
        // refESSyncTargetInfo must not be null; a null target throws NullPointerException here.
        setStageChangeNotifier(refESSyncTargetInfo.getCompletedNotifier());
    }

    @Override
    public String toString() {
        return "ESIndexSyncDataBlock{" +
                "seqNum=" + seqNum +
                ", _cache_ref_ESSyncTargetInfo=" + _cache_ref_ESSyncTargetInfo +
                ", _cache_BatchValue_pks=" + Arrays.toString(_cache_BatchValue_pks) +
                ", data=" + data +
                ", requiredNewPage=" + requiredNewPage +
                ", requiredFlush=" + requiredFlush +
                ", last=" + last +
                ", stage_Status=" + stage_Status +
                ", stage_Code=" + stage_Code +
                '}';
    }

    /**
     * 读取从Batch Value提取的pk列表
     */
    public Object[] get_cache_BatchValue_pks() {
        // Null or empty data yields a new empty array on each call, and nothing is cached.
        if (data == null || data.length < 1) {
            return new Object[0];
        }
        // The cache is filled from data on the first call only and then returned as is, so it
        // shows data as it was at that call.
        if (_cache_BatchValue_pks == null) {
            _cache_BatchValue_pks = new Object[data.length];
            for (int i = 0; i < data.length; i++) {
                // Ids keep the batch order: pks[i] is the id of data[i].
                _cache_BatchValue_pks[i] = data[i].getId();
            }

        }
        return _cache_BatchValue_pks;
    }

    @Override
    public boolean isEmpty() {
        return data == null || data.length < 1;
    }

    public int size() {
        return data == null ? 0 : data.length;
    }

    public long getSeqNum() {
        return seqNum;
    }

    public ESSyncTargetInfo getRefESSyncTargetInfo() {
        return _cache_ref_ESSyncTargetInfo;
    }

    /**
     * Returns this for chaining; the stage-change notifier set in the constructor is left
     * unchanged.
     */
    public ESIndexSyncDataBlock setRefESSyncTargetInfo(ESSyncTargetInfo refESSyncTargetInfo) {
        this._cache_ref_ESSyncTargetInfo = refESSyncTargetInfo;
        return this;
    }
}
