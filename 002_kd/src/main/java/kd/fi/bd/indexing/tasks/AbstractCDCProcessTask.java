/*
 * Base class for CDC tasks that each handle one org and period under a distributed lock. doTaskJob
 * takes the lock named by getLockKey and registers a CDC transaction, whose status is kept in
 * _cdc_task_status. It then calls fetchNextBatchCDCChangedRecHist until that returns false,
 * passing each batch of keys in _currentBatchPks to processCDCChangeRecords and merging the result
 * into taskResult. The transaction is closed with the default status even when a batch throws.
 * Subclasses fill taskProcessContext, _currentBatchPks and taskResult, and log through the time
 * meter built here.
 */
package kd.fi.bd.indexing.tasks;

import java.util.Arrays;
import java.util.Collection;

import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.indexing.cdc.CDCDBServiceHelper;
import kd.fi.bd.indexing.constant.CDCStatusEnum;
import kd.fi.bd.indexing.integrator.GLCDCWorkTaskStatusHelper;
import kd.fi.bd.model.indexing.es.CDCTaskStatus;
import kd.fi.bd.tasks.common.AbstractBaseWorkTask;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.bd.util.timemeter.TimeCostMeter;

/**
 * <h1>CDC处理任务基类 for CDC Architecture Support</h1>
 *
 */
public abstract class AbstractCDCProcessTask<CONTEXT, PK, RESULT> extends AbstractBaseWorkTask<String, String, RESULT> {
	
	private final static Log logger = LogFactory.getLog(AbstractCDCProcessTask.class);
	
	/**
	 * CDC状态回写格式版本号
	 */
	private static final long Task_Status_Format_Version = 1L;
	
	/**
	 * 每次处理的数据批量
	 */
	private static final int batchSize = 5000;
	
	
	//region Task Context Field
	/**
	 * CDC任务状态信息（数据库记录形态）
	 */
	protected CDCTaskStatus _cdc_task_status;
	
	/**
	 * 用户自定义上下文对象
	 */
	protected CONTEXT taskProcessContext;
	
	/**
	 * 当前一批次被处理的数据主键
	 */
	protected Collection<PK> _currentBatchPks;
	
	/**
	 * CDC 任务基本的数据库过滤条件 for performance enhancement
	 */
	protected QFilterBuilder _taskBaseFilter;
	
	/**
	 * 性能计时器
	 */
	protected transient TimeCostMeter _timeCostMeter;
	
	//endregion
	
	protected Long orgId;
	protected Long periodId;
	
	
	public AbstractCDCProcessTask(String groupId, Long orgId, Long periodId, QFilterBuilder taskBaseFilter) {
		// The task id combines period and org, so period 5 and org 100 give "5_100".
		super(groupId, periodId + "_" + orgId); // 外围使用组ID
		this.orgId = orgId;
		this.periodId = periodId;
		_taskBaseFilter = taskBaseFilter;
	}
	
	/**
	 * 获取或创建性能计时器
	 *
	 * @return 性能计时器实例
	 */
	protected TimeCostMeter getTimeCostMeter() {
		// Built once and cached; later calls return the same meter, so its log prefix keeps the
		// task type, org and period from the first call.
		if (_timeCostMeter == null) {
			_timeCostMeter = new TimeCostMeter(2);
			_timeCostMeter.setFixLogPrefix(String.format("[Task:%s, Org:%s, Period:%s]:",
					getTaskType(), orgId, periodId));
			customizeTimeCostMeter(_timeCostMeter);
		}
		return _timeCostMeter;
	}
	
	/**
	 * 自定义性能计时器（基类版本输出到日志，并在有组ID时上报任务状态，子类可覆写此方法实现定制）
	 *
	 * @param timeCostMeter 需要自定义的性能计时器
	 */
	protected void customizeTimeCostMeter(TimeCostMeter timeCostMeter) {
		timeCostMeter.addLogOutput((template, params) -> logger.info(template, params));
		//配置输出到ES上
		if (groupId != null) {
			// The message template uses {} placeholders, which are turned into %s for
			// String.format, so "Batch:{} Time:{}(ms)" with 3 and 120 reports "Batch:3
			// Time:120(ms)".
			timeCostMeter.addLogOutput((template, params) ->
					GLCDCWorkTaskStatusHelper.getInstance().reportTaskStatus(groupId, taskId, 1, null,
							String.format(template.replace("{}", "%s"), params)));
		}
	}
	
	
	/**
	 * 获得CDC任务类型，各子类需要实现
	 */
	protected abstract int getTaskType();
	
	//region Task Status TimeCost Statistic
	
	@Override
	protected void initialization() {
		// The meter is created right after the base initialization because subclass code reads
		// _timeCostMeter directly instead of calling getTimeCostMeter.
		super.initialization();
		
		// init time cost meter instance for cache it
		this.getTimeCostMeter();
	}
	//endregion
	
	//region BizTask Process
	/**
	 * 获得当前任务对应的业务数据锁标识
	 * 建议：由表名（构造为模型Key即可），组织、期间编码构成
	 */
	protected abstract String getLockKey();
	
	/**
	 * 合并统计的处理结果
	 *
	 * @param total  需要累加的目标（目标空间直接累加）
	 * @param subset 单个子任务的统计
	 * @param <T>    子任务结果值类
	 */
	protected static <T extends Number> void mergerStatisticCnt(Long[] total, T[] subset) {
		if (subset == null) {
			return;
		}
		// Adds element by element over the shorter length; a null in subset is skipped and a null
		// in total starts at 0. Example: total [1, 2, null] with subset [3, null, 4, 5] becomes
		// [4, 2, 4].
		for (int i = 0; i < Math.min(total.length, subset.length); i++) {
			if (subset[i] != null) {
				if (total[i] == null) {
					total[i] = 0L;
				}
				total[i] += subset[i].longValue();
			}
		}
	}
	
	// 任务完成后的缺省状态
	protected String getDefaultTaskStatus() {
		return CDCStatusEnum.ENABLE.getStringValue();
	}
	
	/**
	 * 合并单个批次任务的统计结果到任务结果
	 *
	 * @param taskResult           单个任务执行统计结果
	 * @param batchStatisticResult 批次任务统计结果
	 * @param <T>                  批次任务结果类型
	 */
	protected abstract <T> void mergerTaskStatisticResult(RESULT taskResult, T batchStatisticResult);
	
	@Override
	protected RESULT doTaskJob() {
		final String lockKey = getLockKey();
		// 统计数据
		final Long[] totalCnt = new Long[4];
		Arrays.fill(totalCnt, 0L);
		
		// 任务完成后的缺省状态
		String taskStatus = getDefaultTaskStatus();
		// The lock is released on leaving the block; if tryLock fails, only an error is logged and
		// taskResult is returned unchanged.
		try (DLock lock = DLock.create(lockKey).fastMode()) {
			if (lock.tryLock()) {
				// The status is stored in the field because subclasses read it while fetching and
				// processing batches; null means no transaction was started, and the failure hook
				// runs instead.
				if ((this._cdc_task_status = beginNewCDCTrans()) != null) {
					try {
						// Each pass loads the next keys into _currentBatchPks; the loop ends once
						// a fetch reports nothing more to process.
						while (fetchNextBatchCDCChangedRecHist(batchSize)) {
							mergerTaskStatisticResult(taskResult,
									processCDCChangeRecords(taskProcessContext, _taskBaseFilter, _currentBatchPks));
						}
					} finally {
						if (_cdc_task_status != null) {
							// Runs even if a batch throws, closing the CDC transaction with the
							// status from getDefaultTaskStatus.
							CDCDBServiceHelper.endCDCTaskTrans(_cdc_task_status, taskStatus);
						}
					}
				} else {
					onBeginNewCDCTransFailed();
				}
			} else {
				logger.error("{}.tryLock Failed: Org={}, Period={}",
						this.getClass().getSimpleName(), orgId, periodId);
			}
		} catch (Exception ex) {
			// Exceptions are logged, not rethrown, so the caller still gets taskResult holding
			// whatever batches were merged before the failure.
			logger.error("Error: {} --> on taskProcessContext={}, baseFilter={}, _currentBatchPks={}",
					ex.getMessage(), taskProcessContext, _taskBaseFilter, _currentBatchPks);
			logger.error(ex);
		}
		return taskResult;
	}
	
	/**
	 * 开始新的CDC变更处理事务失败时的回调（基类不做处理）
	 */
	protected void onBeginNewCDCTransFailed() {
	}
	
	/**
	 * 开始新的CDC变更处理事务并获得CDC事务处理状态信息
	 */
	protected CDCTaskStatus beginNewCDCTrans() {
		return CDCDBServiceHelper.registerNewCDCTaskTrans(getTaskType(), orgId, periodId);
	}
	
	/**
	 * 拉取CDC变更记录并更新
	 *
	 * @param batchSize 本次处理批量大小
	 * @return 是否还有需要处理的变更记录
	 */
	protected abstract boolean fetchNextBatchCDCChangedRecHist(int batchSize);
	
	/**
	 * 处理CDC变更记录
	 *
	 * @param taskProcessContext 本CDC任务处理上下文
	 * @param baseFilter         本任务基础的筛选条件
	 * @param srcRecordPks       处理的基础变更数据ID集合
	 * @return 处理结果
	 */
	protected abstract RESULT processCDCChangeRecords(CONTEXT taskProcessContext,
			QFilterBuilder baseFilter,
			Collection<PK> srcRecordPks);
	
	//endregion
}
