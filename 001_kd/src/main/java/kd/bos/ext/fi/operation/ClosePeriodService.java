/*
 * Extends the entity operation service for period closing on account books. Before the transaction
 * it re-resolves the submitted books. During the operation it runs reconciliation and close-check
 * items for business apps other than gl. After the transaction it advances each successful book's
 * current period and saves it in its own transaction. Books that arrive with id 0 are matched by
 * organization and by a book-type field, whose name is read from bd_accountbookregister for the
 * entity's app; the others are reloaded by id. writeLog replaces the inherited logging so each
 * error line is prefixed with the book type name and books with errors get no success line.
 */
package kd.bos.ext.fi.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 总账结账服务扩展
 */
public class ClosePeriodService extends EntityOperateService {

	/**
	 * Replaces objs in place, so the transaction and later hooks work on the reloaded books; the
	 * book-type field name comes from the register row whose bizapp is this entity's app.
	 */
	@Override
	protected void beforeCallOperationTransaction(DynamicObject[] objs) {
		super.beforeCallOperationTransaction(objs);

		/*
		 * 全部id为0时按组织和账簿类型查找账簿，否则按id重新加载账簿
		 */
		DynamicObject typeField = QueryServiceHelper.queryOne("bd_accountbookregister", "booktypefieldid",
				new QFilter("bizapp", "=", billEntityType.getAppId()).toArray());
		Set<Long> ids = new HashSet<>(objs.length);
		for (DynamicObject obj : objs) {
			ids.add(obj.getLong("id"));
		}
		// Id 0 marks a book not identified by key; if every object has id 0 the set becomes empty
		// and the lookup by org and book type is used instead.
		ids.remove(0L);
		if (ids.isEmpty()) {
			changeDataByOrgAndType(typeField.getString("booktypefieldid"), objs);
		} else {
			changeDataById(ids, typeField.getString("booktypefieldid"), objs);
		}

	}

    /**
     * Only business apps run the checks; an empty bizapp or gl skips both and leaves the operation
     * result unchanged. Reconciliation adds its row to the cached check item before the
     * close-check items run.
     */
    protected void executeOperate(final DynamicObject[] objs) {

		String appNumber = getOption().getVariableValue("bizapp", "");
		if (StringUtils.isNotEmpty(appNumber) && !"gl".equalsIgnoreCase(appNumber)) {
			/*
			 * 期末对账检查
			 */
			IntellCheckService.executeOperate(objs, getOption(), getOperationResult());

			/*
			 * 结账检查项检查
			 */
			ClosePeriodCheckService.executeOperate(objs, getOption(), getOperationResult());
		}
    }

	@Override
	protected void afterCallOperationTransaction(DynamicObject[] objs) {
		super.afterCallOperationTransaction(objs);
		/*
		 * 更新账簿的当前期间
		 */
		Set<Object> errorIds = new HashSet<>(16);
		// Errors and validation messages are gathered by primary key so a batch can skip only the
		// failed books.
		for (OperateErrorInfo operateErrorInfo : getOperationResult().getAllErrorInfo()) {
			errorIds.add(operateErrorInfo.getPkValue());
		}

		for (IOperateInfo errorVail : getOperationResult().getAllErrorOrValidateInfo()) {
			errorIds.add(errorVail.getPkValue());
		}

		// The period reached by the close is passed as an option and defaults to 0; it is only
		// used to clear a matching gl_openedperiod record.
		String reachPeriod = getOption().getVariableValue("openedperiod", "0");
		Long reachPeriodId = Long.valueOf(reachPeriod);
		// With a single book the overall success flag decides; with several, each book is advanced
		// unless its id appears among the error keys.
		if (objs.length == 1) {
			if (getOperationResult().isSuccess()) {
				changeBookPeriod(objs[0], reachPeriodId);
			}
		} else {
			for (DynamicObject obj : objs) {
				if (!errorIds.contains(obj.get("id"))) {
					changeBookPeriod(obj, reachPeriodId);
				}
			}
		}

	}

	/**
	 * Returns the period after the book's current one within the same period type, or null to
	 * leave curperiod unchanged. For gl books (isAdjustPeriod true) adjustment periods count as
	 * successors: with current id 100, an adjustment period 101 and a normal period 102, a gl book
	 * moves to 101 and others move to 102.
	 */
	private DynamicObject getNextPeriod(DynamicObject book, boolean isAdjustPeriod, Long reachPeriodId){

		// When a gl book closes a period that had been reopened, the matching opened-period record
		// is removed and the book keeps its current period.
		if (isAdjustPeriod && isHistoryOpenedPeriod(book.getLong("org_id"), book.getLong("bookstype_id"), reachPeriodId)) {
			return null;
		}

		Object curPeriodId = book.get("curperiod.id");
		if (curPeriodId == null) {
			return null;
		}
		String entityName = "bd_period";
		String selector = "id,name,periodtype.id periodtype_id,periodyear,periodnumber,begindate,enddate";
		DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(curPeriodId, entityName);
		Object periodtypeid = currPeriod.get("periodtype_id");
		QFilter filterDate = new QFilter("id", ">", curPeriodId);
		QFilter filterType = new QFilter("periodtype.id", "=", periodtypeid);
		if (!isAdjustPeriod) {
			QFilter filterAdjustPeriod = new QFilter("isadjustperiod", "=", isAdjustPeriod);
			filterType.and(filterAdjustPeriod);
		}
		// Sorted by id ascending with a limit of one, so the smallest later id is taken as the
		// next period.
		DynamicObjectCollection col = QueryServiceHelper.query(entityName, selector, new QFilter[]{ filterDate, filterType }, "id", 1);
		return col.isEmpty() ? null : col.get(0);
	}

	/**
	 * Deletes the gl_openedperiod rows for this org, book type and period, and reports whether any
	 * row was removed.
	 */
	private static boolean isHistoryOpenedPeriod(Long orgId, Long bookTypeId, Long periodId) {
		QFilter orgFilter = new QFilter("org", "=", orgId);
		QFilter bookTypeFilter = new QFilter("booktype", "=", bookTypeId);
		QFilter periodFilter = new QFilter("period", "=", periodId);
		int delete = DeleteServiceHelper.delete("gl_openedperiod", new QFilter[]{orgFilter, bookTypeFilter, periodFilter});
		return delete > 0;
	}


	/**
	 * Ids come from a set, so duplicates collapse. Loaded books are written back into objs by
	 * position, and the book-type field is set to the id of its referenced object so it holds a
	 * plain id.
	 */
	private void changeDataById(Set<Long> ids, String typeField, DynamicObject[] objs) {
		DynamicObject[] load = BusinessDataServiceHelper.load(ids.toArray(), getBillEntityType());
		for (int i = 0; i < objs.length; i++) {
			objs[i] = load[i];
			if (typeField != null && StringUtils.isNotBlank(typeField)) {
				load[i].set(typeField, load[i].get(typeField + ".id"));
			}
		}
	}

	/**
	 * 按组织和账簿类型查出账簿id，回填到第一条数据上
	 */
	private void changeDataByOrgAndType(String typeField, DynamicObject[] objs) {
		// Only the first object is resolved: its org id and book-type value select the book, and
		// its id is overwritten when a book is found, otherwise it stays 0.
		QFilter qf = new QFilter("org", "=", objs[0].get("org.id"));
		if (typeField != null && StringUtils.isNotBlank(typeField)) {
			qf.and(new QFilter(typeField, "=", objs[0].get(typeField)));
		}
		DynamicObject book = QueryServiceHelper.queryOne(billEntityType.getName(), "id", qf.toArray());

		if (book != null) {
			objs[0].set("id", book.get("id"));
		}

	}

	/**
	 * 若nextPeriod不为空时，将该值赋值给curperiod，将账簿id添加到操作结果successPkIds中，然后在新事务中保存账簿
	 */
	private void changeBookPeriod(DynamicObject book, Long reachPeriodId) {
		// Automatic closing runs under gl_autocloseperiod but updates gl_accountbook records, and
		// only gl books take the adjustment-period and reopened-period path in getNextPeriod.
		String formId = getOperationContext().getEntityTypeId();
		formId = "gl_autocloseperiod".equals(formId) ? "gl_accountbook" : formId;
		boolean isGl = "gl_accountbook".equals(formId);
		DynamicObject[] loads = BusinessDataServiceHelper.load(new Object[]{ book.get("id") }, EntityMetadataCache.getDataEntityType(formId));
		for (DynamicObject load : loads) {
			DynamicObject nextPeriod = getNextPeriod(load, isGl, reachPeriodId);
			if (nextPeriod != null) {
				load.set("curperiod", nextPeriod.getLong("id"));
			}
			// The id is recorded as a success even when no next period exists, so such a book is
			// still saved unchanged.
			getOperationResult().getSuccessPkIds().add(load.getLong("id"));
		}

		// A new transaction commits the book save on its own, apart from any transaction the
		// caller holds.
		try (
				TXHandle h = TX.requiresNew("close-period-save-book");
		) {
			SaveServiceHelper.save(loads);
		}
	}

	/**
	 * 从EntityOperateService.writeLog复制过来，错误日志消息前附加账簿类型名称
	 */
	@Override
	protected void writeLog(OperationResult opResult) {
		// Once a result is marked cancelled, this method only logs that it skipped writing.
		if (opResult.isCancelWriteLog()) {
			getOperateLog().info("EntityOperateService.writeLog: isCancelWriteLog");
		} else {
			getOperateLog().info("EntityOperateService.writeLog: begin");
			ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);
			List<AppLogInfo> appLogInfoList = new ArrayList(10);
			IDataEntityProperty billNoProp = null;
			MainOrgProp mainOrgProp = null;
			// The number property and main org property depend on whether the entity is basedata
			// or a bill; for other types both stay null, so success messages use the plain form
			// and org id 0.
			if (this.subEntityType instanceof BasedataEntityType) {
				BasedataEntityType bdType = (BasedataEntityType) this.subEntityType;
				if (StringUtils.isNotBlank(bdType.getNumberProperty())) {
					billNoProp = this.subEntityType.findProperty(bdType.getNumberProperty());
				}

				mainOrgProp = bdType.getMainOrgProperty();
			} else if (this.subEntityType instanceof BillEntityType) {
				billNoProp = this.subEntityType.findProperty(((BillEntityType) this.subEntityType).getBillNo());
				mainOrgProp = ((BillEntityType) this.subEntityType).getMainOrgProperty();
			}

			List<IOperateInfo> errorInfos = opResult.getAllErrorOrValidateInfo();
			appLogInfoList = new ArrayList(10);
			Set<Long> errorIds = new HashSet<>();
			if (!errorInfos.isEmpty()) {
				// Error keys are mapped to the operation's data entities so each message can use
				// the book's org and type name.
				ExtendedDataEntity[] billDataEntitys = this.getExtendDataEntitySet().FindByEntityKey(this.subEntityType.getName());
				Map<Object, DynamicObject> map = new HashMap<>(billDataEntitys.length);
				for (ExtendedDataEntity dataEntity : billDataEntitys) {
					map.put(dataEntity.getDataEntity().get("id"), dataEntity.getDataEntity());
				}
				for (IOperateInfo errorInfo : errorInfos) {
					Object value;
					Long mainOrgId = 0L;
					DynamicObject billObj = map.get(errorInfo.getPkValue());
					if (mainOrgProp != null) {
						value = mainOrgProp.getValue(billObj);
						if (value instanceof DynamicObject) {
							DynamicObject mainOrg = (DynamicObject) value;
							mainOrgId = (Long) mainOrg.getPkValue();
						}
					}
					// Prefixes the book type name; for example, a message 'X' on a book whose type
					// is named Main becomes 'Main: X'.
					String message = appendMessage(errorInfo.getMessage(), billObj);
					AppLogInfo logInfo = buildLogInfo(message, mainOrgId);
					appLogInfoList.add(logInfo);
					errorIds.add(billObj.getLong("id"));
				}

				if (!appLogInfoList.isEmpty()) {
					logService.addBatchLog(appLogInfoList);
					appLogInfoList = new ArrayList(10);
				}
			}

			// Success lines are written only for books that got no error line in the loop above.
			for (DynamicObject successObj : this.getSuccessDataEntities()) {
				if (errorIds.contains(successObj.get("id"))) {
					continue;
				}
				String msg = "";
				String billNo = billNoProp == null ? "" : (String) billNoProp.getValue(successObj);
				if (StringUtils.isBlank(billNo)) {
					msg = String
							.format(ResManager.loadKDString("%s成功", "EntityOperateService_16", "bos-mservice-operation"),
									this.getOpName());
				} else {
					msg = String.format(ResManager.loadKDString("编号%1$s，%2$s成功", "EntityOperateService_17",
							"bos-mservice-operation"), billNo, this.getOpName());
				}
				Long mainOrgId = 0L;
				if (mainOrgProp != null) {
					Object value = mainOrgProp.getValue(successObj);
					if (value instanceof DynamicObject) {
						DynamicObject mainOrg = (DynamicObject) value;
						mainOrgId = (Long) mainOrg.getPkValue();
					}
				}

				AppLogInfo logInfo = this.buildLogInfo(msg, mainOrgId);
				appLogInfoList.add(logInfo);
			}

			if (!appLogInfoList.isEmpty()) {
				logService.addBatchLog(appLogInfoList);
			}

			// Marking the result stops this method from writing the same entries again for it.
			opResult.setCancelWriteLog(true);
			getOperateLog().info("EntityOperateService.writeLog: end");
		}
	}

	/**
	 * Reloads the book and reads the name of its book-type reference; if the register has no field
	 * name, or any step throws, the message is returned unchanged.
	 */
	private String appendMessage(String message, DynamicObject billObj) {
		try {
			DynamicObject single = BusinessDataServiceHelper.loadSingle(billObj.getPkValue(), billObj.getDataEntityType().getName());
			DynamicObject typeField = QueryServiceHelper.queryOne("bd_accountbookregister", "booktypefieldid", new QFilter("bizapp", "=", billEntityType.getAppId()).toArray());
			if (!StringUtils.isNotBlank(typeField.getString("booktypefieldid"))) {
				return message;
			}
			return single.getString(typeField.getString("booktypefieldid") + ".name") + ": " + message;
		} catch (Exception e) {
			return message;
		}
	}


}
