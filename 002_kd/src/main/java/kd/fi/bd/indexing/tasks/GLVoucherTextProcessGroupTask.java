/*
 * Runs change-capture regtext processing for groups of org and period in rounds. Each round,
 * generateCDCTask asks CDCDBServiceHelper for the available groups, builds a task for each with
 * taskCreator and submits it to the shared Ex_Index_Task_Pool. waitForGroupTaskCompleted then
 * blocks on every future, merges their four counters and adds them to taskResult. doTaskJob starts
 * a second round only when the first processed nothing, and returns the accumulated totals;
 * subclasses replace the two round steps.
 */
package kd.fi.bd.indexing.tasks;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.function.BiFunction;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.indexing.cdc.CDCDBServiceHelper;
import kd.fi.bd.indexing.constant.CDCConstant;
import kd.fi.bd.indexing.constant.ExIndexConstant;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.bd.tasks.common.AbstractBaseWorkTask;
import kd.fi.bd.util.exception.KDExceptionBuilder;
import kd.fi.bd.util.timemeter.TimeCostMeter;

public class GLVoucherTextProcessGroupTask extends AbstractBaseWorkTask<String, String, Long[]> {

    private static final Log logger = LogFactory.getLog(GLVoucherTextProcessGroupTask.class);

    /**
     * Null when built with the two-argument constructor; passed as-is to the group lookup.
     */
    protected Collection<Long> filterOrgIds;
    protected Collection<Long> filterPeriodIds;
    protected Integer outputIndexRegNum;

    /**
     * Receives outputIndexRegNum and an (org id, period id) pair and returns the task to submit
     * for that pair.
     */
    protected BiFunction<Integer, PairTuple<Long, Long>, AbstractCDCProcessTask> taskCreator;

    public GLVoucherTextProcessGroupTask(String groupId, Integer outputIndexRegNum, Collection<Long> filterOrgIds, Collection<Long> filterPeriodIds) {
        this(groupId, outputIndexRegNum, filterOrgIds, filterPeriodIds,
                (regNum, orgPeriod) -> new CDCGLVoucherTextProcessTask(groupId, regNum, orgPeriod.getKey(), orgPeriod.getValue()));
    }

    public GLVoucherTextProcessGroupTask(String groupId, Integer outputIndexRegNum, Collection<Long> filterOrgIds, Collection<Long> filterPeriodIds, BiFunction<Integer, PairTuple<Long, Long>, AbstractCDCProcessTask> taskCreator) {
        super(groupId, groupId);

        this.outputIndexRegNum = outputIndexRegNum;
        this.filterOrgIds = filterOrgIds;
        this.filterPeriodIds = filterPeriodIds;
        this.taskCreator = taskCreator;
    }

    public GLVoucherTextProcessGroupTask(String groupId, Integer outputIndexRegNum) {
        this(groupId, outputIndexRegNum, null, null,
                (regNum, orgPeriod) -> new CDCGLVoucherTextProcessTask(groupId, regNum, orgPeriod.getKey(), orgPeriod.getValue()));
    }


    /**
     * The callback returns true for each group it handles; every task shares this task's
     * taskGroupCondition.
     */
    protected void generateCDCTask(List<Future<Long[]>> taskRefList) {
        CDCDBServiceHelper.getAvailableCDCTaskGroup(CDCConstant.CDC_TASK_RegText, filterOrgIds, filterPeriodIds,
                (grp)
                        -> {
                    logger.info("Start CDC_TASK_RegText for {}", grp);
                    AbstractCDCProcessTask task = taskCreator.apply(outputIndexRegNum, grp);
                    task.setTaskGroupCondition(taskGroupCondition);
                    taskRefList.add(ExIndexConstant.Ex_Index_Task_Pool.submit(task));
                    return true;
                });
    }

    /**
     * batchTotalCnt starts as four nulls, filled by mergerStatisticCnt; null slots are skipped.
     * Any failed or interrupted future is logged and rethrown as a business exception, leaving
     * later futures unread. Example: merged [3, 0, 1, null] gives checkBatchCnt 4, so it returns
     * false and no new round starts.
     */
    protected boolean waitForGroupTaskCompleted(List<Future<Long[]>> taskRefList) {
        Long[] batchTotalCnt = new Long[4];
        for (Future<Long[]> taskFuture : taskRefList) {
            try {
                CDCGLVoucherTextProcessTask.mergerStatisticCnt(batchTotalCnt, taskFuture.get());
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                throw KDExceptionBuilder.buildKDBizException("Wait For Task Result Error: " + ex.getMessage());
            }
        }
        int checkBatchCnt = 0;
        for (int i = 0; i < batchTotalCnt.length; i++) {
            if (batchTotalCnt[i] != null) {
                checkBatchCnt += batchTotalCnt[i];
                // taskResult must already hold four non-null values, which doTaskJob sets before
                // the first round.
                taskResult[i] += batchTotalCnt[i];
            }
        }
        return checkBatchCnt <= 0;
    }

    @Override
    protected Long[] doTaskJob() {
        TimeCostMeter timeMeter = TimeCostMeter.create((template, params) -> logger.info(template, params),
                "stage", "total");
        // Reset to four zeros on every run so the round totals can be added without null checks.
        taskResult = new Long[4];
        Arrays.fill(taskResult, 0l);
        List<Future<Long[]>> taskResultList = new LinkedList<>();
        boolean continueCheckTaskGroup;
        int checkLoopCnt = 1;
        do {
            // Cleared so the count and average time logged below cover only the current round.
            taskResultList.clear();
            generateCDCTask(taskResultList);
            continueCheckTaskGroup = waitForGroupTaskCompleted(taskResultList);
            long totalTime = timeMeter.getAndReset(1);
            timeMeter.outputTimeLog("--> [GLVoucherCDCGroupTask Completed -- checkLoopCnt={}, continueCheckTaskGroup:{}]: " +
                            "Total Batch Group:{} Statistic: {}\tTotal Time:{}(ms), AvgTime={}(ms)",
                    checkLoopCnt, continueCheckTaskGroup, taskResultList.size(), Arrays.deepToString(taskResult), totalTime,
                    totalTime / (taskResultList.isEmpty() ? 1 : taskResultList.size()));

            // checkLoopCnt is 2 after the first round and 3 after the second, so the loop runs at
            // most two rounds.
            checkLoopCnt += 1;
        } while (continueCheckTaskGroup && checkLoopCnt < 3);
        return taskResult;
    }
}
