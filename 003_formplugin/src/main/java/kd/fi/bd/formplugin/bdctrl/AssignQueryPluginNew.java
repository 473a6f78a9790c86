/*
 * Shows which use-organizations account base data has been assigned to, and lets the user search
 * these assignments and cancel them. On creation it builds an org tree from the control view of
 * the "entityNumber" custom parameter. It then loads rows for the data ids and org ids passed in
 * as JSON custom parameters. The query button and the search box build SQL over
 * t_bd_accountusereg, t_bd_account and t_bd_account_l, limited to the checked tree nodes, then
 * resolve org names and fill "entryentity". Cancelling is handed to AssignQueryHelper, and the
 * outcome is picked up later by the progress-bar callback through the page cache and the "gl" app
 * cache.
 */
package kd.fi.bd.formplugin.bdctrl;

import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.bd.formplugin.bdctrl.assign.OpLogHelper;
import kd.fi.bd.util.BDUtil;

/**
 * List plugin that listens for lazy tree expansion, search-box entry and progress-bar ticks; all
 * of them end by rewriting the rows of "entryentity".
 */
public class AssignQueryPluginNew extends AbstractListPlugin implements TreeNodeQueryListener, SearchEnterListener, ProgresssListener{
    private static final String PROGRESSBARAP = "progressbarap";
    public static final String TREEVIEW = "treeviewap";
    public static final String entityID_org_structure = "bos_org_structure";
    public static final String baseDataExcSuffix = "Exc";
    /**
     * Custom-parameter key whose value is a JSON list of data ids; reloadData reads it together
     * with ASIGNEDORGS.
     */
    private static final String ASIGNEDDATAS = "asignedDatas";
    private static final String ASIGNEDORGS = "asignedOrgs";
    /**
     * Page-cache key under which queryDB stores the JSON of the last result map, keyed by data id
     * plus use-org id.
     */
    private static final String CURRENTQUERYRES = "currentQueryResult";
    private static final String ORGNAME = "orgname";
    public static final String UNASSIGN_PERM = "80513209000000ac";
	
	@Override
	public void initialize() {
		super.initialize();
		TreeView tvLeft = this.getControl(TREEVIEW);
		tvLeft.addTreeNodeQueryListener(this);
		this.addClickListeners(new String[] { "btn_query" ,"btn_assign_cancel" });
		Search search = this.getControl("searchap");
		search.addEnterListener(this);
		ProgressBar bar = this.getControl(PROGRESSBARAP);
		bar.addProgressListener(this);
	}
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control)evt.getSource();
		// Re-runs the last search using the field list and value that search() stored in the page
		// cache; if none were stored, refresh gets nulls and lists every row for the checked orgs.
		if(control.getKey().equals("btn_query")) {
			String filedlistStr = this.getPageCache().get("filedList");
			String filedValue = this.getPageCache().get("searchfiled");
			List<String> filedList = null;
			if (StringUtils.isNotBlank(filedlistStr)) {
				filedList = (List<String>) SerializationUtils.fromJsonString(filedlistStr, List.class);
			}
			refresh(filedList,filedValue);
		}else if(control.getKey().equals("btn_assign_cancel")) {
			// The helper's cancel work is reported asynchronously, through onProgress, rather than
			// here.
			AssignQueryHelper assignQueryHelper = new AssignQueryHelper(getView());
			assignQueryHelper.btnUnassign();
		}
	}

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        String mark = this.getPageCache().get("mark");
        String lock = AppCache.get("gl").get(getPageCache().get("lockKey"), String.class);
        // Both the lock entry and its companion "<lockKey>msg" entry are removed, so the next tick
        // cannot take the "finish" branch again.
        if(StringUtils.isEmpty(lock) && "finish".equals(mark)){
            AppCache.get("gl").remove(this.getPageCache().get("lockKey"));
            AppCache.get("gl").remove(this.getPageCache().get("lockKey") + "msg");
            String msg = this.getPageCache().get("msg");
            Set<String>  acctCheckErrMsg = new HashSet<String>();
            if(StringUtils.isNotEmpty(msg)){
                // msg is a JSON array of error texts; each distinct text becomes one error entry
                // in the shown operation result.
                acctCheckErrMsg = JSONObject.parseObject(msg, Set.class);
            }
            String description = ResManager.loadKDString("取消分配完成", "CalLogUtils_1", "fi-cal-common");
            if (acctCheckErrMsg.size() > 0){
                OperationResult r = new OperationResult();
                r.setSuccess(false);
                ArrayList<OperateErrorInfo> errInfos = acctCheckErrMsg.stream().map(m -> {
                    OperateErrorInfo e = new OperateErrorInfo("common", ErrorLevel.Error, "test");
                    e.setMessage(m);
                    return e;
                }).collect(()->new ArrayList<OperateErrorInfo>(10),(x,y)-> x.add(y),(l,f)->l.addAll(f));
                r.setAllErrorInfo(errInfos);
                description = ResManager.loadKDString("取消分配存在失败", "AssignQueryPluginNew_3", "fi-bd-formplugin");
                r.setMessage(description);
                this.getView().showOperationResult(r);
            }else {
                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "AssignHandle_0", "fi-bd-formplugin"), 5000);
            }
            String opName = ResManager.loadKDString("取消分配", "ExportPlanPlugin_0", "fi-fea-formlugin");
            // The "useOrgId" custom parameter must be present and parse as a long, or the log call
            // throws before the mark changes.
            new OpLogHelper().addOperateLog(this.getView(), opName, description, Long.parseLong(this.getView().getFormShowParameter().getCustomParam("useOrgId").toString()));
            // Switching the mark to "closeview" lets the next tick stop the bar and hide the
            // loading mask.
            this.getPageCache().put("mark","closeview");
            // Rows are cleared first, then rebuilt from the original custom parameters, so rows
            // whose assignment was removed disappear.
            this.getView().getModel().deleteEntryData("entryentity");
            this.reloadData();
        }else if(StringUtils.isEmpty(lock) && "closeview".equals(mark)){
            ProgressBar bar = this.getControl(PROGRESSBARAP);
            bar.setPercent(100);
            bar.stop();
            this.getView().hideLoading();
        }
    }

    @Override
	public void afterCreateNewData(EventObject e) {
			String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entityNumber");
			DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityNumber);
		// Without a control view for the entity, neither the tree nor the rows are loaded.
		if (null == ctrlview) {
			return;
		}
		initCUAssignTree((Long)ctrlview.getPkValue());
		
		reloadData();
	}
	
	private void reloadData() {
		// Both parameters must be non-empty, for example "[101,102]" and "[1,2]"; otherwise the
		// list stays empty.
		String asignDatasStr = (String) this.getView().getFormShowParameter().getCustomParam(ASIGNEDDATAS);	
		String useOrgIdsStrs = (String) this.getView().getFormShowParameter().getCustomParam(ASIGNEDORGS);
		if (StringUtils.isNotEmpty(asignDatasStr) && StringUtils.isNotEmpty(useOrgIdsStrs)) {
			List<Long> asignDataIds = (List<Long>) SerializationUtils.fromJsonString(asignDatasStr, List.class);
			Set<Long> useOrgIds = (Set<Long>) SerializationUtils.fromJsonString(useOrgIdsStrs, Set.class);
			queryBillListByMerialIds(asignDataIds,useOrgIds);
		}
	}

	@Override
	public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
		String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entityNumber");
		DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityNumber);
		String nodeId = treeNodeEvent.getNodeId().toString();
		if(StringUtils.isBlank(nodeId)) {
			return;
		}
		
		TreeView tvLeft = this.getControl("treeviewap");
		
		OrgTreeParam param = new OrgTreeParam();
		param.setId(Long.parseLong(nodeId));
		param.setOrgViewId(((Long)ctrlview.getPkValue()));
		
		
		tvLeft.addNodes(OrgUnitServiceHelper.getTreeChildren(param));
	}
	private void initCUAssignTree(Long orgViewId) {
		TreeView tvLeft = this.getControl(TREEVIEW);
		// Rebuilds the tree from scratch, so calling this again replaces rather than appends.
		tvLeft.deleteAllNodes();
		
		OrgTreeParam param = new OrgTreeParam();
		param.setOrgViewId(orgViewId);
		
		
		TreeNode rootNode = OrgUnitServiceHelper.getTreeRootNodeById(param);
		
		if(rootNode == null) {
			throw new KDBizException(ResManager.loadKDString("查询业务单元根组织失败", "AssignQueryPluginNew_2",
					"bos-org-formplugin", new Object[0]));
		}
		
		tvLeft.addNode(rootNode);
		// Requests the root's children right away, so the first level is visible without a click.
		tvLeft.queryTreeNodeChildren("", rootNode.getId());
	}
	
	private void refresh(List<String> filedList,String filedValue) {
		String entity = (String) this.getView().getFormShowParameter().getCustomParam("entityNumber");
		// Forms a locale id such as "zh_CN", which is compared with ml.flocaleid to pick the name
		// language.
		String lang = RequestContext.get().getLang().getLocale().getLanguage() + "_" + RequestContext.get().getLang().getLocale().getCountry();
		
		//查询符合条件的数据
		String sql = this.makeSQLBySearchText(entity,lang,filedList,filedValue);
		// Adds one "%value%" pattern per name or number field, in the same order as the
		// placeholders that makeSQLBySearchText writes. For example, fields [number, x, name] give
		// "(m.fnumber like ? or ml.fname like ?)" and two parameters.
		List<Object> params = new ArrayList<>();
		if(filedList != null && filedValue != null) {
			String pattern = "%" + filedValue + "%";
			for(String filed : filedList) {
				if("name".equals(filed) || "number".equals(filed)) {
					params.add(pattern);
				}
			}
		}
		Set<String> oidSet = new HashSet<>();
		// An empty parameter list is passed as null, so SQL without placeholders runs without
		// bound values.
		Map<String, Map<String, String>> result = queryDB(sql, params.isEmpty() ? null : params.toArray(), entity, oidSet);
		Map<String, String> orgNameMap = getOrgNameByOrgId(oidSet);
		this.makeBillList(result,orgNameMap);
	}
	
	@Override
	public void search(SearchEnterEvent searchEnterEvent) {
		// A null field list clears the stored filter and lists all rows. Otherwise only the first
		// search field is used, with its first value.
		List<Map<String, Object>> searchFields=searchEnterEvent.getSearchFields();
		if(searchFields == null) {
			this.getPageCache().put("filedList",null);
			this.getPageCache().put("searchfiled",null);
			refresh(null,null);
		}else {
			List<String> filedList=(List<String>) searchFields.get(0).get("fieldName");
			List<String> text=(List<String>) searchFields.get(0).get("value");
			
			String filelistStr= SerializationUtils.toJsonString(filedList);
			this.getPageCache().put("filedList",filelistStr);
			this.getPageCache().put("searchfiled",text.get(0));
			refresh(filedList, text.get(0));
		}
		
	}

	//拼sql
	private String makeSQLBySearchText(String entity, String lang,List<String> filedList,String filedValue){
		String primaryKey = ORM.create().getDataEntityType(entity).getPrimaryKey().getAlias();
		
		TreeView treeView = (TreeView) this.getView().getControl(TREEVIEW);
		// Checked node ids become the IN list. For example, "100,200," has its last character cut
		// off to give "100,200"; with nothing checked, "0 " is cut to "0".
		List<String> orgIDs = treeView.getTreeState().getCheckedNodeIds();
		StringBuilder useorgIdStr = new StringBuilder();
        for (String id : orgIDs) {
            useorgIdStr.append(Long.parseLong(id.trim())).append(',');
        }
        if(orgIDs.size() == 0){
            useorgIdStr.append("0 ");
        }
		
		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT m.fnumber mfnumber, ml.fname mlfname, mu.fdataid fdataid, m.fcreateorgid coid, mu.fuseorgid uoid, mu.fadminorgid aoid, mu.fassignorgid assignorgid ");
		sb.append(" from t_bd_accountusereg mu ");
		sb.append(" INNER JOIN t_bd_account m on  m.").append(primaryKey).append(" = mu.fdataid");
		sb.append(" INNER JOIN t_bd_account_l ml on m.").append(primaryKey).append(" = ml.").append(primaryKey).append(" and ml.flocaleid = '").append(lang).append("' ");
		// Rows whose use org equals the create org are excluded, so only data assigned to another
		// org is listed.
		sb.append(" where mu.fuseorgid in(").append(useorgIdStr.substring(0,useorgIdStr.length()-1)).append(") and mu.fuseorgid <> mu.fcreateorgid");
		
		// The first field opens the parenthesised group, or opens it with "1=0" if it is neither
		// name nor number. Later fields add only "or" branches, so the group is always closed by
		// the ")" below.
		if(filedList != null && filedValue != null) {
			if("name".equals(filedList.get(0)))
			{
				sb.append(" and (ml.fname like ? ");
			}
			if("number".equals(filedList.get(0)))
			{
				sb.append(" and (m.fnumber like ? ");
			}
			if(!"name".equals(filedList.get(0)) && !"number".equals(filedList.get(0)))
			{
				sb.append(" and (1=0 ");
			}
			for(int i = 1;i < filedList.size();i++) {
				if("name".equals(filedList.get(i))) {
					sb.append(" or ml.fname like ? ");
				}
				if("number".equals(filedList.get(i))) {
					sb.append(" or m.fnumber like ? ");
				}
			}
			sb.append(")");
		}
		
		sb.append(" ORDER BY m.fnumber");
		return sb.toString();
	}
	
	private Map<String, Map<String,String>> queryDB(String sql,String entity,Set<String> oidSet){
		return queryDB(sql, null, entity, oidSet);
	}

	/**
	 * Routes the query by the entity's DB route key. Each row is keyed by data id followed by
	 * use-org id, for example 123 and 45 give "12345", and a later row with the same key replaces
	 * the earlier one. The LinkedHashMap keeps the ORDER BY m.fnumber order. Create, admin and use
	 * org ids are gathered into oidSet for the name lookup.
	 */
	private Map<String, Map<String,String>> queryDB(String sql,Object[] params,String entity,Set<String> oidSet){
		String dbRouteKey = ORM.create().getDataEntityType(entity).getDBRouteKey();
		DBRoute dbRoute = DBRoute.of(dbRouteKey);
		Map<String,Map<String,String>> result = DB.query(dbRoute, sql, params, new ResultSetHandler<Map<String, Map<String, String>>>() {
			@Override
			public Map<String,Map<String, String>> handle(ResultSet rs) throws Exception {
				Map<String, Map<String, String>> dataMap = new LinkedHashMap<String,Map<String, String>>(16);
				while (rs.next()) {
					Map<String, String> map = new HashMap<String, String>(16);
					map.put("name", rs.getString("mlfname"));
					map.put("number", rs.getString("mfnumber"));
					oidSet.add(rs.getString("coid"));
					oidSet.add(rs.getString("aoid"));
					oidSet.add(rs.getString("uoid"));
					map.put("assignorgid",rs.getString("assignorgid"));
					map.put("createorgid", rs.getString("coid"));
					map.put("adminorgid", rs.getString("aoid"));
					map.put("useorgid", rs.getString("uoid"));
					map.put("dataid", rs.getString("fdataid"));
					dataMap.put(rs.getString("fdataid") + rs.getString("uoid"), map);
				}
				return dataMap;
			}
		});
		String jsonString = SerializationUtils.toJsonString(result);
		this.getPageCache().put(CURRENTQUERYRES, jsonString);
		return result;
	}
	/**
	 * Converts the collected string ids to longs, loads "bos_org" from the cache and maps id to
	 * name. The map is cached under "orgname" even when empty.
	 */
	private Map<String, String> getOrgNameByOrgId(Set<String> oidSet){
		Map<String, String> orgNameMap = new HashMap<String, String>();
		if (oidSet != null && oidSet.size() > 0) {
			QFilter filter = new QFilter("id", "in",
					BDUtil.groupTransferStr2Long(oidSet, new LinkedList<Long>()));
			QFilter[] filters = new QFilter[] { filter };
			Map<Object, DynamicObject> dynamicObjects = BusinessDataServiceHelper.loadFromCache("bos_org", filters);
			Iterator<DynamicObject> orgs = dynamicObjects.values().iterator();
			while (orgs.hasNext()) {
				DynamicObject org = orgs.next();
				String id = org.getString("id");
				String name = org.getString("name");
				orgNameMap.put(id, name);
			}
		}
		String jsonString = SerializationUtils.toJsonString(orgNameMap);
		this.getPageCache().put(ORGNAME, jsonString);
		return orgNameMap;
	}
	
	/**
	 * Clears the entry and creates exactly result.size() rows, then fills them in map order; index
	 * 0 upward lines up with the new rows only because the entry was emptied first. Org ids
	 * missing from orgNameMap leave the org name cells null.
	 */
	private void makeBillList(Map<String, Map<String, String>> result, Map<String, String> orgNameMap){
		IDataModel model = this.getModel();
		model.deleteEntryData("entryentity");
		if(result.size() > 0) {
			model.batchCreateNewEntryRow("entryentity", result.size());
		}
		int index = 0;
		for (Map.Entry<String, Map<String, String>> entry : result.entrySet()) {
			Map<String, String> map = entry.getValue();
			model.setValue("name", map.get("name"), index);
			model.setValue("number",map.get("number"), index);
			model.setValue("assignorgid",map.get("assignorgid"), index);
			model.setValue("createorg", orgNameMap.get(map.get("createorgid")), index);
			model.setValue("adminorg", orgNameMap.get(map.get("adminorgid")), index);
			model.setValue("useorg", orgNameMap.get(map.get("useorgid")), index);
			model.setValue("useorgid",map.get("useorgid"), index);
			model.setValue("dataid",map.get("dataid"), index);
            index++;
        }
	}

	
	/**
	 * Runs makeSQL, queryDB, getOrgNameByOrgId and makeBillList, the same chain as refresh, but
	 * with a fixed id filter instead of the tree and search box.
	 */
	public void queryBillListByMerialIds(List<Long> asignDataIds, Set<Long> orgIds) {
		//通过orgid umidlist entityname
		String entity = (String) this.getView().getFormShowParameter().getCustomParam("entityNumber");
		String lang = RequestContext.get().getLang().getLocale().getLanguage() + "_" + RequestContext.get().getLang().getLocale().getCountry();
		String sql = this.makeSQL(entity,lang,asignDataIds, orgIds);
		Set<String> oidSet = new HashSet<>();
		Map<String, Map<String, String>> result = queryDB(sql, entity, oidSet);
		Map<String, String> orgNameMap = getOrgNameByOrgId(oidSet);
		this.makeBillList(result,orgNameMap);
	}
	/**
	 * Unlike the search SQL, this one keeps rows whose use org equals the create org, and limits
	 * rows to the given data ids as well as the given use orgs.
	 */
	private String makeSQL(String entity, String lang,List<Long> asignDataIds, Set<Long> useOrgIds ) {
		String primaryKey = ORM.create().getDataEntityType(entity).getPrimaryKey().getAlias();
		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT m.fnumber mfnumber, ml.fname mlfname, mu.fdataid fdataid, m.fcreateorgid coid, mu.fuseorgid uoid, mu.fadminorgid aoid, mu.fassignorgid assignorgid");
		sb.append(" from t_bd_accountusereg mu ");
		sb.append(" INNER JOIN t_bd_account m on  m.").append(primaryKey).append(" = mu.fdataid");
		sb.append(" INNER JOIN t_bd_account_l ml on m.").append(primaryKey).append(" = ml.").append(primaryKey).append(" and ml.flocaleid = '");
		sb.append(lang).append("' ");
		sb.append(" where mu.fuseorgid in (");
		for(Object orgid : useOrgIds) {
			sb.append(orgid).append(',');
		}
		// Drops the comma after the last org id, so "1,2," becomes "1,2".
		sb.deleteCharAt(sb.lastIndexOf(","));
		sb.append(")");
		sb.append(" and mu.fdataid in (");
		// Data ids are joined with a comma between each pair, so no trailing comma needs removing.
		for(int i = 0; i < asignDataIds.size();i++) {
			sb.append(asignDataIds.get(i));
			if(i != asignDataIds.size() - 1) {
				sb.append(',');
			}
		}
		
		sb.append(")");
		sb.append(" ORDER BY m.fnumber");
		return sb.toString();
	}
}
