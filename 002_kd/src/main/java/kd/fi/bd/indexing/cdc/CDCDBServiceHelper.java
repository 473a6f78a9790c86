/*
 * Keeps CDC bookkeeping in two tables: per-(task type, org, period) task status rows in
 * t_bd_cdc_taskstatus, and per-record change history rows in t_bd_cdc_changedrechist. A worker
 * claims a task row with registerNewCDCTaskTrans by writing its instance id and PROCESSING status.
 * It records progress with updateCDCTaskCompletedStatus and releases the row with endCDCTaskTrans,
 * which blanks the instance id again. Change rows are written with status '0' by
 * registerCDCChangedRecord, read in fid order past a stored position, and purged in fixed-size
 * rounds by deleteCDCRecords. getAvailableCDCTaskGroup links the two tables: it takes (org,
 * period) pairs that have change rows past the smallest completed id and hands the unclaimed ones
 * to a callback.
 */
package kd.fi.bd.indexing.cdc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.indexing.constant.CDCConstant;
import kd.fi.bd.indexing.constant.CDCRecOperationTypeEnum;
import kd.fi.bd.indexing.constant.CDCStatusEnum;
import kd.fi.bd.indexing.constant.ExIndexConstant;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.bd.model.indexing.es.CDCTaskStatus;
import kd.fi.bd.util.data.IDataValueUtil;
import kd.fi.bd.util.exception.KDExceptionBuilder;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.bd.util.timemeter.TimeCostMeter;

/**
 * CDC DB Service Helper；主要用于处理CDCTaskStatus数据库及CDC数据表操作
 */
public class CDCDBServiceHelper {

	private static final Log logger = LogFactory.getLog(CDCDBServiceHelper.class);

	/**
	 * Row count per insert batch in registerCDCChangedRecord and per delete round in
	 * deleteCDCRecords.
	 */
	public static final int Insert_Batch_Size = 1500;

	/**
	 * Prefix of the algo keys passed to the dataset queries below.
	 */
	private static final String AlgoKey_Prefix = "fi/bd/CDCDBServiceHelper/";

	private static final String CDC_Begin_Trans_LockKeyTemplate = "fin/CDCTrans/%s/%s/%s";

	/**
	 * 指定指定时间戳及时间分片大小计算当前时间戳所属时间分片，时间片编号从1970年开始
	 *
	 * @param srcTimeStamp 时间戳（毫秒）
	 * @param timeSlotSize 时间片大小
	 * @return 时间片编号
	 */
	public static long getTimeSlot(final long srcTimeStamp, final int timeSlotSize) {
		// Integer division floors the result; with the default 600000 ms slot, a timestamp of
		// 1,200,000 ms falls in slot 2. A timeSlotSize of 0 throws ArithmeticException.
		return srcTimeStamp / timeSlotSize;
	}

	/**
	 * Uses the current wall-clock time and Default_TimeSlot_Size (10 * 60 * 1000 = 600000 ms).
	 */
	public static long getTimeSlot() {
		return getTimeSlot(System.currentTimeMillis(), CDCDBServiceHelper.Default_TimeSlot_Size);
	}

	/**
	 * Runs operation only while holding the distributed lock for lockKey, and passes the key back
	 * to it. The result is null when the lock is not obtained, but also when the operation itself
	 * returns null, so callers cannot tell the two cases apart.
	 */
	public static <T> T doLockOperation(final String lockKey, boolean reEntryLock, Function<String, T> operation) {
		// try-with-resources closes the lock whether the operation returns or throws. reEntryLock
		// picks the reentrant variant.
		try (final DLock lock = reEntryLock ? DLock.createReentrant(lockKey).fastMode() : DLock.create(lockKey).fastMode()) {
			if (lock.tryLock()) {
				return operation.apply(lockKey);
			}
			// tryLock does not wait, so contention gives an immediate logged failure instead of
			// blocking.
			CDCDBServiceHelper.logger.error(String.format("doLockOperation.tryLock Failed: lockKey=%s, reEntryLock=%s", lockKey, reEntryLock));
		}
		return null;
	}

	private static final String AlgoKey_getCDCTaskStatus = AlgoKey_Prefix + "getCDCTaskStatus";
	private static final String QUERY_RegisteredAsyncTasks = "id, orgId, taskType, lastCompTimeSlot, procCnt, taskClass";

	/**
	 * Inserts a new task row. The transaction time, instance id and status come from the
	 * CDCTaskStatus object built in insertNewCDCTaskStatus.
	 */
	private static final String SQL_Insert_CDCTaskStatus = "Insert into t_bd_cdc_taskstatus (fid, fTaskType, fOrgID, fPeriodId, fTransRegDt, fInstanceID, fLastStatus)" +
			                                               "Values(?, ?, ?, ?, ?, ?, ?)";
	private static final String SQL_Update_CDCTaskStatus_Trans = "Update t_bd_cdc_taskstatus set fTransRegDt=?, fInstanceID=?, fLastStatus=? where fid=?";
	/**
	 * Variant without fTransRegDt, so ending a transaction leaves the recorded registration time
	 * in place.
	 */
	private static final String SQL_Update_CDCTaskStatus_Trans_2 = "Update t_bd_cdc_taskstatus set fInstanceID=?, fLastStatus=? where fid=?";
	/**
	 * Stores the progress markers and completion time that updateCDCTaskCompletedStatus writes.
	 */
	private static final String SQL_Update_CDCTaskStatus_Stage = "Update t_bd_cdc_taskstatus set flastcomptime=?, flast_cdc_id=?, flast_max_srcid=?, flast_max_srcentryid=? " +
	                                                             "where fid=?";

	// Query fields
	private static final String SQL_Select_CDCTaskStatus = "id, taskType, org, period, transRegDt, lastCompTime, instanceID, last_cdc_id, last_max_srcid, " +
	                                                       "last_max_srcentryId, lastStatus";

	/**
	 * 默认时间分片大小：10分钟，单位:*毫秒*
	 */
	public static final int Default_TimeSlot_Size = (1 * 10 * 60 * 1000);

	/**
	 * 按过滤条件读取已经注册任务列表
	 * @return 已经注册任务
	 */
	public static LinkedList<CDCTaskStatus> getCDCTaskStatus(QFilter[] filters) {
		// Stays empty, never null, when no task row matches the filters.
		LinkedList<CDCTaskStatus> result = new LinkedList<>();
		try (DataSet ds = QueryServiceHelper.queryDataSet(CDCDBServiceHelper.AlgoKey_getCDCTaskStatus, "bd_cdc_taskstatus",
		                                                  SQL_Select_CDCTaskStatus,
		                                                  filters, "lastCompTime, TaskType")) {
			if (ds != null) {
				while (ds.hasNext()) {
					Row dataRow = ds.next();

					// The positional getters follow the column order of SQL_Select_CDCTaskStatus:
					// 0 id, 1 taskType, 2 org, 3 period, 4 transRegDt, 5 lastCompTime, 6
					// instanceID, 7 last_cdc_id, 8 last_max_srcid, 9 last_max_srcentryId, 10
					// lastStatus. Reordering that string requires matching changes here.
					result.add(new CDCTaskStatus(dataRow.getLong(0), dataRow.getInteger(1), dataRow.getLong(2), dataRow.getLong(3), dataRow.getDate(4),
					                             dataRow.getDate(5), dataRow.getString(6), dataRow.getLong(7), dataRow.getLong(8),
					                             dataRow.getLong(9), dataRow.getString(10)));
				}
			}
		}
		return result;
	}

	/**
	 * If several rows match the key, the first in the query's lastCompTime, TaskType order is
	 * returned. The result is null when no row matches.
	 */
	public static CDCTaskStatus loadCDCTaskStatus(int taskType, long orgId, long periodId) {
		QFilterBuilder filterBuilder = new QFilterBuilder().add("taskType", "=", taskType).add("org", "=", orgId)
		                                                   .add("period", "=", periodId);

		LinkedList<CDCTaskStatus> taskStatusList = getCDCTaskStatus(filterBuilder.toArray());
		return taskStatusList.isEmpty() ? null : taskStatusList.getFirst();
	}

	/**
	 * The id comes from DB.genGlobalLongId. A false result from DB.execute becomes a business
	 * exception, so callers never get an unsaved row back.
	 */
	private static CDCTaskStatus insertNewCDCTaskStatus(int taskType, long orgId, long periodId, String instanceId) {
		CDCTaskStatus result = new CDCTaskStatus(DB.genGlobalLongId(), taskType, orgId, periodId, instanceId);

		if (!DB.execute(ExIndexConstant.getRegTextDBRoute(), SQL_Insert_CDCTaskStatus,
		                new Object[] { result.getId(), result.getTaskType(), result.getOrgId(), result.getPeriodId(), result.getTransRegDt(),
		                               result.getInstanceID(), result.getStatus() })) {
			throw KDExceptionBuilder.buildKDBizException("Insert CDCTaskStatus Failed: " + result);
		}

		return result;
	}

	private static boolean updateCDCTaskTransStatus(long taskId, Date transRegDt, String instanceId, String newStatus) {
		// A null transRegDt selects the statement that leaves fTransRegDt untouched.
		// endCDCTaskTrans relies on this.
		if (transRegDt == null) {
			return DB.execute(ExIndexConstant.getRegTextDBRoute(), SQL_Update_CDCTaskStatus_Trans_2,
			                  new Object[] { instanceId, newStatus, taskId });
		}

		return DB.execute(ExIndexConstant.getRegTextDBRoute(), SQL_Update_CDCTaskStatus_Trans,
		                  new Object[] { transRegDt, instanceId, newStatus, taskId });

	}

	/**
	 * Sets flastcomptime to now along with the three progress ids. registerNewCDCTaskTrans hands
	 * this completion time to its timeout check, so calling this method regularly refreshes what
	 * that check sees.
	 */
	public static boolean updateCDCTaskCompletedStatus(long taskId, long last_cdc_id, long last_max_srcId, long last_max_srcEntryId) {
		return DB.execute(ExIndexConstant.getRegTextDBRoute(), SQL_Update_CDCTaskStatus_Stage,
		                  new Object[] { new Date(System.currentTimeMillis()), last_cdc_id, last_max_srcId, last_max_srcEntryId, taskId });
	}

	public static boolean updateCDCTaskCompletedStatus(final CDCTaskStatus taskStatus) {
		return updateCDCTaskCompletedStatus(taskStatus.getId(), taskStatus.getLast_cdc_id(), taskStatus.getLast_max_srcId(), taskStatus.getLast_max_srcEntryId());
	}

	/**
	 * Claims the (taskType, org, period) row for instanceId and returns its status. It returns
	 * null when another live owner holds the row or the claim update fails. A missing row is
	 * created already owned by instanceId.
	 */
	public static CDCTaskStatus registerNewCDCTaskTrans(int taskType, long orgId, long periodId, String instanceId) {
		if (instanceId == null)
			throw new IllegalArgumentException("Instance ID cannot be null!");

		CDCTaskStatus status = loadCDCTaskStatus(taskType, orgId, periodId);

		if (status == null) {
			status = insertNewCDCTaskStatus(taskType, orgId, periodId, instanceId);
		} else {
			// A null or whitespace-only instance id counts as unowned. endCDCTaskTrans releases a
			// row by writing "".
			String inflightInstance = status.getInstanceID();
			if (inflightInstance == null)
				inflightInstance = "";
			else
				inflightInstance = inflightInstance.trim();

			boolean canDoIt = false;

			// An owned row can be taken over only when the timeout check on its last completion
			// time passes and DLock reports the owning instance as not alive. Both conditions are
			// required.
			if ("".equals(inflightInstance))
				canDoIt = true;
			else if (CDCConstant.checkTimeout(status.getLastCompTime()) && !DLock.isInstanceAlive(status.getInstanceID()))
				canDoIt = true;

			if (canDoIt) {
				// The new registration time is set on the returned object before the update writes
				// the same value.
				status.setTransRegDt(new Date(System.currentTimeMillis()));

				// The update writes the caller's instanceId and PROCESSING, matched only by row
				// id. The log on failure reports the previously recorded owner.
				if (!updateCDCTaskTransStatus(status.getId(), status.getTransRegDt(), instanceId, CDCStatusEnum.PROCESSING.getStringValue())) {
					logger.error("{}.registerNewCDCTaskTrans Update lock Failed: Org={}, Period={}, instance:{}",
					             CDCDBServiceHelper.class.getSimpleName(), orgId, periodId, status.getInstanceID());
					status = null;
				}
			} else {
				// Logs at info level because a row held by another instance is an expected
				// outcome, not an error.
				logger.info("{}.registerNewCDCTaskTrans Failed: Org={}, Period={} Already lock by other instance:{}, current InstanceId:{}",
				            CDCDBServiceHelper.class.getSimpleName(), orgId, periodId, status.getInstanceID(), Instance.getInstanceId());

				status = null;
			}
		}
		return status;
	}

	/**
	 * Claims the row for the instance id of the running process.
	 */
	public static CDCTaskStatus registerNewCDCTaskTrans(int taskType, long orgId, long periodId) {
		return registerNewCDCTaskTrans(taskType, orgId, periodId, Instance.getInstanceId());
	}

	/**
	 * Releases the row by blanking its instance id, which makes it claimable again in
	 * registerNewCDCTaskTrans, and stores newStatus. It returns null if no row exists or the
	 * update reports failure.
	 */
	public static CDCTaskStatus endCDCTaskTrans(int taskType, long orgId, long periodId, String newStatus) {
		CDCTaskStatus taskStatus = loadCDCTaskStatus(taskType, orgId, periodId);
		if (taskStatus != null && updateCDCTaskTransStatus(taskStatus.getId(), null, "", newStatus)) {
			taskStatus.setStatus(newStatus);
			return taskStatus;
		} else
			return null;
	}

	/**
	 * Same release as the key-based overload, but skips the lookup. taskStatus must not be null
	 * because its id is read directly.
	 */
	public static CDCTaskStatus endCDCTaskTrans(CDCTaskStatus taskStatus, String newStatus) {
		if (updateCDCTaskTransStatus(taskStatus.getId(), null, "", newStatus)) {
			taskStatus.setStatus(newStatus);
			return taskStatus;
		} else
			return null;
	}

	private static final String AlgoKey_isCDCChangedRecHistRowExisted = AlgoKey_Prefix + "isCDCChangedRecHistRowExisted";
	/**
	 * "top 1" stops the scan at the first pending row with status '0' for the org and period.
	 */
	private static final String SQL_isCDCChangedRecHistRowExisted = "Select top 1 fid from T_BD_CDC_ChangedRecHist where fStatus = '0'" +
	                                                                " and fOrgID=? and fPeriodId = ?";

	public static boolean isCDCChangedRecHistRowExisted(long orgId, long periodId) {
		try (DataSet ds = DB.queryDataSet(AlgoKey_isCDCChangedRecHistRowExisted, ExIndexConstant.getRegTextDBRoute(),
		                                  SQL_isCDCChangedRecHistRowExisted, new Object[] { orgId, periodId })) {
			// A row existing is the only signal used; its fid is never read.
			return ds != null ? ds.hasNext() : false;
		}
	}

	private static final String SQL_update_CDCChangedRecHistStatus = "update T_BD_CDC_ChangedRecHist set fStatus=? where fid in %s";

	/**
	 * Marks the given change rows with newStatus in a single statement. Null or empty pks returns
	 * false without touching the database.
	 */
	public static boolean updateCDCChangedRecHistStatus(Collection<Long> pks, String newStatus) {
		if (pks != null && !pks.isEmpty()) {
			// Slot 0 binds the SET value. The ids follow in iteration order, matching the
			// placeholder list built for pks.size() values, so 3 ids give 4 parameters.
			Object[] params = new Object[pks.size() + 1];
			params[0] = newStatus;
			int i = 1;
			for (Object o : pks)
				params[i++] = o;

			return DB.execute(ExIndexConstant.getRegTextDBRoute(),
			                  String.format(SQL_update_CDCChangedRecHistStatus, QFilterBuilder.buildSQLParamHolder(pks.size())),
			                  params);
		}

		return false;
	}

	private static final String AlgoKey_getLockCDCChangedRecHist = AlgoKey_Prefix + "getLockCDCChangedRecHist";
	/**
	 * Reads only pending rows (status '0') past the last processed fid, ascending, so successive
	 * calls resume where the previous batch ended.
	 */
	private static final String SQL_getLockCDCChangedRecHist = "Select fid, fSrcRecId from t_bd_cdc_changedrechist where forgid=? and fperiodid=? and fstatus=? and fid >? order by fid";

	/**
	 * @param periodId       期间ID
	 * @param orgId          组织ID
	 * @param lastCompCDCRecId 上次同步位置
	 * @param batchSize      批量数据大小
	 * @param consumerFunc   数据集处理函数
	 */
	public static void fetchCDCChangedRecHist(final long periodId, final long orgId, final long lastCompCDCRecId, final int batchSize,
	                                          Function<Row, Boolean> consumerFunc) {
		// The parameter array binds org before period to match the SQL, even though the method
		// takes periodId first.
		try (DataSet ds = DB.queryDataSet(CDCDBServiceHelper.AlgoKey_getLockCDCChangedRecHist, ExIndexConstant.getRegTextDBRoute(), SQL_getLockCDCChangedRecHist,
		                                  new Object[] { orgId, periodId, "0", lastCompCDCRecId })) {
			if (ds != null) {
				// The counter is tested before it is decremented, so batchSize 3 reads at most 3
				// rows, and batchSize 0 or less reads none.
				for (int cnt = batchSize; cnt-- > 0 && ds.hasNext(); ) {
					// A false return from the consumer ends the batch early, possibly with fewer
					// than batchSize rows consumed.
					if (!consumerFunc.apply(ds.next())) // 处理出错或者需要手工控制退出固退出
						break;
				}
			}
		}
	}

	/**
	 * The parameter order here (batchSize before lastCompCDCRecId) differs from
	 * fetchCDCChangedRecHist's. The call below swaps them back.
	 */
	public static List<long[]> getCDCChangedRecHistIds(final long periodId, final long orgId, final int batchSize, final long lastCompCDCRecId) {
		List<long[]> result = new LinkedList<>();

		fetchCDCChangedRecHist(periodId, orgId, lastCompCDCRecId, batchSize,
		                       dataRow -> {
			                       // Each element is {fid, fSrcRecId}. A caller can use the last
			                       // fid as the next lastCompCDCRecId.
			                       result.add(new long[] { dataRow.getLong(0), dataRow.getLong(1) });
			                       return true;
		                       });

		return result;
	}

	/**
	 * Appends IN clauses whose placeholders must be bound after the base SQL's own parameters,
	 * with org ids first and then period ids. A null collection leaves out its clause.
	 */
	public static String appendOrgPeriodClause(String originalSql, final Collection<Long> orgIds, final Collection<Long> periodIds) {
		if (orgIds != null)
			originalSql += " and forgid in " + QFilterBuilder.buildSQLParamHolder(orgIds.size());
		if (periodIds != null)
			originalSql += " and fperiodid in " + QFilterBuilder.buildSQLParamHolder(periodIds.size());

		return originalSql;
	}

	// 查询指定任务类型已经成功处理到CDC记录的最小记录ID
	private static final String SQL_Select_MinCompleted_CDC_ID = "select min(flast_cdc_id) from t_bd_cdc_taskstatus tbct where ftasktype =? ";

	public static Long getMinCompleted_CDC_ID(final int taskType, final Collection<Long> filterOrgIds, final Collection<Long> filterPeriodIds) {
		String querySQL_MinCompletedCDCRecordID = null;

		// With no filters the base query runs unchanged and binds only taskType.
		if (filterOrgIds == null && filterPeriodIds == null)
			querySQL_MinCompletedCDCRecordID = SQL_Select_MinCompleted_CDC_ID;
		else
			querySQL_MinCompletedCDCRecordID = appendOrgPeriodClause(SQL_Select_MinCompleted_CDC_ID, filterOrgIds, filterPeriodIds);

		// concatToArray must produce taskType followed by the org ids and then the period ids, in
		// the order appendOrgPeriodClause placed their placeholders.
		try (DataSet ds = DB.queryDataSet("fi/bd/CDCDBServiceHelper/getMinCompleted_CDC_ID", ExIndexConstant.getRegTextDBRoute(),
		                                  querySQL_MinCompletedCDCRecordID, IDataValueUtil.concatToArray(taskType, filterOrgIds, filterPeriodIds))) {
			if (ds != null && ds.hasNext())
				return ds.next().getLong(0);
		}

		// Also returned when the query yields no row. getAvailableCDCTaskGroup treats a null from
		// a row as 0 as well.
		return 0L;
	}

	public static Long getMinCompleted_CDC_ID(final int taskType) {
		return getMinCompleted_CDC_ID(taskType, null, null);
	}

	// 查询需要处理的任务组(Org, Period)
	private static final String SQL_Select_AvailableCDCTaskGroup = "select forgid, fperiodid from t_bd_cdc_changedrechist tbcc where fid > ? ";

	/**
	 * Finds (org, period) groups with change rows past the smallest completed CDC id of taskType
	 * and passes unclaimed ones to processFunc, 999 groups at a time. It returns false when
	 * processFunc is null or no change row matches. If the callback stops inside a full batch, it
	 * returns true only when no unread groups remain; after the final batch it returns true.
	 */
	public static boolean getAvailableCDCTaskGroup(final int taskType, final Collection<Long> filterOrgIds, final Collection<Long> filterPeriodIds,
	                                               final Function<PairTuple<Long, Long>, Boolean> processFunc) {
		if (processFunc == null) // 无处理操作
			return false;

		TimeCostMeter timeMeter = TimeCostMeter.create((template, params) -> logger.info(template, params), 2);

		String querySQL_AvailableCDCTaskGroup = null;
		if (filterOrgIds == null && filterPeriodIds == null)
			querySQL_AvailableCDCTaskGroup = SQL_Select_AvailableCDCTaskGroup;
		else
			querySQL_AvailableCDCTaskGroup = appendOrgPeriodClause(SQL_Select_AvailableCDCTaskGroup, filterOrgIds, filterPeriodIds);

		// Holds the pairs of the current batch. checkValidCDCTask removes pairs that already have
		// a task row, and every pair left over is also passed to the callback.
		Set<PairTuple<Long, Long>> existCheckGroup = new HashSet<>(1024);    // (OrgId, PeriodId)

		// Caps distinct pairs per status lookup, which also bounds the size of each IN list.
		int batchSize = 999;
		int batchCnt = 0;
		Set<Long> result_orgIds = new HashSet<>(batchSize);
		Set<Long> result_periodIds = new HashSet<>(batchSize);
		QFilterBuilder filterBuilder = new QFilterBuilder();

		// 查询指定任务类型对应的最小待处理(处理到)CDC记录ID，查询范围为所有(Org, Period)
		Long minCompletedCDCId = getMinCompleted_CDC_ID(taskType);
		// The minimum is taken over every org and period of the task type, ignoring the filters.
		// The filters restrict only the change-row query.
		long minCDCRecordID = minCompletedCDCId != null ? minCompletedCDCId : 0L;
		int totalGroupCnt = 0;

		// No fStatus condition is applied here, so any change row with fid above the minimum makes
		// its group a candidate.
		try (DataSet ds = DB.queryDataSet("fi/bd/CDCDBServiceHelper/getAvailableCDCTaskGroup", ExIndexConstant.getRegTextDBRoute(),
		                                  querySQL_AvailableCDCTaskGroup,
		                                  IDataValueUtil.concatToArray(minCDCRecordID, filterOrgIds, filterPeriodIds))) {
			if (ds.hasNext()) {
				timeMeter.outputTimeLog("--> \tgetAvailableCDCTaskGroup: minCDCRecordID={}, Query Time :{} ", minCDCRecordID, timeMeter.getAndReset(0));
				// distinct collapses the repeated (org, period) rows, one per change record, into
				// unique groups.
				try (DataSet distinctDS = ds.distinct()) {
				// This hasNext result is ignored. The call is made so the time log below covers
				// producing the first distinct row, and the do-while that follows calls next()
				// once before testing hasNext.
				distinctDS.hasNext();
				timeMeter.outputTimeLog("--> \tgetAvailableCDCTaskGroup: minCDCRecordID={}, distinct first time hasNext Check :{} ", minCDCRecordID,
				                        timeMeter.getAndReset(0));

				do {
					++totalGroupCnt;
					Row dataRow = distinctDS.next();

					result_orgIds.add(dataRow.getLong(0));
					result_periodIds.add(dataRow.getLong(1));
					existCheckGroup.add(new PairTuple<>(dataRow.getLong(0), dataRow.getLong(1)));

					// Every 999 groups the collected org ids, period ids and pairs are checked
					// against the task table. checkValidCDCTask clears the org and period sets.
					if (++batchCnt >= batchSize) {
						batchCnt = 0;

						// taskType is added to the builder for every batch because
						// checkValidCDCTask clears the builder after its query.
						if (checkValidCDCTask(existCheckGroup, filterBuilder.add("taskType", "=", taskType), result_orgIds, result_periodIds, processFunc))
							return !distinctDS.hasNext();

						// Clears the pairs before the next batch, so each pair is handled in the
						// batch where it first appears.
						existCheckGroup.clear();
					}

				} while (distinctDS.hasNext());

				// Flushes the final partial batch. Empty org ids mean the last full batch already
				// consumed every group.
				if (!result_orgIds.isEmpty() && !checkValidCDCTask(existCheckGroup, filterBuilder.add("taskType", "=", taskType), result_orgIds, result_periodIds, processFunc))
					return !distinctDS.hasNext();
				}
			} else
				return false;
		}

		timeMeter.outputTimeLog("--> \tgetAvailableCDCTaskGroup: Completed: Total Process Group:{}, Total Time:{} ", totalGroupCnt,
		                        timeMeter.getTimeCost(1));

		return true;
	}

	public static boolean getAvailableCDCTaskGroup(final int taskType, final Function<PairTuple<Long, Long>, Boolean> processFunc) {
		return getAvailableCDCTaskGroup(taskType, null, null, processFunc);
	}

	/**
	 * Returns true as soon as processFunc returns false. Otherwise processFunc is applied to each
	 * task row with a blank instance id, then to each batch pair that has no task row, and the
	 * method returns false.
	 */
	private static boolean checkValidCDCTask(Set<PairTuple<Long, Long>> existCheckGroup, QFilterBuilder filterBuilder, Set<Long> orgIds, Set<Long> periodIds,
	                                         Function<PairTuple<Long, Long>, Boolean> processFunc) {
		// 从任务注册表中检查是否有任务正在执行
		filterBuilder.addIn("org", orgIds);
		// Org and period are filtered as separate IN lists, so a task row is returned whenever its
		// org and its period each appear in the batch, even if that exact pair was not collected.
		filterBuilder.addIn("period", periodIds);

		// checkKeyBuf is one instance reused for every task row, both as the lookup key for
		// removal and as the value passed to processFunc.
		PairTuple<Long, Long> checkKeyBuf = new PairTuple<>(0l, 0l);

		try (DataSet subDS = QueryServiceHelper.queryDataSet("fi/bd/CDCDBServiceHelper/getAvailableCDCTaskGroup-Sub",
		                                                     "bd_cdc_taskstatus", "org, period, InstanceID", filterBuilder.toArray(), null)) {
			// 先清空每轮周期使用的Org和Period集合变量
			orgIds.clear();
			// The sets are cleared after the query is created from them, which readies the
			// caller's sets for the next batch.
			periodIds.clear();
			filterBuilder.clear();

			while (subDS.hasNext()) {
				Row dataRow = subDS.next();
				// Removing the pair marks it as already registered, so it is not handled again in
				// the loop over groups without a task row.
				existCheckGroup.remove(checkKeyBuf.reset(dataRow.getLong(0), dataRow.getLong(1)));
				String instanceIdBuf = dataRow.getString(2);
				// Only unowned rows are handled. A row that still carries an instance id belongs
				// to a running or stale transaction and is skipped.
				if (instanceIdBuf == null || "".equals(instanceIdBuf.trim()))
					if (!processFunc.apply(checkKeyBuf))    // 处理执行错误停止遍历
						return true;
			}
		}
		// 对于existCheckGroup中保存没有Started或者Completed操作的Groups需要能够识别
		if (!existCheckGroup.isEmpty()) {
			// Groups left here have change rows but no task row yet, so they are handled as new
			// work.
			for (PairTuple<Long, Long> grp : existCheckGroup) {
				if (!processFunc.apply(grp))    // 处理执行错误停止遍历
					return true;
			}
		}
		return false;
	}

	private static final String SQL_Insert_CDCChangedRecord = "Insert into t_bd_cdc_changedrechist(fID, fSrcRecId, fOrgID, fPeriodId, fOperType, " +
	                                                          "fCreateTime, fStatus) values(?, ?, ?, ?, ?, ?, '0')";

	/**
	 * 批量为指定主数据生成CDC记录，按Insert_Batch_Size分批插入
	 *
	 * @param operationType   操作类型
	 * @param propertyNames   主数据字段名称[id, org, period]
	 * @param changeRecords   待记录变更主数据对象
	 */
	public static void registerCDCChangedRecord(CDCRecOperationTypeEnum operationType, String[] propertyNames, DynamicObject[] changeRecords) {
		// Null or empty input does nothing, and no transaction is opened.
		if (changeRecords != null && changeRecords.length > 0) {
			// Index 0 names the id property, index 1 the org and index 2 the period. Entries past
			// the third are not used for the insert.
			if (propertyNames == null || (propertyNames.length < 3))
				throw new IllegalArgumentException("Required Property Name for[id, org, period]," +
				                                   " but propertyNames=" + Arrays.deepToString(propertyNames));

			// Property readers are resolved once from the first record's entity type and reused
			// for every record.
			IDataEntityProperty[] pReaders = IDataValueUtil.getDynamicObjectProperty(changeRecords[0].getDataEntityType().getProperties(),
			                                                                         propertyNames);
			Date time = new Date(System.currentTimeMillis());

			// All ids are generated in one call, one per record, and consumed in array order.
			long[] ids = DB.genGlobalLongIds(changeRecords.length);
			int batchCnt = 0;
			int recIndex = 0;
			List<Object[]> bufferList = new ArrayList<>(Insert_Batch_Size);

			Set<PairTuple<Long, Long>> orgPeriodGroups = new LinkedHashSet<>(16); // 使用LinkedHashSet来保证顺序插入

			Long orgId;
			Long periodId;

			// Runs in its own new transaction. Any throwable marks it for rollback and is
			// rethrown, so the inserts and the dimension-group registration succeed or fail
			// together.
			try (TXHandle tx = TX.requiresNew("registerCDCChangedRecord")) {
				try {

				for (DynamicObject dyn : changeRecords) {
					// org and period values are cast to Long, so those properties must hold Long
					// values. Each row also carries the operation code and one shared timestamp,
					// and the SQL fixes status '0'.
					bufferList.add(new Object[] { ids[recIndex++], pReaders[0].getValueFast(dyn), orgId = (Long) pReaders[1].getValueFast(dyn),
					                              periodId = (Long) pReaders[2].getValueFast(dyn), operationType.getCode(), time });

					// The LinkedHashSet keeps one entry per distinct (org, period), in first-seen
					// order.
					orgPeriodGroups.add(new PairTuple<>(orgId, periodId));

					// The post-increment test flushes when the count before increment exceeds
					// 1500, so each flushed batch holds 1502 rows.
					if (batchCnt++ > Insert_Batch_Size) {
						DB.executeBatch(ExIndexConstant.getRegTextDBRoute(), SQL_Insert_CDCChangedRecord, bufferList);
						bufferList.clear();
						batchCnt = 0;
					}
				}

				// Writes the remaining rows. With 2000 records, 1502 are flushed in the loop and
				// 498 here.
				if (!bufferList.isEmpty())
					DB.executeBatch(ExIndexConstant.getRegTextDBRoute(), SQL_Insert_CDCChangedRecord, bufferList);

				// 注册Org和Period的维度分组变化
				StatisticDBServiceHelper.tryRegisterOrgPeriodDimGroup(orgPeriodGroups);
				// The pairs are registered before the transaction commits.
				orgPeriodGroups.clear();
				} catch (Throwable e) {
					tx.markRollback();
					throw e;
				}
			}
		}
	}

	// CDC 记录相关分页查询方法
	private static final String SQL_Select_CDC_ChangeedRecHist_Ids = "select top %s fid from t_bd_cdc_changedrechist " +
	                                                                 "where forgId=? and fperiodId=? and fid <=?";

	/**
	 * Passes each fid of up to batchSize change rows for the org and period, with fid at or below
	 * endCDCId, to processFunc. The SQL has no ORDER BY.
	 */
	private static void getCDCRecordIds(final long orgId, final long periodId, final long endCDCId, final int batchSize,
	                                    final Consumer<Row> processFunc) {
		try (DataSet ds = DB.queryDataSet("fi/bd/CDCDBServiceHelper/getCDCRecordIds", ExIndexConstant.getRegTextDBRoute(),
		                                  String.format(SQL_Select_CDC_ChangeedRecHist_Ids, batchSize),
		                                  new Object[] { orgId, periodId, endCDCId })) {
			if (ds != null) {
				while (ds.hasNext()) {
					processFunc.accept(ds.next());
				}
			}
		}
	}

	private static final String SQL_Count_CDC_ChangeedRecHist_Ids = "select count(fid) from (select top %s fid from t_bd_cdc_changedrechist " +
	                                                                "where forgId=? and fperiodId=? and fid <=?)";

	/**
	 * Counts the rows of the same "top N" select used for deletion by iterating them, so the
	 * result is at most maxBatchSize.
	 */
	private static int getCDCRecordCnt(long orgId, long periodId, long endCDCId, final int maxBatchSize) {
		try (DataSet ds = DB.queryDataSet("fi/bd/CDCDBServiceHelper/getCDCRecordCnt", ExIndexConstant.getRegTextDBRoute(),
		                                  String.format(SQL_Select_CDC_ChangeedRecHist_Ids, maxBatchSize),
		                                  new Object[] { orgId, periodId, endCDCId })) {
			// 统计本批次记录行数
			int recordCnt = 0;
			if (ds != null) {
				while (ds.hasNext()) {
					ds.next();
					recordCnt++;
				}
			}
			return recordCnt;
		}
	}

	/**
	 * Each execution deletes at most Insert_Batch_Size rows at or below endCDCId for the org and
	 * period, whatever their status.
	 */
	private static final String SQL_Delete_CDC_ChangeedRecHist = "Delete From t_bd_cdc_changedrechist where fid in " +
	                                                              "(select top %s fid from t_bd_cdc_changedrechist where forgId=? and fperiodId=? and fid <=?)";

	/**
	 * Deletes in rounds until the count query finds no rows left for the org and period. It
	 * returns the summed round counts, for example 1500 + 1500 + 200 = 3200 for 3200 rows.
	 */
	public static int deleteCDCRecords(final long orgId, final long periodId, final long endCDCId) {
		int deleteCnt = 0;
		int batchCnt = 0;

		while ((batchCnt = getCDCRecordCnt(orgId, periodId, endCDCId, Insert_Batch_Size)) > 0) {
			// A round's count is added only when DB.execute reports success.
			if (DB.execute(ExIndexConstant.getRegTextDBRoute(), String.format(SQL_Delete_CDC_ChangeedRecHist, Insert_Batch_Size),
			               new Object[] { orgId, periodId, endCDCId }))
				deleteCnt += batchCnt;
		}

		return deleteCnt;
	}
}
