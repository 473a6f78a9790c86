/*
 * Keeps registered voucher-entry texts and their ES index in step with changed entry descriptions
 * for one org and period. Each fetch reads the next CDC history rows, records the highest CDC id
 * in the context and queues the changed voucher ids. processCDCChangeRecords then reads those
 * vouchers' entries that have a description, fills the VoucherTextProcContext and flushes it in
 * groups of whole vouchers. Each flush looks up texts that already exist, hands the new-text
 * parameters to the ES pipe and reads the entries' existing text ownership. It then writes
 * inserts, deletes, reference counts, CDC status and CDC record removal in one new transaction
 * that also waits for the upload. Counters go into taskResult as [new texts, ref counts updated,
 * ownerships deleted, ownerships inserted].
 */
package kd.fi.bd.indexing.tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.indexing.cdc.CDCDBServiceHelper;
import kd.fi.bd.indexing.cdc.RegTextDBServiceHelper;
import kd.fi.bd.indexing.constant.CDCConstant;
import kd.fi.bd.indexing.constant.CDCStageEnum;
import kd.fi.bd.indexing.integrator.ESTextIndexGLIntegrator;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.bd.model.indexing.context.es.VoucherTextProcContext;
import kd.fi.bd.model.indexing.es.ESIndexSyncDataBlock;
import kd.fi.bd.util.exception.KDExceptionBuilder;
import kd.fi.bd.util.filter.QFilterBuilder;

public class CDCGLVoucherTextProcessTask extends AbstractCDCProcessTask<VoucherTextProcContext, Long, Long[]> {
	private final static Log logger = LogFactory.getLog(CDCGLVoucherTextProcessTask.class);
	
	/**
	 * 每次处理的数据批量
	 */
	protected static final int batchSize = 5000;
	
	/**
	 * 凭证文本表模型
	 */
	static final String GL_VOUCHER = "gl_voucher";
	
	//region Query Voucher Related Const
	protected final static String AlgoKey_procChangedVoucher_1 = "fi/gl/CDCGLVoucherTextProcessTask/procChangedVoucher";
	protected final static String Query_VoucherEntry_Description = "id, entries.id entryId, entries.edescription";
	//endregion
	
	
	Integer outputIndexRegNum;
	
	
	/**
	 * The base filter keeps entries whose description is not null and whose voucher and entry both
	 * belong to the given org and period; processCDCChangeRecords adds the voucher id filter to
	 * it.
	 */
	public CDCGLVoucherTextProcessTask(Object groupId, Integer outputIndexRegNum, Long orgId, Long periodId) {
		super(String.valueOf(groupId), orgId, periodId,
				new QFilterBuilder()
						.add(QFilter.isNotNull("entries.edescription"))
						.add(new QFilter("org", "=", orgId))
						.add(new QFilter("period", "=", periodId))
						.add(new QFilter("entries.eorg", "=", orgId))
						.add(new QFilter("entries.eperiod", "=", periodId))
		);
		this.outputIndexRegNum = outputIndexRegNum;
		taskProcessContext = new VoucherTextProcContext(orgId, periodId);
		// Cleared at the start of every fetch, so it holds only the current batch of voucher ids.
		_currentBatchPks = new LinkedList<>();
		// taskResult starts as four zeros and is the array that processCDCChangeRecords
		// accumulates into and returns.
		taskResult = new Long[4];
		Arrays.fill(taskResult, 0L);
	}
	
	@Override
	protected int getTaskType() {
		return CDCConstant.CDC_TASK_RegText;
	}
	
	//region BizTask Process
	
	@Override
	protected String getLockKey() {
		// Example: org 100 and period 5 give "fi/gl_voucher/100_5", so tasks using this key for
		// the same org and period cannot hold the lock at once.
		return String.format("fi/%s/%s_%s", GL_VOUCHER, orgId, periodId);
	}
	
	@Override
	protected <T> void mergerTaskStatisticResult(Long[] taskResult, T batchStatisticResult) {
		// processCDCChangeRecords already adds every batch into taskResult and returns that same array
		if (batchStatisticResult != taskResult)
			mergerStatisticCnt(taskResult, (Long[]) batchStatisticResult);
	}
	
	@Override
	protected boolean fetchNextBatchCDCChangedRecHist(int batchSize) {
		_currentBatchPks.clear();
		// _timeCostMeter is used directly here and relies on initialization having created it.
		int timeMeterIndex = _timeCostMeter.getMeterIndexAndResetTime("fetchNextBatchCDCChangedRecHist");
		// Reads rows after last_cdc_id, at most batchSize; column 0 is the CDC record id, column 1
		// the voucher id. A voucher changed several times appears more than once in the list; the
		// "in" filter still returns its entries once.
		// Continues after the rows already fetched by this task, also when they led to no batch
		// (vouchers without description), so such rows cannot keep the loop going.
		CDCDBServiceHelper.fetchCDCChangedRecHist(taskProcessContext.getPeriodId(),
				taskProcessContext.getOrgId(), Math.max(_cdc_task_status.getLast_cdc_id(), taskProcessContext.getLastMaxID(0)), batchSize,
				(row) -> {
					// 记录最新的变化记录ID，在完成后更新到完成记录表
					((VoucherTextProcContext) taskProcessContext).updateLastMaxCDCId(row.getLong(0));
					// 记录本次批次需要处理的凭证ID
					_currentBatchPks.add(row.getLong(1));
					return true;
				});
		_timeCostMeter.outputTimeLog("--> fetchNextBatchCDCChangedRecHist: \tTime:{}(ms)", _timeCostMeter.getTimeCost(timeMeterIndex));
		// 如果没有数据，那么本次同步完成，直接返回false， 否则返回true
		return !_currentBatchPks.isEmpty();
	}
	
	protected QFilter[] getProcessCDCChangeRecordsFilter(VoucherTextProcContext taskProcessContext,
			Collection<Long> srcRecordPks) {
		// Selects only the vouchers queued by the last fetch; subclasses can override this to
		// change that part of the filter.
		return new QFilter[] {new QFilter("id", "in", srcRecordPks)};
	}
	
	@Override
	protected Long[] processCDCChangeRecords(VoucherTextProcContext taskProcessContext,
			QFilterBuilder baseFilter,
			Collection<Long> srcRecordPks) {
		// Index 0 times each flushed batch and is reset per batch; index 1 times the whole call.
		int[] timeMeterIndex = _timeCostMeter.getMeterIndexAndResetTime("processCDCChangeRecords_batch", "processCDCChangeRecords_total");
		long oldVoucherId = -1L;
		long newVoucherId = -1L;
		int _VoucherAddBatchSize = batchSize;
		int procBatchCnt = 0;
		// Starts at -1 so that after n queued entries it equals n - 1; -1 after the loop means no
		// entry is waiting to be flushed.
		int addBatchCnt = -1;
		long lastCompNewMaxSrcEntryID = _cdc_task_status.getLast_max_srcEntryId();
		// Rows are ordered by voucher id, which keeps the entries of one voucher together for the
		// boundary check below.
		try (DataSet ds = QueryServiceHelper.queryDataSet(AlgoKey_procChangedVoucher_1, GL_VOUCHER,
				Query_VoucherEntry_Description, baseFilter.toArray(getProcessCDCChangeRecordsFilter(taskProcessContext, srcRecordPks)),
				"id"
		)) {
			if (ds != null && ds.hasNext()) {
				for (Row dataRow : ds) {
					newVoucherId = dataRow.getLong(0);
					// This entry id is compared with last_max_srcEntryId from the CDC status, and
					// the flag passed with the entry is true only when the id is larger.
					long newVoucherEntryId = dataRow.getLong(1);
					// 判断是否是新的凭证
					if (newVoucherId != oldVoucherId) {
						oldVoucherId = newVoucherId;
						// Flushes only when a new voucher starts, so a voucher's entries never
						// split across batches; with batchSize 5000 this needs at least 5002
						// queued entries. Example: vouchers of 3000 entries each leave the counter
						// at 5999 after two, and the first row of the third flushes those 6000.
						if (addBatchCnt > _VoucherAddBatchSize) {
							// 批量处理已累积的凭证分录
							mergerStatisticCnt(taskResult, batchProcessVoucherRegText(taskProcessContext));
							// The context is cleared after each flush so the next batch starts
							// empty.
							taskProcessContext.reset();
							addBatchCnt = -1;
							procBatchCnt++;
							_timeCostMeter.outputTimeLog("--> Batch:{} \tTime:{}(ms)", procBatchCnt, _timeCostMeter.getAndReset(timeMeterIndex[0]));
						}
					}
					// add new entryTextProcRec
					taskProcessContext.addNewVoucherTextProcRec(lastCompNewMaxSrcEntryID < newVoucherEntryId,
							newVoucherId, newVoucherEntryId, dataRow.getString(2));
					addBatchCnt++;
				}
			}
		}
		// 置入剩余数据
		if (addBatchCnt >= 0) {
			// Flushes what is left after the last voucher; with no rows at all nothing is
			// processed.
			mergerStatisticCnt(taskResult, batchProcessVoucherRegText(taskProcessContext));
			taskProcessContext.reset();
			procBatchCnt++;
			_timeCostMeter.outputTimeLog("--> Final Batch:{} \tTime:{}(ms)", procBatchCnt, _timeCostMeter.getAndReset(timeMeterIndex[0]));
		}
		long totalTime = _timeCostMeter.getAndReset(timeMeterIndex[1]);
		// Keeps the average-time division below from dividing by zero when no batch ran.
		if (procBatchCnt == 0) {
			procBatchCnt = 1;
		}
		_timeCostMeter.outputTimeLog("--> [Task for Org:{}, Period：{} Completed] Total Batch Cnt:{} Statistic: {}\tTotal Time:{}(ms), AvgTime={}(ms)",
				taskProcessContext.getOrgId(), taskProcessContext.getPeriodId(), procBatchCnt,
				Arrays.deepToString(taskResult), totalTime, totalTime / procBatchCnt);
		
		// 完成此任务处理，返回处理结果
		return taskResult;
	}
	
	/**
	 * 处理本批次的流水文本的引用更新
	 *
	 * @return 本批次处理统计信息
	 */
	private Integer[] batchProcessVoucherRegText(VoucherTextProcContext taskProcessContext) {
		int[] timeMeterIndex = _timeCostMeter.getMeterIndexAndResetTime("batchProcessVoucherRegText_stage", "batchProcessVoucherRegText_total");
		// 1.全文修改后，需要检索已存在的ID信息
		taskProcessContext.finishAddChangeRecs();
		// finishAddChangeRecs closes the add phase before the existing-text lookup reads the
		// context's text query parameters.
		checkExistingRegFullText(taskProcessContext);
		_timeCostMeter.outputTimeLog("\t--> 1.checkExistingRegFullText : Time:{}(ms)", _timeCostMeter.getAndReset(timeMeterIndex[0]));
		// 2.准备ES上传Block & 尝试获得旧的文本分录文本分录等已存在的引用信息
		ESIndexSyncDataBlock esUploadDataBlock = ESTextIndexGLIntegrator.getInstance().addGLDescriptionDataToPipe(groupId, outputIndexRegNum,
				taskProcessContext.getInsertNewRegTextParamList());
		// The upload block is requested before the database transaction and awaited at its end in
		// step 3.7, so the upload runs while the writes happen.
		if (esUploadDataBlock == null) {
			throw KDExceptionBuilder.buildKDBizException("Create ES Upload Data Block Failed! " + taskProcessContext);
		}
		RegTextDBServiceHelper.getRegTextOwnership(taskProcessContext.getNeedCheckExistSrcEntryIds(),
				(row -> {
					// 如果数据库中存在该分录的文本及引用关系，那么更改内存中更新时的参数，将原本的引用抛弃掉，保持现在的记录
					taskProcessContext.addInvalidedOwnerEntryTextRefCnt(row.getLong(0), row.getLong(1));
					return true;
				}));
		_timeCostMeter.outputTimeLog("\t--> 2.addInvalidedOwnerEntryTextRefCnt : Time:{}(ms)", _timeCostMeter.getAndReset(timeMeterIndex[0]));
		// 3.更新数据库和ES
		Integer[] resultCnt = new Integer[4];
		// Any error, including a failed upload in 3.7, marks this new transaction for rollback and
		// is rethrown to doTaskJob; the finally still logs the counters set so far, with null for
		// steps not reached.
		try (TXHandle tx = TX.requiresNew("batchProcessVoucherRegText")) {
			try {
			// 3.1 批量插入新文本，并把新文本放到文本拥有关系的处理中，后续处理
			int[] dbResult = RegTextDBServiceHelper.batchInsertRegText(taskProcessContext.getInsertNewRegTextParamList());
			// A null result counts as 0 rows.
			resultCnt[0] = dbResult != null ? dbResult.length : 0;
			taskProcessContext.finishInsertNewRegText();
			_timeCostMeter.outputTimeLog("\t--> 3.1.batchInsertRegText: Insert ({}) Time:{}(ms)",
					resultCnt[0], _timeCostMeter.getAndReset(timeMeterIndex[0]));
			// 3.2 删除旧文本和文本分录的引用关系
			Long[] idBuf = taskProcessContext.getDeleteTextRefOwnerShipSQLParams();
			boolean executeResult = RegTextDBServiceHelper.deleteRegTextOwnership(idBuf);
			// Counted as the full id count only when the delete call reports true, otherwise 0.
			resultCnt[2] = executeResult ? idBuf.length : 0;
			_timeCostMeter.outputTimeLog("\t--> 3.2.deleteRegTextOwnership: Delete ({}: {}) Time:{}(ms)",
					resultCnt[2], executeResult, _timeCostMeter.getAndReset(timeMeterIndex[0]));
			// 3.3 批量插入文本和文本分录的引用关系
			dbResult = RegTextDBServiceHelper.batchInsertRegTextOwnership(taskProcessContext.getInsertTextRefOwnerShipSQLParams());
			resultCnt[3] = dbResult != null ? dbResult.length : 0;
			_timeCostMeter.outputTimeLog("\t--> 3.3.batchInsertRegTextOwnership: Insert ({}) Time:{}(ms)",
					resultCnt[3], _timeCostMeter.getAndReset(timeMeterIndex[0]));
			// 3.4 批量更新其它的文本的引用计数
			dbResult = RegTextDBServiceHelper.batchUpdateRegTextRefCnt(taskProcessContext.getNeedUpdateRefCntTextIds(), true);
			// Only the first element of the returned array is counted.
			resultCnt[1] = dbResult != null ? dbResult[0] : 0; // [updated, deleted]
			_timeCostMeter.outputTimeLog("\t--> 3.4.batchUpdateRegTextRefCnt: Update ({}) Time:{}(ms)",
					resultCnt[1], _timeCostMeter.getAndReset(timeMeterIndex[0]));
			// 3.5 标记CDC记录处理完毕
			CDCDBServiceHelper.updateCDCTaskCompletedStatus(taskProcessContext.finishContextProcessing(_cdc_task_status));
			_timeCostMeter.outputTimeLog("\t--> 3.5.updateCDCTaskCompletedStatus: update Time:{}(ms)",
					_timeCostMeter.getAndReset(timeMeterIndex[0]));
			// 3.6 删除遍历过的更改数据记录
			CDCDBServiceHelper.deleteCDCRecords(orgId, periodId, _cdc_task_status.getLast_cdc_id());
			_timeCostMeter.outputTimeLog("\t--> 3.6.deleteCDCRecords: delete Time:{}(ms)",
					_timeCostMeter.getAndReset(timeMeterIndex[0]));
			// 3.7 等待ES更新状态完毕
			PairTuple<CDCStageEnum, Boolean> esUploadResult = esUploadDataBlock.waitStageChange(-1L);
			// The upload must report true and reach the Completed stage; anything else throws,
			// which rolls back the writes of steps 3.1 to 3.6.
			if (!esUploadResult.getValue() || esUploadResult.getKey() != CDCStageEnum.Completed) {
				throw KDExceptionBuilder.buildKDBizException("Upload ES Failed! Result=" + esUploadResult + ", Source=" + esUploadDataBlock);
			}
			} catch (Throwable e) {
				tx.markRollback();
				throw e;
			}
		} finally {
			_timeCostMeter.outputTimeLog("\t--> batchProcessVoucherRegText DB Trans ({}), Total Time:{}(ms)",
					Arrays.deepToString(resultCnt), _timeCostMeter.getAndReset(timeMeterIndex[1]));
		}
		return resultCnt;
	}
	
	//endregion
	
	/**
	 * 检查数据库已存在的DBRegisteredText记录，并更新到PresetTextId的参数上
	 *
	 * @param taskProcessContext VoucherTextProcContext任务处理上下文
	 */
	private void checkExistingRegFullText(VoucherTextProcContext taskProcessContext) {
		List<String> textValueBufList = new ArrayList<>(1001);
		// Starts at 30 for the fixed part of the query. Texts are added before the length check,
		// so a chunk closes with the text that passes 30000. Example: texts of 10000 characters
		// each reach 30030 on the third, and those three are queried together.
		int sqlLength = 30;  // 预留sql长度
		for (String text : taskProcessContext.getRegTextQueryParam()) {
			// Batch Query Need Check SQL Length
			textValueBufList.add(text);
			if ((sqlLength += text.length()) > 30000) {
				RegTextDBServiceHelper.queryExistingRegText(orgId, periodId, textValueBufList.toArray(), (row) -> {
					taskProcessContext.updateExistingRegTextId(row.getLong(0), row.getString(1));
					return true;
				});
				textValueBufList.clear();
				sqlLength = 30;
			}
		}
		// 有剩余的或第一次
		if (!textValueBufList.isEmpty()) {
			// Queries the texts left over, which also covers the case where the total never passed
			// the limit.
			RegTextDBServiceHelper.queryExistingRegText(orgId, periodId, textValueBufList.toArray(), (row) -> {
				taskProcessContext.updateExistingRegTextId(row.getLong(0), row.getString(1));
				return true;
			});
			textValueBufList.clear();
		}
		// 一轮grouping处理结束，更新一下
		taskProcessContext.finishUpdateTextRefID();
	}
}
