/*
 * Shows the account records passed in by id and assigns the selected ones from a source
 * organization to the organizations checked in a tree of control-unit orgs. When new data is
 * created, it builds a pruned tree of control-unit orgs and stores it as JSON in the page cache;
 * the lazy-load, check and uncheck tree handlers read that cached list back. The control strategy
 * of the first record decides the tree root: strategy "2" uses the view root, and any other value
 * uses the source org. The assign button checks the selection and the account hierarchy, then
 * checks a lock in the "gl" app cache keyed by account table, then hands an AssignCtx to
 * AssignHandle on a thread pool. The progress bar then polls onProgress, which reads the page
 * cache values "mark", "lockKey" and "msg" to report the result and close the loading mask.
 */
package kd.fi.bd.formplugin.bdctrl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgTreeBuildType;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.bd.formplugin.bdctrl.assign.AssignCtx;
import kd.fi.bd.formplugin.bdctrl.assign.AssignHandle;
import kd.fi.bd.formplugin.bdctrl.assign.AssignLockType;
import kd.fi.bd.formplugin.bdctrl.assign.OpLogHelper;
import kd.fi.bd.formplugin.bdctrl.dataset.AccountData;
import kd.fi.bd.formplugin.bdctrl.dataset.AssignAcctGroup;

/** 基础资料管控关联实体，选择分配组织 ，点击分配后，显示需要分配的数据
 */
public class AssignPlugin extends AbstractListPlugin implements TreeNodeQueryListener,
		SearchEnterListener, TreeNodeCheckListener, ProgresssListener {
	private final static Log logger = LogFactory.getLog(AssignPlugin.class);
	public final static String ENTITY_NUMBER = "entityNumber";
	/**
	 * Suffix appended to the page id to form the page cache key that holds the control strategy
	 * read from the first record.
	 */
	public final static String _CTRLSTRATEGY = "_ctrlstrategy";
	/**
	 * Custom-param key for the source org id; afterCreateNewData accepts the value as Integer or
	 * Long, and assign and onProgress read it through toString.
	 */
	public final static String USEORGID = "useOrgId";
	private static final String BILLLISTAP = "billlistap";
	private static final String CTRLSTRATEGY = "ctrlstrategy";
	/**
	 * Page cache big-object key holding the JSON list of pruned TreeNodes built by getAllOrg.
	 */
	private static final String ALLORGLIST_KEY = "allOrgListKey";
	private static final String PROGRESSBARAP = "progressbarap";
	public final static String TREEVIEW = "treeviewap";
	private static final String ASSIGN_QUERY_CALLBACK = "assignQueryCallBack";
	/**
	 * Filled from the custom param in afterCreateNewData, and only while it is still null.
	 */
	private Long useOrgId = null;
	/**
	 * Suffixes appended to the page id; they hold the JSON of the last data ids and org ids passed
	 * to assign, which the query button forwards to the query form.
	 */
	private static final String ASIGNEDDATAS="asignedDatas";
	private static final String ASIGNEDORGS="asignedOrgs";

	@Override
	public void initialize() {
		super.initialize();
		// 注册树形控件事件
		TreeView tvLeft = (TreeView) this.getControl(TREEVIEW);
		// Both listeners route tree expand and check events back to queryTreeNodeChildren and
		// treeNodeCheck on this plugin.
		tvLeft.addTreeNodeQueryListener(this);
		tvLeft.addTreeNodeCheckListener(this);
		BillList billList = this.getControl(BILLLISTAP);
		// 获取当前实体类型
		String entityNumber = (String) this.getView().getFormShowParameter()
				.getCustomParam(ENTITY_NUMBER);
		// 设置实体标识
		billList.setBillFormId(entityNumber);
		// 从页面获取源数据
		@SuppressWarnings("unchecked")
		List<Long> ids = (List<Long>) this.getView().getFormShowParameter()
				.getCustomParam("ids");
		// Restricts the list to the record ids handed in by the opener, so only those rows can be
		// shown or selected.
		billList.getFilterParameter().getQFilters()
				.add(new QFilter("id", QCP.in, ids));
		// 注册按钮监听事件
		this.addClickListeners("btn_assign", "btn_assign_query");
		// 注册搜索监听事件
		Search search = (Search) getControl("searchap");
		search.addEnterListener(this);
		// Column visibility depends on the entity's master id type: for type 2 the record's own
		// name and number columns are hidden, and otherwise the masterid.name and masterid.number
		// columns are hidden.
		billList.addCreateListColumnsListener(new CreateListColumnsListener() {
			public void createListColumns(BeforeCreateListColumnsArgs beforeCreateListColumnsArgs) {
				IDataEntityType dataEntityType = ORM.create().getDataEntityType(entityNumber);
				if(dataEntityType instanceof BasedataEntityType) {
					BasedataEntityType basedataEntityType = (BasedataEntityType)dataEntityType;
					if (2==basedataEntityType.getMasteridType() ) {
						beforeCreateListColumnsArgs.getListColumn("name").setVisible(0);
						beforeCreateListColumnsArgs.getListColumn("number").setVisible(0);
						} else {
						beforeCreateListColumnsArgs.getListColumn("masterid.name").setVisible(0);
						beforeCreateListColumnsArgs.getListColumn("masterid.number").setVisible(0);
						}
				}
			}
		});
		ProgressBar bar = (ProgressBar)this.getControl(PROGRESSBARAP);
		// Registers onProgress so that each progress-bar tick polls the assignment state in the
		// page cache.
		bar.addProgressListener(this);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 取消树形控件的checkbox
		final Map<String, Object> treeParams = new HashMap<String, Object>();
		treeParams.put("cpn", Boolean.FALSE);
		this.getView().updateControlMetadata(TREEVIEW, treeParams);
		final BillList billList = this.getControl(BILLLISTAP);
		// All passed-in rows start selected, so assign can run without the user ticking each row.
		billList.selectAllRows();
		billList.refreshData();
		billList.getView().sendFormAction(billList.getView());
	}

	@Override
	public void afterCreateNewData(EventObject evt) {
		super.afterCreateNewData(evt);
		// 获取当前实体类型
		String entityNumber = (String) this.getView().getFormShowParameter()
				.getCustomParam(ENTITY_NUMBER);
		DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityNumber);
		// Without a control view, no org tree is built or cached, and the tree handlers then
		// return early because the big object is absent.
		if ( null == ctrlView ) {
			return;
		}
		// 获取所有组织的树形控件
		List<TreeNode> orgList = getAllOrg(ctrlView);
		// The list is cached only when non-empty; queryTreeNodeChildren and treeNodeCheck treat a
		// missing entry as "nothing to do".
		if (!CollectionUtils.isEmpty(orgList)) {
			this.getView().getPageCache()
					.putBigObject(ALLORGLIST_KEY, SerializationUtils.toJsonString(orgList));
		}
		// 从页面获取源数据
		@SuppressWarnings("unchecked")
		List<Long> ids = (List<Long>) this.getView().getFormShowParameter()
				.getCustomParam("ids");
		// 源组织
		if (null == useOrgId) {
			// The id may arrive as Integer or Long; any other type leaves useOrgId null, and that
			// null is passed on to initCUAssignTree.
			if (this.getView().getFormShowParameter().getCustomParam(USEORGID) instanceof Integer) {
				useOrgId = ((Integer) this.getView().getFormShowParameter().getCustomParam(USEORGID)).longValue();
			} else if (this.getView().getFormShowParameter().getCustomParam(USEORGID) instanceof Long) {
				useOrgId = (Long) this.getView().getFormShowParameter().getCustomParam(USEORGID);
			}
		} 
		// 判断管控策略，非自由分配时树形控件取源组织的业务单元组织。管控策略取第一行数据
		DynamicObject data = QueryServiceHelper
					.queryOne(entityNumber, "id, createorg, org, ctrlstrategy",
							new QFilter[] { new QFilter("id", QCP.equals, ids.get(0)) });
		// The strategy of the first id stands for all passed-in records.
		String ctrlType = data.getString("ctrlstrategy");
		// Stored per page so that treeNodeCheck can decide how checks cascade.
		this.getPageCache().put(this.getView().getPageId() + _CTRLSTRATEGY, data.getString("ctrlstrategy"));
		final Long viewId = (Long) ctrlView.getPkValue();
		// Strategy "2" builds the tree from the view root outside the try block, so a
		// KDBizException from initCUFreeAssignTree propagates rather than being shown as a
		// notification.
		if ("2".equals(ctrlType)) {
			initCUFreeAssignTree(viewId);
			return;
		}
		try {
			initCUAssignTree(useOrgId, viewId);
		} catch (final Exception e) {
			// A failure while building the source-org tree is logged and reported to the user.
			logger.error(e.getMessage(), e);
			this.getView().showErrorNotification(
					ResManager.loadKDString("查询业务单元根组织失败", "AssignPlugin_3", "fi-bd-formplugin"));
		}

	}

	/**
	 * 获取所有的业务单元下的组织，用于存储到pagecache中
	 * @param  ctrlView 含有orgview的字段
	 * @return List<TreeNode> 含有业务单元下的组织的树节点
	 */
	private List<TreeNode> getAllOrg(final DynamicObject ctrlView) {
		final OrgTreeParam param = new OrgTreeParam();
		param.setOrgViewNumber(String.valueOf(ctrlView.get("number")));
		// Builds a tree that fills in hidden parents, so that control units below hidden nodes
		// still have a parent chain.
		param.setTreeBuildType(OrgTreeBuildType.FILL_HIDDEN_PARENT_ALL);
		final TreeNode rootNode = OrgUnitServiceHelper.getTreeRootNodeById(param);
		//只加载根节点视图下所有组织，其余业务单元隐藏组织需要去除
		final List<TreeNode> allChildOrgNodeList = OrgUnitServiceHelper.getTreeChildren(param);
		if (null == rootNode) {
			return Collections.emptyList();
		}
		//查询所有业务单元下的组织id
		final SqlBuilder builder = new SqlBuilder();
		// Collects the ids of organizations marked as control units in this view; ids are read as
		// strings to match TreeNode.getId.
		builder.append("select forgid from t_org_structure where fisctrlunit = '1' and fviewid = ?;",
				new Object[] { ctrlView.getPkValue() });
		final Set<String> allCtrlUintOrgIds = DB.query(DBRoute.basedata, builder, rs -> {
			final Set<String> result = new HashSet<String>(16);
			while (rs.next()) {
				result.add(rs.getString("forgid"));
			}
			return result;
		});
		final List<TreeNode> nodeList = new ArrayList<TreeNode>(allChildOrgNodeList.size());
		final List<TreeNode> rootNodeChildList = new ArrayList<TreeNode>(allChildOrgNodeList.size());
		//根组织为业务单元，才会把根组织插入
		if (allCtrlUintOrgIds.contains(rootNode.getId())) {
			rootNode.setChildren(rootNodeChildList);
			nodeList.add(rootNode);
		}
		if (CollectionUtils.isEmpty(allChildOrgNodeList)) {
			 return nodeList; 
		}
		final List<TreeNode> cuOrgChildNodeList = new ArrayList<TreeNode>(allChildOrgNodeList.size());
		//从最外层剔除非业务单元节点，因为内层子节点即使查出来非业务单元节点，必然是业务单元节点的子节点，所以在接下来的迭代中会重复包含
		for (final TreeNode node : allChildOrgNodeList) {
			// Non-control-unit nodes at this level are dropped along with their entries in
			// nodeList.
			if (!allCtrlUintOrgIds.contains(node.getId())) {
				continue;
			}
			//重置业务单元节点的子节点
			final List<TreeNode> children = node.getChildren();
			// A node's children are reduced to control units, or set to null when none remain, so
			// the tree shows no expand arrow for them.
			if (!CollectionUtils.isEmpty(children)) {
				final List<TreeNode> tempChildOrgList = new ArrayList<TreeNode>(children.size());
				for (final TreeNode childrenNode : children) {
					if (allCtrlUintOrgIds.contains(childrenNode.getId())) {
						tempChildOrgList.add(childrenNode);
					}
				}
				if (tempChildOrgList.size() > 0) {
					node.setChildren(tempChildOrgList);
				} else {
					node.setChildren(null);
				}
			}
			//第一层业务单元节点
			if (node.getParentid().equals(rootNode.getId())) {
				rootNodeChildList.add(node);
			}
			nodeList.add(node);
			cuOrgChildNodeList.add(node);
		}
		// Adds deeper control-unit descendants to nodeList; getChildNode may add a node that is
		// already in the list, and the lookups use the first match by id.
		getChildNode(cuOrgChildNodeList, nodeList, allCtrlUintOrgIds);
		return nodeList;
	}

	/**
	 * 遍历所有业务单元的子节点，包含在allCtrlUintOrgIds中，就加入到allOrgs，至于重复并不是问题。
	 * @param  orgChildrenTreeData 可含子节点的节点
	 * @param  allOrgs 已经含有遍历组织的存储列表
	 * @param  allCtrlUintOrgIds 所有的业务单元组织
	 */
	private void getChildNode(final List<TreeNode> orgChildrenTreeData, final List<TreeNode> allOrgs,
			final Set<String> allCtrlUintOrgIds) {
		// For each node, its control-unit children are appended to allOrgs and become its new
		// children list.
		for (final TreeNode node : orgChildrenTreeData) {
			final List<TreeNode> childNode = node.getChildren();
			if (null != childNode && !childNode.isEmpty()) {
				//去除不是业务单元的组织
				final List<TreeNode> tempChildOrgs = new ArrayList<TreeNode>(node.getChildren().size());
				for (final TreeNode childrenNode : node.getChildren()) {
					if (allCtrlUintOrgIds.contains(childrenNode.getId())) {
						allOrgs.add(childrenNode);
						tempChildOrgs.add(childrenNode);
					}
				}
				if (tempChildOrgs.size() > 0) {
					node.setChildren(tempChildOrgs);
				} else {
					node.setChildren(null);
				}
				// Recursion walks the list captured before pruning, so a control unit below a
				// non-control-unit child still lands in allOrgs, although it is no longer linked
				// under this node's children.
				getChildNode(childNode, allOrgs, allCtrlUintOrgIds);
			}
		}
	}

	@Override
	public void click(final EventObject evt) {
		super.click(evt);
		final Control control = (Control) evt.getSource();
		// The assign button runs the full validation and background assignment; the query button
		// opens a modal with the last assignment parameters.
		if (control.getKey().equals("btn_assign")) {
			assign();
		} else if (control.getKey().equals("btn_assign_query")) {
			final Map<String, Object> params = new HashMap<String, Object>();
			// These page cache entries are null until assign has got past its first checks at
			// least once.
			params.put(ASIGNEDDATAS, this.getPageCache().get(this.getView().getPageId() + ASIGNEDDATAS));
			params.put(ASIGNEDORGS, this.getPageCache().get(this.getView().getPageId() + ASIGNEDORGS));
			params.put(USEORGID, this.getView().getFormShowParameter().getCustomParam(USEORGID));
			params.put(ENTITY_NUMBER, this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER));
			final CloseCallBack assignQueryCallBack = new CloseCallBack(this, ASSIGN_QUERY_CALLBACK);
			showForm("bd_v_assign_query_new", params, assignQueryCallBack, ShowType.Modal);
		}
	}

	private void assign() {
		// 1、判断是否可选中状态
		final BillList billList = (BillList) this.getControl(BILLLISTAP);
		final ListSelectedRowCollection col = billList.getSelectedRows();
		// Stops with a tip when no list row is selected.
		if (col.size() == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择要分配的数据", "AssignPlugin_0", "bos-form-business"));
			return;
		}
		// 2、获取要分配的数据的ID
		final List<Long> dataIDs = new ArrayList<Long>();
		final Map<Long, String> numIDMap = new HashMap<Long, String>();
		for (final ListSelectedRow row : col) {
			// Primary keys are converted through String to Long; numIDMap maps id to number, and
			// later checks use only its values, the selected numbers.
			dataIDs.add(Long.valueOf(String.valueOf(row.getPrimaryKeyValue())));
			numIDMap.put(Long.valueOf(String.valueOf(row.getPrimaryKeyValue())), row.getNumber());
		}

		final TreeView treeView = (TreeView) this.getView().getControl(TREEVIEW);
		// Tree node ids are strings, so the source org id is compared as a string below.
		final List<String> orgIDs = treeView.getTreeState().getCheckedNodeIds();
		if (orgIDs.size() < 1) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要分配的组织", "AssignPlugin_1",
					"fi-bd-formplugin"));
			return;
		}
		// 剔除数据所属业务单元组织，且本次分配组织只有一个单元组织，IF 包含在 THEN 剔除 ELSE 提示错误
		final String useOrgID = this.getView().getFormShowParameter().getCustomParam(USEORGID).toString();
		// The source org is dropped from the targets; for example, checked [100, 200] with source
		// 100 becomes [200], while checked [100] alone stops with a tip.
		if (orgIDs.contains(useOrgID)) {
			if (orgIDs.size() == 1) {
				this.getView().showTipNotification(ResManager.loadKDString("不能将自己创建的数据分配给自己",
						"AssignPlugin_2", "fi-bd-formplugin"));
				return;
			}
			orgIDs.remove(useOrgID);
		}
		List<Long> dataIDsTemp = new ArrayList<Long>(dataIDs.size());
		dataIDsTemp.addAll(dataIDs);
		// 记录页面tab页的pageID和将要分配的IDs
		this.getPageCache().put(this.getView().getPageId() + ASIGNEDDATAS, SerializationUtils.toJsonString(dataIDsTemp));
		this.getPageCache().put(this.getView().getPageId() + ASIGNEDORGS, SerializationUtils.toJsonString(orgIDs));
		List<Long> orgIds = new ArrayList<Long>(orgIDs.size());
		for (String orgID : orgIDs) {
			orgIds.add(Long.valueOf(orgID));
		}
		// 2.1 组装要分配的末级数据（包括其本身）
		final String selectFields = "number,isleaf,level,longnumber,accounttable";
		// Reads level, leaf flag, long number and account table of the selected ids from
		// bd_accountview; an empty result ends silently.
		DynamicObjectCollection dyCol = QueryServiceHelper.query("bd_accountview", selectFields,
				new QFilter[] { new QFilter("id", QCP.in, dataIDs) });
		if (dyCol.isEmpty()) {
			return ;
		}
		// The account table is taken from the first row only and scopes the query in
		// dealAssignData.
		long accountTableId =  dyCol.get(0).getLong("accounttable");
		Set<String> leafNumberSet = new HashSet<String>(dyCol.size());
		Set<String> allNumberSet = new HashSet<String>(dyCol.size());
		List<AssignAcctGroup> acctGroups = new ArrayList<AssignAcctGroup>(10);
		for (DynamicObject acctObj : dyCol) {
			allNumberSet.add(acctObj.getString("number"));
			// Each selected level-1 account starts a group; rows at deeper levels are attached to
			// groups in the next loop.
			if (acctObj.getInt("level") == 1 ) {
				AssignAcctGroup group = new AssignAcctGroup();
				group.setNumber(acctObj.getString("number"));
				acctGroups.add(group);
			}
			if (acctObj.getBoolean("isleaf")) {
				leafNumberSet.add(acctObj.getString("number"));
			}
		}
		// Each selected number must prefix some selected leaf number; a leaf passes by prefixing
		// itself. For example, selecting non-leaf 1001 without any leaf starting with 1001 stops
		// with a tip naming 1001.
		for (String num : allNumberSet) {
			boolean isContain = false;
			for (String leafNum : leafNumberSet) {
				if (leafNum.startsWith(num, 0)) {
					isContain = true;
					break;
				}
			}
			if (!isContain) {
				String msg = String.format(ResManager.loadKDString("分配科目要包含到明细科目，当前科目%s未包含明细科目", "AccountTreeListPlugin_30", "fi-bd-formplugin", new Object[0]),num);
				this.getView().showTipNotification(msg);
				return;
			}
		}
		for (DynamicObject acctObj : dyCol) {
			for (AssignAcctGroup group : acctGroups) {
				// A row joins each group whose number prefixes its long number; the group keeps
				// the deepest selected level. For example, rows 1001 (level 1) and 100101 (level
				// 2) give group 1001 level 2 and subNums [1001, 100101].
				if (acctObj.getString("longnumber").startsWith(group.getNumber())) {
					group.setLevel(Math.max(group.getLevel(), acctObj.getInt("level")));
					group.getSubNums().add(acctObj.getString("number"));
				}
			}	
		}
		// Fills each group's mastermap from the accounts visible to the source org within this
		// account table.
		dealAssignData(acctGroups, Long.parseLong(useOrgID), accountTableId,allNumberSet);
		//最后统一判断结转的下级科目是否已经分配，否则提示必须分配第一个余额结转下级科目。
		for (AssignAcctGroup group : acctGroups) {
			for(AccountData data : group.getMastermap().values()) {
				// For a master with more than one number, if the first number seen is selected but
				// the longest number is not, every target org must already hold that longest
				// number under the same master; otherwise it stops with a tip.
				if (data.getNums().size() > 1 && numIDMap.values().contains(data.getNums().get(0))) {
					if (!numIDMap.values().contains(data.getNumber())) {
						if (!existAcct(orgIDs, data.getMasterId(),data.getNumber())) {
							String msg = String.format(ResManager.loadKDString("必须分配第一个余额结转下级科目:%s","AssignPlugin_4",
									"fi-bd-formplugin", new Object[0]), data.getNumber());
							this.getView().showTipNotification(msg);
							return;
						}
					}
				}
			}
		}
		
		// Reloads the first selected account in full to get its account table id and control
		// strategy.
		final DynamicObject accountObj = BusinessDataServiceHelper.loadSingle(dataIDs.get(0), "bd_accountview");
		// One lock key per account table; it is put in the page cache so that onProgress can clear
		// the same key.
		String lockKey = "assignlock" + accountObj.getLong("accounttable_id");
		this.getPageCache().put("lockKey", lockKey);
		String lock = AppCache.get("gl").get(lockKey, String.class);
		// Only the value "lock" blocks a new assignment, and the message shown is read from the
		// key with the "msg" suffix; this method only reads the lock.
		if (null != lock && AssignLockType.lock.name().equals(lock)) {
			String lockMsg = AppCache.get("gl").get(lockKey + "msg", String.class);
			this.getView().showTipNotification(lockMsg);
			return;
		}
		String opName = ResManager.loadKDString("分配", "ExportPlanPlugin_0",
				"fi-fea-formlugin", new Object[0]);
		String description = ResManager.loadKDString("开始分配科目", "CalLogUtils_1",
				"fi-cal-common", new Object[0]);
		// An operation log entry is written before the assignment starts; onProgress writes the
		// matching success entry.
		new OpLogHelper().addOperateLog(this.getView(), opName, description, Long.parseLong(useOrgID));
		// 5、启动进度条
		((ProgressBar) this.getControl(PROGRESSBARAP)).start();
		this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在分配中，请稍等...", "AssignPlugin_0",
				"fi-bd-formplugin", new Object[0])));
		// The value "start" makes onProgress do nothing until the value changes to "finish".
		this.getPageCache().put("mark", "start");
		
		// 6、数据进行分配
		final AssignCtx ctx = new AssignCtx(Long.parseLong(useOrgID),  orgIds,
				dataIDs, numIDMap, accountObj.getString("ctrlstrategy"));
		// The request id is captured on the calling thread and set again in the worker, so that
		// the background work carries the same request id.
		String requestId = RequestContext.getOrCreate().getRequestId();
		// Runs once on a pool thread and returns at once; completion is observed only through
		// onProgress polling the page cache and the app cache.
		ThreadPools.executeOnceIncludeRequestContext("fi/bd/AssignPlugin", () -> {
			RequestContext.getOrCreate().setRequestId(requestId);
			new AssignHandle(ctx, this.getView()).handle();
		});
	}

	/**
	 * 处理科目分配数据，给集合acctGroup的mastermap填充数据
	 * @param acctGroup 一级科目所属数据集合，mastermap暂时没有数据
	 * @param orgId 使用组织ID
	 * @param accountTableId 科目表ID
	 * @param allNumberSet 要分配的科目编码集合
	 */
	private void dealAssignData(List<AssignAcctGroup> acctGroup, long orgId, long accountTableId, Set<String> allNumberSet) {  
		//按科目主数据ID归集，避免重复处理。
		QFilter forgid = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
		QFilter accTableFilter = new QFilter("accounttable_id",QCP.equals,accountTableId);
		final DataSet ds = QueryServiceHelper.queryDataSet("AccountVersionUtils.firstLeafAssign", "bd_accountview", "number,masterid,longnumber,level",new QFilter[]{forgid, accTableFilter},null);
		try {
			for (final Row row : ds) {
				for (AssignAcctGroup group : acctGroup) {
					int level = group.getLevel();
					long masterId = row.getLong("masterid");
					// A row counts for a group when its long number starts with the group number
					// and its level is no deeper than the group's deepest selected level.
					if (row.getString("longnumber").startsWith(group.getNumber()) && row.getInteger("level") <= level ) {
						// Entries are keyed by master id: the first number seen becomes both the
						// first element of nums and the number; each differing number is appended,
						// and a longer one replaces the number. For example, 1001 then 100101 for
						// master 7 give nums [1001, 100101] and number 100101.
						AccountData data = group.getMastermap().get(masterId);
						String number = row.getString("number");
						if (Objects.isNull(data)) {
							data = new AccountData();
							data.getNums().add(number);
							data.setNumber(number);
							data.setMasterId(masterId);
							group.getMastermap().put(masterId, data);
							// Skips only the rest of the current group for this row; later groups
							// are still checked.
							continue;
						}
						if (!data.getNumber().equals(number)) {
							data.getNums().add(number);
							if (number.length() > data.getNumber().length()) {
								data.setNumber(number);
							}
						}
					}
				}
			}
		}finally {
			if (ds != null) {
				ds.close();
			}
		}
	}
	
	/**
	 * 判断科目在所有分配的组织中是否已经存在
	 * @param orgIds  分配的组织ID集合
	 * @param masterId  科目的主数据ID
	 * @param number 科目编码
	 * @return 所有组织中均已存在时返回true
	 */
	private boolean existAcct(List<String> orgIds, long masterId, String number) {
		// Runs one exists query per org and returns false at the first org lacking the account; an
		// empty org list yields true.
		for (String orgId : orgIds) {
			QFilter forg = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", Long.parseLong(orgId));
			QFilter fmasterid = new QFilter("masterid", QCP.equals, masterId);
			QFilter fnumber = new QFilter("number", QCP.equals, number);
			boolean flag = QueryServiceHelper.exists("bd_accountview", new QFilter[]{forg, fmasterid, fnumber});
			if (!flag) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void onProgress(final ProgressEvent progressEvent) {
		// Called on each progress-bar tick; its action depends on the page cache value "mark" and
		// on the lock value in the "gl" app cache.
		final String mark = this.getPageCache().get("mark");
		String lock = AppCache.get("gl").get(this.getPageCache().get("lockKey"), String.class);
		// Reports only after the lock value is empty and the mark reads "finish"; it removes the
		// lock and its message so that a later assign is not blocked.
		if (StringUtils.isEmpty(lock) && "finish".equals(mark)) {
			AppCache.get("gl").remove(this.getPageCache().get("lockKey"));
			AppCache.get("gl").remove(this.getPageCache().get("lockKey") + "msg");
			String msg = this.getPageCache().get("msg");
			Set<String> acctCheckErrMsg = new HashSet<String>();
			if (StringUtils.isNotEmpty(msg)) {
				// "msg" holds a JSON array of error strings; an empty or absent value counts as no
				// errors.
				acctCheckErrMsg = JSONObject.parseObject(msg, Set.class);
			}
			// One error entry per distinct message goes into a failed OperationResult; with no
			// messages, a success notification is shown for 5000 ms.
			if (acctCheckErrMsg.size() > 0) {
				OperationResult r = new OperationResult();
				r.setSuccess(false);
				ArrayList<OperateErrorInfo> errInfos = acctCheckErrMsg.stream().map(m ->{
					OperateErrorInfo e = new OperateErrorInfo("common", ErrorLevel.Error, "test");
					e.setMessage(m);
					return e;
				}).collect(()-> new ArrayList<OperateErrorInfo>(10), (x,y) -> x.add(y), (l,f) -> l.addAll(f));
				r.setAllErrorInfo(errInfos);
				this.getView().showOperationResult(r);
			} else {
				this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "AssignHandle_0",
						"fi-bd-formplugin", new Object[0]), 5000);
			}
			// Moving the mark to "closeview" makes the next tick run the second branch, so a
			// result is reported only once.
			this.getPageCache().put("mark", "closeview");
			String opName = ResManager.loadKDString("分配", "ExportPlanPlugin_0",
					"fi-fea-formlugin", new Object[0]);
			String description = ResManager.loadKDString("科目分配成功", "CalLogUtils_1",
					"fi-cal-common", new Object[0]);
			new OpLogHelper().addOperateLog(this.getView(), opName, description, Long.parseLong(this.getView().getFormShowParameter().getCustomParam(USEORGID).toString()));
		} else if (StringUtils.isEmpty(lock) && "closeview".equals(mark)) {
			final ProgressBar bar = (ProgressBar) this.getControl(PROGRESSBARAP);
			bar.setPercent(100);
			bar.stop();
			this.getView().hideLoading();
		}
	}
	

	private void showForm(final String formId, final Map<String, Object> params,
			final CloseCallBack closeCallBack, final ShowType showType) {
		final FormShowParameter param = new FormShowParameter();
		param.getOpenStyle().setShowType(showType);
		param.setFormId(formId);
		// A null params map or callback is simply not set on the show parameter.
		if (params != null) {
			param.setCustomParams(params);
		}
		if (closeCallBack != null) {
			param.setCloseCallBack(closeCallBack);
		}
		this.getView().showForm(param);
	}
	
	/**
	 * 以源组织为根节点初始化业务单元树
	 * @param srcOrgId 源组织
	 * @param orgViewId 业务单元所属的组织视图
	 */
	private void initCUAssignTree(final Long srcOrgId, final Long orgViewId) {
		final TreeView treeView = (TreeView) this.getView().getControl(TREEVIEW);
		treeView.deleteAllNodes();
		final OrgTreeParam param = new OrgTreeParam();
		param.setOrgViewId(orgViewId);
	
		param.setId(srcOrgId);
		final TreeNode node = OrgUnitServiceHelper.getTreeRootNodeById(param);
		// Marks the source org node as a top-level node with an empty parent id, matching the
		// empty parent passed to queryTreeNodeChildren below.
		node.setData(1);
		node.setParentid("");
		treeView.addNode(node);
		treeView.queryTreeNodeChildren("", String.valueOf(srcOrgId));
		treeView.expand(String.valueOf(srcOrgId));
	}

	/**
	 * 初始化业务单元树根节点以及第一层节点
	 * 
	 * @param orgViewId
	 *            业务单元所属的组织视图
	 */
	private void initCUFreeAssignTree(final Long orgViewId) {
		final TreeView tvLeft = (TreeView) this.getControl(TREEVIEW);
		tvLeft.deleteAllNodes();
		final OrgTreeParam param = new OrgTreeParam();
		param.setOrgViewId(orgViewId);
		final TreeNode rootNode = OrgUnitServiceHelper.getTreeRootNodeById(param);
		// Unlike the source-org tree, a missing view root raises a business exception, which the
		// caller does not catch.
		if (rootNode == null) {
			throw new KDBizException(
					ResManager.loadKDString("查询业务单元根组织失败", "AssignPlugin_3", "fi-bd-formplugin"));
		}
		tvLeft.addNode(rootNode);
		tvLeft.queryTreeNodeChildren("", rootNode.getId());
	}

	@Override
	public void queryTreeNodeChildren(final TreeNodeEvent treeNodeEvent) {
		final String allOrgStr = this.getView().getPageCache().getBigObject(ALLORGLIST_KEY);
		// Without the cached org list, expanding adds no children.
		if (null == allOrgStr) {
			return;
		}
		final String currentNodeId = treeNodeEvent.getNodeId().toString();
		final TreeView tvLeft = (TreeView) this.getControl(TREEVIEW);
		// The whole cached list is deserialized on each expand; the first node with a matching id
		// supplies its pruned control-unit children.
		final List<TreeNode> allNodeList = SerializationUtils.fromJsonStringToList(allOrgStr, TreeNode.class);
		for (TreeNode node : allNodeList) {
			final String nodeId = node.getId();
			if (currentNodeId.equals(nodeId)) {
				tvLeft.addNodes(node.getChildren());
				break;
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void search(final SearchEnterEvent searchEnterEvent) {
		final List<Map<String, Object>> searchFields = searchEnterEvent.getSearchFields();
		final List<Long> ids = (List<Long>) this.getView().getFormShowParameter()
				.getCustomParam("ids");
		final QFilter idFilter = new QFilter("id", QCP.in, ids);
		final BillList billList = (BillList) this.getControl(BILLLISTAP);
		// A null search resets the list to the passed-in ids only.
		if (searchFields == null) {
			billList.setFilter(idFilter);
		} else {
			// Only the first search field entry and its first value are used; for example, fields
			// [number, name] with text "10" give id in ids AND (number like %10% OR name like
			// %10%).
			final List<String> filedList = (List<String>) searchFields
					.get(0).get("fieldName");
			final List<String> text = (List<String>) searchFields.get(0).get("value");
			final String filelistStr = SerializationUtils.toJsonString(filedList);
			this.getPageCache().put("filedList", filelistStr);
			this.getPageCache().put("searchfiled", text.get(0));
			QFilter orFilter = new QFilter(filedList.get(0), QCP.like,
					"%" + text.get(0) + "%");
			for (int i = 1; i < filedList.size(); i++) {
				final QFilter filter = new QFilter(filedList.get(i), QCP.like,
						"%" + text.get(0) + "%");
				orFilter = QFilter.or(orFilter, filter);
			}
			billList.setFilter(idFilter.and(orFilter));
		}
		billList.refresh();
	}

	/**
	 * 选中节点时按是否包含下级选中子节点，按策略决定是否将父节点选中；取消选中节点时按策略一并取消其子节点
	 * 
	 */
	@Override
	public void treeNodeCheck(final TreeNodeCheckEvent event) {
		final String ctrlStrategy = this.getPageCache()
				.get(this.getView().getPageId() + _CTRLSTRATEGY);
		// Reads the include-children checkbox from the model; it controls descendant cascading for
		// both check and uncheck.
		final boolean isIncludeChild = (Boolean) this.getModel().getValue("chkincludechild");
		final String checkedNodeId = event.getNodeId().toString();
		final String allOrgStr = this.getView().getPageCache().getBigObject(ALLORGLIST_KEY);
		// With no cached tree, nothing cascades and the client keeps its own state for the clicked
		// node alone.
		if (StringUtils.isEmpty(allOrgStr)) {
			return;
		}
		final List<TreeNode> nodeList = SerializationUtils.fromJsonStringToList(allOrgStr, TreeNode.class);
		if (event.getChecked()) {
			nodeCheck(ctrlStrategy, isIncludeChild, checkedNodeId, nodeList);
		} else {
			final TreeNode checkedNode = getTreeNode(checkedNodeId, nodeList);
			if (null == checkedNode) {
				return;
			}
			final List<TreeNode> unCheckNodes = new ArrayList<TreeNode>();
			// 取消父节点时，非自由分配或包含下级时将他的子节点也全部取消
			unCheckNodes.add(checkedNode);
			// Unchecking cascades to all descendants unless the strategy is "2" with
			// include-children off; in that case only the node itself is unchecked.
			if (!"2".equals(ctrlStrategy) || isIncludeChild) {
				getChildrenNodeList(checkedNode, unCheckNodes);
			}
			final List<String> uncheckNodeIds = new ArrayList<String>(
					unCheckNodes.size());
			unCheckNodes.forEach(node -> uncheckNodeIds.add(node.getId()));
			final TreeView tvLeft = (TreeView) this.getControl(TREEVIEW);
			tvLeft.uncheckNodes(uncheckNodeIds);
		}
	}

	private void nodeCheck(final String ctrlStrategy, final boolean isIncludeChild,
			final String checkedNodeId, final List<TreeNode> nodeList) {
		if (CollectionUtils.isEmpty(nodeList)) {
			return;
		}
		final TreeNode checkedNode = getTreeNode(checkedNodeId, nodeList);
		if (null == checkedNode) {
			return;
		}
		final List<TreeNode> needCheckNodes = new ArrayList<TreeNode>(10);
		// 将节点本身放入需要check的节点集合中
		needCheckNodes.add(checkedNode);
		// Descendants are gathered through the pruned children links of the cached node, so only
		// linked control-unit descendants are checked.
		if (isIncludeChild) {
			// 注意nodeList和treeview中的checknode一起做nodeid判断，一定要保证nodeid的唯一性
			getChildrenNodeList(checkedNode, needCheckNodes);
		}
		// 管控策略为"1"时，父节点全部选中
		if ("1".equals(ctrlStrategy)) {
			queryParentNodesByOrgIds(needCheckNodes, nodeList, checkedNode.getParentid());
		}
		final TreeView tvLeft = (TreeView) this.getControl(TREEVIEW);
		tvLeft.checkNodes(needCheckNodes);
	}

	private TreeNode getTreeNode(final String checkedNodeId, final List<TreeNode> nodeList) {
		// Linear scan returning the first node with the given id, or null when none matches.
		for (final TreeNode node : nodeList) {
			final String nodeId = node.getId();
			if (checkedNodeId.equals(nodeId)) {
				return node;
			}
		}
		return null;
	}

	/**
	 * 递归收集节点的所有子节点
	 * 
	 * @param node
	 *            节点
	 * @param list
	 *            子节点收集列表
	 */
	private void getChildrenNodeList(final TreeNode node, final List<TreeNode> list) {
		final List<TreeNode> children = node.getChildren();
		if (CollectionUtils.isEmpty(children)) {
			return;
		}
		// All children are added before recursing into each; for example, A with children [B, C],
		// where B has child D, yields B, C, D.
		list.addAll(children);
		children.forEach(child -> {
			getChildrenNodeList(child, list);
		});
	}

	/**
	 * 根据节点查询获取父节点并且一并选中
	 * 
	 */
	private void queryParentNodesByOrgIds(final List<TreeNode> allNodes, final List<TreeNode> nodeList,
			final String parentId) {
		// Climbs by parent id one level per call and stops at a blank parent id or an id not in
		// nodeList, which ends the chain.
		if (StringUtils.isBlank(parentId) || CollectionUtils.isEmpty(nodeList)) {
			return;
		}
		for (final TreeNode node : nodeList) {
			if (parentId.equals(node.getId())) {
				allNodes.add(node);
				String currentNodePid = node.getParentid();
				queryParentNodesByOrgIds(allNodes, nodeList, currentNodePid);
				break;
			}
		}
	}
}
