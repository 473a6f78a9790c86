/*
 * Initial-build variant of the group task: the org and period pairs come from
 * StatisticDBServiceHelper, each pair becomes a GLVoucherTextProcessTask submitted to the shared
 * pool, and a round always reports completion, so doTaskJob runs exactly one round.
 */
package kd.fi.bd.indexing.tasks;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Future;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.indexing.cdc.StatisticDBServiceHelper;
import kd.fi.bd.indexing.constant.ExIndexConstant;
import kd.fi.bd.model.common.PairTuple;

/**
 * Description . 初始化ES时，使用并行处理
 *
 */
public class InitGLVoucherTextGroupTask extends GLVoucherTextProcessGroupTask {
    private static final Log logger = LogFactory.getLog(InitGLVoucherTextGroupTask.class);

    public InitGLVoucherTextGroupTask(String groupId, Integer outputIndexRegNum, Collection<Long> filterOrgIds, Collection<Long> filterPeriodIds) {
        super(groupId, outputIndexRegNum, filterOrgIds, filterPeriodIds,
                (regNum, orgPeriod) -> new GLVoucherTextProcessTask(groupId, regNum, orgPeriod.getKey(), orgPeriod.getValue()));
    }

    /**
     * Runs GLVoucherTextProcessTask for all orgs and periods, without org/period filters.
     */
    public InitGLVoucherTextGroupTask(String groupId, Integer outputIndexRegNum) {
        this(groupId, outputIndexRegNum, null, null);
    }


    //初始化ES时按组织期间并行生成CDC任务
    @Override
    protected void generateCDCTask(List<Future<Long[]>> taskRefList) {
        // The callback returns the result of adding the future; for the LinkedList that doTaskJob
        // passes, that is always true.
        StatisticDBServiceHelper.getAvailableOrgPeriodGrp(
                (org, period) -> {
                    logger.info("Start Init GLVoucherTextProcessTask for org={}, period={}", org, period);
                    AbstractCDCProcessTask task = taskCreator.apply(outputIndexRegNum, new PairTuple<>(org, period));
                    task.setTaskGroupCondition(taskGroupCondition);
                    return taskRefList.add(ExIndexConstant.Ex_Index_Task_Pool.submit(task));
                }
                , filterOrgIds, filterPeriodIds);
    }

    @Override
    protected boolean waitForGroupTaskCompleted(List<Future<Long[]>> taskRefList) {
        // The parent still merges the counters into taskResult and rethrows a task failure;
        // returning false ends doTaskJob's loop after this round.
        super.waitForGroupTaskCompleted(taskRefList);
        return false;
    }


}
