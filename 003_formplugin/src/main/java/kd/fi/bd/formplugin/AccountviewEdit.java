/*
 * Drives the edit form of the bd_accountview account: it sets F7 picker filters, copies and locks
 * values inherited from the parent account, keeps derived fields such as fullname, isassist,
 * accheck, dc and the orgcontrollevel choices in step with edits, and runs the save. The bar_save
 * item checks the entries, then takes one of three paths: it saves a new account under a
 * distributed lock, sometimes after a confirm; it validates and starts a batch adding-assist job
 * for versioned edits; or it saves directly through executeSaveop. The batch job runs on a pooled
 * thread and reports only through page-cache keys and a distributed counter, which onProgress
 * polls through the progress bar until IS_FINISH is "true". Confirm dialogs resume the flow in
 * confirmCallBack, which calls executeSaveop with flags chosen by callback id. Import events share
 * instance maps that initImportData fills first and that beforeImportData and afterImportData then
 * read for each row.
 */
package kd.fi.bd.formplugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.JSONUtils;
import kd.fi.bd.accversion.AddingAssistService;
import kd.fi.bd.accversion.AddingAssistServiceImpl;
import kd.fi.bd.accversion.AssistAddingContext;
import kd.fi.bd.cache.CacheHelper;
import kd.fi.bd.cache.CacheModule;
import kd.fi.bd.cache.DistributeCache;
import kd.fi.bd.consts.Account;
import kd.fi.bd.consts.AccountOperationType;
import kd.fi.bd.consts.OperationLogEntry;
import kd.fi.bd.enhance.treetask.AddingAssistAdapter;
import kd.fi.bd.enhance.treetask.DependBiTreeNode;
import kd.fi.bd.formplugin.account.autoversion.check.HasBizOrAlreadyVersionedBySubOrgCheck;
import kd.fi.bd.formplugin.account.autoversion.check.VersionBizCheckRst;
import kd.fi.bd.formplugin.bdctrl.assign.AssignCtx;
import kd.fi.bd.formplugin.bdctrl.assign.AssignHandle;
import kd.fi.bd.formplugin.bdctrl.assign.AssignResult;
import kd.fi.bd.formplugin.bdctrl.assign.OpLogHelper;
import kd.fi.bd.formplugin.consts.FormpluginResource;
import kd.fi.bd.formplugin.ext.AccountVersionSaveExtension;
import kd.fi.bd.lock.AssisstAddingLockHelper;
import kd.fi.bd.util.AccountOperationLogUtil;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.AccountVersionOpVars;
import kd.fi.bd.util.AccountVersionPersonalizeUtil;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.BizHappenUtils;
import kd.fi.bd.util.POIUtils;
import kd.fi.bd.util.TaskExecutionResult;
import kd.fi.bd.vo.AccountOrgPairVO;
import kd.fi.bd.vo.AssistEntryVO;

/**
 * Serves both listener interfaces from one plugin instance: registerListener attaches it to the
 * toolbars, the defaultval control and the progress bar, and the map fields below are import
 * caches shared by several import callbacks of the same instance.
 */
public class AccountviewEdit extends AbstractBillPlugIn implements ClickListener, ProgresssListener {
	private static final Log LOGGER = LogFactory.getLog(AccountviewEdit.class);
	/**
	 * Used both as the thread-pool task name in executeAddingAssist and as the prefix of the
	 * page-cache keys below, so all batch adding state of a page lives under one prefix.
	 */
	public static final String BATCHADDINGASSIST = "batchAddingAssist";
	/**
	 * Written "false" before the background job starts and "true" when it ends on any of its
	 * paths; onProgress only stops the bar and reads results once it sees "true".
	 */
	public static final String IS_FINISH = "batchAddingAssist" + "isFinish";
	/**
	 * Becomes "true" only when the root task was skipped and the direct save of the account
	 * succeeded; every other finished path writes "false".
	 */
	public static final String IS_SUCCESS = "batchAddingAssist" + "isSuccess";
	/**
	 * Expected task count, written before the job starts; onProgress treats a missing value as 0
	 * and then shows no progress text, which also keeps it from dividing by zero.
	 */
	public static final String TOTAL_COUNT = "batchAddingAssist" + "totalCount";

	/**
	 * Number of the account being saved, written by the worker and used by onProgress to name the
	 * downloadable result workbook.
	 */
	public static final String ACCOUNTNUMBER = "batchAddingAssist" + "accountNumber";
	/**
	 * JSON list of task results, always written by the worker before IS_FINISH; after reading it
	 * back the task data are plain maps, which dealAssistAddingResult turns back into
	 * AccountOrgPairVO.
	 */
	public static final String TASKEXECUTIONRESULTS = "batchAddingAssist" + "taskExecutionResults";
	/**
	 * Exception message from the worker; when present onProgress shows it instead of the per-task
	 * result dialog.
	 */
	public static final String ERROR_INFO = "batchAddingAssist" + "errorInfo";

	/**
	 * Key of the progress bar control whose listener is this plugin.
	 */
	public static final String PROGRESSBARAP = "progressbarap";

	/**
	 * Import cache from organization number to id, filled by prepareTableDataCache; entries are
	 * only added, so numbers resolved in an earlier import call are not queried again.
	 */
	private Map<String, Long> orgMap = new HashMap<>();
	/**
	 * Built lazily in getDataIdByNumber with computeIfAbsent, so each org's base-data filter is
	 * computed once per plugin instance.
	 */
	private Map<Long, QFilter> acctOrgFilterMap = new HashMap<>();// 组织ID对应的基础数据过滤条件
	/**
	 * Filled in getDataIdByNumber for every existing account matched by number; afterImportData
	 * uses it to overwrite createorg and org of the imported row with the matched account's create
	 * organization.
	 */
	private Map<Long, Long> createorgMap = new HashMap<>();// 科目ID对应的创建组织ID

	/**
	 * Account table number to id; tableInfoMap keeps, per table number, the seperator,
	 * isinternational and accountlevel values that getParentNumberByCurNumber needs to derive a
	 * parent number during import.
	 */
	private Map<String, Long> tableMap = new HashMap<>();
	private Map<String, Map<String, Object>> tableInfoMap = new HashMap<>();
	/**
	 * Per account table number, account type number to id; the inner map is created in
	 * prepareTableDataCache before the type query runs so the query loop can put into it.
	 */
	private Map<String, Map<String, Long>> typeMap = new HashMap<>();

	/*
	 * 按组织编码、科目表编码分组，科目编码对应科目ID
	 */
	private Map<String, Map<String, Map<String, Long>>> parentMap = new HashMap<>();

	/**
	 * Imported account id to its level, written at the end of setRealLevel so a later row whose
	 * parent was imported earlier in the same run can take parent level plus one from parent_id
	 * alone.
	 */
	private Map<Long, Integer> levelMap = new HashMap<>();

	/**
	 * Row count per key made by concatenating org number, table number and account number with no
	 * separator; for example "01", "T1" and "1001" give "01T11001". beforeImportData cancels every
	 * row whose count is above 1.
	 */
	private Map<String, Integer> numberCountMap = new HashMap<>();

	/**
	 * Distributed cache holding the finished-task counter under the page id plus "finishedCount";
	 * executeAddingAssist seeds it with "0", onProgress reads it, and cleanPageCache removes it.
	 */
	private DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.addingassit);

	/**
	 * Set from the account's control strategy in bar_save and in executeAddingAssist; when true
	 * the progress total is the number of create-org account ids instead of the task tree size.
	 */
	private Boolean isShare = false;

	/**
	 * Both helpers are created on first use by their getters and then reused for the life of the
	 * plugin instance.
	 */
	private AccountEditView accountEditView;
	private AccountEditAttributeManager attributeManager;

	protected static final String ACDEF = "defaultval";

	/**
	 * <p>
	 * 过滤控制
	 * </p>
	 */
	private void setFilterParam(final BeforeF7SelectEvent e, final List<QFilter> f) {
		// setQFilters installs f as the filter list of the opened list; callers that need more
		// filters add them to the list after this call, as the asstactitem listener does.
		final ListShowParameter showParam = (ListShowParameter) e.getFormShowParameter();
		final ListFilterParameter filterParam = showParam.getListFilterParameter();
		filterParam.setQFilters(f);

	}

	/**
	 * Built once, on the first call, from the current view, model and page cache; later calls
	 * return the same instance.
	 */
	private AccountEditView getAccountEditView() {
		if (null == this.accountEditView) {
			this.accountEditView = new AccountEditView(this.getView(), this.getModel(), this.getPageCache());
		}
		return this.accountEditView;
	}

	private AccountEditAttributeManager getAttributeManager() {
		if (null == this.attributeManager) {
			this.attributeManager = new AccountEditAttributeManager();
		}
		return this.attributeManager;
	}

	@Override
	public void registerListener(final EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("tbmain");
		this.addItemClickListeners("checkitemtoolbarap");
		this.addItemClickListeners("currencytoolbarap");
		this.addClickListeners("defaultval");
		// The parent picker is limited to the current account table and excludes the account
		// itself, so an account cannot pick itself as parent; the filters are appended to whatever
		// the list already has.
		BasedataEdit base = (BasedataEdit) this.getView().getControl("parent");
		base.addBeforeF7SelectListener(select -> {
			DynamicObject m = this.getModel().getDataEntity();
			ListShowParameter showParam = (ListShowParameter) select.getFormShowParameter();
			List<QFilter> list = new ArrayList<>();
			list.add(new QFilter("accounttable", "=", m.getDynamicObject("accounttable").getPkValue()));
			list.add(new QFilter("id", "!=", m.getPkValue()));
			showParam.getListFilterParameter().getQFilters().addAll(list);
		});

		BasedataEdit asstactitem = (BasedataEdit) this.getView().getControl("asstactitem");
		// The dimension picker first drops every flexfield already used by a row of
		// checkitementry, so the same dimension cannot be added twice, then adds the enabled and
		// use-org filters on top.
		asstactitem.addBeforeF7SelectListener(select -> {
			ArrayList<Object> ffList = new ArrayList<>();
			final DynamicObjectCollection dync = this.getModel().getEntryEntity("checkitementry");
			for (final DynamicObject item : dync) {
				final DynamicObject filterParam = item.getDynamicObject("asstactitem");
				if (filterParam != null) {
					ffList.add(filterParam.getString("flexfield"));
				}
			}
			QFilter f = new QFilter("flexfield", "not in", ffList);
			List<QFilter> filters = new ArrayList<>();
			filters.add(f);
			// setFilterParam sets the list filters here, which is why the enable, org and group
			// filters below are appended only after this call.
			setFilterParam(select, filters);

			ListShowParameter showParam = (ListShowParameter) select.getFormShowParameter();
			QFilter qenable = new QFilter("enable", "=", '1');
			List<QFilter> qFilters = showParam.getListFilterParameter().getQFilters();
			qFilters.add(qenable);

			// 只能取当前使用组织创建的核算项
			QFilter orgFilter = new QFilter("createorg.id", "=", this.getModel().getValue("useorg_id"));
			qFilters.add(orgFilter);

			// 过滤专属辅助资料组
			BDUtil.assgrpFilter(qFilters);
			showParam.setCustomParam("isCustom", Boolean.TRUE);
		});
		BasedataEdit currency = (BasedataEdit) this.getControl("currency");
		// The currency picker hides currencies already in currencyentry and, when the parent
		// account uses designated currencies, also limits the choice to the parent's currencies;
		// for example a parent with CNY and USD and a row already holding CNY leaves only USD.
		currency.addBeforeF7SelectListener(evt -> {
			IDataModel model = this.getModel();
			ArrayList<Object> idList = new ArrayList<>();
			final DynamicObjectCollection dyos = model.getEntryEntity("currencyentry");
			for (final DynamicObject item : dyos) {
				final DynamicObject currencyEntity = item.getDynamicObject("currency");
				if (currencyEntity != null) {
					idList.add(currencyEntity.get("id"));
				}
			}
			QFilter f = new QFilter("id", "not in", idList);
			List<QFilter> filters = new ArrayList<>();
			filters.add(f);

			// 上级科目为指定币别核算时，只能选择上级科目币别范围内的币别
			DynamicObject parent = (DynamicObject) model.getValue("parent");
			if (parent != null) {
				// The parent is loaded again from the database, so its stored currency mode and
				// currency rows decide the filter, not values shown on this form.
				DynamicObject d = BusinessDataServiceHelper.loadSingle(parent.get("id"), "bd_accountview");
				String acctcurrency = d.getString("acctcurrency");
				if ("descurrency".equals(acctcurrency)) {
					DynamicObjectCollection currencyentry = d.getDynamicObjectCollection("currencyentry");
					List<Object> ids = new ArrayList<>();
					for (DynamicObject cur : currencyentry) {
						ids.add(cur.getDynamicObject("currency").get("id"));
					}
					QFilter qparentcurrency = new QFilter("id", QCP.in, ids);
					filters.add(qparentcurrency);
				}
			}

			setFilterParam(evt, filters);
		});
		BasedataEdit measureunit = (BasedataEdit) this.getControl("measureunit");
		// Only when a unit group is chosen does setFilter limit the units to that group; with no
		// group the picker is left unfiltered.
		measureunit.addBeforeF7SelectListener(evt -> {
			final DynamicObject mg = (DynamicObject) this.getModel().getValue("measureunitgroup");
			if (mg != null) {
				ListShowParameter showParam = (ListShowParameter) evt.getFormShowParameter();
				ListFilterParameter filterParam = showParam.getListFilterParameter();
				QFilter groupf = new QFilter("group.id", "=", mg.getPkValue());
				filterParam.setFilter(groupf);
			}
		});

		// The bar is started in executeAddingAssist and stopped in onProgress once IS_FINISH is
		// "true".
		ProgressBar bar = (ProgressBar) this.getView().getControl(PROGRESSBARAP);
		bar.addProgressListener(this);

	}

	@Override
	public void onProgress(ProgressEvent progressEvent) {
		int totalCount = StringUtils.isEmpty(this.getPageCache().get(TOTAL_COUNT)) ? 0
				: Integer.parseInt(this.getPageCache().get(TOTAL_COUNT));
		String finishedCountCacheKey = getView().getPageId() + "finishedCount";
		// A missing counter counts as 0 finished.
		int finishedCount = StringUtils.isEmpty(cache.get(finishedCountCacheKey)) ? 0
				: Integer.parseInt(cache.get(finishedCountCacheKey));
		// parseBoolean returns false for a missing key, so absent flags read as not finished and
		// not successful.
		boolean isFinish = Boolean.parseBoolean(this.getPageCache().get(IS_FINISH));
		boolean isSuccess = Boolean.parseBoolean(this.getPageCache().get(IS_SUCCESS));

		ProgressBar bar = (ProgressBar) this.getControl(PROGRESSBARAP);
		if (isFinish) {
			bar.stop();
			// On success the parent list is notified and refreshed, the dirty flag is cleared and
			// this form closes.
			if (isSuccess) {
				this.getView().getParentView().showSuccessNotification(
						ResManager.loadKDString("保存成功", "AccountviewEdit_15", "fi-bd-formplugin"));
				this.getView().getParentView().invokeOperation("refresh");
				this.getModel().setDataChanged(false);
				this.getView().hideLoading();
				this.getView().close();
			} else {
				// A stored exception message takes priority over task results; with neither, only
				// the loading mask is hidden.
				String errorInfo = this.getPageCache().get(ERROR_INFO);
				if (StringUtils.isNotEmpty(errorInfo)) {
					this.getView()
							.showErrorNotification(String.format(
									ResManager.loadKDString("系统异常:%s", "AccountviewEdit_28", "fi-bd-formplugin"),
									errorInfo));
				} else {
					String accountNumber = this.getPageCache().get(ACCOUNTNUMBER);
					List<TaskExecutionResult<AccountOrgPairVO>> taskExecutionResults;
					if (StringUtils.isNotBlank(this.getPageCache().get(TASKEXECUTIONRESULTS))) {
						taskExecutionResults = SerializationUtils.fromJsonStringToList(
								this.getPageCache().get(TASKEXECUTIONRESULTS), TaskExecutionResult.class);
						this.dealAssistAddingResult(accountNumber, taskExecutionResults);
					}
				}
				this.getView().hideLoading();
			}
			// Cleanup runs only after completion, so a later save starts with no stale flags,
			// counter or results.
			this.cleanPageCache(finishedCountCacheKey);
		} else if (totalCount != 0){
			// Integer percentage; for example 13 finished of 40 gives 13 * 100 / 40 = 32, shown as
			// 32%.
			int progress = finishedCount * 100 / totalCount;
			LOGGER.info(  "预计版本化科目数量 309 :" + isShare );
			// At 100 the text is not refreshed; the finished branch takes over once the worker
			// writes IS_FINISH.
			if (progress < 100) {
				this.getView().showLoading(
						new LocaleString(String.format(
								ResManager.loadKDString("预计版本化科目数量:%1$s,已完成:%2$s,进度:%3$s%%", "AccountviewEdit_27",
										"fi-bd-formplugin"),
								totalCount, finishedCount, progress)));
			}
		}

	}

	/**
	 * Clears the distributed counter and the page-cache flags, total, results and error of the
	 * finished job.
	 */
	private void cleanPageCache(String finishedCountCacheKey) {
		cache.remove(finishedCountCacheKey);
		this.getPageCache().remove(IS_FINISH);
		this.getPageCache().remove(IS_SUCCESS);
		this.getPageCache().remove(TOTAL_COUNT);
		this.getPageCache().remove(TASKEXECUTIONRESULTS);
		this.getPageCache().remove(ERROR_INFO);
	}

	@Override
	public void closedCallBack(final ClosedCallBackEvent e) {
		super.closedCallBack(e);
		final Object returnData = e.getReturnData();
		final String actionId = e.getActionId();
		if ((returnData != null) && "defaultval".equals(actionId)) {
			final ListSelectedRowCollection coll = (ListSelectedRowCollection) returnData;
			if (!coll.isEmpty()) {
				// The row is the current checkitementry row, the same row click read its dimension
				// from.
				final int rowIndex = this.getModel().getEntryCurrentRowIndex("checkitementry");
				StringBuilder nameSb = new StringBuilder();
				StringBuilder valueSb = new StringBuilder();
				// Names and ids are joined with commas; rows named A (id 11) and B (id 12) would
				// give "A,B" and "11,12".
				for (ListSelectedRow row : coll) {
					if (nameSb.length() != 0) {
						nameSb.append(',');
						valueSb.append(',');
					}
					nameSb.append(row.getName());
					valueSb.append(row.getPrimaryKeyValue());
				}
				this.getModel().setValue(actionId, nameSb.toString(), rowIndex);
				// bd_entityname is put in the page cache by click only for the base-data picker;
				// its presence selects which entity the chosen record is loaded from, and it is
				// removed once used. Without it the assistant data detail entity is assumed, which
				// matches the valuetype "2" picker.
				String entityName = this.getPageCache().get("bd_entityname");
				if (entityName != null) {
					// The joined id string is parsed as one long, so this step needs exactly one
					// selected row.
					final DynamicObject baseData = BusinessDataServiceHelper.loadSingleFromCache(
							Long.valueOf(Long.parseLong(valueSb.toString())), entityName, "masterid");
					// defaulid stores the masterid of the chosen record, while defaultval shows
					// its name.
					this.getModel().setValue("defaulid", baseData.get("masterid").toString(), rowIndex);
					this.getPageCache().remove("bd_entityname");
				} else {
					final DynamicObject baseData = BusinessDataServiceHelper.loadSingleFromCache(
							Long.valueOf(Long.parseLong(valueSb.toString())),
							"bos_assistantdata_detail", "masterid");
					this.getModel().setValue("defaulid", baseData.get("masterid").toString(), rowIndex);
				}
			}
		} else if ((returnData != null) && "setdefaultval".equals(actionId)) {
			this.getModel().setValue("defaultval", returnData.toString(),
					this.getModel().getEntryCurrentRowIndex("checkitementry"));
			this.getModel().setValue("defaulid", returnData.toString(),
					this.getModel().getEntryCurrentRowIndex("checkitementry"));
		}

	}

	@Override
	public void click(final EventObject evt) {
		super.click(evt);
		final String key = ((Control) evt.getSource()).getKey();
		if ("defaultval".equals(key)) {
			int index = this.getModel().getEntryCurrentRowIndex("checkitementry");
			DynamicObject row = this.getModel().getEntryEntity("checkitementry").get(index);
			if (null == row) {
				return;
			}
			DynamicObject asstacttype = row.getDynamicObject("asstactitem");
			String valuetype = asstacttype.getString("valuetype");
			if ("3".equals(valuetype)) {
				FormShowParameter parameter = new FormShowParameter();
				parameter.setFormId("gl_assgrp_txtval_edit");
				parameter.getOpenStyle().setShowType(ShowType.Modal);
				parameter.setCloseCallBack(new CloseCallBack(this, "setdefaultval"));
				List<String> params = new ArrayList<String>(1);
				// The current default value is passed as the only parameter so the text editor
				// opens with it.
				params.add(this.getModel().getValue("defaultval", this.getModel().getEntryCurrentRowIndex("checkitementry"))
						.toString());
				parameter.setCustomParam("params", params);
				this.getView().showForm(parameter);
			} else if ("2".equals(valuetype)) {
				final ListShowParameter lsp = ShowFormHelper
						.createShowListForm("bos_assistantdata_detail", false);
				// The dimension is loaded again to reach its assistanttype group id, which filters
				// the assistant data list.
				long groupId = BusinessDataServiceHelper.loadSingle(asstacttype.get("id"), "bd_asstacttype").getDynamicObject("assistanttype").getLong("id");
				lsp.getListFilterParameter().setFilter(new QFilter("group", "=", groupId));
				final CloseCallBack closeCallBack = new CloseCallBack(this, key);
				lsp.setCloseCallBack(closeCallBack);
				this.getView().showForm(lsp);
			} else {
				DynamicObject valuesource = asstacttype.getDynamicObject("valuesource");
				String entityName = valuesource.getString("id");
				// Remembered so closedCallBack loads masterid from the same entity.
				this.getPageCache().put("bd_entityname", entityName);
				final ListShowParameter lsp = ShowFormHelper.createShowListForm(entityName, false);
				ListFilterParameter filterParam = lsp.getListFilterParameter();
				List<QFilter> qFilters = filterParam.getQFilters();
				MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
				// The status = "C" filter is added only when the entity has a status property, so
				// entities without that field are not filtered on it.
				DynamicProperty statusProp = entityType.getProperty("status");
				if (statusProp != null) {
					qFilters.add(new QFilter("status", QCP.equals, "C"));
				}
				// The base-data filter comes from the form's org_id; a null filter means no org
				// restriction is added.
				QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(entityName,
						Long.valueOf(String.valueOf(this.getModel().getValue("org_id"))));
				if (orgFilter != null) {
					qFilters.add(orgFilter);
				}
				final CloseCallBack closeCallBack = new CloseCallBack(this, key);
				lsp.setCloseCallBack(closeCallBack);
				this.getView().showForm(lsp);
			}

		}
	}

	@Override
	public void itemClick(final ItemClickEvent evt) {
		super.itemClick(evt);
		IDataModel model = this.getModel();// 获取当前的DataModel
		String itemkey = evt.getItemKey();
		switch (itemkey) {
		// isassist is cleared only when no remaining row holds a dimension; one filled row leaves
		// it unchanged.
		case "deleteitementry":
			final DynamicObjectCollection checkitementry = model.getEntryEntity("checkitementry");
			for (final DynamicObject checkitem : checkitementry) {
				if (checkitem.get("asstactitem") != null) {
					return;
				}
			}
			model.setValue("isassist", Boolean.FALSE);
			break;
		case "fixassgrp":
			BDUtil.fixAccountAssgrp();
			break;
		case "fixlnumber":
			BDUtil.fixAcctLongNumber();
			break;
		case "bar_save":

			// When the form was opened with the ismodifydate custom param, this handler returns
			// without saving.
			if (this.getView().getFormShowParameter().getCustomParam("ismodifydate") != null) {
				return;
			}

			try {
				DynamicObject account = model.getDataEntity(true);
				DynamicObjectCollection assistEntry = account.getDynamicObjectCollection("checkitementry");
				// Rows with an empty dimension or currency stop the save with a tip before any log
				// or lock work.
				boolean anyMatch = assistEntry.stream().anyMatch(x -> x.get("asstactitem") == null);
				if (anyMatch) {
					this.getView()
							.showTipNotification(ResManager.loadKDString("\"核算维度\"存在空值，请填写\"核算维度\"。",
									"AccountviewEdit_31", "fi-bd-formplugin"));
					return;
				}

				DynamicObjectCollection currencyEntry = account.getDynamicObjectCollection("currencyentry");
				anyMatch = currencyEntry.stream().anyMatch(x -> x.get("currency") == null);
				if (anyMatch) {
					this.getView()
							.showTipNotification(ResManager.loadKDString("\"币别核算\"存在空值，请填写\"币别\"。",
									"AccountviewEdit_32", "fi-bd-formplugin"));
					return;
				}

				// A new account still has id 0, so the log starts with an empty id set; for ADD or
				// VERSION logs executeSaveop adds the id after a successful save.
				Set<Long> accountIdSet = new HashSet<>();
				if (account.getLong("id") != 0) {
					accountIdSet.add(account.getLong("id"));
				}
				// The log starts as a VERSION operation holding the new account and the stored
				// copy; executeSaveop later overwrites the operation type.
				AccountOperationLogUtil.initRawOperationLog(account.getLong("useorg_id"),
						AccountOperationType.VERSION, account.getLong("accounttable_id"), accountIdSet);
				AccountOperationLogUtil.setOperationLog(operationLog -> {
					operationLog.addNewAccount(account);
					DynamicObject oldAccount = BusinessDataServiceHelper
							.loadSingleFromCache(account.getLong("id"), "bd_accountview");
					operationLog.addOldAccount(oldAccount);
				});
				/*
				 * 上级科目为末级时，检查科目是否已被下级组织版本化或已有业务发生，不满足则不能保存。
				 */

				OperationStatus status = this.getView().getFormShowParameter().getStatus();
				// The three flags are cleared on every attempt so values from an earlier attempt
				// cannot reach executeSaveop or confirmCallBack.
				this.getPageCache().remove("isaddleaf");
				this.getPageCache().remove("need_assign");
				this.getPageCache().remove("isversionaddleaf");
				// A level above 1 with a parent that is still a leaf means this is the parent's
				// first child; the check can block the save, and its need-assign and
				// version-add-leaf answers are kept in the page cache for executeSaveop.
				if (account.getInt("level") > 1 && account.getDynamicObject("parent").getBoolean("isleaf")) {
					this.getPageCache().put("isaddleaf", "true");

					VersionBizCheckRst checkResult = new HasBizOrAlreadyVersionedBySubOrgCheck(account).check();
					if (!checkResult.isSuccess()) {
						this.getView().showTipNotification(checkResult.getMsg());
						return;
					}
					if (checkResult.isNeedAssign()) {
						this.getPageCache().put("need_assign", "true");
					}
					if (checkResult.isVersionAddLeaf()) {
						this.getPageCache().put("isversionaddleaf", "1");
					}
				}
				// New records go this way: either the status is not EDIT or the primary key is
				// still 0.
				if (!OperationStatus.EDIT.equals(status)
						|| Long.parseLong(String.valueOf(getModel().getDataEntity().getPkValue())) == 0) {

					String isversionaddleaf = this.getPageCache().get("isversionaddleaf");
					// The confirm prompt defers the save to confirmCallBack under
					// "version_add_leaf_save_confirmsdf", which takes the same lock; break leaves
					// the switch without locking here.
					if ("1".equals(isversionaddleaf)) {
						// 已做账科目新增的第一个下级科目会自动分配给下级组织，且该操作不可逆（即保存成功后不可以删除）
						ConfirmCallBackListener confirm = new ConfirmCallBackListener("version_add_leaf_save_confirmsdf",
								this);
						this.getView().showConfirm(
								ResManager.loadKDString(
										"已做账科目新增的第一个下级科目会自动分配给下级组织，且该操作不可逆（即保存成功后不可以删除），请确认是否保存？",
										"AccountviewEdit_30", "fi-bd-formplugin"),
								MessageBoxOptions.OKCancel, confirm);
						break;
					}

					/*
					 * 对科目表加锁，防止科目树中出现编码相同的科目。
					 */
					String key = "fi/bd/saveacct/" + getLockKey();
					// Locking on table id plus number keeps two saves of the same number in one
					// table from running together; tryLock does not wait, so a held lock shows a
					// tip instead.
					DLock lock = DLock.create(key).fastMode();
					try (lock) {

						// 尝试加锁
						if (lock.tryLock()) {
							this.executeSaveop(false, false);
						} else {
							this.getView().showTipNotification(ResManager.loadKDString("该科目表正在保存相同编码的科目，请稍后再试。",
									"AccountviewEdit_14", "fi-bd-formplugin"));
						}
					}
				} else {
					// Edited records: the versioning flag, leaf org, leaf account and the
					// dimensions added against the stored copy decide between the batch adding
					// path and a plain save.
					boolean isVersioning = this.getView().getFormShowParameter().getCustomParam("isversion") != null;
					boolean isLeafOrg = BDUtil.isLeafOrg(account.getLong("useorg_id"));
					boolean isLeafAccount = account.getBoolean("isleaf");
					DynamicObject dbAccount = BusinessDataServiceHelper.loadSingle(account.getLong("id"),
							"bd_accountview");
					List<AssistEntryVO> addingAssistList = AccountVersionUtil.getAddingAssistList(account, dbAccount);
					boolean isAddAssistGrp = !CollectionUtils.isEmpty(addingAssistList);
					isShare = AccountVersionUtil.isShareCtrlStrategy(account);

					// Batch path: all three conditions are needed, and a leaf account in a leaf
					// org never takes it.
					if (!(isLeafOrg && isLeafAccount) && isVersioning && isAddAssistGrp) {
						OperateOption option = OperateOption.create();
						AccountVersionOpVars.setVersioning(option, Boolean.TRUE);
						AccountVersionOpVars.setAddingAssist(option, Boolean.TRUE);
						AccountVersionOpVars.setIsBatchAddingAssist(option, Boolean.TRUE);
						// The first save call sets the only-validator, versioning and batch
						// adding-assist flags; its failure message decides whether to go on.
						AccountVersionOpVars.setIsOnlyValidatorWork(option, Boolean.TRUE);
						OperationResult operationResult = OperationServiceHelper
								.executeOperate("save", "bd_accountview",
										new DynamicObject[]{account}, option);
						String validateMsg = BDUtil.buildOperationResultFailedMsg(operationResult, Boolean.TRUE);
						// An empty message means every validator passed; only then are the child
						// organizations checked, and the save goes on only if that check reports
						// no failure.
						if (!StringUtils.isNotEmpty(validateMsg)) {
							boolean isValidateSuccess = dealChildOrgAndAccAddingAssistValidate(account,
									AccountVersionUtil.getAllAssistList(account));
							if (isValidateSuccess) {
								this.executeSaveop(true, true);
							}
						} else {
							// Validator failure ends the save: the message is shown and a failed
							// VERSION_ADD_ASSIST entry is written and persisted.
							this.getView().showTipNotification(validateMsg);
							OperationLogEntry entry = new OperationLogEntry(account.getLong("useorg_id"),
									account.getLong("id"), AccountOperationType.VERSION_ADD_ASSIST, Boolean.FALSE);
							entry.setLog(validateMsg);
							AccountOperationLogUtil.addLogEntryRow(entry);
							AccountOperationLogUtil.persistLog(
									ResManager.loadKDString("失败", "AccountviewEdit_29", "fi-bd-formplugin"));
							return;

						}
					} else {
						// Other edits re-load the stored record and pass whether any dimension was
						// added; both branches call executeSaveop with isSupervisor false.
						DynamicObject dbDyo = BusinessDataServiceHelper.loadSingle(this.getModel().getDataEntity().getPkValue(), "bd_accountview");
						DynamicObject dyn = this.getModel().getDataEntity(true);
						boolean isAddAssgrp = this.isAddAssgrp(dyn, dbDyo);
						if (isAddAssgrp) {
							this.executeSaveop(isAddAssgrp, false);
						} else {
							this.executeSaveop(false, false);
						}

					}
				}
			} catch (Exception e) {
				// Any exception is logged, shown, and written to the operation log with its stack
				// trace.
				LOGGER.error("failed to save account on : " + e.getMessage(), e);
				this.getView().showErrorNotification(e.getMessage());
				AccountOperationLogUtil.persistLog(ExceptionUtils.getExceptionStackTraceMessage(e));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Runs the validate-assist operation over all dimensions of the account and returns true when
	 * no task has status failed. Otherwise it builds a downloadable workbook and a YesNoCancel
	 * confirm whose answer arrives in confirmCallBack under "before_save_confirm", and returns
	 * false so the caller does not save now.
	 */
	private boolean dealChildOrgAndAccAddingAssistValidate(DynamicObject account,
			List<AssistEntryVO> addingAssistList) {

		boolean hasFailedResult = false;
		long accountTableId = account.getLong("accounttable_id");
		long useorgId = account.getLong("useorg_id");
		Date versionDate = account.getDate("startdate");
		long accountId = account.getLong("id");
		String accountNumber = account.getString("number");
		List<TaskExecutionResult<AccountOrgPairVO>> taskExecutionResults = new ArrayList<>(8);
		try {

			AddingAssistService addingAssistService = new AddingAssistServiceImpl();
			AssistAddingContext assistAddingContext = new AssistAddingContext(accountId, useorgId, accountTableId,
					versionDate, addingAssistList, addingAssistService);
			taskExecutionResults = AccountVersionSaveExtension.executeValidateAssistOp(assistAddingContext);

			// Only Status.failed decides this early return; the counts below also treat
			// fast_failed as failed.
			hasFailedResult = taskExecutionResults.stream()
					.anyMatch(x -> TaskExecutionResult.Status.failed == x.getStatus());
			if (!hasFailedResult) {
				return true;
			}
			// Org names are resolved in one batch for the distinct account-org pairs and then set
			// on every result.
			Set<AccountOrgPairVO> resultSet = taskExecutionResults.stream().map(x -> x.getData())
					.collect(Collectors.toSet());
			List<Long> orgIdList = resultSet.stream().map(x -> x.getOrgId()).collect(Collectors.toList());
			Map<Long, String> orgIdNameMap = AccountVersionUtil.getOrgNameByIds(orgIdList);
			for (TaskExecutionResult<AccountOrgPairVO> result : taskExecutionResults) {
				AccountOrgPairVO data = result.getData();
				data.setOrgName(orgIdNameMap.get(data.getOrgId()));
			}
			// Results whose message code is "S001" are left out of the workbook and of both counts
			// below.
			taskExecutionResults = taskExecutionResults.stream().filter(x -> !"S001".equals(x.getMsgCode()))
					.collect(Collectors.toList());
			String url = POIUtils.getDownloadUrl(POIUtils.fillAssistOperateResultWorkbook(taskExecutionResults),
					POIUtils
							.generateFileName(String.format(FormpluginResource.getExportValidateFileName(), accountNumber)));
			// Kept for the Yes answer of before_save_confirm, which starts the download.
			this.getPageCache().put("beforeDownloadUrl", url);

			StringBuilder resultDetail = new StringBuilder();
			int failedCount = 0;
			// Each failed line is the formatted org name and account number followed by the task's
			// failed message and a CRLF.
			List<TaskExecutionResult<AccountOrgPairVO>> failedResultList = taskExecutionResults.stream()
					.filter(x -> TaskExecutionResult.Status.failed == x.getStatus()
							|| TaskExecutionResult.Status.fast_failed == x.getStatus())
					.collect(Collectors.toList());
			if (!CollectionUtils.isEmpty(failedResultList)) {
				failedCount = failedResultList.size();
				failedResultList.forEach(x -> resultDetail
						.append(String.format(FormpluginResource.getAccountNameOrgName(),
								x.getData().getOrgName(), x.getData().getAccountNumber()))
						.append(x.getFailedMsg()).append("\r\n"));
			}

			int successCount = 0;
			List<TaskExecutionResult<AccountOrgPairVO>> successResultList = taskExecutionResults.stream()
					.filter(x -> TaskExecutionResult.Status.success == x.getStatus()).collect(Collectors.toList());
			if (!CollectionUtils.isEmpty(successResultList)) {
				successCount = successResultList.size();
			}
			// The total shown is success plus failed; for example 5 successes and 2 failures give
			// 7, 5, 2. Results with any other status are not counted.
			StringBuilder resultSummary = new StringBuilder(String.format(FormpluginResource.getExportValidateTitle(),
					successCount + failedCount, successCount, failedCount));
			MessageBoxOptions options = MessageBoxOptions.YesNoCancel;
			ConfirmTypes confirmTypes = ConfirmTypes.Save;
			ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("before_save_confirm", this);
			// Custom captions are supplied for three button results of the dialog.
			Map<Integer, String> btnNameMaps = new HashMap<>(8);
			btnNameMaps.put(6, FormpluginResource.getDownloadText());
			btnNameMaps.put(2, FormpluginResource.getCancelText());
			btnNameMaps.put(7, FormpluginResource.getContinueSaveText());
			this.getView().showConfirm(resultSummary.toString(), resultDetail.toString(), options, confirmTypes, callBackListener, btnNameMaps);
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			throw new KDBizException(ex.getMessage());
		}
		return false;
	}

	/**
	 * Walks the org tree depth-first, children before their parent node, adding the new dimension
	 * rows to each sub-account listed at a node and saving it; returns the long numbers of failed
	 * accounts together with all their prefixes.
	 */
	private Set<String> excuteAddItems(final OrgTreeNode node, final Map<Long, DynamicObject> acctsMap,
			DynamicObject account, final List<DynamicObject> addNewEntryItem, boolean isUpadateName,
			DynamicObject dyoDb) {

		Set<String> faileNums = new HashSet<>();
		// Child results are merged first, so a failure below is known before this node's accounts
		// run.
		for (final OrgTreeNode subNode : node.children) {
			faileNums.addAll(excuteAddItems(subNode, acctsMap, account, addNewEntryItem, isUpadateName, dyoDb));
		}

		// The loop stops, not skips, at the current account or at an account whose long number is
		// in the failed set; for example after "1001_01_02" fails, an account "1001_01" here ends
		// the node.
		for (final long acctId : node.acctIds) {
			// 遇到当前科目或保存失败的科目时停止处理
			final DynamicObject subacct = acctsMap.get(acctId);
			if ((acctId == account.getLong("id"))
					|| faileNums.contains(subacct.getString("longnumber"))) {
				break;
			}
			// During versioning each sub-account takes the start date of the edited account.
			if (this.getView().getFormShowParameter().getCustomParam("isversion") != null) {
				subacct.set("startdate", account.get("startdate"));
			}
			subacct.set("useorg", node.getId());

			final DynamicObjectCollection subEntry = subacct.getDynamicObjectCollection("checkitementry");
			// 获取所有核算维度
			List<Long> subEntryIds = BDUtil.getKeyFieldIdsInEntry(subEntry, "asstactitem");
			boolean needUpdate = false;
			// Rows are added only for dimensions the sub-account lacks; each new row goes at the
			// end with seq = size + 1, and an enaccheck row turns on accheck for the whole
			// account.
			for (final DynamicObject addnewRow : addNewEntryItem) {
				final DynamicObject addnewRowitem = addnewRow.getDynamicObject("asstactitem");
				if (!subEntryIds.contains(addnewRowitem.getLong("id"))) {
					needUpdate = true;
					final DynamicObject newItemRow = new DynamicObject(subEntry.getDynamicObjectType());
					newItemRow.set("asstactitem", addnewRow.get("asstactitem"));
					newItemRow.set("isrequire", addnewRow.get("isrequire"));
					newItemRow.set("isdetail", addnewRow.get("isdetail"));
					newItemRow.set("enaccheck", addnewRow.get("enaccheck"));
					newItemRow.set("seq", subEntry.size() + 1);
					if (addnewRow.getBoolean("enaccheck")) {
						subacct.set("accheck", true);
					}
					subEntry.add(newItemRow);
				}

			}
			// isassist is set even when nothing was added.
			subacct.set("isassist", true);
			if (isUpadateName) {
				subUpdateName(account, subacct, dyoDb);
			}

			// A save is issued only when rows were added or the name was updated; isAddAllAssgrps
			// is set only in the first case.
			if (needUpdate || isUpadateName) {
				final OperateOption subop = OperateOption.create();
				if (this.getView().getFormShowParameter().getCustomParam("isversion") != null) {
					subop.setVariableValue("isversion", "1");
				}
				subop.setVariableValue("viewsave", "1");
				if (needUpdate) {
					subop.setVariableValue("isAddAllAssgrps", "1");
				}
				final OperationResult subrs = OperationServiceHelper.executeOperate("save",
						"bd_accountview", new DynamicObject[]{subacct}, subop);
				// A failed save marks the account's long number and all its prefixes, so later
				// ancestor accounts at this node and at higher nodes stop the loop, and the
				// validation messages are shown.
				if (!subrs.isSuccess()) {
					this.addAllFaillNum(subacct.getString("longnumber"), faileNums);
					final StringBuilder mes = new StringBuilder();
					for (final ValidateResult vr : subrs.getValidateResult().getValidateErrors()) {
						for (final OperateErrorInfo orinfo : vr.getAllErrorInfo()) {
							mes.append(orinfo.getMessage()).append("\n");
						}
					}
					this.getView().showTipNotification(mes.toString());
				}
			}

		}

		return faileNums;
	}

	/**
	 * Accounts on the same level take name and fullname as they are; deeper accounts keep their
	 * own fullname tail after swapping the stored prefix for the new one in each locale. For
	 * example stored "Cash", current "Cash on hand" and sub "Cash_Petty" give "Cash on hand" +
	 * "_Petty".
	 */
	private void subUpdateName(DynamicObject account, DynamicObject subacct, DynamicObject dyoDb) {
		int curLevel = account.getInt("level");
		int subLevel = subacct.getInt("level");
		ILocaleString dbFullName = dyoDb.getLocaleString("fullname");
		ILocaleString currentFullName = account.getLocaleString("fullname");
		ILocaleString subFullName = subacct.getLocaleString("fullname");
		if (curLevel == subLevel) {
			subacct.set("name", account.getLocaleString("name"));
			subacct.set("fullname", currentFullName);
		} else {
			for (Map.Entry<String, String> nameEntry : subFullName.entrySet()) {
				String key = nameEntry.getKey();
				String value = nameEntry.getValue();

				// Locales with no sub fullname are left alone.
				if (StringUtils.isEmpty(value)) {
					continue;
				}

				String dbFullNameStr = dbFullName.get(key);
				String curFullNameStr = currentFullName.get(key);
				// The cut relies on the sub fullname starting with the stored fullname of the
				// edited account in the same locale.
				value = value.substring(dbFullNameStr.length());
				value = curFullNameStr + value;
				subFullName.put(key, value);
			}
		}

	}

	/**
	 * Adds every prefix of the underscore-separated long number; "1001_01_02" adds "1001",
	 * "1001_01" and "1001_01_02".
	 */
	private void addAllFaillNum(final String longnum, final Set<String> faileNums) {
		final StringBuilder s = new StringBuilder();
		for (final String str : longnum.split("_")) {
			if (s.length() != 0) {
				s.append("_");
			}
			s.append(str);
			faileNums.add(s.toString());
		}

	}

	/**
	 * Builds the save options, rejects edits outside the create org through setPersonalOp, strips
	 * empty dimension rows, then either starts the batch adding job when both flags are true or
	 * saves directly with its follow-up assignment; an operate log entry is written at the end of
	 * both paths.
	 */
	private void executeSaveop(boolean isAddAllAssgrps, boolean isSupervisor) {

		// 判断是否版本化操作
		final boolean isVersioning = this.getView().getFormShowParameter().getCustomParam("isversion") != null;
		final OperateOption op = OperateOption.create();

		// A rejected personalization returns before any save or operate log.
		if(!this.setPersonalOp(op)){
			return;
		}
		DynamicObjectCollection entry;
		IDataModel model = this.getModel();// 获取当前的DataModel
		DynamicObject account = model.getDataEntity(true);
		// The operation type starts as EDIT, becomes VERSION for isversion, and ADD for a new
		// record; ADD wins when both apply.
		AccountOperationType operationType = AccountOperationType.EDIT;
		String opName = ResManager.loadKDString("保存", "ExportPlanPlugin_0", "fi-fea-formlugin");
		if (isVersioning) {
			op.setVariableValue("isversion", "1");
			opName = ResManager.loadKDString("科目版本化", "AccountviewEdit_33", "fi-bd-formplugin");
			operationType = AccountOperationType.VERSION;
		}
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		if (OperationStatus.ADDNEW.equals(status)
				&& Long.parseLong(String.valueOf(getModel().getDataEntity().getPkValue())) == 0) {
			op.setVariableValue("isaddnew", "1");
			operationType = AccountOperationType.ADD;
		}
		op.setVariableValue("viewsave", "1");

		// Set in bar_save when the leaf check reports isVersionAddLeaf.
		if ("1".equals(this.getPageCache().get("isversionaddleaf"))) {
			AccountVersionOpVars.setVersionAddLeaf(op, true);
		}

		entry = account.getDynamicObjectCollection("checkitementry");
		// Empty dimension rows are removed in place through the iterator, and isassist is
		// recomputed from the rows that remain.
		final Iterator<DynamicObject> it = entry.iterator();
		boolean isAssist = false;
		while (it.hasNext()) {
			final DynamicObject dyo = (DynamicObject) it.next();
			if (dyo.get("asstactitem") == null) {
				it.remove();
			} else {
				isAssist = true;
			}
		}
		account.set("isassist", isAssist);
		if (isAddAllAssgrps) {
			op.setVariableValue("isAddAllAssgrps", "1");
		}

		// The success text is the default; the failure branch replaces it before the operate log.
		String description = String.format(
				ResManager.loadKDString("保存成功,科目编码：%1$s,科目名称:%2$s", "CalLogUtils_1", "fi-cal-common"),
				getModel().getValue("number"), getModel().getValue("name"));
		// Copy needed because operationType is reassigned above and the lambda needs an
		// effectively final value.
		AccountOperationType finalOperationType = operationType;
		AccountOperationLogUtil.setOperationLog(operationLog -> operationLog.setOperationType(finalOperationType));

		// Batch path: the assist-adding lock is keyed by table id and the first segment of the
		// long number, so "1001_01" uses "1001"; a job already holding it shows its description
		// and nothing starts.
		if (isAddAllAssgrps && isSupervisor) {
			long accountTableId = account.getLong("accounttable_id");
			long useOrgId = account.getLong("useorg_id");
			Date versionDate = account.getDate("startdate");
			long accountId = account.getLong("id");
			List<AssistEntryVO> addingAssistList = AccountVersionUtil.getAllAssistList(account);
			AddingAssistService addingAssistService = new AddingAssistServiceImpl();
			AssistAddingContext opContext = new AssistAddingContext(accountId, useOrgId, accountTableId, versionDate,
					addingAssistList, addingAssistService);
			String accLongNum = account.getString("longnumber");
			String firstAccNum = accLongNum.split("_")[0];
			Optional<DLockInfo> workingLockInfo = AssisstAddingLockHelper.getWorkingLockInfo(accountTableId,
					firstAccNum);
			if (workingLockInfo.isPresent()) {
				this.getView().showTipNotification(workingLockInfo.get().getDesc());
			} else {
				// executeAddingAssist returns at once; the outcome reaches the user through
				// onProgress.
				executeAddingAssist(opContext, firstAccNum, useOrgId, account, op);
			}

		} else {
			OperationResult rs = OperationServiceHelper.executeOperate("save",
					"bd_accountview", new DynamicObject[]{account}, op);
			// A null result shows nothing, but the operation log is still persisted below.
			if (rs != null) {
				if (rs.isSuccess()) {
					// 记录操作成功log
					OperationLogEntry operationLogEntry =
							new OperationLogEntry(account.getLong("useorg_id"),
									account.getLong("id"), operationType, Boolean.TRUE);
					// The account id is added for ADD, or for VERSION when the log has no ids yet,
					// which is the case of a new account whose id was 0 when the log started.
					AccountOperationLogUtil.setOperationLog(operationLog -> {
						operationLog.getEntryEntity().add(operationLogEntry);
						if (AccountOperationType.ADD == operationLog.getOperationType()
								|| (operationLog.getAccountIds().size() == 0
								&& AccountOperationType.VERSION == operationLog.getOperationType())) {
							operationLog.getAccountIds().add(account.getLong("id"));
						}
					});
					/*
					 * 需要分配时：新增末级且已版本化的，将科目分配给已使用上级科目的下级组织；
					 * 其他新增末级的，将下级组织创建的同编码上级科目改为非末级。
					 */

					String needAssign = this.getPageCache().get("need_assign");
					String ctrlstrategy = account.getString("ctrlstrategy");
					// The follow-up runs only when the check asked for assignment and ctrlstrategy
					// is "1".
					if (StringUtils.isNotEmpty(needAssign) && needAssign.equals("true")
							&& ctrlstrategy.equals("1")) {
						Long createorgid = account.getLong("createorg_id");
						List allChildrenOrgIds = BDUtil.getAllSubordinateOrgs(createorgid, true);
						SqlBuilder useSql = new SqlBuilder();
						// Finds the subordinate orgs of the create org that use an account with
						// the parent's number in this account table.
						useSql.append(" select reg.fuseorgid from t_bd_accountusereg as reg inner join t_bd_account as a on a.fid=reg.fdataid ");
						useSql.append(" where a.fnumber=? ", new Object[] { account.getDynamicObject("parent").getString("number") });
						useSql.append(" and a.faccounttableid = ? ", new Object[] { account.getLong("accounttable_id") });
						useSql.appendIn(" and reg.fuseorgid ", allChildrenOrgIds);
						Set<Long> useOrgs = new HashSet<>(10);
						try(DataSet dataSet = DB.queryDataSet(AccountviewEdit.class.getSimpleName(), DBRoute.of("fi"), useSql)) {
							for (Row row : dataSet) {
								useOrgs.add(row.getLong("fuseorgid"));
							}
						}
						useOrgs.retainAll(allChildrenOrgIds);

						String isversionaddleaf = this.getPageCache().get("isversionaddleaf");
						String isaddleaf = this.getPageCache().get("isaddleaf");
						AssignCtx ctx = null;
						// After a version-add-leaf the new account is assigned to those orgs; a
						// non-success result is turned into error entries and shown, and the
						// account save is not undone here.
						if ("1".equals(isversionaddleaf)) {
							ctx = new AssignCtx(account.getLong("useorg_id"), new ArrayList<Long>(useOrgs),
									Collections.singletonList((Long) account.getLong("id")), null, ctrlstrategy);
							AssignResult assignResult = new AssignHandle(ctx, null).handle();
							if (AssignResult.ResultType.success != assignResult.getResultType()) {
								OperationResult r = new OperationResult();
								r.setSuccess(false);
								List<OperateErrorInfo> errInfos = assignResult.getMsgs().stream().map(m -> {
									OperateErrorInfo errInfo = new OperateErrorInfo("common", ErrorLevel.Error,
											"test");
									errInfo.setMessage(m);
									return errInfo;
								}).collect(Collectors.toList());
								r.setAllErrorInfo(errInfos);
								this.getView().showOperationResult(r);
							}
						} else if ("true".equals(isaddleaf)) {
							List<QFilter> qFilters = new ArrayList<>(10);
							Set<Long> createOrgIds = new HashSet<>(allChildrenOrgIds);
							// The account's own create org is excluded from this update.
							createOrgIds.remove(account.getLong("createorg_id"));
							qFilters.add(new QFilter("createorg_id", QCP.in, createOrgIds));
							qFilters.add(new QFilter("accounttable_id", QCP.equals,
									account.getLong("accounttable_id")));
							qFilters.add(
									new QFilter("number", QCP.equals, account.getDynamicObject("parent").getString("number")));
							DynamicObject[] parentAccts = BusinessDataServiceHelper.load("bd_accountview",
									"isleaf,level,orgcontrollevel",
									qFilters.toArray(new QFilter[qFilters.size()]));
							for (DynamicObject pacct : parentAccts) {
								pacct.set("isleaf", Boolean.FALSE);
								pacct.set("orgcontrollevel", pacct.getString("level"));
							}
							SaveServiceHelper.save(parentAccts);
						}
					}

					this.getView().getParentView().showSuccessNotification(
							ResManager.loadKDString("保存成功", "AccountviewEdit_15", "fi-bd-formplugin"));
					this.getView().getParentView().invokeOperation("refresh");
					this.getModel().setDataChanged(false);
					this.getView().close();
				} else {
					// Failure collects validator errors and the result's other error messages,
					// logs a failed entry with number and name, shows the messages and refreshes
					// the dimension grid, whose empty rows were removed above.
					final StringBuilder mes = new StringBuilder();
					for (final ValidateResult vr : rs.getValidateResult().getValidateErrors()) {
						for (final OperateErrorInfo orinfo : vr.getAllErrorInfo()) {
							mes.append(orinfo.getMessage()).append("\n");
						}
					}
					if (!CollectionUtils.isEmpty(rs.getAllErrorInfo())) {
						mes.append(
								rs.getAllErrorInfo().stream().map(x -> x.getMessage()).collect(Collectors.joining("\n")));
					}
					description = String.format(
							ResManager.loadKDString("操作失败,科目编码：%1$s,科目名称:%2$s", "AccountviewEdit_34", "fi-bd-formplugin"),
							getModel().getValue("number"), getModel().getValue("name"));
					OperationLogEntry operationLogEntry = new OperationLogEntry(account.getLong("useorg_id"),
							account.getLong("id"), operationType, Boolean.FALSE);
					operationLogEntry.setLog(mes.toString());
					operationLogEntry.setNumber(account.getString("number"));
					operationLogEntry.setAccountName(account.getString("name"));
					AccountOperationLogUtil.setOperationLog(operationLog -> {
						operationLog.getEntryEntity().add(operationLogEntry);
						if (AccountOperationType.ADD == operationLog.getOperationType()
								|| (operationLog.getAccountIds().size() == 0
								&& AccountOperationType.VERSION == operationLog.getOperationType())) {
							operationLog.getAccountIds().add(account.getLong("id"));
						}
						operationLog.setLog(ResManager.loadKDString("失败", "AccountviewEdit_29", "fi-bd-formplugin"));
					});
					this.getView().showTipNotification(mes.toString());
					this.getView().updateView("checkitementry");
				}
			}
			// Persisted only on the direct path; the batch path persists from its worker.
			AccountOperationLogUtil.persistLog();
		}

		// The operate log uses useorg_id from the model, which setPersonalOp may have set from the
		// useorgId param.
		long useorgId = Long.parseLong(String.valueOf(this.getModel().getValue("useorg_id")));
		new OpLogHelper().addOperateLog(this.getView(), opName, description, useorgId);
	}

	/**
	 * Runs under the assist-adding lock of the table and root number, with a description naming
	 * the current user. autoPersonalizedAccountOnOuterOrg runs first and stops everything on
	 * error; otherwise the context is rebuilt, the progress state seeded and a pooled worker
	 * started that writes its outcome to the page cache for onProgress.
	 */
	private void executeAddingAssist(AssistAddingContext opContext, String firstAccNum, long useOrgId, DynamicObject account,
                                     OperateOption op) {
		AssisstAddingLockHelper.assistAddingWithLock(opContext.getAccountTableId(), firstAccNum,
				String.format(FormpluginResource.getAssistAddingMsg(), RequestContext.get().getUserName()), () -> {

					Optional<String> errorMsg = AccountVersionPersonalizeUtil
							.autoPersonalizedAccountOnOuterOrg(opContext.getAllCreateOrgAccountIdSet());
					if (errorMsg.isPresent()) {
						this.getView().showMessage(FormpluginResource.getFailedMsg(), errorMsg.get(),
								MessageTypes.Default);
					} else {
						// 初始化context
						long reInitTick = System.currentTimeMillis();
						// The context is rebuilt after the personalization step and before the
						// task tree is read.
						opContext.initContext();
						opContext.initRootTask();
						LOGGER.info(String.format("assist_adding_context re_initialization cost: %s",
								System.currentTimeMillis() - reInitTick));
						// 开始处理
						DependBiTreeNode<AddingAssistAdapter.TaskContext> rootTaskNode = opContext.getRootTask();
						// The total is the number of node ids in the task tree; with the share
						// control strategy it is the number of create-org accounts instead.
						int totalCount = rootTaskNode.collect(BiTreeNode::getId).size();
						isShare = AccountVersionUtil.isShareCtrlStrategy(account);
						if (isShare) {
							totalCount = opContext.getAllCreateOrgAccountIdSet().size();
						}
						String pageId = getView().getPageId();
						String finishedCountCacheKey = pageId + "finishedCount";
						// The counter, IS_FINISH and TOTAL_COUNT are set before the bar starts, so
						// the first poll shows 0% rather than a finished job.
						cache.put(finishedCountCacheKey, "0");
						this.getPageCache().put(IS_FINISH, "false");
						this.getPageCache().put(TOTAL_COUNT, String.valueOf(totalCount));
						((ProgressBar) this.getControl(PROGRESSBARAP)).start();
						LOGGER.info(  "预计版本化科目数量 1074 :" + isShare );
						this.getView().showLoading(new LocaleString(
								String.format(ResManager.loadKDString("预计版本化科目数量:%1$s,已完成:%2$s,进度:%3$s%%",
										"AccountviewEdit_27", "fi-bd-formplugin"), totalCount, 0, 0)));
						// The caller's request id is captured here and set again inside the
						// worker, and the page id is put in the worker thread's ThreadCache under
						// "viewPageId".
						String requestId = RequestContext.get().getRequestId();
						ThreadPools.executeOnceIncludeRequestContext(AccountviewEdit.BATCHADDINGASSIST, () -> {
							try {
								RequestContext.getOrCreate().setRequestId(requestId);
								ThreadCache.put("viewPageId", pageId);
								DependBiTreeNode<AddingAssistAdapter.TaskContext> taskRootNode = AccountVersionSaveExtension
										.executeAddAssistOp(opContext);
								String accountNumber = account.getString("number");
								this.getPageCache().put(AccountviewEdit.ACCOUNTNUMBER, accountNumber);
								TaskExecutionResult<AccountOrgPairVO> rootTaskResult = taskRootNode.getData()
										.getExecutionResult();

								// When the root task was skipped, only this account is saved
								// directly; the batch flag is set on unless the org and the
								// account are both leaves.
								if (TaskExecutionResult.Status.skip == rootTaskResult.getStatus()) {
									// 根任务被跳过时，直接保存当前科目
									boolean isLeafOrg = BDUtil.isLeafOrg(useOrgId);
									boolean isLeafAccount = account.getBoolean("isleaf");
									AccountVersionOpVars.setIsBatchAddingAssist(op, !(isLeafOrg && isLeafAccount));

									OperationResult rs = OperationServiceHelper
											.executeOperate("save", "bd_accountview",
													new DynamicObject[]{account}, op);
									// On failure the root result is marked failed, the log is
									// persisted, and results are stored before IS_FINISH so
									// onProgress finds them when it sees the finish flag.
									if (!rs.isSuccess()) {
										String failedMsg = BDUtil.buildOperationResultFailedMsg(rs, Boolean.FALSE);
										rootTaskResult.setStatus(TaskExecutionResult.Status.failed);
										rootTaskResult.setFailedMsg(failedMsg);
										// 记录log
										OperationLogEntry entry =
												new OperationLogEntry(account.getLong("useorg_id"),
														account.getLong("id"),
														AccountOperationType.VERSION_ADD_ASSIST, Boolean.FALSE);
										entry.setLog(failedMsg);
										AccountOperationLogUtil.addLogEntryRow(entry);
										AccountOperationLogUtil.persistLog(
												ResManager.loadKDString("失败", "AccountviewEdit_29",
														"fi-bd-formplugin"));
										List<TaskExecutionResult<AccountOrgPairVO>> taskExecutionResults = AccountVersionSaveExtension
												.collectResults(taskRootNode, Boolean.FALSE);
										this.getPageCache().put(AccountviewEdit.TASKEXECUTIONRESULTS,
												SerializationUtils.toJsonString(taskExecutionResults));
										this.getPageCache().put(AccountviewEdit.IS_SUCCESS, "false");
										this.getPageCache().put(AccountviewEdit.IS_FINISH, "true");
									} else {
										// 记录log
										OperationLogEntry entry =
												new OperationLogEntry(account.getLong("useorg_id"),
														account.getLong("id"),
														AccountOperationType.VERSION_ADD_ASSIST, Boolean.TRUE);
										AccountOperationLogUtil.addLogEntryRow(entry);
										AccountOperationLogUtil.persistLog();
										// Success sets both flags and closes the form from the
										// worker after notifying and refreshing the parent list.
										this.getPageCache().put(AccountviewEdit.IS_SUCCESS, "true");
										this.getPageCache().put(AccountviewEdit.IS_FINISH, "true");
										rootTaskResult.setStatus(TaskExecutionResult.Status.success);
										rootTaskResult.setFailedMsg(FormpluginResource.getExecuteSuccessText());
										this.getView().getParentView()
												.showSuccessNotification(ResManager.loadKDString("保存成功",
														"AccountviewEdit_15", "fi-bd-formplugin"));
										this.getView().getParentView().invokeOperation("refresh");
										this.getModel().setDataChanged(false);
										this.getView().close();
									}
								} else {
									// 收集执行结果，交由进度条回调展示
									List<TaskExecutionResult<AccountOrgPairVO>> taskExecutionResults = AccountVersionSaveExtension
											.collectResults(taskRootNode, Boolean.FALSE);
									// A root that was not skipped always ends as not successful
									// here; the per-task successes and failures are then shown by
									// the result dialog that onProgress opens.
									this.getPageCache().put(AccountviewEdit.TASKEXECUTIONRESULTS,
											SerializationUtils.toJsonString(taskExecutionResults));
									this.getPageCache().put(AccountviewEdit.IS_SUCCESS, "false");
									this.getPageCache().put(AccountviewEdit.IS_FINISH, "true");
									AccountOperationLogUtil.persistLog(
											ResManager.loadKDString("失败", "AccountviewEdit_29", "fi-bd-formplugin"));
								}
							} catch (Exception e) {
								// Any exception is reported through ERROR_INFO with both flags
								// set, so the polling still stops.
								this.getPageCache().put(AccountviewEdit.ERROR_INFO, e.getMessage());
								this.getPageCache().put(AccountviewEdit.IS_SUCCESS, "false");
								this.getPageCache().put(AccountviewEdit.IS_FINISH, "true");
								LOGGER.error(e.getMessage(), e);
								AccountOperationLogUtil.persistLog(ExceptionUtils.getExceptionStackTraceMessage(e));
							}
						});
					}
					// The lock helper's callback returns null; nothing reads a value from it here.
					return null;
				});
	}

	/**
	 * Called from onProgress after a failed batch job: rebuilds the task data, resolves org names,
	 * counts successes and failures, stores a workbook link and shows a YesNo dialog that returns
	 * to confirmCallBack as "after_save_confirm".
	 */
	private void dealAssistAddingResult(String accountNumber,
                                        List<TaskExecutionResult<AccountOrgPairVO>> taskExecutionResults) {
		taskExecutionResults.stream().forEach(x -> {
			// 反序列化后，泛型擦除所致，需要手动转换
			Map<String, Object> dataMap = (Map<String, Object>) x.getData();
			// orgId goes through its string form so any numeric type produced by JSON parses.
			AccountOrgPairVO accountOrgPairVO = new AccountOrgPairVO((String) dataMap.get("accountNumber"),
					Long.parseLong(String.valueOf(dataMap.get("orgId"))));
			x.setData(accountOrgPairVO);
		});
		Set<AccountOrgPairVO> resultSet = taskExecutionResults.stream().map(x -> x.getData())
				.collect(Collectors.toSet());
		List<Long> orgIdList = resultSet.stream().map(x -> x.getOrgId()).collect(Collectors.toList());
		Map<Long, String> orgIdNameMap = AccountVersionUtil.getOrgNameByIds(orgIdList);
		for (TaskExecutionResult<AccountOrgPairVO> result : taskExecutionResults) {
			AccountOrgPairVO data = result.getData();
			data.setOrgName(orgIdNameMap.get(data.getOrgId()));
		}

		// Counts here are taken before "S001" results are dropped, so they include them; only the
		// workbook leaves them out.
		StringBuilder resultDetail = new StringBuilder();
		int successCount = 0;
		List<TaskExecutionResult<AccountOrgPairVO>> successResultList = taskExecutionResults.stream()
				.filter(x -> TaskExecutionResult.Status.success == x.getStatus()).collect(Collectors.toList());
		if (!CollectionUtils.isEmpty(successResultList)) {
			successCount = successResultList.size();
		}
		int failedCount = 0;
		List<TaskExecutionResult<AccountOrgPairVO>> failedResultList = taskExecutionResults.stream()
				.filter(x -> TaskExecutionResult.Status.failed == x.getStatus()
						|| TaskExecutionResult.Status.fast_failed == x.getStatus())
				.collect(Collectors.toList());
		if (!CollectionUtils.isEmpty(failedResultList)) {
			failedCount = failedResultList.size();
			failedResultList.forEach(
					x -> resultDetail
							.append(String.format(FormpluginResource.getAccountNameOrgName(),
									x.getData().getOrgName(), x.getData().getAccountNumber()))
							.append(x.getFailedMsg()).append("\r\n"));
		}

		taskExecutionResults = taskExecutionResults.stream().filter(x -> !"S001".equals(x.getMsgCode()))
				.collect(Collectors.toList());
		String url = POIUtils.getDownloadUrl(POIUtils.fillAssistOperateResultWorkbook(taskExecutionResults),
				POIUtils.generateFileName(String.format(FormpluginResource.getExportAddFileName(), accountNumber)));
		// Kept for the Yes answer of after_save_confirm.
		this.getPageCache().put("afterDownloadUrl", url);

		StringBuilder resultSummary = new StringBuilder(String.format(FormpluginResource.getExportAddTitle(),
				successCount + failedCount, successCount, failedCount));
		MessageBoxOptions options = MessageBoxOptions.YesNo;
		ConfirmTypes confirmTypes = ConfirmTypes.Default;
		ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("after_save_confirm", this);
		Map<Integer, String> btnNameMaps = new HashMap<>(8);
		btnNameMaps.put(6, FormpluginResource.getDownloadText());
		btnNameMaps.put(7, FormpluginResource.getCancelText());

		this.getView().showConfirm(resultSummary.toString(), resultDetail.toString(), options, confirmTypes, callBackListener, btnNameMaps);
	}

	@Override
	public void confirmCallBack(final MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		switch (e.getCallBackId()) {
			case "addassgrpssave+updatename" :
				if (MessageBoxResult.Yes.equals(e.getResult())) {
					executeSaveop(true, true);
				}
				break;
			case "addassgrpssave" :
				if (MessageBoxResult.Yes.equals(e.getResult())) {
					executeSaveop(true, false);
				}
				break;
			case "updatename" :
				if (MessageBoxResult.Yes.equals(e.getResult())) {
					executeSaveop(false, true);
				}
				break;
			// Yes downloads the validation workbook without saving; No continues with the batch
			// save; any other answer does nothing.
			case "before_save_confirm":
				if (MessageBoxResult.Yes.equals(e.getResult())) {
					IClientViewProxy viewProxy = this.getView().getService(IClientViewProxy.class);
					viewProxy.addAction("download", this.getPageCache().get("beforeDownloadUrl"));
				} else if (MessageBoxResult.No.equals(e.getResult())){
					executeSaveop(true, true);
				}
				break;
			case "after_save_confirm":
				if (MessageBoxResult.Yes.equals(e.getResult())) {
					IClientViewProxy viewProxy = this.getView().getService(IClientViewProxy.class);
					viewProxy.addAction("download", this.getPageCache().get("afterDownloadUrl"));
				}
				break;
			// Yes saves under the same table-and-number lock as the new-record path of bar_save.
			case "version_add_leaf_save_confirmsdf" :
				if (MessageBoxResult.Yes.equals(e.getResult())) {

					String key = "fi/bd/saveacct/" + getLockKey();
					DLock lock = DLock.create(key).fastMode();
					try (lock) {

						// 尝试加锁
						if (lock.tryLock()) {
							executeSaveop(false, false);
						} else {
							this.getView().showTipNotification(ResManager.loadKDString("该科目表正在保存相同编码的科目，请稍后再试。",
									"AccountviewEdit_14", "fi-bd-formplugin"));
						}
					}
				}
				break;
			default:
				break;
		}

	}

	/**
	 * Picks the use org from the useorgId param, also writing it to the model, or else from the
	 * model, and refuses when the create org differs unless isPersonalizeData is true. For example
	 * create org 100 and use org 200 without personalization show a tip and return false. On
	 * success useOrgID and isPersonalizeData "1" or "0" go into the options.
	 */
	private boolean setPersonalOp(OperateOption op) {
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		Object isPersonalizeData = view.getFormShowParameter().getCustomParam("isPersonalizeData");
		String useOrgID = (String) view.getFormShowParameter().getCustomParam("useorgId");
		if (useOrgID != null) {
			model.setValue("useorg", useOrgID);
		}
		DynamicObject createorg = (DynamicObject) model.getValue("createorg");
		if (null == useOrgID && (null != model.getValue("useOrg"))) {
			useOrgID = ((DynamicObject) model.getValue("useOrg")).getPkValue().toString();
		}
		if (null != createorg) {
			String createorgId = String.valueOf(createorg.getPkValue());
			// Ids are compared as strings; a null useOrgID never matches, so that case is refused
			// unless personalized.
			if (!createorgId.equals(useOrgID) && (null == isPersonalizeData || !((boolean) isPersonalizeData))) {
				this.getView().showTipNotification(ResManager.loadKDString("不能修改非本组织创建的数据。",
						"AccountviewEdit_16", "fi-bd-formplugin"));
				return false;
			}
		}
		op.setVariableValue("useOrgID", useOrgID);
		if (null != isPersonalizeData && ((boolean) isPersonalizeData)) {
			op.setVariableValue("isPersonalizeData", "1");
		} else {
			op.setVariableValue("isPersonalizeData", "0");
		}
		return true;
	}

	/**
	 * Builds the org tree below useorgId one level per query from bos_org_structure with view 10,
	 * using the ids found in the last round as parents of the next. For example 1 finds 2 and 3,
	 * then 4, then nothing and the loop ends.
	 */
	private Map<Long, OrgTreeNode> getTreeNodeMap(final long useorgId) {
		final Map<Long, OrgTreeNode> nodeMap = new HashMap<>();
		nodeMap.put(useorgId, new OrgTreeNode(useorgId));
		Set<Long> subOrgIdSet = new HashSet<>();
		subOrgIdSet.add(useorgId);
		while (!subOrgIdSet.isEmpty()) {

			final QFilter viewFilter = new QFilter("view", QCP.equals, 10);
			final QFilter parentFilter = new QFilter("parent", QCP.in, subOrgIdSet);
			try (DataSet dataSet = QueryServiceHelper.queryDataSet(BDUtil.class.getName(), "bos_org_structure",
					"org,parent", new QFilter[]{viewFilter, parentFilter}, "level");) {
				subOrgIdSet.clear();
				for (final Row row : dataSet) {
					final OrgTreeNode cur = new OrgTreeNode(row.getLong("org"));
					nodeMap.put(row.getLong("org"), cur);
					// The parent node is always in the map because each parent id came from the
					// previous round's ids or the root.
					nodeMap.get(row.getLong("parent")).add(cur);
					subOrgIdSet.add(row.getLong("org"));
				}
			}
		}
		return nodeMap;
	}

	/**
	 * Collects sub-account ids for all child orgs, files each under the tree node of its create
	 * org or, when that org has no node, under the use org's node, then loads all full objects in
	 * one call keyed by id.
	 */
	private Map<Long, DynamicObject> getAllSubAccts(final DynamicObject account, final long useorgId,
			final Map<Long, OrgTreeNode> orgTreeNodes) {
		final List<Object> ids = new ArrayList<>(1000);
		final Set<Long> childOrgIds = BDUtil.getAllChildrenOrgIds(useorgId, true);
		try (DataSet dataSet = BDUtil.getAllSubAccts(account, childOrgIds)) {
			for (final Row row : dataSet) {
				ids.add(row.get("id"));
				// 按创建组织归入组织树节点，找不到节点时归入当前组织
				long createOrgId = row.getLong("createorg");
				OrgTreeNode tnode = orgTreeNodes.get(createOrgId);
				if (tnode != null) {
					tnode.addAcctId(row.getLong("id"));
				} else {
					orgTreeNodes.get(useorgId).addAcctId(row.getLong("id"));
				}

			}
		}
		final Map<Long, DynamicObject> map = new HashMap<>(ids.size());
		// No ids means no load call and an empty map.
		if (ids.isEmpty()) {
			return map;
		}
		for (DynamicObject object : BusinessDataServiceHelper.load(ids.toArray(),
				EntityMetadataCache.getDataEntityType("bd_accountview"))) {
			map.put(object.getLong("id"), object);
		}
		return map;
	}

	/**
	 * True when any current row holds a dimension whose id is not among the stored rows; removed
	 * dimensions do not count.
	 */
	private boolean isAddAssgrp(DynamicObject dyo, DynamicObject dyoDb) {

		DynamicObjectCollection entry = dyo.getDynamicObjectCollection("checkitementry");
		DynamicObjectCollection entryDb = dyoDb.getDynamicObjectCollection("checkitementry");
		List<Long> entryDbItemIds = BDUtil.getKeyFieldIdsInEntry(entryDb, "asstactitem");

		for (final DynamicObject erow : entry) {
			final DynamicObject item = erow.getDynamicObject("asstactitem");
			if (item != null && !entryDbItemIds.contains(item.getLong("id"))) {
				return true;
			}
		}
		return false;
	}

	private boolean updateName(DynamicObject dyn, DynamicObject dbDyo) {
		return !dyn.getString("name").equals(dbDyo.getString("name"));
	}

	/**
	 * Same test as isAddAssgrp, but returns the matching rows themselves, in form order.
	 */
	private List<DynamicObject> getAddNewEntryRow(DynamicObject dyo, DynamicObject dyoDb) {

		List<DynamicObject> dyos = new ArrayList<>(5);
		DynamicObjectCollection entry = dyo.getDynamicObjectCollection("checkitementry");
		DynamicObjectCollection entryDb = dyoDb.getDynamicObjectCollection("checkitementry");
		List<Long> entryDbItemIds = BDUtil.getKeyFieldIdsInEntry(entryDb, "asstactitem");

		for (final DynamicObject erow : entry) {
			final DynamicObject item = erow.getDynamicObject("asstactitem");
			if (item != null && !entryDbItemIds.contains(item.getLong("id"))) {
				dyos.add(erow);
			}

		}
		return dyos;
	}

	/**
	 * Only sets bw to true when the type value is "5"; it never clears it.
	 */
	private void setBw(IDataModel m, DynamicObject accounttype) {

		if (accounttype != null) {
			if ("5".equals(accounttype.getString("accounttype"))) {
				m.setValue("bw", Boolean.TRUE);
			}
		}

	}
	/*
	 * 根据科目类型及损益类型设置默认借贷方向
	 */

	private void setPltypeDefValue(IDataModel m) {
		// A missing or non-DynamicObject accounttype leaves dc untouched.
		if ((m.getValue("accounttype") == null) || !(m.getValue("accounttype") instanceof DynamicObject)) {
			return;
		}
		final DynamicObject accounttype = (DynamicObject) m.getValue("accounttype");
		final String accounttypevalue = accounttype.getString("accounttype");
		// Types "1" and "2" get dc "-1"; type "4" gets "-1" when pltype is "1" and "1" otherwise;
		// other types keep their dc.
		switch (accounttypevalue) {
			case "1" :
			case "2" :
				m.setValue("dc", "-1");
				break;
			case "4" :
				final String pltype = (String) m.getValue("pltype");
				if ("1".equals(pltype)) {
					m.setValue("dc", "-1");
				} else {
					m.setValue("dc", "1");
				}
				break;
			default :
				break;
		}
	}

	/*
	 * 科目类型为4时，重设损益类型的下拉选项
	 */
	private void resetPltypeChooseValues() {
		IDataModel m = this.getModel();
		DynamicObject accounttype = (DynamicObject) m.getValue("accounttype");
		if (accounttype == null) {
			return;
		}
		String pltype = accounttype.getString("accounttype");
		// Items get values "1" to "6" with captions from the six Account constants in order; other
		// types leave the combo as it is.
		if ("4".equals(pltype)) {
			String[] pltypeValues = {Account.getPLTYPE_1(), Account.getPLTYPE_2(), Account.getPLTYPE_3(),
					Account.getPLTYPE_4(), Account.getPLTYPE_5(), Account.getPLTYPE_6()};
			List<ComboItem> list = new ArrayList<>(6);
			int i;
			ComboEdit com = (ComboEdit) this.getControl("pltype");
			for (i = 1; i <= 6; i++) {
				ComboItem citem = new ComboItem();
				LocaleString caption = new LocaleString(pltypeValues[i - 1]);
				citem.setValue(String.valueOf(i));
				citem.setCaption(caption);
				list.add(citem);
			}
			com.setComboItems(list);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		IDataModel dataModel = this.getModel();
		IFormView view = this.getView();
		Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
		if (!customParams.isEmpty()) {
			dataModel.beginInit();
			// 上级科目
			if (customParams.get("parent") != null) {
				Long parentId = Long.valueOf(customParams.get("parent").toString());
				// 查询是否还存在上级科目
				DynamicObject parent = QueryServiceHelper.queryOne("bd_accountview",
						"level,pltype,accounttype", new QFilter("id", QCP.equals, parentId).toArray());
				// A parent id of 0 with no record shows no error; a non-zero id with no record
				// does.
				if (parentId != 0 && parent == null) {
					this.getView().showErrorNotification(
							ResManager.loadKDString("上级科目已不存在，可能被其他人删除了", "AccountviewEdit_0", "fi-bd-formplugin"));
				}

				// The child inherits accounttype and pltype and sits one level below the parent; a
				// level 2 parent gives level 3.
				if (parentId != null && parent != null) {

					dataModel.setValue("parent", parentId);
					dataModel.setValue("accounttype", parent.get("accounttype"));
					dataModel.setValue("pltype", parent.get("pltype"));
					dataModel.setValue("level", parent.getInt("level") + 1);
				}
			}
			// 创建组织
			Object orgId = customParams.get("org");
			DynamicObject accounttable = (DynamicObject) dataModel.getValue("accounttable");
			// Without an account table in the model or the accTableId param, the method stops with
			// a tip.
			if (accounttable == null && customParams.get("accTableId") == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请添加科目表！",
						"AccountviewEdit_1", "fi-bd-formplugin"));
				return;
			}
			DynamicObject accounttype = (DynamicObject) dataModel.getValue("accounttype");
			// The type is queried again only to read its type code for setBw.
			if (accounttype == null && customParams.get("accounttype") != null) {
				dataModel.setValue("accounttype", customParams.get("accounttype"));
				accounttype = QueryServiceHelper.queryOne("bd_accounttype",
						"accounttype", new QFilter("id", QCP.equals, customParams.get("accounttype")).toArray());
			}

			setBw(dataModel, accounttype);
			setPltypeDefValue(dataModel);
			// The table already in the model wins over the accTableId param.
			dataModel.setValue("accounttable",
					accounttable == null ? Long.parseLong(String.valueOf(customParams.get("accTableId")))
							: accounttable.getLong("id"));
			// setOrgcontrollevel reads accounttable from the model, so it must follow the line
			// above.
			setOrgcontrollevel(dataModel, orgId);
			setPValConsistent();

			dataModel.setValue("startdate", AccountVersionUtil.getStartDate());

			dataModel.endInit();

		}
	}

	/**
	 * Fills the orgcontrollevel combo with levels from startLevel up to the table's maxlevel. For
	 * ADDNEW with a parent, startLevel is the larger of the parent's orgcontrollevel and the own
	 * level; parent 2 and level 3 give items 3, 4, 5 when maxlevel is 5. Otherwise it is the
	 * parent's value, or that of the same-master account of the given org when that org differs
	 * from the parent's create org and such a record exists. With no parent it stays 1.
	 */
	private void setOrgcontrollevel(IDataModel dataModel, Object orgId) {
		String status = this.getView().getFormShowParameter().getStatus().name();
		DynamicObject parent = (DynamicObject) dataModel.getValue("parent");
		DynamicObject accttable = (DynamicObject) dataModel.getValue("accounttable");
		int maxlevel = accttable.getInt("maxlevel");
		int startLevel = 1;
		if ("ADDNEW".equals(status)) {
			if (parent != null) {
				int orgcontrollevel = parent.getInt("orgcontrollevel");
				String isallowca = parent.getString("isallowca");
				// A parent that does not allow it turns isallowca off for the child.
				if ("false".equals(isallowca)) {
					dataModel.setValue("isallowca", 0);
				}
				startLevel = orgcontrollevel >= ((int) dataModel.getValue("level"))
						? orgcontrollevel
						: (int) dataModel.getValue("level");
				dataModel.setValue("orgcontrollevel", startLevel);
			}
		} else {
			if (parent != null) {
				long pmasterid = parent.getLong("masterid");
				long porgId = parent.getLong("createorg_id");
				DynamicObject curorgParent = null;
				if (orgId != null && porgId != Long.parseLong(String.valueOf(orgId))) {
					QFilter qmasterid = new QFilter("masterid", QCP.equals, pmasterid);
					QFilter qorg = new QFilter("org", QCP.equals, Long.parseLong(String.valueOf(orgId)));
					curorgParent = QueryServiceHelper.queryOne("bd_accountview",
							"orgcontrollevel", new QFilter[]{qmasterid, qorg});
				}

				startLevel = curorgParent == null ? parent.getInt("orgcontrollevel")
						: curorgParent.getInt("orgcontrollevel");
			}
		}
		List<ComboItem> list = new ArrayList<>();
		ComboEdit com = (ComboEdit) this.getControl("orgcontrollevel");
		for (long i = startLevel; i <= maxlevel; i++) {
			ComboItem citem = new ComboItem();
			LocaleString caption = new LocaleString(String.valueOf(i));
			citem.setCaption(caption);
			citem.setValue(String.valueOf(i));
			list.add(citem);
		}
		com.setComboItems(list);
	}

	@Override
	public void afterLoadData(final EventObject e) {
		// 设置父级科目的值的联动
		this.setPValConsistent();
		// Original values are stored right after load so propertyChanged and afterDoOperation can
		// compare against them.
		setEditPageCache((BaseView) e.getSource());
		// 设置版本参数
		setVersionParam();
	}

	/**
	 * Only EDIT stores values: oldNumber lets a number change be detected, and oldIsallowca and
	 * oldControllevel let afterDoOperation decide whether sub-accounts need updating.
	 */
	private void setEditPageCache(BaseView v) {
		IBillModel model = (IBillModel) this.getModel();
		if (v.getStatus().equals(OperationStatus.EDIT)) {
			IPageCache pageCache = this.getPageCache();
			pageCache.put("oldNumber", String.valueOf(model.getValue("number")));
			pageCache.put("oldId", model.getPKValue().toString());
			pageCache.put("oldIsallowca", String.valueOf(model.getValue("isallowca")));
			pageCache.put("oldControllevel", String.valueOf(model.getValue("orgcontrollevel")));

		}
	}

	/**
	 * In versioning mode the start date becomes now and creator and modifier the current user; ids
	 * of dimensions whose enaccheck is off are stored as JSON under unacItemIds, and nothing is
	 * stored when there are none.
	 */
	private void setVersionParam() {
		FormShowParameter par = this.getView().getFormShowParameter();

		if (par.getCustomParam("isversion") != null) {
			this.getModel().setValue("startdate", new Date());
			this.getModel().setValue("creator", RequestContext.get().getUserId());
			this.getModel().setValue("modifier", RequestContext.get().getUserId());
			DynamicObjectCollection entry = this.getModel().getEntryEntity("checkitementry");
			Set<Object> unacItemIds = new HashSet<>(100);
			for (DynamicObject dyo : entry) {
				DynamicObject item = dyo.getDynamicObject("asstactitem");
				if (item == null) {
					continue;
				}
				boolean isAccheck = dyo.getBoolean("enaccheck");
				if (isAccheck) {
					continue;
				}
				unacItemIds.add(item.get("id"));
			}

			try {
				if (!unacItemIds.isEmpty()) {
					this.getPageCache().put("unacItemIds", JSONUtils.toString(unacItemIds));
				}

			} catch (IOException e1) {
				throw new KDBizException(e1.getMessage());
			}
		}

	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		FormView v = (FormView) e.getSource();
		// 设置复制值
		setCopyVal(v);
		// 设置编辑状态下的组织控制级次
		setEditOrgcontrollevel(v);
		resetPltypeChooseValues();
		// 设置锁死的值
		setLockConsistent();

		getAttributeManager().enableManageBySubOrgOrSubAccount(this.getAccountEditView());

		// 设置版本化参数锁死值
		setVersionLock(v);

		this.setAccountCurrencyLock();
	}

	private void setCopyVal(FormView v) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		IDataModel model = getModel();
		Object isCopy = customParams.get("iscopy");
		// A copy is marked as a leaf and gets its orgcontrollevel range rebuilt.
		if (isCopy != null && "true".equals(String.valueOf(isCopy))) {
			model.setValue("isleaf", true);
			Object orgId = customParams.get("org");
			setOrgcontrollevel(model, orgId);
		}
	}

	private void setEditOrgcontrollevel(FormView v) {
		IDataModel model = getModel();
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		boolean isEdit = v.getStatus().equals(OperationStatus.EDIT);
		if (isEdit) {
			Object orgId = customParams.get("org");
			// With no org param the create org is read from the parent page's cache under
			// "createOrg".
			if (orgId == null) {
				IFormView parentView = this.getView()
						.getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
				if (parentView != null) {
					IPageCache pageCache = parentView.getService(IPageCache.class);
					orgId = pageCache.get("createOrg");
				}
			}
			setOrgcontrollevel(model, orgId);
		}

	}

	/**
	 * Hides startdate unless versioning; in a plain edit without versionlist, business already
	 * recorded for the account in its use org locks name, btnflex and the dimension grid. With
	 * versionlist, number, name, the row buttons and asstactitem on every row are locked.
	 */
	private void setVersionLock(FormView v) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		FormShowParameter par = this.getView().getFormShowParameter();
		IDataModel model = this.getModel();
		boolean isEdit = v.getStatus().equals(OperationStatus.EDIT);

		if (isEdit) {
			if (par.getCustomParam("isversion") == null) {
				this.getView().setVisible(false, "startdate");
				if (customParams.get("versionlist") == null
						&& BizHappenUtils.exist((Long) model.getValue("id"), Collections.singleton((Long) model.getValue("useorg_id")))) {
					this.getView().setEnable(false, "name", "btnflex", "checkitementry");
				}
			}
		} else {
			if (customParams.get("isversion") == null) {
				this.getView().setVisible(false, "startdate");
			}
		}
		this.getView().setVisible(false, "defaultval");
		if (customParams.get("versionlist") != null) {
			this.getView().setEnable(false, "number", "name", "addcheckitem", "delcheckitem");
			this.getView().setEnable(false, -1, "asstactitem");
		}

		// 科目结束日期不是最大结束日期时，不可编辑
		if (0 != AccountVersionUtil.compareDate((Date) this.getModel().getValue("enddate"),
				AccountVersionUtil.getEndDate())) {
			this.getView().setEnable(false, "conentpanel");
		}

	}

	/**
	 * Cash flags copied from the parent for new accounts, disabled in setLockConsistent whenever a
	 * parent exists, and re-enabled by resetConsistent when the parent is cleared.
	 */
	private static String[] cashs = {"iscash", "isbank", "iscashequivalent"};

	/**
	 * Flags copied from the parent for new accounts and disabled only where the parent's value is
	 * true.
	 */
	private static String[] fieldKeys = {"acnotice", "ischangecurrency", "bw", "isqty",
			"accheck"};

	/**
	 * For new accounts with a parent, copies currency mode, ismanual, the cash and other flags,
	 * isjournal, dimension rows, currency rows, dc, accrualdirection and accounttype from the
	 * cached parent; in other statuses the parent is loaded but nothing is set.
	 */
	private void setPValConsistent() {
		IDataModel model = this.getModel();
		if (model.getValue("parent") != null) {
			IFormView view = this.getView();
			DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache(
					model.getDataEntity().getDynamicObject("parent").getPkValue(),
					"bd_accountview");
			DynamicObjectCollection check = parent.getDynamicObjectCollection("checkitementry");
			String pcurrtype = parent.getString("acctcurrency");
			boolean pismanual = parent.getBoolean("ismanual");
			OperationStatus status = view.getFormShowParameter().getStatus();
			if (OperationStatus.ADDNEW.equals(status)) {
				model.setValue("acctcurrency", pcurrtype);
				model.setValue("ismanual", pismanual);
			}

			for (String cash : cashs) {
				boolean c = parent.getBoolean(cash);
				if (OperationStatus.ADDNEW.equals(status)) {
					model.setValue(cash, c);
				}
			}

			if (OperationStatus.ADDNEW.equals(status)) {
				model.setValue("isjournal", parent.get("isjournal"));
			}

			for (String fieldKey : fieldKeys) {
				boolean f = parent.getBoolean(fieldKey);
				if (OperationStatus.ADDNEW.equals(status)) {
					model.setValue(fieldKey, f);
				}
			}

			if (OperationStatus.ADDNEW.equals(status)) {
				// Rows are appended to whatever rows the entries already hold.
				setDimensionVal(check, model);
				model.setValue("acctcurrency", parent.get("acctcurrency"));
				DynamicObjectCollection pcurrencyEntry = parent.getDynamicObjectCollection("currencyentry");
				setCurrency(pcurrencyEntry, model);
				model.setValue("dc", parent.getString("dc"));
				model.setValue("accrualdirection", parent.getString("accrualdirection"));
				model.setValue("accounttype", parent.getDynamicObject("accounttype").getPkValue());
			}

		}
	}

	/**
	 * With a parent, the currency radios narrow with the parent's mode: "descurrency" disables
	 * only allcurrency, "nocurrency" disables all three. Cash flags are always disabled and other
	 * flags when the parent has them. For personalized records in EDIT, cash flags are enabled
	 * only where the master account has them, and isjournal only where it does not.
	 */
	private void setLockConsistent() {
		IDataModel model = this.getModel();
		if (model.getValue("parent") != null) {
			IFormView view = this.getView();
			DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache(
					model.getDataEntity().getDynamicObject("parent").getPkValue(),
					"bd_accountview");

			String pcurrtype = parent.getString("acctcurrency");
			if (!"allcurrency".equals(pcurrtype)) {
				view.setEnable(false, "allcurrencyradio");
			}
			if ("nocurrency".equals(pcurrtype)) {
				view.setEnable(false, "nocurrencyradio");
				view.setEnable(false, "descurrencyradio");
			}

			for (String cash : cashs) {
				FieldEdit cashEdit = (FieldEdit) this.getControl(cash);
				cashEdit.setEnable("", false, 0);
			}

			if (parent.getBoolean("isjournal")) {
				view.setEnable(false, "isjournal");
			}

			for (String fieldKey : fieldKeys) {
				boolean f = parent.getBoolean(fieldKey);
				if (f) {
					view.setEnable(false, fieldKey);
				}
			}

		}
		// A record counts as personalized when its create org differs from its use org, or when
		// the record loaded by masterid reports an id different from masterid.
		boolean isPersonalization = !this.getModel().getValue("createorg_id").equals(this.getModel().getValue("useorg_id"));
		Long masterid = Long.parseLong(getModel().getValue("masterid").toString());
		DynamicObject masterDyn = null;
		// masterid 0 loads nothing, so below every cash flag is disabled and isjournal enabled.
		if (masterid > 0) {
			masterDyn = BusinessDataServiceHelper.loadSingle(masterid,
					"bd_accountview");
			isPersonalization = isPersonalization ? true : !masterDyn.get("id").equals(masterid);
		}
		 if (OperationStatus.EDIT == this.getView().getFormShowParameter().getStatus()
		 && isPersonalization) {
			 for (String cash : cashs) {
				boolean isCashTure = masterDyn != null ? masterDyn.getBoolean(cash) : false;
				 this.getView().setEnable(isCashTure, cash);
			 }

			boolean isjournalTure = masterDyn != null ? masterDyn.getBoolean("isjournal") : false;
			 this.getView().setEnable(!isjournalTure, "isjournal");
		 }
	}

	@Override
	public void propertyChanged(final PropertyChangedArgs e) {
		final String keyName = e.getProperty().getName();
		IDataModel model = this.getModel();
		IFormView view = this.getView();

		switch (keyName) {
			case "number" :

				DynamicObject accounttable = (DynamicObject) model.getValue("accounttable");
				if (accounttable == null) {
					return;
				}
				String seperator = accounttable.getString("seperator");
				boolean isInternation = accounttable.getBoolean("isinternational");
				boolean isextendpnum = accounttable.getBoolean("isextendpnum");
				// 当前科目表不允许扩展编码，则不处理编码
				if (isextendpnum && (!isInternation || (isInternation && !seperator.isEmpty()))) {
					// 当前是编辑状态，且编码发生了修改，则重新新增一条数据
					if (OperationStatus.EDIT.equals(view.getFormShowParameter().getStatus())) {
						// In EDIT a changed number does not rename: the record is cloned into new
						// unsaved data with no master, no parent, leaf set, fresh times and the
						// current user, and the form switches to ADDNEW. For example editing 1001
						// to 1002 leaves 1001 stored and opens a new 1002.
						String number = String.valueOf(e.getChangeSet()[0].getNewValue());
						String oldNumber = this.getPageCache().get("oldNumber");
						if (!StringUtils.isEmpty(oldNumber) && !number.equals(oldNumber)) {
							DynamicObject acct = model.getDataEntity();
							CloneUtils c = new CloneUtils(true, true);
							DynamicObject newAcct = (DynamicObject) c.clone(acct);
							newAcct.set("masterid", null);
							newAcct.set("isleaf", Boolean.TRUE);
							newAcct.set("createtime", new Date());
							newAcct.set("modifytime", new Date());
							newAcct.set("modifier_id", RequestContext.getOrCreate().getUserId());
							newAcct.set("creator_id", RequestContext.getOrCreate().getUserId());
							newAcct.set("parent", null);
							// 父级科目需要重新关联
							model.putContextVariable("number", String.valueOf(model.getValue("number")));
							view.getFormShowParameter().setCustomParam("parent", null);
							view.getFormShowParameter().setStatus(OperationStatus.ADDNEW);
							model.beginInit();
							model.createNewData(newAcct);
							model.endInit();
							view.updateView();
							model.removeContextVariable("number");
							// oldNumber follows the new number so a further change compares
							// against it.
							this.getPageCache().put("oldNumber", String.valueOf(model.getValue("number")));
						}
					}
					// With an empty separator a number containing "." clears the parent and sets
					// level 1; otherwise the parent is derived from the number, locks are reset
					// and the orgcontrollevel items rebuilt.
					if (seperator.isEmpty() && ((String) model.getValue("number")).contains(".")) {
						this.getView().showTipNotification(ResManager
								.loadKDString("当前科目表未设置分隔符，科目不允许包含分隔符。", "AccountviewEdit_35", "fi-bd-formplugin"));
						model.setValue("parent", null);
						model.setValue("parent_id", null);
						model.setValue("level", 1);
					} else {
						resetParent(model, String.valueOf(model.getValue("number")));
						resetConsistent();
						setOrgcontrollevel(this.getView().getModel(),
								this.getView().getFormShowParameter().getCustomParams().get("org"));
					}
				}

				// Attribute enablement is recalculated on every number change, even when the table
				// rules skip the rest.
				getAttributeManager().enableManageBySubOrgOrSubAccount(this.getAccountEditView());
				break;
			case "name" :
				// name改变时，fullname也需要同样的值
				this.updateFullName();
				break;
			// No or all currencies clear the currency rows and disable adding; designated
			// currencies enable adding.
			case "acctcurrency" :
				String value = (String) model.getValue("acctcurrency");
				if ("nocurrency".equals(value) || "allcurrency".equals(value)) {
					model.deleteEntryData("currencyentry");
					view.setEnable(false, new String[]{"addcurrencyitem"});
				} else if ("descurrency".equals(value)) {
					view.setEnable(true, new String[]{"addcurrencyitem"});
				}
				break;
			case "isallowca" :
				if (!(boolean) e.getChangeSet()[0].getNewValue()) {
					view.setVisible(false, "orgcontrollevel");
				} else {
					view.setVisible(true, "orgcontrollevel");
				}
				break;
			// Turning quantity off clears both unit group and unit.
			case "isqty" :
				boolean isqty = (boolean) e.getChangeSet()[0].getNewValue();
				if (!isqty) {
					this.getModel().setValue("measureunitgroup", null);
					this.getModel().setValue("measureunit", null);
				}
				break;
			case "measureunitgroup" :
				// 当测量单位组变动的时候，清空测量单位
				model.setValue("measureunit", null);
				break;
			case "asstactitem" :
				// isassist is cleared only when no row keeps a dimension, and set whenever a
				// dimension is chosen.
				Object obj = e.getChangeSet()[0].getNewValue();
				if (obj == null) { // 如果是执行删除行操作
					final DynamicObjectCollection checkitementry = model.getEntryEntity("checkitementry");
					for (final DynamicObject checkitem : checkitementry) {
						if (checkitem.get("asstactitem") != null) {
							return;
						}
					}
					model.setValue("isassist", Boolean.FALSE);
				} else { // 执行新增行操作
					final boolean isassist = (boolean) model.getValue("isassist");
					if (!isassist) {
						model.setValue("isassist", Boolean.TRUE);
					}
				}
				break;
			// Same rule as setPltypeDefValue for type "4": pltype "1" gives dc "-1", anything else
			// "1".
			case "pltype" :
				String pltype = (String) model.getValue("pltype");
				if ("1".equals(pltype)) {
					model.setValue("dc", "-1");
				} else {
					model.setValue("dc", "1");
				}
				break;
			// Turning enaccheck on sets accheck directly; turning it off recomputes both flags
			// from all rows, so accheck stays on while another row keeps enaccheck. Rows without a
			// dimension change nothing, and the grid is refreshed after endInit.
			case "enaccheck" :
				boolean newEnaccheck = (boolean) e.getChangeSet()[0].getNewValue();
				int index = model.getEntryCurrentRowIndex("checkitementry");
				model.beginInit();
				if (model.getValue("asstactitem", index) != null) {
					if (newEnaccheck) {
						model.setValue("accheck", newEnaccheck);
					} else {
						this.setHiddenProperty(model);
					}
				}
				model.endInit();
				this.getView().updateView("checkitementry");
				break;
			case "iscashequivalent" :
				isJournalCheck();
				break;
			// Clearing the shown default value stores a single space in defaulid of the current
			// row.
			case "defaultval" :
				if (("").equals(e.getChangeSet()[0].getNewValue())) {
					model.setValue("defaulid", " ", this.getModel().getEntryCurrentRowIndex("checkitementry"));
				}
				break;
			default :
				break;
		}
	}

	/**
	 * With a parent, each non-empty locale of fullname becomes the parent's fullname and the name
	 * in that locale joined by "_", so "Cash" and "Petty" give "Cash_Petty"; without a parent
	 * every locale key in fullname takes the name. Only locales already present in fullname are
	 * written.
	 */
	private void updateFullName() {
		IDataModel model = this.getModel();
		ILocaleString name = (ILocaleString) model.getDataEntity().get("name");
		ILocaleString fullname = (ILocaleString) model.getDataEntity().get("fullname");
		if (name != null) {
			DynamicObject parent = (DynamicObject) model.getValue("parent");
			if (parent != null) {
				ILocaleString pcurrentFullName = parent.getLocaleString("fullname");
				for (Map.Entry<String, String> nameEntry : fullname.entrySet()) {
					String key = nameEntry.getKey();
					String value = nameEntry.getValue();
					if (StringUtils.isEmpty(value)) {
						continue;
					}
					fullname.put(key, StringUtils.join(new Object[]{pcurrentFullName.get(key), name.get(key)}, "_"));

				}
			} else {
				for (Map.Entry<String, String> nameEntry : fullname.entrySet()) {
					String key = nameEntry.getKey();
					fullname.put(key, name.get(key));
				}
			}
		}
		model.setValue("fullname", fullname);
	}

	private void isJournalCheck() {
		DynamicObject parent = (DynamicObject) getModel().getValue("parent");
		boolean isJournal = parent != null ? parent.getBoolean("isjournal") : false;
		// Personalized means the create org differs from the use org or masterid points to another
		// record, as in setLockConsistent.
		boolean isPersonalization = !this.getModel().getValue("createorg_id").equals(this.getModel().getValue("useorg_id"));

		Long masterid = Long.parseLong(getModel().getValue("masterid").toString());
		DynamicObject masterDyn = null;
		if (masterid > 0) {
			masterDyn = BusinessDataServiceHelper.loadSingle(masterid,
					"bd_accountview");
			isPersonalization = isPersonalization ? true : !masterDyn.get("id").equals(masterid);
		}
		// For new accounts with a parent, isjournal follows the parent and, when cash equivalent
		// is on, both fields are locked if the parent is a journal account; without a parent
		// isjournal simply mirrors iscashequivalent.
		if (OperationStatus.ADDNEW == this.getView().getFormShowParameter().getStatus()) {
			if (Objects.nonNull(parent)) {
				getModel().setValue("isjournal", isJournal);
				if ((Boolean) getModel().getValue("iscashequivalent")) {
					this.getView().setEnable(!isJournal, "isjournal", "iscashequivalent");
				}
			} else {
				if (!(Boolean) getModel().getValue("iscashequivalent")) {
					getModel().setValue("isjournal", false);
				} else {
					getModel().setValue("isjournal", true);
				}
			}

		} else {
			// In other statuses enablement follows the master account for personalized data and
			// the parent otherwise, and turning cash equivalent off forces isjournal off.
			if (isPersonalization) {
				boolean isJournalPer = masterDyn != null ? masterDyn.getBoolean("isjournal") : false;
				this.getView().setEnable(!isJournalPer, "isjournal", "iscashequivalent");
			} else {
				this.getView().setEnable(!isJournal, "isjournal", "iscashequivalent");
			}
			if (!(Boolean) getModel().getValue("iscashequivalent")) {
				getModel().setValue("isjournal", false);
			}
		}

	}

	/**
	 * Derives the parent number from the current number, looks it up among the use org's accounts
	 * in this table with the current end date, and on a match rebuilds the data from the current
	 * entity with the parent id as custom param, which afterCreateNewData reads. No match shows a
	 * tip; both no match and no parent number reset to level 1 without a parent.
	 */
	private void resetParent(IDataModel model, String number) {
		DynamicObject accounttable = (DynamicObject) model.getValue("accounttable");
		long accounttableid = accounttable.getLong("id");
		String seperator = accounttable.getString("seperator");
		boolean isInternation = accounttable.getBoolean("isinternational");
		long pid = 0;
		String accountlevel = accounttable.getString("accountlevel");
		// 通过number获得上级科目的编码
		String pnumber = getParentNumberByCurNumber(seperator, number, isInternation, accountlevel);
		IFormView view = this.getView();
		if (!pnumber.isEmpty()) {
			pid = Long.parseLong(String.valueOf(
					getParentIdByNumber(Long.parseLong(String.valueOf(model.getValue("useorg_id"))), accounttableid, pnumber)));
			if (pid != 0) {
				view.getFormShowParameter().setCustomParam("parent", pid);
				model.createNewData(model.getDataEntity());
				// 刷新
				view.updateView();
			} else {
				view.showTipNotification(
						String.format(ResManager.loadKDString("上级科目%s不存在，请先添加上级科目", "AccountviewEdit_2", "fi-bd-formplugin"),
								pnumber));
				model.setValue("parent", null);
				model.setValue("parent_id", null);
				model.setValue("level", 1);
			}

		} else {
			model.setValue("parent", null);
			model.setValue("parent_id", null);
			model.setValue("level", 1);
		}

	}

	private void resetConsistent() {
		IDataModel model = this.getModel();
		if (model.getValue("parent") == null) {
			IFormView view = this.getView();
			view.setEnable(true, new String[]{"allcurrencyradio"});
			view.setEnable(true, new String[]{"nocurrencyradio"});
			view.setEnable(true, new String[]{"descurrencyradio"});
			for (String cash : cashs) {
				FieldEdit cashEdit = (FieldEdit) this.getControl(cash);
				cashEdit.setEnable("", true, 0);
			}

		}

	}

	/**
	 * 根据当前科目的编码获得其父级科目的编码
	 */
	private String getParentNumberByCurNumber(String seperator, String number, boolean isInternation,
                                              String accountlevel) {

		// With a separator the parent is the text before its last occurrence, so "1001.01.02" with
		// "." gives "1001.01"; with no separator in the number the result is empty. With no
		// separator set, international tables get no parent, and other tables cut the number by
		// the segment lengths in accountlevel.
		String pnumber = "";

		if (!seperator.isEmpty()) {// 分隔符不空
			if (number.contains(seperator)) {
				pnumber = number.substring(0, number.lastIndexOf(seperator));
			}
		} else {// 分隔符为空
			// 如果考虑国际化，无法考虑其父级
			if (isInternation) {
				return pnumber;
			}
			// 根据accoutlevel求父级长度
			int lenOfAll = 0;
			// index ends as the summed length of all segments before the one where the number
			// ends. With "4-2-2", "100101" gives 4, so the parent is "1001"; "1001" gives 0 and no
			// parent; a 9-character number gives 8.
			int index = 0;

			for (String perlevel : accountlevel.split("-")) {
				lenOfAll += Integer.parseInt(perlevel);
				if (number.length() <= lenOfAll) {
					break;
				} else {
					index += Integer.parseInt(perlevel);
				}
			}

			if (index > 0) {
				pnumber = number.substring(0, index);
			}

			return pnumber;
		}
		return pnumber;
	}

	/**
	 * Returns the first primary key of an account visible to the org through its base-data filter,
	 * in the given table, with the given number and the current maximum end date, or 0 when none
	 * matches.
	 */
	private Object getParentIdByNumber(final long orgid, final long tableid,
                                       final String pnumber) {
		QFilter qids = AccountUtils.getBaseDataFilter(orgid);
		QFilter qdate = new QFilter("enddate", QCP.equals, AccountVersionUtil.getEndDate());
		List<Object> pids = QueryServiceHelper.queryPrimaryKeys("bd_accountview",
				new QFilter[]{qids, new QFilter("accounttable", QCP.equals, tableid),
						new QFilter("number", QCP.equals, pnumber), qdate},
				null, 1);
		return pids.isEmpty() ? 0 : pids.get(0);
	}

	/**
	 * Appends one currency row per parent currency row.
	 */
	private void setCurrency(DynamicObjectCollection currencyEntry, IDataModel model) {
		for (DynamicObject entry : currencyEntry) {
			int n = model.createNewEntryRow("currencyentry");
			model.setValue("currency", entry.get("currency"), n);
		}

	}

	/**
	 * Fields copied per dimension row from the parent in setDimensionVal.
	 */
	private static String[] ENTRY_KEYS = {"asstactitem", "isrequire", "isdetail", "enaccheck"};

	private void setDimensionVal(DynamicObjectCollection collection, IDataModel model) {
		for (DynamicObject dyo : collection) {
			int n = model.createNewEntryRow("checkitementry");
			for (int i = 0; i < ENTRY_KEYS.length; i++) {
				model.setValue(ENTRY_KEYS[i], dyo.get(ENTRY_KEYS[i]), n);
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		if (args.getSource() instanceof Save) {
			FormShowParameter par = this.getView().getFormShowParameter();
			if (par != null && par.getCustomParam("isversion") != null) {
				operate.getOption().setVariableValue("isversion", "1");
			}
			operate.getOption().setVariableValue("viewsave", "1");
			// 检查币别的个数是否有问题
			checkCurrencyNum(args);
		}

	}

	private String getLockKey() {
		IDataModel m = getModel();
		String acctTabId = String.valueOf(m.getValue("accounttable_id"));
		String number = (String) m.getValue("number");
		// Table id and number are concatenated with no separator, so 100 and "1001" give
		// "1001001".
		return acctTabId + "" + number;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String key = afterDoOperationEventArgs.getOperateKey();
		// 保存成功且isallowca或orgcontrollevel有变化时，同步更新下级科目的orgcontrollevel和isallowca
		if ("save".equals(key) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
			IBillModel billModel = (IBillModel) this.getView().getModel();
			String oldIsallowca = this.getPageCache().get("oldIsallowca");
			String isallowca = String.valueOf(billModel.getValue("isallowca"));
			String oldcontrollevel = this.getPageCache().get("oldControllevel");
			String orgcontrollevel = (String) billModel.getValue("orgcontrollevel");
			if ((oldIsallowca != null && !(isallowca.equals(oldIsallowca)))
					|| (oldcontrollevel != null
					&& Integer.parseInt(oldcontrollevel) != Integer.parseInt(orgcontrollevel))) {
				updateSubAcctsOrgcontrollevel(billModel, orgcontrollevel, isallowca);
			}

		}
	}

	/**
	 * Loads accounts whose long number starts with this one's in the same table, limited to the
	 * use org and its subordinates unless the use org has no parent in the structure, then sets
	 * orgcontrollevel and isallowca on each and saves them, the account itself included.
	 */
	private void updateSubAcctsOrgcontrollevel(IBillModel billModel, String orgcontrollevel,
                                               String isallowca) {
		QFilter qnumber = new QFilter("longnumber", QCP.like, billModel.getValue("longnumber") + "%");
		QFilter qaccttable = new QFilter("accounttable", QCP.equals,
				Long.parseLong(String.valueOf(billModel.getValue("accounttable_id"))));
		QFilter[] filters = {qnumber, qaccttable};
		long curorgid = (long) billModel.getValue("useorg_id");
		QFilter orgFilter = new QFilter("org", QCP.equals, curorgid);
		QFilter viewFilter = new QFilter("view", QCP.equals, 10);
		DynamicObject curorg = QueryServiceHelper.queryOne("bos_org_structure", "id,parent,isleaf",
				new QFilter[]{orgFilter, viewFilter});
		if (curorg.get("parent") != null && curorg.getLong("parent") != 0) {
			List<Long> orgs = new ArrayList<>();
			orgs.add(curorgid);
			List<Long> orglist = OrgServiceHelper.getAllSubordinateOrgs("10", orgs,
					true);
			QFilter qorg = new QFilter("org", QCP.in, orglist);
			filters = new QFilter[]{qnumber, qaccttable, qorg};
		}
		String curLongNumber = String.valueOf(billModel.getValue("longnumber"));
		// The like filter also matches "10011" for "1001", so only exact matches and long numbers
		// that continue with "_" are kept.
		DynamicObject[] db = Arrays.stream(BusinessDataServiceHelper.load("bd_accountview",
				"id,orgcontrollevel,isallowca,longnumber", filters))
				.filter(d -> curLongNumber.equals(d.getString("longnumber"))
						|| d.getString("longnumber").startsWith(curLongNumber + "_"))
				.toArray(DynamicObject[]::new);
		for (DynamicObject d : db) {
			d.set("orgcontrollevel", orgcontrollevel);
			d.set("isallowca", isallowca);
		}
		SaveServiceHelper.save(db);

	}

	/**
	 * Runs only when maxCurrencyNum is in the page cache; more currency rows than that cancel the
	 * save with an error and remove the key.
	 */
	private void checkCurrencyNum(BeforeDoOperationEventArgs args) {
		DynamicObjectCollection currencyEntry = getModel().getEntryEntity("currencyentry");
		if (this.getPageCache().get("maxCurrencyNum") != null) {
			int maxCurrencyNum = Integer.parseInt(this.getPageCache().get("maxCurrencyNum"));
			if (currencyEntry.size() > maxCurrencyNum) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("币别数不能超过上级科目币别数", "AccountviewEdit_3", "fi-bd-formplugin"));
				args.setCancel(true);
				this.getPageCache().remove("maxCurrencyNum");
			}
		}
	}

	/**
	 * Order matters: table info must be cached before prepareOtherDataCache derives parent
	 * numbers, and parentMap must be filled before ids are written into the rows.
	 */
	public void initImportData(final InitImportDataEventArgs e) {
		List<Map<String, Object>> dataList = e.getSourceDataList();
		prepareTableDataCache(dataList);
		getDataIdByNumber(dataList);
		resetImportDataCache(dataList);
	}

	/**
	 * Every row must carry createorg, accounttable and accounttype numbers, otherwise the whole
	 * import call fails with an exception. Numbers not yet cached are collected and resolved with
	 * one query for orgs, one for tables and one per table for types.
	 */
	private void prepareTableDataCache(List<Map<String, Object>> dataList) {
		Set<String> orgNumberSet = new HashSet<>(1);
		Set<String> atableNumberSet = new HashSet<>(1);
		Map<String, Set<String>> atypeNumberMap = new HashMap<>(1);
		for (Map<String, Object> data : dataList) {
			Map<String, String> createorg = (Map<String, String>) data.get("createorg");
			Map<String, String> accounttable = (Map<String, String>) data.get("accounttable");
			Map<String, String> accounttype = (Map<String, String>) data.get("accounttype");
			if (createorg == null || accounttable == null || accounttype == null) {
				throw new KDBizException(
						ResManager.loadKDString("模板中必须包含创建组织，科目表，科目类型", "AccountviewEdit_4", "fi-bd-formplugin"));
			}
			if (!(accounttype.containsKey("number") && accounttable.containsKey("number")
					&& createorg.containsKey("number"))) {
				throw new KDBizException(
						ResManager.loadKDString("模板格式错误，请使用正确的模板导入", "AccountviewEdit_5", "fi-bd-formplugin"));
			}
			// 拿出三个维度的编码，如果缓存中不存在，将其放到对应的set中
			String orgNumber = createorg.get("number");
			orgNumberSet.add(orgNumber);
			if (!orgMap.containsKey(orgNumber)) {
				orgNumberSet.add(orgNumber);
			}

			String atNumber = accounttable.get("number");
			if (!tableMap.containsKey(atNumber)) {
				atableNumberSet.add(atNumber);
			}

			String atypeNumber = accounttype.get("number");

			// The per-table type map is created before querying so the query loop can put into it.
			Map<String, Long> typeNumIds = typeMap.computeIfAbsent(atNumber, key -> new HashMap<>(5));
			if (!typeNumIds.containsKey(atypeNumber)) {
				Set<String> atypeNumberSet = atypeNumberMap.computeIfAbsent(atNumber, key -> new HashSet<>(5));
				atypeNumberSet.add(atypeNumber);
			}

		}

		// 根据编码查询相应字段的Id
		if (!orgNumberSet.isEmpty()) {
			try (DataSet orgDataSet = QueryServiceHelper.queryDataSet("bd_accountimport_getorgid",
					"bos_org", "id,number", new QFilter[]{new QFilter("number", QCP.in, orgNumberSet)}, null);) {
				for (Row row : orgDataSet) {
					orgMap.put(row.getString("number"), row.getLong("id"));
				}
			}
		}

		if (!atableNumberSet.isEmpty()) {
			try (DataSet tableDataSet = QueryServiceHelper.queryDataSet("bd_accountimport_getaccounttableid",
					"bd_accounttable",
					"id,number,seperator,isinternational,accountlevel",
					new QFilter("number", QCP.in, atableNumberSet).toArray(), null);) {
				while (tableDataSet.hasNext()) {
					Row row = tableDataSet.next();
					String tableNumber = row.getString("number");
					long tableId = row.getLong("id");
					tableMap.put(tableNumber, tableId);
					Map<String, Object> map = new HashMap<>();
					map.put("seperator", row.get("seperator"));
					map.put("isinternational", row.get("isinternational"));
					map.put("accountlevel", row.get("accountlevel"));
					tableInfoMap.put(tableNumber, map);
				}
			}
		}

		if (!atypeNumberMap.isEmpty()) {
			for (final Map.Entry<String, Set<String>> entry : atypeNumberMap.entrySet()) {
				// Each query limits type numbers to one account table number, matching typeMap's
				// nesting.
				try (DataSet typeDataSet = QueryServiceHelper.queryDataSet("bd_accountimport_getaccountypeid",
						"bd_accounttype", "id,number,accounttableid.number",
						new QFilter[]{new QFilter("number", QCP.in, entry.getValue()),
								new QFilter("accounttableid.number", QCP.equals, entry.getKey())}, null);) {
					while (typeDataSet.hasNext()) {
						Row row = typeDataSet.next();
						String tableNumber = row.getString("accounttableid.number");
						String typeNumber = row.getString("number");
						long typeId = row.getLong("id");
						typeMap.get(tableNumber).put(typeNumber, typeId);
					}
				}

			}
		}

	}

	/**
	 * Collects each row's own and parent numbers by org and table, then, when orgs and tables are
	 * known, queries existing accounts per pair; matches go into parentMap and their create orgs
	 * into createorgMap.
	 */
	private void getDataIdByNumber(List<Map<String, Object>> dataList) {

		Map<String, Map<String, Set<String>>> parentNumMap = new HashMap<>();
		prepareOtherDataCache(dataList, parentNumMap);

		if (!orgMap.isEmpty() && !tableMap.isEmpty()) {
			for (final Map.Entry<String, Map<String, Set<String>>> numEntry : parentNumMap.entrySet()) {
				for (final Map.Entry<String, Set<String>> accEntry : numEntry.getValue().entrySet()) {
					// Entries are created for every org and table pair even when the ids do not
					// resolve, so later lookups for this batch find a map.
					Map<String, Map<String, Long>> atMap = parentMap.computeIfAbsent(numEntry.getKey(),
							key -> new HashMap<>(1));
					Map<String, Long> accMap = atMap.computeIfAbsent(accEntry.getKey(), key -> new HashMap<>(10));

					Long orgId = orgMap.get(numEntry.getKey());
					Long atId = tableMap.get(accEntry.getKey());
					if (orgId != null && atId != null) {
						QFilter qorg = acctOrgFilterMap.computeIfAbsent(orgId, k -> {
							return AccountUtils.getBaseDataFilter(orgId);
						});
						try (DataSet parentDataSet = QueryServiceHelper.queryDataSet("bd_accountimport_getparentid",
								"bd_accountview", "id,number,accounttable.number,createorg",
								new QFilter[]{qorg, new QFilter("accounttable", QCP.equals, atId),
										new QFilter("number", QCP.in, accEntry.getValue())}, null);) {
							while (parentDataSet.hasNext()) {
								Row parentRow = parentDataSet.next();
								String parentNumber = parentRow.getString("number");
								long parentId = parentRow.getLong("id");
								long createOrgId = parentRow.getLong("createorg");
								accMap.put(parentNumber, parentId);
								createorgMap.put(parentId, createOrgId);
							}
						}

					}
				}
			}
		}
	}

	/**
	 * For each row, adds its number to the org and table set, derives a parent number from the
	 * table rules when the row has none and writes it into the row, adds the parent number, and
	 * counts duplicates. For example "100101" under "4-2-2" gets parent "1001".
	 */
	private void prepareOtherDataCache(List<Map<String, Object>> dataList,
                                       Map<String, Map<String, Set<String>>> parentNumMap) {
		for (Map<String, Object> data : dataList) {
			Map<String, String> createorg = (Map<String, String>) data.get("createorg");
			Map<String, String> accounttable = (Map<String, String>) data.get("accounttable");
			String orgNumber = createorg.get("number");
			String tablenumber = accounttable.get("number");
			Map<String, String> parent = (Map<String, String>) data.get("parent");

			Map<String, Set<String>> accNumMap = parentNumMap.computeIfAbsent(orgNumber, key -> new HashMap<>(1));
			Set<String> accNumSet = accNumMap.computeIfAbsent(tablenumber, key -> new HashSet<>(10));

			String number = (String) data.get("number");
			accNumSet.add(number);

			String pnumber = "";
			// Without cached table info no parent is derived.
			Map<String, Object> tableInfo = tableInfoMap.get(tablenumber);
			if (tableInfo != null) {
				pnumber = getParentNumberByCurNumber(String.valueOf(tableInfo.get("seperator")), number,
						(boolean) tableInfo.get("isinternational"), String.valueOf(tableInfo.get("accountlevel")));
			}

			if (!pnumber.isEmpty() && parent == null) {
				parent = new HashMap<String, String>();
				parent.put("number", pnumber);
				data.put("parent", parent);
			}

			if (parent != null) {
				String str = parent.get("number");
				pnumber = str == null ? "" : str;
				if (!StringUtils.isEmpty(pnumber)) {
					accNumSet.add(pnumber);
				}
			}
			// Concatenated without separator, as in beforeImportData, so both sides build
			// identical keys.
			String key = orgNumber + tablenumber + number;
			int count = numberCountMap.get(key) == null ? 1 : numberCountMap.get(key) + 1;
			numberCountMap.put(key, count);
		}
	}

	/**
	 * Writes resolved ids back into the rows: the account type id, the row id when the row has
	 * none so an existing account is updated, and the parent id. Nothing is done when parentMap is
	 * empty.
	 */
	private void resetImportDataCache(List<Map<String, Object>> dataList) {
		if (parentMap.isEmpty()) {
			return;
		}
		for (Map<String, Object> data : dataList) {
			Map<String, Object> createorg = (Map<String, Object>) data.get("createorg");
			Map<String, Object> accounttable = (Map<String, Object>) data.get("accounttable");
			Map<String, Object> accounttype = (Map<String, Object>) data.get("accounttype");
			String orgNumber = (String) createorg.get("number");
			String accounttableNumber = (String) accounttable.get("number");
			String accounttypeNumber = (String) accounttype.get("number");
			Map<String, Long> tableTypeMap = typeMap.get(accounttableNumber);
			if (tableTypeMap != null) {
				Long accounttypeId = tableTypeMap.get(accounttypeNumber);
				if (accounttypeId != null && accounttypeId != 0) {
					accounttype.put("id", accounttypeId);
				}
			}

			String number = String.valueOf(data.get("number"));
			// getDataIdByNumber creates an entry for each org and table pair of the batch before
			// resolving ids, which these chained lookups depend on.
			Long id = parentMap.get(orgNumber).get(accounttableNumber).get(number);
			if (data.get("id") == null && id != null && id != 0) {
				data.put("id", id);
			}

			Map<String, Object> parent = (Map<String, Object>) data.get("parent");
			if (parent != null) {
				String parentNumber = (String) parent.get("number");
				if (!StringUtils.isEmpty(parentNumber)) {
					Long parentId = parentMap.get(orgNumber).get(accounttableNumber).get(parentNumber);
					if (parentId != null && parentId != 0) {
						parent.put("id", parentId);
					}
				}
			}

		}

	}

	/**
	 * Cancels a row whose org, table and number occur more than once in the batch and, for a row
	 * updating a stored account, cancels when its table or type number differs from the stored
	 * one.
	 */
	public void beforeImportData(BeforeImportDataEventArgs e) {

		Map<String, Object> data = e.getSourceData();
		Map<String, String> createorg = (Map<String, String>) data.get("createorg");
		Map<String, String> accounttable = (Map<String, String>) data.get("accounttable");
		Map<String, String> accounttype = (Map<String, String>) data.get("accounttype");
		String orgNumber = createorg.get("number");
		String tablenumber = accounttable.get("number");
		String accounttypeNumber = accounttype.get("number");
		String number = (String) data.get("number");
		String key = orgNumber + tablenumber + number;
		// Unboxing relies on prepareOtherDataCache having counted this key.
		int count = numberCountMap.get(key);
		if (count > 1) {
			e.setCancel(true);
			e.setCancelMessage(String.format(ResManager
					.loadKDString("导入列表中存在%d个编码为%s的科目", "AccountviewEdit_6", "fi-bd-formplugin"), count, number));
		}

		IDataModel model = this.getModel();
		if (model.getDataEntity().getDataEntityState().getFromDatabase()) {

			DynamicObject org = (DynamicObject) model.getValue("createorg");
			if (org != null) {
				String DBorgNumber = org.getString("number");
				if (!DBorgNumber.equals(orgNumber)) {
				}
			}

			DynamicObject table = (DynamicObject) model.getValue("accounttable");
			if (table != null) {
				String DBtableNumber = table.getString("number");
				if (!DBtableNumber.equals(tablenumber)) {
					e.setCancel(true);
					e.setCancelMessage(ResManager.loadKDString("更新导入不支持修改科目表",
							"AccountviewEdit_7", "fi-bd-formplugin"));
				}
			}

			DynamicObject type = (DynamicObject) model.getValue("accounttype");
			if (type != null) {
				String DBtypeNumber = type.getString("number");
				if (!DBtypeNumber.equals(accounttypeNumber)) {
					e.setCancel(true);
					e.setCancelMessage(ResManager.loadKDString("更新导入不支持修改科目类型",
							"AccountviewEdit_8", "fi-bd-formplugin"));
				}
			}
		}

	}

	@Override
	public void afterImportData(ImportDataEventArgs e) {

		IDataModel dataModel = this.getModel();
		// 将生成的实体按编码给予父级
		Map<String, Object> data = e.getSourceData();
		setRealParent(dataModel, data);

		// 去掉重复的或者空的核算项
		fixEntry(dataModel);
		// 按当前level给予相应orgcontrollevel
		setRealLevel(dataModel);

		// 将核算维度和辅助属性同步

		setHiddenProperty(dataModel);

		// 将fullname和name保持一致
		long id = (long) dataModel.getValue("id");
		if (dataModel.getDataEntity().getDataEntityState().getFromDatabase()) {
			dataModel.setValue("name", dataModel.getValue("name"));
		}
		// 处理上级组织导入
		if (createorgMap.get(id) != null) {
			// createorgMap holds the create org of existing accounts matched by number; when this
			// row's id is one of them, createorg and org are set to it inside an init block.
			long createOrgId = createorgMap.get(id);
			dataModel.beginInit();
			dataModel.setValue("createorg", createOrgId);
			dataModel.setValue("org", createOrgId);
			dataModel.endInit();
		}
		updateAddLeaf(data);
	}

	/**
	 * Deleting dimension rows recomputes isassist and accheck from the rows left.
	 */
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		EntryProp prop = e.getEntryProp();
		if ("checkitementry".equals(prop.getName())) {
			setHiddenProperty(this.getModel());
		}
	}

	/**
	 * Records the new id when the cached value for the number is 0, then looks up the parent
	 * number in the same org and table cache and writes the parent id into the row and the model.
	 */
	private void setRealParent(IDataModel dataModel, Map<String, Object> data) {

		String number = (String) dataModel.getValue("number");
		Map<String, String> createorg = (Map<String, String>) data.get("createorg");
		Map<String, String> accounttable = (Map<String, String>) data.get("accounttable");
		String orgNumber = createorg.get("number");
		String accounttableNumber = accounttable.get("number");
		Map<String, Map<String, Long>> parentMapOfCurOrg = parentMap.get(orgNumber);
		if (parentMapOfCurOrg != null) {
			// 获取当前科目表的缓存
			Map<String, Long> parentMapOfCurTable = parentMapOfCurOrg.get(accounttableNumber);
			if (parentMapOfCurTable != null) {
				// 如果科目的编码存在于当前缓存，且其值为0，将其id赋值为创建成功后的值

				if (parentMapOfCurTable.get(number) != null && parentMapOfCurTable.get(number) == 0) {
					parentMapOfCurTable.put(number, (long) dataModel.getValue("id"));
				}

				Map<String, String> parent = (Map<String, String>) data.get("parent");
				if (parent != null) {
					String parentNumber = parent.get("number");
					if (StringUtils.isNotEmpty(parentNumber)) {
						Long parentId = parentMapOfCurTable.get(parentNumber);
						if (parentId != null) {
							parent.put("id", String.valueOf(parentId));
							dataModel.beginInit();
							dataModel.setValue("parent_id", parentId);
							dataModel.endInit();
						}
					}

				}
			}
		}
	}

	private void updateAddLeaf(Map<String, Object> data) {
	}

	/**
	 * Empty dimension rows are deleted from the last index down so deletions do not shift rows
	 * still to be visited; then duplicate dimensions and currencies are removed.
	 */
	private void fixEntry(IDataModel dataModel) {
		// 去掉为空的核算项，重复的核算项
		DynamicObjectCollection checkitems = dataModel.getEntryEntity("checkitementry");
		for (int i = checkitems.size() - 1; i >= 0; i--) {
			DynamicObject item = checkitems.get(i).getDynamicObject("asstactitem");
			if (item == null) {
				dataModel.deleteEntryRow("checkitementry", i);
			}
		}

		removeDupEntryRow(checkitems, "asstactitem");/* 去除重复核算项 */
		DynamicObjectCollection currencyEntry = dataModel.getEntryEntity("currencyentry");
		removeDupEntryRow(currencyEntry, "currency");/* 去除重复币别 */
	}

	/**
	 * Keeps the first row of each primary key and removes later ones from the highest index down
	 * so the stored indexes stay valid; keys [5, 7, 5, 5] record indexes 2 and 3 and leave [5, 7].
	 * Rows with no key value are kept.
	 */
	private void removeDupEntryRow(DynamicObjectCollection entry, String keyField) {
		List<Object> ids = new ArrayList<Object>();
		List<Integer> indexs = new ArrayList<Integer>();
		for (int i = 0; i < entry.size(); i++) {
			DynamicObject dyo = entry.get(i).getDynamicObject(keyField);
			if (dyo != null) {
				Object pkValue = dyo.getPkValue();
				if (ids.contains(pkValue)) {
					indexs.add(i);
				} else {
					ids.add(pkValue);
				}
			}

		}

		for (int i = indexs.size(); i > 0; i--) {
			int index = indexs.get(i - 1);
			entry.remove(index);
		}
	}

	/*
	 * 根据上级科目的级次设置级次和组织控制级次
	 */
	private void setRealLevel(IDataModel dataModel) {
		DynamicObject parent = (DynamicObject) dataModel.getValue("parent");
		dataModel.beginInit();
		// Without a loaded parent, the level comes from levelMap for parent_id (0 when unknown,
		// giving level 1), and parent_id 0 sets level 1 and leaves orgcontrollevel. With a parent,
		// level and orgcontrollevel are the parent level plus one and enable is copied.
		if (parent == null) {
			long parentId = (long) dataModel.getValue("parent_id");
			if (parentId != 0) {
				int plevel = levelMap.get(parentId) == null ? 0 : levelMap.get(parentId);
				dataModel.setValue("level", plevel + 1);
				dataModel.setValue("orgcontrollevel", plevel + 1);
			} else {
				dataModel.setValue("level", 1);
			}
		} else {
			dataModel.setValue("level", parent.getInt("level") + 1);
			dataModel.setValue("orgcontrollevel", parent.getInt("level") + 1);
			// 获取父级的禁用状态
			dataModel.setValue("enable", parent.get("enable"));
		}
		dataModel.endInit();
		// The level is recorded so children imported later can find it.
		levelMap.put(dataModel.getDataEntity().getLong("id"), dataModel.getDataEntity().getInt("level"));

	}

	/**
	 * Both flags are recomputed from scratch: isassist when any row has a dimension, accheck when
	 * any such row also has enaccheck.
	 */
	private void setHiddenProperty(IDataModel dataModel) {
		// 设置是否有核算维度和是否对账的值
		DynamicObjectCollection checkitems = dataModel.getEntryEntity("checkitementry");
		boolean isAssist = false;
		boolean isAccheck = false;
		for (DynamicObject entry : checkitems) {
			DynamicObject item = entry.getDynamicObject("asstactitem");
			if (item != null) {
				isAssist = true;
				if (entry.getBoolean("enaccheck")) {
					isAccheck = true;
				}
			}
		}

		dataModel.setValue("isassist", isAssist);
		dataModel.setValue("accheck", isAccheck);
	}

	/**
	 * Same rule as the acctcurrency change in propertyChanged, but the currency rows are not
	 * cleared.
	 */
	private void setAccountCurrencyLock() {
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		String value = (String) model.getValue("acctcurrency");
		if ("nocurrency".equals(value) || "allcurrency".equals(value)) {
			view.setEnable(false, new String[]{"addcurrencyitem"});
		} else if ("descurrency".equals(value)) {
			view.setEnable(true, new String[]{"addcurrencyitem"});
		}
	}
}
