/*
 * Drives the edit form of an accounting system record: a selected view schema is shown as an
 * organization tree, and each leaf organization keeps its own list of business organizations plus
 * base currency, exchange-rate table and period type. All per-organization edits live in an
 * AccountingSysViewInfo object serialized into the page cache under "info"; handlers reload it
 * with initInfo, change it and write it back, and a tree click first flushes the previous
 * organization's visible values into it. The built tree is cached under "treenode" for the leaf,
 * permission, search and tab checks. On save the persisted bizorgentry is rebuilt from the cached
 * map, and selecting a tab embeds account book lists filtered by this system and the current
 * organization.
 */
package kd.fi.bd.formplugin.accountingsys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.productsetting.ProductSettingServiceHelper;
import kd.fi.bd.util.AccountingSysUtil;
import kd.fi.bd.util.AccountingSysViewInfo;
import kd.fi.bd.util.ContextUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * bd_accountingsys 插件
 */
public class AccountingSysEdit extends AbstractFormPlugin
		implements ClickListener, TreeNodeClickListener, SearchEnterListener, TabSelectListener,
		BeforeF7SelectListener {

	/**
	 * Persisted entry pairing each business organization (bizorg) with the tree organization it
	 * belongs to (bizacctorg); it is emptied while the form is loaded and rebuilt from info on
	 * save.
	 */
	private static final String BIZORGENTRY = "bizorgentry";
	private static final String ADD_BIZORG = "addbizorg";
	private static final String DEL_BIZORG = "delbizorg";
	private static final String ACCTVIEWSCHEMA = "acctviewschema";
	private static final String BOS_ORG = "bos_org";
	/**
	 * Visible card entry showing only the business organizations of the selected tree node;
	 * cacheViewInfo copies its rows back into info.
	 */
	private static final String V_BIZORGENTRY = "vbizorgentry";

	private static final String V_BIZORG = "vbizorg";
	private static final String V_BASECURRRENCY = "vbasecurrrency";
	private static final String V_EXRATETABLE = "vexratetable";
	/**
	 * Key of the per-row child panel that is disabled on the row whose business organization is
	 * the node itself.
	 */
	private static final String V_CARDENTRYROWAP = "cardentryrowap";
	private static final String BAR_SAVE = "bar_save";
	private static final String BIZORG = "bizorg";
	private static final String BD_ACCOUNTINGSYS_BASE = "bd_accountingsys_base";
	private static final String BASECURRRENCY = "basecurrrency";
	private static final String EXRATETABLE = "exratetable";
	private static final String BASEACCTORG = "baseacctorg";
	private static final String ISDEFAULT = "isdefault";
	private static final String BD_ACCOUNTINGSYS_DETAIL = "bd_accountingsys_detail";

	/**
	 * Bound in initialize; registerListener and every tree method depend on it being set first.
	 */
	private TreeView orgTree;
	/**
	 * Working copy of the cached "info" entry, valid only after initInfo or an explicit
	 * deserialization; later handlers reload it from the page cache, so changes not written back
	 * with put are overwritten.
	 */
	private AccountingSysViewInfo info;

	@Override
	public void initialize() {
		super.initialize();
		orgTree = getView().getControl("orgtree");

	}

	@Override
	public void registerListener(EventObject e) {
		// Wires the add/delete buttons, tree clicks, the search box, the detail tab and the
		// view-schema F7 to this plugin; the toolbar listener feeds beforeItemClick.
		super.registerListener(e);
		addClickListeners(ADD_BIZORG, DEL_BIZORG);
		orgTree.addTreeNodeClickListener(this);
		Search search = getView().getControl("searchap");
		search.addEnterListener(this);
		Tab detailTab = getView().getControl("detailtabap");
		detailTab.addTabSelectListener(this);
		BasedataEdit view = getView().getControl("acctviewschema");
		view.addBeforeF7SelectListener(this);
		addItemClickListeners("tbmain");
	}


	@Override
	public void click(EventObject e) {
		// Only the add and delete buttons reach this switch; other keys fall through.
		Control control = (Control) e.getSource();
		String key = control.getKey();
		switch (key) {
			case ADD_BIZORG:
				showBosOrgForm();
				break;
			case DEL_BIZORG:
				delBizOrg();
				break;
			default:
				break;
		}

	}

	/**
	 * 删除业务核算组织
	 */
	private void delBizOrg() {
		// Deletes the focused row only when isRelevance finds no linked account book; the id is
		// also removed from the current organization's list in info so a later save does not bring
		// it back.
		IDataModel model = getModel();
		int rowIndex = model.getEntryCurrentRowIndex(V_BIZORGENTRY);
		DynamicObject entryDb = model.getEntryRowEntity(V_BIZORGENTRY, rowIndex);
		String bizorgId = entryDb.getDynamicObject(V_BIZORG).getString("id");
		// Reloaded so the removal applies to the latest cached state rather than a stale field.
		initInfo();
		boolean isRevl = isRelevance(bizorgId);
		if (!isRevl) {
			String currentOrgId = info.getCurrentOrgId();
			List<String> bizorgIds = info.getBizOrgIds().get(currentOrgId);
			if (bizorgIds != null) {
				bizorgIds.remove(bizorgId);
			}
			model.deleteEntryRow(V_BIZORGENTRY, rowIndex);
			getPageCache().put("info", SerializationUtils.toJsonString(info));
		} else {
			getView().
					showMessage(ResManager.loadKDString("请先删除会计账簿中关联数据", "AccountingSysEdit_0", "fi-bd-formplugin"));
		}


	}

	/**
	 * 判断是否存在关联数据
	 *
	 * @param bizorgId 业务组织id
	 * @return
	 */
	private boolean isRelevance(String bizorgId) {
		// Two checks, each turning business-side books into an account book lookup. Example: if
		// business org 100 owns asset books 7 and 8, the first query asks whether any
		// gl_accountbook of this system under the current tree organization references book 7 or
		// 8; only if none does, the same is tried with receivable policy books of org 100, this
		// time without the accounting system condition.
		QFilter bizQf = new QFilter("org", "=", Long.valueOf(bizorgId));
		QFilter qf = new QFilter("org", "=", Long.valueOf(info.getCurrentOrgId()));
		DynamicObjectCollection assetBook = QueryServiceHelper.query("fa_assetbook", "id", bizQf.toArray());
		Set<Long> bookId = new HashSet<>();
		for (DynamicObject asset : assetBook) {
			bookId.add(asset.getLong("id"));
		}
		QFilter[] q =
				new QFilter[] { new QFilter("assetbook.fbasedataid", "in", bookId),
						new QFilter("accountingsys", "=", this.getModel().getValue("id")), qf };
		// A hit on asset books returns at once, skipping the policy query.
		boolean isRel = QueryServiceHelper.exists("gl_accountbook", q);
		if (isRel) {
			return isRel;
		}

		DynamicObjectCollection policyBook = QueryServiceHelper.query("ar_policy", "id", bizQf.toArray());
		// The same set is reused for policy book ids, so it is cleared to keep asset book ids out
		// of the second filter.
		bookId.clear();
		for (DynamicObject policy : policyBook) {
			bookId.add(policy.getLong("id"));
		}
		QFilter[] policQF =
				new QFilter[] { new QFilter("policybook.fbasedataid", "in", bookId), qf };
		isRel = QueryServiceHelper.exists("gl_accountbook", policQF);

		return isRel;
	}

	/**
	 * 弹出组织树表
	 */
	private void showBosOrgForm() {
		// Opens the organization list as a modal multi-select lookup; its close callback, keyed
		// "bizorg", adds the chosen rows through addBizOrgToModel.
		ListShowParameter para = new ListShowParameter();
		para.setLookUp(true);
		para.setBillFormId(BOS_ORG);
		para.setFormId("bos_orgtreelistf7");
		StyleCss css = new StyleCss();
		css.setWidth("1068");
		css.setHeight("648");
		para.getOpenStyle().setInlineStyleCss(css);
		para.getOpenStyle().setShowType(ShowType.Modal);
		para.setMultiSelect(true);
		para.setShowUsed(true);
		para.setShowTitle(false);
		//设置为新增状态
		para.setStatus(OperationStatus.ADDNEW);
		//设置是否显示快速过滤
		para.setShowQuickFilter(true);
		para.setIsolationOrg(true);
		para.setCloseCallBack(new CloseCallBack(this, BIZORG));

		para.setCustomParam("orgFuncId", "10");

		ListFilterParameter filterParam = para.getListFilterParameter();

		// Candidates are organizations in the default view schema's structure, minus those already
		// in the visible entry, narrowed to permitted ones. Example: structure {1,2,3}, entry
		// holds 2, permitted {1,2} leaves {1}.
		Set<Long> idSet = new HashSet<>();
		List<QFilter> qFilters = new ArrayList<>();

		QFilter qf2 = new QFilter("view", "=", AccountingSysUtil.getDefaultViewSchemaInfoId());
		DynamicObjectCollection coll = QueryServiceHelper.query("bos_org_structure", "org", new QFilter[] { qf2 });
		coll.forEach(v -> idSet.add(v.getLong("org")));
		idSet.removeAll(getSelectOrg());
		//获取有权限的组织
		Set<Long> permissionOrg = getPermissionOrg();
		// Null means permission on every organization, so no narrowing is applied.
		if (permissionOrg != null) {
			idSet.retainAll(permissionOrg);
		}

		QFilter qf = new QFilter("id", "in", idSet);
		qFilters.add(qf);
		filterParam.setQFilters(qFilters);
		getView().showForm(para);
	}

	/**
	 * Rows whose business organization is still empty are skipped.
	 */
	private Set<Long> getSelectOrg() {
		IDataModel model = getModel();
		DynamicObjectCollection orgentrys = model.getEntryEntity(V_BIZORGENTRY);
		Set<Long> selectOrg = new HashSet<>();
		for (DynamicObject orgentry : orgentrys) {
			DynamicObject org = orgentry.getDynamicObject(V_BIZORG);
			if (org != null) {
				selectOrg.add(org.getLong("id"));
			}
		}
		return selectOrg;

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// Two callbacks land here: the organization lookup from showBosOrgForm and the view-schema
		// F7 whose callback beforeF7Select registers.
		String key = e.getActionId();
		switch (key) {
			case BIZORG:
				addBizOrgToModel(e);
				break;
			case ACCTVIEWSCHEMA:
				// The F7 may return a row collection or a plain id; both become a view id, with 0
				// meaning none. Example: a collection whose first row has key 55 gives 55; an
				// empty collection gives 0, which clears the field.
				if (e.getReturnData() != null && StringUtils.isNoneBlank(e.getReturnData() + "")) {
					Long newViewId = 0L;
					if (e.getReturnData() instanceof ListSelectedRowCollection) {
						ListSelectedRowCollection newVals = (ListSelectedRowCollection) e
								.getReturnData();
						newViewId = newVals.isEmpty() ?
								0L :
								Long.parseLong(newVals.get(0).getPrimaryKeyValue() + "");
					} else {
						Object newVals = e.getReturnData();
						newViewId = newVals == null ? 0L : Long.parseLong(String.valueOf(newVals));
					}

					getModel().setValue(ACCTVIEWSCHEMA,
							newViewId == 0L ? null : newViewId);
					IPageCache cache = getPageCache();
					// The current organization is reset to the root organization before the tree
					// is rebuilt, so the flush done by the following root-node click files any
					// visible values under the root rather than a node of the previous view.
					info = SerializationUtils.fromJsonString(cache.get("info"),
							AccountingSysViewInfo.class);

					info.setCurrentOrgId(String.valueOf(OrgUnitServiceHelper.getRootOrgId()));
					cache.put("info",
							SerializationUtils.toJsonString(info));
					cache.saveChanges();
					changeTreeNode(newViewId);
					// When a tree is cached, every leaf still without a list is seeded with itself
					// through addLeafOrgBiz, and info is written back.
					if (getPageCache().get("treenode") != null) {
						TreeNode orgTreeNode = SerializationUtils
								.fromJsonString(getPageCache().get("treenode"), TreeNode.class);
						initInfo();
						addLeafOrgBiz(orgTreeNode);
						getPageCache().put("info",
								SerializationUtils.toJsonString(info));
					}
					getView().updateView(ACCTVIEWSCHEMA);
				}
				break;
			default:
				break;

		}

	}

	/**
	 * Base currency and exchange-rate table are required only while a view schema is selected.
	 */
	private void setMustInput(boolean isMust) {

		BasedataEdit vbasecurrrency = getControl(V_BASECURRRENCY);
		vbasecurrrency.setMustInput(isMust);
		BasedataEdit vexratetable = getControl(V_EXRATETABLE);
		vexratetable.setMustInput(isMust);
	}

	/**
	 * Appends one visible row per selected organization; a null return adds nothing. Duplicates
	 * are not filtered here, but putBizOrgIds(String) removes them when the rows are flushed into
	 * info.
	 */
	private void addBizOrgToModel(ClosedCallBackEvent e) {
		if (e.getReturnData() != null) {
			IDataModel model = getModel();
			ListSelectedRowCollection coll = (ListSelectedRowCollection) e.getReturnData();
			for (ListSelectedRow row : coll) {
				int rowIndex = model.createNewEntryRow(V_BIZORGENTRY);
				model.setValue(V_BIZORG, row.getPrimaryKeyValue(), rowIndex);
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		IDataModel model = getModel();
		// Order matters: info is loaded, base rows from bd_accountingsys_base are keyed by their
		// base accounting org, then either a new record is prepared or the stored views and
		// entries are loaded, and only then is info cached and the entry built for the current
		// organization.
		Long priId = (Long) getModel().getValue("id");
		initInfo();
		String selectFields =
				"basecurrrency,exratetable,baseacctorg";
		DynamicObjectCollection baseColl = QueryServiceHelper.query(BD_ACCOUNTINGSYS_BASE,
				selectFields, null);
		putBaseInfo(baseColl);
		//禁用面板，不允许用户进行更改
		getView().setEnable(false, "flexpanelap3", "flexpanelap4", "flexpanelap5");
		// When the product setting reports this black feature, islegal is locked and a new record
		// is marked legal.
		if (ProductSettingServiceHelper.hasBlackFeature("fibd", "accountingsys")) {
			getView().setEnable(false, "islegal");
		}
		// An id of 0 marks an unsaved record: the tree is cleared and a freshly generated id for
		// the entity's table is written into the model, so the view F7 filter, view lookups and
		// the beforeClosed cleanup can refer to this record before its first save.
		if (priId.equals(0L)) {
			initAcctOrgTree();
			DynamicObject db = (DynamicObject) BusinessDataServiceHelper
					.newDynamicObject("bd_accountingsys");
			String tableName = db.getDynamicObjectType().getAlias();
			long genLongId = DBServiceHelper.genLongIds(tableName, 1)[0];
			getModel().setValue("id", genLongId);
			if (ProductSettingServiceHelper.hasBlackFeature("fibd", "accountingsys")) {
				getModel().setValue("islegal", true);
			}
		} else {
			DynamicObjectCollection bizorgColl = model.getEntryEntity(BIZORGENTRY);
			DynamicObjectCollection viewColl = QueryServiceHelper.query("bd_accountingsysviewsch",
					"id,ismainview", new QFilter("accountingsys", "=", getModel().getValue("id")).toArray());
			// The default view is the first one flagged ismainview, otherwise the first view
			// found; it stays 0 when the system has no views, and then nothing else is loaded.
			List<Long> viewIds = viewColl.stream().mapToLong(view -> view.getLong("id")).boxed().collect(Collectors.toList());

			List<Long> mainViewIds = viewColl.stream().filter(view -> view.getBoolean("ismainview")).mapToLong(v -> v.getLong("id")).boxed().collect(Collectors.toList());
			Long defaultViewId = 0L;
			if (!viewIds.isEmpty()) {
				defaultViewId = !mainViewIds.isEmpty() ? mainViewIds.get(0) : viewIds.get(0);
			}

			if (defaultViewId != 0L) {
				putViewIds(viewIds);
				// Cached before the view field is set because the tree handlers that run on a view
				// change reload info from the page cache.
				getPageCache().put("info", SerializationUtils.toJsonString(info));
				model.setValue(ACCTVIEWSCHEMA, defaultViewId);
				// With the current organization at the root, stored entry rows are grouped into
				// info by accounting organization and the persisted entry is emptied;
				// setBizOrgInfoModelValue rebuilds it on save.
				info.setCurrentOrgId(String.valueOf(OrgUnitServiceHelper.getRootOrgId()));
				putBizOrgIds(bizorgColl);
				model.deleteEntryData(BIZORGENTRY);
			}
		}
		getPageCache().put("info", SerializationUtils.toJsonString(info));
		createBizEntry(info.getCurrentOrgId());
		// Filling the entry during load must not leave the form marked as changed.
		model.setDataChanged(false);

	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		switch (evt.getItemKey()) {
			case BAR_SAVE:
				boolean islegal = (boolean) getView().getModel().getValue("islegal");
				if (islegal) {
					Long priId = (Long) getModel().getValue("id");
					QFilter filter = new QFilter("id", "!=", priId);
					filter.and(new QFilter("islegal", "=", true));
					if (QueryServiceHelper.exists("bd_accountingsys", filter.toArray())) {
						getView().showTipNotification(ResManager.loadKDString("一个数据中心只能存在一个法人核算体系。",
								"AccountingSysAddViewEdit_9", "fi-bd-formplugin"));
						evt.setCancel(true);
					}
				}
				break;
			default:
				break;
		}
	}

	private boolean isQueryPermissionOrg = false;
	private Set<Long> permissionOrg = null;

	/**
	 * Queries once per plugin instance and reuses the result; a null result (all organizations) is
	 * remembered too, which is why a separate flag is used instead of a null check.
	 */
	private Set<Long> getPermissionOrg() {
		if (!isQueryPermissionOrg) {
			permissionOrg = getPermissionOrgFunc();
			isQueryPermissionOrg = true;
		}
		return permissionOrg;
	}

	/**
	 * 获取有权限的组织
	 *
	 * @return
	 */
	private Set<Long> getPermissionOrgFunc() {

		// Asks for the organizations on which the current user holds this permission item for
		// bd_accountingsys in the fibd app; returns null when all organizations are covered,
		// otherwise the explicit set, which may be empty.
		String appId = AppMetadataCache.getAppInfo("fibd").getId();
		HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(Long.valueOf(ContextUtil.getUserId()), appId,
				"bd_accountingsys", "47156aff000000ac");
		Set<Long> permissionOrg = null;
		if (!rs.hasAllOrgPerm()) {
			permissionOrg = new HashSet<>();
			permissionOrg.addAll(rs.getHasPermOrgs());
		}
		return permissionOrg;
	}

	private void putViewIds(List<Long> viewIds) {
		// Registers every view of the system with "0"; putViewIdInfo later overwrites the current
		// view's value on save.
		viewIds.forEach(v -> {
			Map<String, String> map = new HashMap<>();
			map.put(v.toString(), "0");
			info.getViewIds().putAll(map);
		});

	}

	private void putBaseInfo(DynamicObjectCollection baseColl) {
		// Keys each base row by its base accounting org, with "0" for missing values; rows lacking
		// an org all share key "0" and the last one wins.
		baseColl.forEach(v -> {
			HashMap<String, String> baseInfoMap = new HashMap<>();
			String baseCurrencyId = v.getString(BASECURRRENCY) == null ? "0" : v.getString(BASECURRRENCY);
			String exratableId = v.getString(EXRATETABLE) == null ? "0" : v.getString(EXRATETABLE);
			String baseacctorg = v.getString(BASEACCTORG) == null ? "0" : v.getString(BASEACCTORG);

			baseInfoMap.put(V_BASECURRRENCY, baseCurrencyId);
			baseInfoMap.put(V_EXRATETABLE, exratableId);
			info.getBaseInfo().put(baseacctorg, baseInfoMap);
		});
	}

	private void putBizOrgIds(DynamicObjectCollection bizorgColl) {
		// Groups entry rows into accounting org id to business org ids. Example: rows (11,5),
		// (12,5), (13,6) give {5:[11,12], 6:[13]}. Outside edit status, rows whose accounting org
		// fails isCanAddEntry are dropped.
		Map<String, List<String>> bizorgIdMap = new HashMap<>();
		for (DynamicObject bizOrg : bizorgColl) {
			//过滤掉业务核算组织为空的分录
			if (bizOrg.getDynamicObject("bizorg") != null) {
				String bizorgId = bizOrg.getDynamicObject("bizorg").getString("id");
				String bizacctorgId = bizOrg.getDynamicObject("bizacctorg").getString("id");
				if (!isCanAddEntry(bizacctorgId) && OperationStatus.EDIT != getView().getFormShowParameter().getStatus())
					continue;
				List<String> bizOrgIds;
				if (bizorgIdMap.get(bizacctorgId) == null) {
					bizOrgIds = new ArrayList<>();
				} else {
					bizOrgIds = bizorgIdMap.get(bizacctorgId);
				}
				bizOrgIds.add(bizorgId);
				bizorgIdMap.put(bizacctorgId, bizOrgIds);
			}

		}
		// putAll replaces any list already stored for the same accounting organization.
		info.getBizOrgIds().putAll(bizorgIdMap);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		IDataModel model = getModel();
		if (e.getSource() instanceof Save) {
			initInfo();
			cacheViewInfo();
			putViewIdInfo();
			getPageCache().put("info", SerializationUtils.toJsonString(info));
			model.deleteEntryData(BIZORGENTRY);
			setBizOrgInfoModelValue();

		}
	}

	/**
	 * Flattens info's map into bizorg/bizacctorg rows, one per listed id, skipping key "0" (no
	 * node selected). Example: {5:[11,12], 0:[9]} yields rows (11,5) and (12,5).
	 */
	private void setBizOrgInfoModelValue() {

		IDataModel model = getModel();

		Map<String, List<String>> bizOrgIds = info.getBizOrgIds();
		TableValueSetter vs = new TableValueSetter();
		vs.addField("bizorg");
		vs.addField("bizacctorg");
		bizOrgIds.forEach((k, v) -> {
			if (!"0".equals(k)) {
				v.forEach(v1 -> vs.addRow(new Object[] { Long.valueOf(v1), k }));
			}
		});

		// The cast assumes the form model is an AbstractFormDataModel, which offers batch row
		// creation between beginInit and endInit.
		AbstractFormDataModel model2 = (AbstractFormDataModel) model;
		model2.beginInit();
		model2.batchCreateNewEntryRow(BIZORGENTRY, vs);
		model2.endInit();

	}

	/**
	 * Must run before the current organization changes, or the visible values would be filed under
	 * the new one.
	 */
	private void cacheViewInfo() {
		String currentOrgId = info.getCurrentOrgId();
		putBaseInfo(currentOrgId);
		putBizOrgIds(currentOrgId);
	}

	private void putViewIdInfo() {
		// Nothing is recorded without a selected view; otherwise the view id maps to "1" or "0"
		// from isdefault.
		if (getModel().getValue(ACCTVIEWSCHEMA) == null) {
			return;
		}
		String viewId = ((DynamicObject) getModel().getValue(ACCTVIEWSCHEMA)).getString("id");
		String isviewdefault = (Boolean) getModel().getValue(ISDEFAULT) ? "1" : "0";
		Map<String, String> map = new HashMap<>();
		map.put(viewId, isviewdefault);
		info.getViewIds().putAll(map);
	}

	/**
	 * Replaces the field with the cached copy, or an empty object when nothing is cached yet;
	 * unsaved changes in the field are discarded.
	 */
	private void initInfo() {
		IPageCache cache = getPageCache();
		if (cache.get("info") != null) {
			info = SerializationUtils.fromJsonString(cache.get("info"),
					AccountingSysViewInfo.class);
		} else {
			info = new AccountingSysViewInfo();
		}
	}

	/**
	 * Id 0 tears the tree down and parks the current organization at "0", which tabSelected and
	 * setBizOrgInfoModelValue treat as no node. Any other id makes currency and rate table
	 * required, builds the tree, copies the view's ismainview into isdefault and enables panels 3
	 * and 5 only for the main view.
	 */
	private void changeTreeNode(Long newViewId) {
		getModel().deleteEntryData(V_BIZORGENTRY);

		if (newViewId.equals(0L)) {
			orgTree.deleteAllNodes();
			setMustInput(false);
			initInfo();
			info.setCurrentOrgId("0");
			getPageCache().put("info", SerializationUtils.toJsonString(info));
			initBaseInfo();
		} else {
			setMustInput(true);
			initAcctOrgTree(newViewId);
			DynamicObject schemaDb = BusinessDataServiceHelper
					.loadSingle(newViewId, "bd_accountingsysviewsch");
			boolean isDefault = schemaDb.getBoolean("ismainview");
			getModel().setValue(ISDEFAULT, isDefault);
			if (isDefault) {
				getView().setEnable(true, "flexpanelap3", "flexpanelap5");
			} else {
				getView().setEnable(false, "flexpanelap3", "flexpanelap5");
			}

		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Only the view schema field is handled; a cleared value maps to 0 before changeTreeNode
		// runs.
		if (ACCTVIEWSCHEMA.equals(e.getProperty().getName())) {
			Object oldValue = e.getChangeSet()[0].getOldValue();
			Object newValue = e.getChangeSet()[0].getNewValue();
			Long oldViewId =
					oldValue == null ? 0L : ((DynamicObject) oldValue).getLong("id");
			Long newViewId =
					newValue == null ? 0L : ((DynamicObject) newValue).getLong("id");
			changeTreeNode(newViewId);
		}

	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		Long id = (Long) getModel().getValue("id");
		boolean isExist = QueryServiceHelper.exists("bd_accountingsys", id);
		if (!isExist) {
			Set<Long> ids = new HashSet<>();
			DynamicObjectCollection coll = QueryServiceHelper.query("bd_accountingsysviewsch", "id",
					new QFilter("accountingsys", "=", id).toArray());
			coll.forEach(v -> ids.add(v.getLong("id")));
			DeleteServiceHelper.delete("bos_org_viewschema", new QFilter[] { new QFilter("id", "in", ids) });
			DeleteServiceHelper.delete("bos_org_structure", new QFilter[] { new QFilter("view", "in", ids) });
			DeleteServiceHelper.delete("bd_accountingsysviewsch",
					new QFilter[] { new QFilter("accountingsys", "=", id) });
		}

	}

	/**
	 * 点击树节点，切换当前组织并刷新相关信息
	 *
	 * @param e 树结构事件参数
	 */
	@Override
	public void treeNodeClick(TreeNodeEvent e) {
		// Order matters: info is reloaded and the previous organization's visible values flushed
		// before the current id changes; then fields and entry are refilled for the new node.
		initInfo();
		cacheViewInfo();
		String nodeId = (String) e.getNodeId();
		info.setCurrentOrgId(nodeId);
		getPageCache().put("info",
				SerializationUtils.toJsonString(info));
		initBaseInfo();
		initBizOrgInfo();
		// Panel 4 is editable only for a permitted leaf of the main view; createBizEntry then
		// rebuilds its rows, defaulting to the node itself.
		if (isCanAddEntry(nodeId)) {
			getView().setEnable(true, "flexpanelap4");
			createBizEntry(nodeId);
		} else {
			getView().setEnable(false, "flexpanelap4");
		}

		Tab detailTab = getView().getControl("detailtabap");
		// The gltab tab maps to book key "gl" in tabSelected.
		String defaultKey = "gltab";
		detailTab.selectTab(defaultKey);
		detailTab.activeTab(defaultKey);
		getModel().setDataChanged(false);

	}

	/**
	 * True only when the cached tree holds the node, the node has no children, the current view is
	 * the main one and the user may act on that organization; false with no cached tree.
	 */
	private boolean isCanAddEntry(String nodeId) {
		if (getPageCache().get("treenode") != null) {
			TreeNode orgTreeNode = SerializationUtils
					.fromJsonString(getPageCache().get("treenode"), TreeNode.class);
			int i = orgTreeNode.getNodeLevel(nodeId, 0);
			TreeNode treeNode = orgTreeNode.getTreeNode(nodeId, i);
			if (treeNode == null)
				return false;
			List<TreeNode> childrenNode = treeNode.getChildren();

			boolean isDefault = (boolean) getModel().getValue(ISDEFAULT);
			return isDefault && (childrenNode == null || childrenNode.size() == 0) && isHasPer(nodeId);
		}
		return false;
	}

	/**
	 * 创建业务核算的分录
	 *
	 * @param nodeId 节点id
	 */
	private void createBizEntry(String nodeId) {

		// Only clears the changed state unless the node can take entries. Ids come from info under
		// its current organization, else from stored entry rows whose bizacctorg is the node. With
		// none, one row holding the node itself is created; otherwise one row per id, and the row
		// equal to the node gets its row panel disabled. Example: node 5 with ids {5,11} gives two
		// rows, the one for 5 locked.
		IDataModel model = getModel();
		if (isCanAddEntry(nodeId)) {
			Set<String> id = getBizOrgFromInfo(nodeId);
			if (id.isEmpty()) id = getBizOrgFromData(nodeId, model);

			if (id.size() == 0) {
				model.deleteEntryData(V_BIZORGENTRY);
				int rowIndex = model.createNewEntryRow(V_BIZORGENTRY);
				model.setValue(V_BIZORG, nodeId, rowIndex);
				CardEntry cardEntry = getView().getControl(V_BIZORGENTRY);
				cardEntry.setChildEnable(false, rowIndex, new String[] { V_CARDENTRYROWAP });
			} else {
				model.deleteEntryData(V_BIZORGENTRY);
				for (String entry : id) {
					int rowIndex = model.createNewEntryRow(V_BIZORGENTRY);
					model.setValue(V_BIZORG, entry, rowIndex);
					if (nodeId.equals(entry)) {
						CardEntry cardEntry = getView().getControl(V_BIZORGENTRY);
						cardEntry.setChildEnable(false, rowIndex, new String[] { V_CARDENTRYROWAP });
					}
				}

			}

		}
		model.setDataChanged(false);

	}

	/**
	 * Reads the stored record so earlier saved ids are found even after the persisted entry was
	 * emptied in the model; with nothing stored yet it falls back to the model's bizorgentry.
	 */
	private Set<String> getBizOrgFromData(String nodeId, IDataModel model) {
		DynamicObject[] accSys =
				BusinessDataServiceHelper.load(new Object[] { model.getValue("id") }, model.getDataEntityType());
		DynamicObjectCollection entrys = null;
		if (accSys == null || accSys.length == 0) {
			entrys = model.getEntryEntity(BIZORGENTRY);
		} else {
			entrys = accSys[0].getDynamicObjectCollection(BIZORGENTRY);
		}
		Set<String> id = new HashSet<>(entrys.size());
		for (DynamicObject entry : entrys) {
			if (nodeId.equals(entry.getString("bizacctorg_id"))) {
				id.add(entry.getString("bizorg_id"));
			}
		}
		return id;
	}

	/**
	 * 从info中获取业务核算组织信息
	 *
	 * @param nodeId
	 * @return
	 */
	private Set<String> getBizOrgFromInfo(String nodeId) {
		// The lookup key is info's current organization; the list is copied into a set, dropping
		// duplicates and order.
		Map<String, List<String>> bizOrgIds = info.getBizOrgIds();
		List<String> bizOrg = bizOrgIds.get(info.getCurrentOrgId());
		if (bizOrg == null) {
			return new HashSet<>();
		}
		Set<String> id = new HashSet<>(bizOrg.size());

		for (String bizOrgId : bizOrg) {
			id.add(bizOrgId);
		}
		return id;
	}

	/**
	 * 是否有新增分录的权限
	 *
	 * @param nodeId
	 * @return
	 */
	private boolean isHasPer(String nodeId) {
		// Null from getPermissionOrg means all organizations are permitted; otherwise the node id,
		// parsed as a long, must be in the set.
		Set<Long> permissionOrg = getPermissionOrg();
		return permissionOrg == null ? true : permissionOrg.contains(Long.parseLong(nodeId));

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		initInfo();
		createBizEntry(info.getCurrentOrgId());

	}

	/**
	 * Empties the visible entry and refills it from info's list for the current organization; an
	 * organization with no list leaves it empty.
	 */
	private void initBizOrgInfo() {
		IDataModel model = getModel();
		model.deleteEntryData(V_BIZORGENTRY);
		Map<String, List<String>> bizOrgIds = info.getBizOrgIds();
		List<String> bizOrg = bizOrgIds.get(info.getCurrentOrgId());
		if (bizOrg == null) {
			return;
		}
		for (String bizOrgId : bizOrg) {
			int rowIndex = model.createNewEntryRow(V_BIZORGENTRY);
			model.setValue(V_BIZORG, Long.valueOf(bizOrgId), rowIndex);
		}

	}

	/**
	 * 初始化账簿信息
	 */
	private void initBaseInfo() {
		// Clears period type, currency and rate table, then fills currency and rate table from the
		// organization's base accounting settings; period type stays empty. The current id must
		// parse as a long.
		IDataModel model = getModel();
		model.setValue("vperiodtype", null);
		model.setValue(V_BASECURRRENCY, null);
		model.setValue(V_EXRATETABLE, null);
		String currentOrgId = info.getCurrentOrgId();

		Map<String, Long> baseMap = BaseDataServiceHelper.getBaseAccountingInfo(Long.parseLong(currentOrgId));
		model.setValue(V_EXRATETABLE, baseMap.get("exchangeRateTableID"));
		model.setValue(V_BASECURRRENCY, baseMap.get("baseCurrencyID"));

	}

	private void putBizOrgIds(String currentOrgId) {
		// Snapshots the visible ids into info under the given organization, skipping empty rows
		// and removing duplicates through a HashSet, so stored order need not match row order.
		// Example: rows 11, 12, 11 give a two-element list.
		DynamicObjectCollection coll = (DynamicObjectCollection) getModel()
				.getEntryEntity(V_BIZORGENTRY);
		List<String> bizOrgIds = new ArrayList<>();
		coll.forEach(v -> {
			DynamicObject dynamicObject = v.getDynamicObject("vbizorg");
			if (dynamicObject != null) {
				String bizorgId = v.getDynamicObject(V_BIZORG).getString("id");
				bizOrgIds.add(bizorgId);
			}
		});
		Set<String> setIds = new HashSet<>(bizOrgIds);
		bizOrgIds.clear();
		bizOrgIds.addAll(setIds);
		info.getBizOrgIds().put(currentOrgId, bizOrgIds);
	}

	private void putBaseInfo(String currentOrgId) {
		// Stores the three field ids under the organization only when at least one is set, using
		// "0" for empty ones; when all are empty an older entry for that organization is left as
		// it was.
		HashMap<String, String> baseInfoMap = new HashMap<>();
		DynamicObject pertype = (DynamicObject) getModel().getValue("vperiodtype");
		DynamicObject baseCurrency = (DynamicObject) getModel()
				.getValue(V_BASECURRRENCY);
		DynamicObject exratable = (DynamicObject) getModel().getValue(V_EXRATETABLE);
		String pertypeId = pertype == null ? "0" : pertype.getString("id");
		String baseCurrencyId = baseCurrency == null ? "0" : baseCurrency.getString("id");
		String exratableId = exratable == null ? "0" : exratable.getString("id");

		if (!pertypeId.equals("0") || !baseCurrencyId.equals("0") || !exratableId.equals("0")) {
			baseInfoMap.put("vperiodtype", pertypeId);
			baseInfoMap.put(V_BASECURRRENCY, baseCurrencyId);
			baseInfoMap.put(V_EXRATETABLE, exratableId);
			info.getBaseInfo().put(currentOrgId, baseInfoMap);

		}

	}

	/**
	 * 清空组织树
	 */
	private void initAcctOrgTree() {
		initAcctOrgTree(0L);
	}

	/**
	 * 根据核算体系id 创建树状结构
	 *
	 * @param orgViewSchemaId 组织方案视图id
	 */
	private void initAcctOrgTree(Long orgViewSchemaId) {
		// Always clears the tree first. For a real view it loads the tree, caches it under
		// "treenode", shows and focuses it, then clicks the root both on the control and through
		// this plugin's treeNodeClick so info and the entry follow the root. A null tree shows a
		// tip and leaves the control empty.
		orgTree.deleteAllNodes();
		if (orgViewSchemaId.equals(0L)) {
			return;
		} else {
			TreeNode orgTreeNode = AccountingSysUtil.getTreeNode(orgViewSchemaId);
			if (orgTreeNode == null) {
				getView().showTipNotification(
						ResManager.loadKDString("视图保存/获取失败，请重新创建核算视图！", "AccountingSysEdit_1", "fi-bd-formplugin"));
				return;
			}
			getPageCache().put("treenode", SerializationUtils.toJsonString(orgTreeNode));
			orgTree.addNode(orgTreeNode);
			orgTree.focusNode(orgTreeNode);
			orgTree.treeNodeClick("", orgTreeNode.getId());
			TreeNodeEvent tne = new TreeNodeEvent(orgTree, orgTreeNode.getParentid(), orgTreeNode.getId());
			treeNodeClick(tne);
		}

	}

	/**
	 * 输入查询框事件，必须在选择核算视图后才可以执行。
	 *
	 * @param e 回车事件参数
	 */
	@Override
	public void search(SearchEnterEvent e) {

		// Needs a selected view. Runs a wrap-around find over the cached tree: the first pass
		// takes the first match after the focused node, and if none, a second pass takes the first
		// match from the start up to the focused node; the focused node itself never matches.
		// Example: order A,B,C,D, focus on B, text matching A and D selects D; matching only A
		// selects A.
		if (getModel().getValue("acctviewschema") == null) {
			return;
		}

		String text = e.getText();
		String focusNodeId = orgTree.getTreeState().getFocusNodeId();
		boolean isFocus = false;
		boolean matched = false;

		// With no focused node, the first pass searches from the start.
		if (focusNodeId == null) {
			isFocus = true;
		}
		TreeNode orgTreeNode = SerializationUtils
				.fromJsonString(getPageCache().get("treenode"), TreeNode.class);
		List<TreeNode> allTreeNode = getAllChildrenAndSelf(orgTreeNode);
		TreeNode treeNode = null;
		for (TreeNode treenode : allTreeNode) {
			if (treenode.getId().equals(focusNodeId)) {
				isFocus = true;
				continue;
			}
			if (patten(treenode.getText(), text) && isFocus) {
				treeNode = treenode;
				treenode.setExpend(true);
				matched = true;
				break;
			}
		}
		if (!matched) {
			for (TreeNode treenode : allTreeNode) {
				if (treenode.getId().equals(focusNodeId)) {
					break;
				}
				if (patten(treenode.getText(), text)) {
					treeNode = treenode;
					treenode.setExpend(true);
					break;
				}
			}
		}
		// Selects, reveals and focuses the found node on the control.
		if (treeNode != null) {
			orgTree.treeNodeClick(treeNode.getParentid(), treeNode.getId());
			orgTree.showNode(treeNode.getId());
			orgTree.focusNode(treeNode);
			orgTree.getTreeState();
		}
	}

	/**
	 * Literal substring test: the search text is quoted, so characters such as '.' or '*' match
	 * themselves. Example: "Sales.East" contains "s.E". A null search becomes the text "null".
	 */
	private boolean patten(String name, String search) {
		// 搜索文本按字面匹配
		return Pattern.matches(".*" + Pattern.quote(String.valueOf(search)) + ".*", name);
	}

	/**
	 * Puts the node ahead of its descendants; since getAllChildren lists direct children before
	 * each child's own descendants, root R with children A(A1) and B(B1) gives R, A, B, A1, B1.
	 */
	private List<TreeNode> getAllChildrenAndSelf(TreeNode parentNode) {
		List<TreeNode> allChildren = getAllChildren(parentNode);
		allChildren.add(0, parentNode);
		return allChildren;
	}

	/**
	 * Returns a new list, so callers may insert into it; recursion depth follows tree depth.
	 */
	private List<TreeNode> getAllChildren(TreeNode parentNode) {
		List<TreeNode> children = parentNode.getChildren();
		if (children == null || children.size() == 0) {
			return new ArrayList<>();
		}
		List<TreeNode> result = new ArrayList<>(children);
		for (TreeNode child : children) {
			result.addAll(getAllChildren(child));
		}
		return result;
	}

	/**
	 * 切换页签时显示对应业务应用的账簿
	 *
	 * @param e 选项卡更改事件参数
	 */
	@Override
	public void tabSelected(TabSelectEvent e) {
		// Ignored until a real organization is current. Tab "gltab" becomes book key "gl", and
		// with organization 123 the cache key is "gl-123"; a page already recorded for that key is
		// not opened again.
		initInfo();
		String currentOrgId = info.getCurrentOrgId();
		if (currentOrgId == null || currentOrgId.isEmpty() || currentOrgId.equals("0")) {
			return;
		}
		String tabKey = e.getTabKey();
		String key = tabKey.replace("tab", "");
		String mapKey = key + "-" + currentOrgId;
		String pageId = getCachePage(mapKey);
		showBizAppBook(key, pageId, mapKey);
	}

	/**
	 * 打开账簿列表界面  要根据会计核算 核算体系 业务组织来过滤 业务应用页签（动态获取页签增加栏目）
	 *
	 * @param key     账簿编号
	 * @param pageId  页面id
	 * @param mapKey 账簿编号+组织id
	 */
	private void showBizAppBook(String key, String pageId, String mapKey) {
		// The book form comes from bd_accountingsys_detail by business app key; no row means
		// nothing is shown. The user must also hold the permission on the current organization.
		DynamicObject bizDb = QueryServiceHelper
				.queryOne(BD_ACCOUNTINGSYS_DETAIL, "bizform", new QFilter("bizapp", "=", key).toArray());
		if (bizDb == null) {
			return;
		}

		String appId = "fibd";
		String currentOrgId = info.getCurrentOrgId();
		HasPermOrgResult rs = PermissionServiceHelper
				.getAllPermOrgs(Long.valueOf(ContextUtil.getUserId()), appId, "bd_accountingsys",
						"47156aff000000ac");
		if (!rs.hasAllOrgPerm()) {
			boolean contains = rs.getHasPermOrgs().contains(Long.valueOf(currentOrgId));
			if (!contains) {
				return;
			}
		}
		Object sysId = getModel().getValue("id");
		String billForm = bizDb.getString("bizform");
		ListShowParameter para = new ListShowParameter();
		StyleCss css = new StyleCss();
		css.setHeight("250");
		para.setBillFormId(billForm);
		para.setFormId("bd_accountsysshow");
		para.setShowTitle(false);
		//设置是否单选还是多选
		para.setMultiSelect(false);
		//设置是否显示关联单据
		para.setShowUsed(false);
		//设置是否显示快速过滤
		para.setShowQuickFilter(false);
		//设置是否开启列表隔离
		para.setIsolationOrg(false);
		//设置是否显示单据界面上面的过滤区域
		para.setShowFilter(false);
		para.setShowQuickFilter(false);
		//是否显示审批数量
		para.setShowApproved(false);
		// Embedded in the container whose key equals the book key, for example "gl".
		para.getOpenStyle().setShowType(ShowType.InContainer);
		para.getOpenStyle().setTargetKey(key);

		//判断是否为叶子节点
		TreeNode orgTreeNode = SerializationUtils
				.fromJsonString(getPageCache().get("treenode"), TreeNode.class);
		// isleaf is passed as "1" or "0" together with the system id and organization id as custom
		// parameters.
		int i = orgTreeNode.getNodeLevel(currentOrgId, 0);
		TreeNode treeNode = orgTreeNode.getTreeNode(currentOrgId, i);
		List<TreeNode> childrenNode = treeNode.getChildren();
		HashMap<String, Object> dataMap = new HashMap<>();
		if (childrenNode == null || childrenNode.size() == 0) {
			dataMap.put("isleaf", "1");
		} else {
			dataMap.put("isleaf", "0");
		}
		// 账簿中的核算体系过滤条件
		ListFilterParameter filter = para.getListFilterParameter();
		filter.setFilter(getFilter(key, String.valueOf(sysId), info.getCurrentOrgId()));
		dataMap.put("id", String.valueOf(getModel().getValue("id")));
		dataMap.put("org", info.getCurrentOrgId());
		para.setCustomParams(dataMap);

		// The page-id map survives only while the same node stays selected; switching nodes starts
		// a fresh map, so each tab opens once more for the new node. Example: map {gl-5}, node 5
		// still selected, opening fa adds fa-5; after choosing node 6 the map is {gl-6}.
		String selectNodeId = getPageCache().get("selectNodeId");
		boolean isSameNode = selectNodeId != null && selectNodeId.equals(currentOrgId);

		if (pageId == null) {
			String pageIdNew = para.getPageId();
			String pageIdCache = getPageCache().get("pageid");
			Map<String, String> pageMap;

			if (pageIdCache != null && isSameNode) {
				pageMap = SerializationUtils.fromJsonString(pageIdCache, HashMap.class);
			} else {
				pageMap = new HashMap<>();
			}
			pageMap.put(mapKey, pageIdNew);
			getPageCache().put("pageid", SerializationUtils.toJsonString(pageMap));
			getView().showForm(para);
			getPageCache().put("selectNodeId", currentOrgId);
		}

	}

	/**
	 * 获取账簿中的核算体系过滤条件
	 *
	 * @param key   账簿编号
	 * @param sysId 会计核算
	 * @param orgId 组织id
	 * @return
	 */
	private QFilter getFilter(String key, String sysId, String orgId) {
		// Collects all gl_accountbook ids for this system and organization. "gl" filters by those
		// ids; "fa", "ar" and "cal" load the books and filter by ids in their assetbook,
		// policybook or costaccount multi-valued fields; any other key yields null. Example: books
		// referencing asset books 40 and 41 give id in (40,41) for "fa".
		QFilter qf = new QFilter("accountingsys", "=", Long.valueOf(sysId));
		qf.and(new QFilter("org", "=", Long.valueOf(orgId)));

		DynamicObjectCollection bookIds = QueryServiceHelper.query("gl_accountbook", "id", qf.toArray());
		Set<Long> bookId = new HashSet<>();
		for (DynamicObject book : bookIds) {
			bookId.add(book.getLong("id"));
		}
		switch (key) {
			case "gl":
				return new QFilter("id", "in", bookId);
			case "fa":
				DynamicObject[] load =
						BusinessDataServiceHelper.load(bookId.toArray(new Object[0]), EntityMetadataCache.getDataEntityType("gl_accountbook"));
				Set<Long> assetbook = new HashSet<>();
				for (DynamicObject book : load) {
					DynamicObjectCollection collections = book.getDynamicObjectCollection("assetbook");
					for (DynamicObject collection : collections) {
						assetbook.add(collection.getLong("fbasedataid_id"));
					}
				}
				return new QFilter("id", "in", assetbook);
			case "ar":
				DynamicObject[] arload =
						BusinessDataServiceHelper.load(bookId.toArray(new Object[0]), EntityMetadataCache.getDataEntityType("gl_accountbook"));
				Set<Long> policybook = new HashSet<>();
				for (DynamicObject book : arload) {
					DynamicObjectCollection collections = book.getDynamicObjectCollection("policybook");
					for (DynamicObject collection : collections) {
						policybook.add(collection.getLong("fbasedataid_id"));
					}
				}
				return new QFilter("id", "in", policybook);
			case "cal":
				DynamicObject[] calload =
						BusinessDataServiceHelper.load(bookId.toArray(new Object[0]), EntityMetadataCache.getDataEntityType("gl_accountbook"));
				Set<Long> costaccount = new HashSet<>();
				for (DynamicObject book : calload) {
					DynamicObjectCollection collections = book.getDynamicObjectCollection("costaccount");
					for (DynamicObject collection : collections) {
						costaccount.add(collection.getLong("fbasedataid_id"));
					}
				}
				return new QFilter("id", "in", costaccount);
			default:
				break;
		}
		return null;
	}

	/**
	 * Null when no map is cached or the key has no page recorded.
	 */
	private String getCachePage(String key) {
		String pageIdCache = getPageCache().get("pageid");
		if (pageIdCache == null) {
			return null;
		}
		HashMap map = SerializationUtils.fromJsonString(pageIdCache, HashMap.class);
		return map.get(key) == null ? null : (String) map.get(key);
	}

	/**
	 * 核算体系视图过滤 过滤条件为 核算体系id
	 *
	 * @param e 选数据前事件参数
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// Limits the view F7 to views of this system, passes its id as accsysid, and routes the
		// result to closedCallBack under the acctviewschema key.
		Long priId = (Long) getModel().getValue("id");
		ListShowParameter parameter = (ListShowParameter) e.getFormShowParameter();
		ListFilterParameter listFilterParameter = parameter.getListFilterParameter();
		listFilterParameter.setFilter(new QFilter("accountingsys", "=", priId));
		parameter.setCustomParam("accsysid", priId);

		parameter.setCloseCallBack(new CloseCallBack(this, ACCTVIEWSCHEMA));
	}

	/**
	 * 为所有叶子节点添加业务核算组织信息
	 *
	 * @param orgTreeNode 树组织节点
	 */
	private void addLeafOrgBiz(TreeNode orgTreeNode) {
		// Skipped when the view is not the main one and the record is not saved yet. Otherwise
		// walks the tree and gives every leaf without a list a one-element list of its own id;
		// non-empty lists are kept. Example: leaves 5 with [11] and 6 with none end as 5:[11] and
		// 6:[6].
		boolean isDefault = (boolean) getModel().getValue(ISDEFAULT);
		Object id = getModel().getValue("id");
		if (!isDefault && !QueryServiceHelper.exists("bd_accountingsys", new QFilter("id", "=", id).toArray())) {
			return;
		}
		List<TreeNode> childrenNode = orgTreeNode.getChildren();
		if (childrenNode == null || childrenNode.isEmpty()) {
			List<String> bizOrgIds = info.getBizOrgIds().get(orgTreeNode.getId());
			if (null != bizOrgIds && bizOrgIds.size() != 0) {
				return;
			}
			info.getBizOrgIds().put(orgTreeNode.getId(), Collections.singletonList(orgTreeNode.getId()));
		} else {
			for (TreeNode child : childrenNode) {
				addLeafOrgBiz(child);
			}
		}

	}

}
