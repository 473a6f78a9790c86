package kd.fi.bd.indexing.tasks;

import java.util.Collection;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.model.indexing.context.es.VoucherTextProcContext;
import kd.fi.bd.util.filter.QFilterBuilder;

/**
 * Description . 凭证摘要初始化索引的CDC
 *
 */
public class GLVoucherTextProcessTask extends CDCGLVoucherTextProcessTask {

    /**
     * Fixed at construction to this task's org and period; each check adds its own id condition.
     */
    protected QFilterBuilder _fetchVoucherFilter;

    /** last_max_srcid seen by the previous fetch; -1 before the first one */
    protected long _lastFetchMaxSrcId = -1L;


    public GLVoucherTextProcessTask(String groupId, Integer outputIndexRegNum, Long orgId, Long periodId) {
        super(groupId, outputIndexRegNum, orgId, periodId);
        _fetchVoucherFilter =
                new QFilterBuilder().add(new QFilter("org", QCP.equals, orgId))
                        .add(new QFilter("period", QCP.equals, periodId));
    }


    @Override
    protected boolean fetchNextBatchCDCChangedRecHist(int batchSize) {
        // The previous round read every voucher above the marker; if it did not move the marker,
        // the vouchers left have no description to register, so the task ends here.
        if (_cdc_task_status.getLast_max_srcId() == _lastFetchMaxSrcId) {
            return false;
        }
        _lastFetchMaxSrcId = _cdc_task_status.getLast_max_srcId();
        int timeMeterIndex = _timeCostMeter.getMeterIndexAndResetTime("fetchNextBatchCDCChangedRecHist");
        //判断是否有下一个凭证
        boolean result = QueryServiceHelper.exists("gl_voucher",
                _fetchVoucherFilter.toArray(new QFilter("id", QCP.large_than, _cdc_task_status.getLast_max_srcId())));
        _timeCostMeter.outputTimeLog("--> fetchNextBatchCDCChangedRecHist: Filter VoucherID>{}, result={}, \tTime:{}(ms)",
                _cdc_task_status.getLast_max_srcId(), result, _timeCostMeter.getTimeCost(timeMeterIndex));
        return result;
    }

    @Override
    protected QFilter[] getProcessCDCChangeRecordsFilter(VoucherTextProcContext taskProcessContext, Collection<Long> srcRecordPks) {
        //只要是最新一个ID
        return new QFilter[]{new QFilter("id", QCP.large_than, _cdc_task_status.getLast_max_srcId())};
    }


}
