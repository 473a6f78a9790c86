/*
 * Turns GL voucher entry change records into text-processing tasks keyed by (org, period) and runs
 * them on an asynchronous pipe, merging repeated requests for the same pair. The singleton is
 * built at class load. Its constructor reads the "gl" enablement flag once and attaches
 * `onProcessPipData` as the consumer of the pipe. `raiseCDCEvent` groups records into pairs and
 * queues only pairs that have no task outstanding. Each finished task then either queues one
 * follow-up run or drops its counter, so `orgPeriodTaskInfo` and the pipe are used together.
 */
package kd.fi.bd.indexing.integrator;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.indexing.cdc.CDCDBServiceHelper;
import kd.fi.bd.indexing.constant.CDCConstant;
import kd.fi.bd.indexing.constant.CDCRecOperationTypeEnum;
import kd.fi.bd.indexing.tasks.CDCGLVoucherTextProcessTask;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.bd.util.data.IDataValueUtil;
import kd.fi.bd.util.optimizor.OptimizeControlPanel;
import kd.fi.bd.util.pipe.AsyncStreamPipe;
import kd.fi.bd.util.pipe.datablock.IAsyncStreamDataBlock;

/**
 * GL凭证分录CDC变更集实时监控服务引擎
 *
 */
public class CDCServiceGLIntegrator {
    
    private static final Log logger = LogFactory.getLog(CDCServiceGLIntegrator.class);
    
    /**
     * The order matters: `raiseCDCEvent` reads index 1 as the org and index 2 as the period.
     */
    private static final String[] GL_VoucherEntry_CDC_Props = new String[] {"id", "org_id", "period_id"};
    
    /**
     * Eager creation means the enablement flag and the pipe are fixed when the class loads.
     */
    private static CDCServiceGLIntegrator _instance = new CDCServiceGLIntegrator();
    
    /**
     * Counts requests per (org, period) while a task for that pair is outstanding. The entry is
     * removed when its task completes with no further requests.
     */
    protected Map<PairTuple<Long, Long>, AtomicInteger> orgPeriodTaskInfo = new ConcurrentHashMap<>(1024);
    
    /**
     * Carries (org, period) pairs to the consumer threads, whose count is
     * CDC_Service_Thread_Cnt_GL.
     */
    protected AsyncStreamPipe<PairTuple<Long, Long>> tmp_OrgPeriodTaskPipe;
    
    /**
     * Read only once, in the constructor. Later configuration changes are not seen by this object.
     */
    protected boolean glCDCServiceEnabled;
    
    private CDCServiceGLIntegrator() {
        this.glCDCServiceEnabled = OptimizeControlPanel.isCDCServiceEnabled("gl");
        
        this.tmp_OrgPeriodTaskPipe = new AsyncStreamPipe<>(CDCConstant.CDC_Service_Thread_Cnt_GL);
        
        this.tmp_OrgPeriodTaskPipe.attach((idx, data)->{
            onProcessPipData(idx, data);
        });
    }
    
    /**
     * Runs one CDCGLVoucherTextProcessTask with the block's group id, the sequence number of the
     * default GL text index, and the pair's org and period. A failure is logged and rethrown
     * wrapped in RuntimeException after the finally block has run.
     */
    protected void onProcessPipData(Integer seqNumber, IAsyncStreamDataBlock<PairTuple<Long, Long>> dataBlock) {
        try {
            new CDCGLVoucherTextProcessTask(dataBlock.getGroupId(), ESTextIndexGLIntegrator.getInstance().getGLVoucherDefaultESTextIndex_SeqNum(), dataBlock.getData().getKey(), dataBlock.getData().getValue())
                .call();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
        finally
        {
            // Runs on success and on failure. If more requests arrived while the task was
            // outstanding, one follow-up task is queued; otherwise the entry is removed.
            if(orgPeriodTaskInfo.computeIfPresent(dataBlock.getData(), (k, v) -> v.get() > 1 ? new AtomicInteger(1) : null) != null) //处理完成
            {
                // If the count is 3 when the task ends, it is reset to 1 and the pair is queued
                // once more, so three requests lead to one extra run. If the count is 1, the entry
                // is removed and nothing is queued.
                tmp_OrgPeriodTaskPipe.putToQueue(dataBlock.getData());
            }
        }
    }
    
    
    public boolean isCDCEnabled() {
        return this.glCDCServiceEnabled;
    }
    
    public static CDCServiceGLIntegrator getInstance() {
        return _instance;
    }
    
    /**
     * Stores the records only when the service is enabled, and returns the flag either way.
     */
    public boolean registerCDCChangedRecord(CDCRecOperationTypeEnum operationType, DynamicObject[] changeRecords) {
        if(this.glCDCServiceEnabled)
        {
            CDCDBServiceHelper.registerCDCChangedRecord(operationType, GL_VoucherEntry_CDC_Props, changeRecords);
        }
        return this.glCDCServiceEnabled;
    }
    
    public boolean raiseCDCEvent(CDCRecOperationTypeEnum operationType, DynamicObject[] changeRecords) {
        // Returns false for null or empty input without queuing anything.
        if(changeRecords == null || changeRecords.length <= 0)
            return false;
        
        if(operationType == CDCRecOperationTypeEnum.Delete)
        {
            //TODO: impl process delete...
            logger.error("CDC Delete Operation Not Implement Yet! ");
            return true;
        }
        
        // Duplicate pairs within one call collapse here. For records with pairs (1,5), (1,5) and
        // (2,5), two pairs remain. If (1,5) already has a task outstanding, its count goes from 1
        // to 2 and nothing is queued, while (2,5) starts at 1 and is queued.
        Set<PairTuple<Long,Long>> orgPeriodGroups = new LinkedHashSet<>(8);
        
        // Property readers are resolved from the first record's entity type and applied to every
        // record. Their values are cast to Long.
        IDataEntityProperty[] pReaders = IDataValueUtil.getDynamicObjectProperty(changeRecords[0].getDataEntityType().getProperties(), GL_VoucherEntry_CDC_Props);
        
        for(DynamicObject dyn : changeRecords)
        {
            orgPeriodGroups.add(new PairTuple<>( ((Long)pReaders[1].getValueFast(dyn)), ((Long)pReaders[2].getValueFast(dyn))));
        }
        
        //推送完成合并执行策略
        for(PairTuple<Long, Long> orgPeriod : orgPeriodGroups)
        {
            // Only the call that creates the counter at 1 queues a task. Later calls for the
            // same pair only raise the count until the outstanding task completes.
            if(orgPeriodTaskInfo.merge(orgPeriod, new AtomicInteger(1), (o, n) -> new AtomicInteger(o.get() + 1)).get() < 2) //不会反复重试
                tmp_OrgPeriodTaskPipe.putToQueue(orgPeriod);
        }
        
        return true;
    }
    
}
