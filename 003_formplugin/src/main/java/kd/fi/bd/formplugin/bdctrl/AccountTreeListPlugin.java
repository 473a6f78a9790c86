/*
 * Backs the tree list of accounting subjects, where it validates toolbar clicks and operations and
 * opens modal query and assignment forms. Nearly every check reads the selected organization id
 * from the page cache key "createOrg", which this class only reads and never sets. A toolbar click
 * first passes beforeItemClick, which can cancel it, and then reaches itemClick, which opens the
 * query forms. For the "v_assign" operation, beforeDoOperation checks the selected rows, and
 * afterDoOperation then adds every ancestor subject and opens the assignment form. Returned child
 * forms are handled in closedCallBack.
 */
package kd.fi.bd.formplugin.bdctrl;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.productsetting.ProductSettingServiceHelper;
import kd.fi.bd.util.AccountUtils;

/**
 * 会计科目列表插件
 */
public class AccountTreeListPlugin extends AbstractListPlugin {
    /**
     * Entity queried in checkAssignDatas to find the current organization's node inside the
     * entity's control view.
     */
    public static final String ENTITYID_ORG_STRUCTURE = "bos_org_structure";
    
    private static final String ORGPERM_CHANGE = "4730fc9f000000ac"; // 组织管理权转让
    /**
     * Action id compared in closedCallBack; when a child form closes under this id, the bill list
     * is refreshed.
     */
    private static final String ORGPERM_CHANGE_CALLBACK = "permChangeCallBack"; // 组织管理权转让回调
    
    /**
     * Close-callback id attached in itemClick to the unassigned query form and to the assigned
     * query form that carries the organization.
     */
    private static final String ASSIGN_QUERY_CALLBACK = "assignQueryCallBack";
    
    /**
     * Control-strategy codes, compared as strings with the "ctrlstrategy" field. checkAssignDatas
     * accepts only codes 1 to 4 for assignment, and codes 2 and 4 may only be assigned by the
     * creating organization.
     */
    public static final String ctrlstrategy_cu_assign = "1"; // 按管控单元逐级分配
    public static final String ctrlstrategy_cu_free_assign = "2"; // 按管控单元自由分配
    public static final String ctrlstrategy_ou_assign = "3"; // 按业务组织逐级分配
    public static final String ctrlstrategy_ou_free_assign = "4"; // 按业务组织自由分配
    public static final String ctrlstrategy_global_share = "5"; // 全局共享
    public static final String ctrlstrategy_cu_share = "6"; // 管控单元共享
	public static final String ctrlstrategy_private = "7"; // 私有的
    /**
     * Filled in afterBindData from the organization management mode and compared with
     * ORG_MANAGE_MODE_SINGLE.
     */
    private int modelType = 0;
    /**
     * Mode value meaning single-organization; beforeItemClick tests the same value with a literal
     * 1.
     */
    private int ORG_MANAGE_MODE_SINGLE = 1;
    
    //下级数据查询权限点
    private static final String LOWERDATA_PERMISSION_ITERMID = "0Q0ZY9JU=CYF";
    
	/**
	 * Registers this plugin for clicks on the "toolbarap" toolbar so that beforeItemClick and
	 * itemClick are called; when the product feature check returns true, the versioned, tblassign
	 * and bar_assign controls are hidden.
	 */
	@Override
    public void initialize() {
        this.addItemClickListeners("toolbarap");
        if(ProductSettingServiceHelper.hasBlackFeature("fibd", "c45c9f1236"))
        {
        	this.getView().setVisible(false, new String[] { "versioned"});
        	this.getView().setVisible(false, new String[]{"tblassign"});
        	this.getView().setVisible(false, new String[]{"bar_assign"});
        }
		
    }
    
    /**
     * Can cancel a toolbar click before itemClick runs. Checks happen in order: organization for
     * "tblnew", then selection for the row-based items, then a non-empty "createOrg", then
     * per-item permission and data checks. The first failing check shows a notification and
     * cancels the click.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemkey = evt.getItemKey();
        int orgmanagemode =OrgUnitServiceHelper.getOrgmanageMode();
        if ("tblnew".equals(itemkey))// 新增
        {
            // Only multi-organization mode requires an organization before "tblnew"; in
            // single-organization mode the click goes on to the later checks.
            if(1!=orgmanagemode)
            {
                 String createOrg = this.getPageCache().get("createOrg");
                if (StringUtils.isEmpty(createOrg)){
                    // Uses the display name of the list entity's "useorg" property in the message,
                    // falling back to a localized "business organization" label when
                    // getOrgPropertyName returns null.
                    LocaleString orgPropertyName = getOrgPropertyName();
                    if (orgPropertyName == null) {
                        orgPropertyName = new LocaleString(ResManager.loadKDString("业务组织",
                            "AccountTreeListPlugin_0", "fi-bd-formplugin", new Object[0]));
                    }
                    this.getView().showErrorNotification(
                        String.format(
                            ResManager.loadKDString("%s为空不能执行新增操作", "AccountTreeListPlugin_1",
                                "fi-bd-formplugin", new Object[0]), orgPropertyName));
                    evt.setCancel(true);
                    return;
                }
            }
        }
        
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        // With no row selected, these nine item keys are always cancelled. Only five of them show
        // the "select data" tip; for example, "tblassign" with nothing selected is cancelled
        // without any message.
        if ((rows.size() == 0)
            && ("bdctrlchange".equals(itemkey) || "orgpermchange".equals(itemkey) || "tblassign".equals(itemkey)
                || "personalizedmodify".equals(itemkey) || "bar_individuation".equals(itemkey)
                || "tblassign_searchorg".equals(itemkey) || "bar_assign_search".equals(itemkey)
                || "bar_assign_searchorg".equals(itemkey) || "bar_lowerdata_search".equals(itemkey))) {
            if ("tblassign_searchorg".equals(itemkey) || "orgpermchange".equals(itemkey)
                || "bar_assign_search".equals(itemkey) || "bar_assign_searchorg".equals(itemkey)
                || "bar_lowerdata_search".equals(itemkey)) {
            
                this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据", "AccountTreeListPlugin_2",
                        "fi-bd-formplugin", new Object[0]));
            }
            evt.setCancel(true);
            return;
        }
        // Each primary key is cast to Long, so the list entity's keys must be Long values or the
        // cast throws ClassCastException.
        List<Long> ids = new ArrayList<Long>(rows.size());
        for (ListSelectedRow row : rows) {
            ids.add((Long)row.getPrimaryKeyValue());
        }
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // Applies to every item that gets this far. For example, "tblnew" in single-organization
        // mode with no organization is cancelled here with a tip. Only "tblclose" returns without
        // being cancelled.
        if(StringUtils.isEmpty(this.getPageCache().get("createOrg")))
        {
            if (!"tblclose".equals(itemkey))
            {
                this.getView().showTipNotification(ResManager.loadKDString("请选择业务组织", "AccountTreeListPlugin_3", "fi-bd-formplugin", new Object[0]));
                evt.setCancel(true);
            }
            return;
        }
        // Reached only when the cached value is non-empty; a non-numeric value would throw
        // NumberFormatException.
        Long orgid =Long.valueOf(this.getPageCache().get("createOrg"));
        String appId = this.getView().getFormShowParameter().getAppId();
        String entityName = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
        int permRes = 0;
        // The key is lower-cased with a fixed locale, so the case labels must be lower-case to
        // match.
        switch (itemkey.toLowerCase(Locale.ENGLISH)) {
            case "orgpermchange": // 组织管理权转让
                if (!checkOrgPermChangeDatas(ids)) {
                    evt.setCancel(true);
                }
                break;
            case "tblassign_search":// 分配查询
                // Checks the permission on the "DIM_ORG" dimension of the current organization; a
                // result of 0 means the user lacks it and the click is cancelled before the
                // control-view check.
                permRes = PermissionServiceHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()),"DIM_ORG", orgid.longValue(), appId, entityName, "80513208000000ac");
                if (0 == permRes) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前用户无分配查询权限", "AccountTreeListPlugin_4", "fi-bd-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                if (!checkCtrlStrategy()) {
                    evt.setCancel(true);
                }
                break;
            // Both assigned-query items go through the full assignment validation; the
            // "assign_search" type only changes the operation name shown in its messages.
            case "bar_assign_search":// 已分配查询
            case "bar_assign_searchorg":
                if (!checkAssignDatas(ids, "assign_search")) {
                    evt.setCancel(true);
                }
                break;
            case "bar_individuation"://个性化数据修改
                // This overload takes no dimension argument, unlike the other checks in this
                // switch, and only the permission result decides the outcome.
                permRes = PermissionServiceHelper.checkPermission(userId, orgid, appId, entityName,  "0DYOW+U/0B9B");
                if (0 == permRes) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("当前用户无权个性化数据", "AccountTreeListPlugin_5",
                            "fi-bd-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                
                break;
            case "tblunassign_search": // 未分配查询
                permRes = PermissionServiceHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()),"DIM_ORG", orgid.longValue(), appId, entityName, "80513208000000ac");
                if (0 == permRes) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("当前用户无未分配查询权限", "AccountTreeListPlugin_6",
                            "fi-bd-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                if (!checkCtrlStrategy()) {
                    evt.setCancel(true);
                }
                break;
            case "tbl_lowerdata_search"://下级数据查询
                // The denial message is loaded from the "bos-form-business" resource project, not
                // "fi-bd-formplugin".
                permRes = PermissionServiceHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()),"DIM_ORG", orgid.longValue(), appId, entityName, LOWERDATA_PERMISSION_ITERMID);
                if (0 == permRes) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("当前用户无查询下级数据权限", "AccountTreeListPlugin_7",
                            "bos-form-business", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                break;
            default:
                break;
            
        }
    }
    
    /**
     * 列表工具条，菜单项事件；
     * 
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemkey = evt.getItemKey();
        // Only these five keys go on; all other toolbar clicks end here with nothing opened.
        if(!("bar_assign_search".equals(itemkey) || "bar_assign".equals(itemkey) || "bar_unassign_search".equals(itemkey) || "bar_assign_searchorg".equals(itemkey) ||"bar_lowerdata_search".equals(itemkey))) {
            return;
        }
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        Map<String, Object> params = new HashMap<String, Object>();
        // No selection returns silently, without a notification.
        if (rows.size() == 0) {
            return;
        }
        List<Long> ids = new ArrayList<Long>(rows.size());
        for (ListSelectedRow row : rows) {
            ids.add((Long)row.getPrimaryKeyValue());
        }
        // Each branch passes the current organization and the list's entity number to the opened
        // form; every branch except the lower-data query also passes the selected ids.
        switch (itemkey.toLowerCase(Locale.ENGLISH)) {
            case "bar_assign_search": // 已分配查询
                params.put("ids", ids);
                params.put("useOrgId", Long.parseLong(this.getPageCache().get("createOrg")));
                params.put("entityNumber", this.getEntityNumber());
                // Opened without a close callback, so closing this form does not reach
                // closedCallBack; the "bar_assign_searchorg" branch opens the same form with
                // ASSIGN_QUERY_CALLBACK.
                this.showForm("bd_v_assign_query", params, null, ShowType.Modal);
                break;
            case "bar_unassign_search": // 有分配权限的未分配查询
                params.put("ids", ids);
                params.put("useOrgId", Long.valueOf(this.getPageCache().get("createOrg")));
                params.put("entityNumber", this.getEntityNumber());
                CloseCallBack assignQueryCallBack = new CloseCallBack(this, ASSIGN_QUERY_CALLBACK);
                this.showForm("bd_unassign_query", params, assignQueryCallBack, ShowType.Modal);
                break;
            case "bar_assign_searchorg": // 有分配权限的已分配查询
                params.put("ids", ids);
                params.put("useOrgId", Long.valueOf(this.getPageCache().get("createOrg")));
                params.put("entityNumber", this.getEntityNumber());
                // Reuses the variable declared in the previous case, which Java allows because
                // every case shares the switch block's scope.
                assignQueryCallBack = new CloseCallBack(this, ASSIGN_QUERY_CALLBACK);
                this.showForm("bd_v_assign_query", params, assignQueryCallBack, ShowType.Modal);
                break;
            case "bar_lowerdata_search": // 查询下级数据
                params.put("useOrgId", Long.valueOf(this.getPageCache().get("createOrg")));
                params.put("entityNumber", this.getEntityNumber());
                this.showForm("bd_lowerdata_query", params, null, ShowType.Modal);
                break;
            default:
                break;
            
        }
    }
    
    /** 
     * 操作执行前事件
     * 
     * @param args
     * @see kd.bos.form.plugin.AbstractFormPlugin#beforeDoOperation(kd.bos.form.events.BeforeDoOperationEventArgs)
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        // Only the "v_assign" operation is validated; every other operation passes through with
        // just the superclass handling.
        if ("v_assign".equalsIgnoreCase(operate.getOperateKey())) {
            BillList billList = this.getView().getControl("billlistap");
            ListSelectedRowCollection rows = billList.getSelectedRows();
            List<Long> ids = new ArrayList<Long>(rows.size());
            for (ListSelectedRow row : rows) {
                ids.add((Long)row.getPrimaryKeyValue());
            }
            // Execution continues after this assignment. The leaf check below can only set cancel
            // to true, so a failure here still cancels, but the leaf check may show a second
            // notification.
            args.cancel = !checkAssignDatas(ids, "assign");
            String selectFields = "id, ctrlstrategy, status, createorg ,enable ,number,masterid, isleaf";
            QFilter[] qfArr = new QFilter[1];
            qfArr[0] = new QFilter("id", "in", ids);
            DynamicObjectCollection dyCol = QueryServiceHelper.query(getEntityNumber(), selectFields, qfArr);
            // 保存分配记录前校验分配科目的明细科目是否都包含
            Set<String> leafNumberSet = new HashSet<String>(dyCol.size());
            Set<String> allNumberSet = new HashSet<String>(dyCol.size());
            for (DynamicObject acctObj : dyCol) {
                allNumberSet.add(acctObj.getString("number"));
                if (acctObj.getBoolean("isleaf")) {
                    leafNumberSet.add(acctObj.getString("number"));
                }
            }
            for (String num : allNumberSet) {
                boolean isContain = false;
                for (String leafNum : leafNumberSet) {
                    // Matching is purely by string prefix, so selected number "10" would also
                    // count as covered by leaf "1001".
                    if (leafNum.startsWith(num, 0)) {
                        isContain = true;
                        break;
                    }
                }
                if (!isContain) {
                    String msg = String.format(ResManager.loadKDString(
                        "分配科目要包含到明细科目，当前科目%s未包含明细科目", "AccountTreeListPlugin_30", "fi-bd-formplugin", new Object[0]), num);
                    this.getView().showTipNotification(msg);
                    args.cancel = true;
                    // Stops at the first uncovered number; the numbers come from a HashSet, so
                    // which one is reported is not fixed.
                    return;
                }
            }
        }
    }
    
    /**
     * 操作执行后事件;
     * 
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate operate = (FormOperate)afterDoOperationEventArgs.getSource();
        OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
        BillList grid = this.getView().getControl("billlistap");
        // Runs only after "v_assign" has executed without being cancelled. Opens "bd_v_assign_new"
        // with the selected ids plus all of their ancestor ids.
        if ("v_assign".equalsIgnoreCase(operate.getOperateKey())) {
            ListSelectedRowCollection selectedRows = grid.getSelectedRows();
            if (selectedRows == null || selectedRows.isEmpty()) {
                this.getView().showMessage(
                    ResManager.loadKDString("请选择数据！", "AccountTreeListPlugin_8",
                        "fi-bd-formplugin", new Object[0]));
                return;
            }
            List<Long> pkList = new ArrayList<Long>(10);
            List<String> numbers = new ArrayList<String>(10);
            ListSelectedRow row;
            // The update clause of this for loop adds each row's number after the body has added
            // its key, so "numbers" ends up with one entry per selected row, in selection order.
            for (Iterator<ListSelectedRow> rowIterator = selectedRows.iterator(); rowIterator.hasNext(); numbers
                .add(row.getNumber())) {
                row = rowIterator.next();
                pkList.add(Long.valueOf(String.valueOf(row.getPrimaryKeyValue())));
            }
            // Adds every ancestor id; "numbers" still holds only the selected rows, and the
            // returned id list comes from a HashSet, so it has no defined order.
            pkList = this.checkAcctTreeComplete(new HashSet<Long>(pkList));
            FormShowParameter param = new FormShowParameter();
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("ids", pkList);
            params.put("numbers", numbers);
            params.put("query", Boolean.FALSE);
            // The entity number is fixed to "bd_accountview" here, while the query forms in
            // itemClick pass the list's own form id.
            params.put("entityNumber", "bd_accountview");
            params.put("useOrgId", Long.parseLong(this.getPageCache().get("createOrg")));
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setFormId("bd_v_assign_new");
            param.setCustomParams(params);
            this.getView().showForm(param);
        }
        else if("disable_all".equals(operate.getOperateKey())){
            if(opResult.isSuccess()){
                this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功", "AccountTreeListPlugin_31", "fi-bd-formplugin", new Object[0]));
                grid.refresh();
            }
        }
        else if("enable_all".equals(operate.getOperateKey())){
            if(afterDoOperationEventArgs.getOperationResult().isSuccess()){
                this.getView().showSuccessNotification(ResManager.loadKDString("启用成功", "AccountTreeListPlugin_32", "fi-bd-formplugin", new Object[0]));
                grid.refresh();
            }
        }
        
    }
    
    /**
     * 分配科目的上级科目也要分配，递归获取所有上级科目
     * 
     * @param dataIDs ：已选的科目id
     * @return
     */
    public List<Long> checkAcctTreeComplete(Set<Long> dataIDs) {
        long orgId = Long.parseLong(this.getPageCache().get("createOrg"));
        QFilter qfs = AccountUtils.getBaseDataFilter(orgId);
        Set<Long> pmidSet = new HashSet<Long>(dataIDs.size());
        DynamicObject[] accts =
            BusinessDataServiceHelper.load("bd_accountview", "parent", new QFilter[] {qfs,
                new QFilter("id", "in", dataIDs)});
        for (DynamicObject acct : accts) {
            // A selected id that the filter excludes is not loaded, so it contributes no parent,
            // but it stays in the returned set.
            if (acct.getLong("parent.id") != 0) {
                pmidSet.add(acct.getLong("parent.id"));
            }
        }
        if (!pmidSet.isEmpty()) {
            this.fixAcctTreeDataComplete(dataIDs, pmidSet, orgId);
        }
        return new ArrayList<Long>(dataIDs);
    }
    
    /**
     * Adds one level of parents per call and recurses on their parents; the recursion depth equals
     * the height of the tree above the selection. A parent excluded by the base-data filter is not
     * loaded, so neither it nor its ancestors are added.
     */
    private void fixAcctTreeDataComplete(Set<Long> dataIDs, Set<Long> pmidSet, long orgId) {
        DynamicObject[] pAccts =
            BusinessDataServiceHelper.load("bd_accountview", "parent", new QFilter[] {
                AccountUtils.getBaseDataFilter(orgId), new QFilter("id", "in", pmidSet)});
        // Cleared after the load so that the same set can collect the next level's parent ids.
        pmidSet.clear();
        for (DynamicObject pAcct : pAccts) {
            dataIDs.add((Long)pAcct.getPkValue());
            if (pAcct.getLong("parent.id") != 0) {
                pmidSet.add(pAcct.getLong("parent.id"));
            }
        }
        if (pmidSet.size() > 0) {
            this.fixAcctTreeDataComplete(dataIDs, pmidSet, orgId);
        }
    }
    
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        modelType = OrgUnitServiceHelper.getOrgmanageMode();
        // In single-organization mode, all assignment-related toolbar items are hidden.
        if(modelType==ORG_MANAGE_MODE_SINGLE)//单组织
        {
            this.getView().setVisible(false, new String[] { "bar_assign_search"});//已分配查询
            this.getView().setVisible(false, new String[] { "bar_assign"});//分配
            this.getView().setVisible(false, new String[] { "bar_assign_search"});//已分配查询
            this.getView().setVisible(false, new String[] { "bar_unassign_search"});//未分配查询
            this.getView().setVisible(false, new String[] { "bar_assign_searchorg"});//已分配查询（带分配组织）
        }
    }
    
    /**
     * The bill form id of the list is used as the entity number for queries, permission checks and
     * control-view lookups throughout this class.
     */
    private String getEntityNumber() {
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        return listShowParameter.getBillFormId();
    }
    
    /**
     * A null params map or callback is simply not set on the show parameter.
     */
    private void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType) {
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(showType);
        param.setFormId(formId);
        if (params != null) {
            param.setCustomParams(params);
        }
        if (closeCallBack != null) {
            param.setCloseCallBack(closeCallBack);
        }
        this.getView().showForm(param);
    }
    
    /**
     * 校验选择的分配数据合法有效性
     * 
     * @param ids 需要校验的数据ID
     * @param type 操作类型
     * @return
     */
    private boolean checkAssignDatas(List<Long> ids, String type) {
        String message = "";
        if ("assign".equals(type)) {
            message = ResManager.loadKDString("分配。", "AccountTreeListPlugin_9", "fi-bd-formplugin", new Object[0]);
        }
        else {
            message = ResManager.loadKDString("分配查询。", "AccountTreeListPlugin_10", "fi-bd-formplugin",
                new Object[0]);
        }
        String createOrg = this.getPageCache().get("createOrg");
        // Only a null cached organization is caught here; a non-numeric value fails later when it
        // is parsed.
        if (createOrg == null) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择数据。", "AccountTreeListPlugin_11", "fi-bd-formplugin",
                    new Object[0]));
            return false;
        }
        String selectFields = "id, ctrlstrategy, status, createorg ,enable ,number,masterid, isleaf";
        QFilter[] qfArr = new QFilter[1];
        qfArr[0] = new QFilter("id", "in", ids);
        DynamicObjectCollection dyCol = QueryServiceHelper.query(getEntityNumber(), selectFields, qfArr);
        // No matching rows returns false without a notification.
        if (dyCol.isEmpty()) {
            return false;
        }
        // 如果控制策略是自由分配时，仅能由数据创建者所在的业务组织操作
        for (DynamicObject dynamicObject : dyCol) {
            // For free-assignment strategies 2 and 4, the row's creating organization must equal
            // the current one. Example: createorg 100 and current organization 200 gives an error
            // naming that row's number.
            if ((ctrlstrategy_cu_free_assign.equals(dynamicObject.getString("ctrlstrategy")) || ctrlstrategy_ou_free_assign.equals(dynamicObject
                .getString("ctrlstrategy")))
                && Long.parseLong(createOrg) != (dynamicObject.getLong("createorg"))) {
                this.getView()
                    .showErrorNotification(
                        String
                            .format(
                                ResManager
                                    .loadKDString(
                                        "分配策略为自由分配，当前组织不是%1$s数据的创建组织，无法%2$s ",
                                        "AccountTreeListPlugin_28",
                                        "fi-bd-formplugin", new Object[0]), dynamicObject.getString("number"),
                                message));
                return false;
            }
        }
        // The first row's strategy is the reference that every row must match.
        String ctrlstrategy = dyCol.get(0).getString("ctrlstrategy");
        for (int i = 0; i < dyCol.size(); i++) {
            // "enable" is compared as the string "1"; any other value counts as disabled.
            if (!"1".equalsIgnoreCase(dyCol.get(i).getString("enable"))) {
                this.getView().showErrorNotification(
                    String.format(
                        ResManager.loadKDString(" %1$s数据已经禁用，请先启用再%2$s",
                            "AccountTreeListPlugin_12", "fi-bd-formplugin", new Object[0]),
                        dyCol.get(i).getString("number"), message));
                return false;
            }
            if (!ctrlstrategy.equals(dyCol.get(i).getString("ctrlstrategy"))) {
                this.getView().showErrorNotification(
                    String.format(ResManager.loadKDString("“控制策略”相同的数据才能批量%s",
                        "AccountTreeListPlugin_13", "fi-bd-formplugin", new Object[0]), message));
                return false;
            }
        }
        // 控制策略为分配类型的才能分配
        if (!ctrlstrategy_cu_assign.equals(ctrlstrategy) && !ctrlstrategy_cu_free_assign.equals(ctrlstrategy)
            && !ctrlstrategy_ou_assign.equals(ctrlstrategy) && !ctrlstrategy_ou_free_assign.equals(ctrlstrategy)) {
            // The two branches differ only by a space before the operation name in the format
            // text.
            Lang lang = RequestContext.get().getLang();
            if (Lang.en_US.equals(lang)) {
                this.getView().showErrorNotification(
                    String.format(ResManager.loadKDString("“控制策略”为“分配”类型的数据才能 %s",
                        "AccountTreeListPlugin_14", "fi-bd-formplugin", new Object[0]), message));
            }
            else {
                this.getView().showErrorNotification(
                    String.format(ResManager.loadKDString("“控制策略”为“分配”类型的数据才能%s",
                        "AccountTreeListPlugin_14", "fi-bd-formplugin", new Object[0]), message));
            }
            return false;
        }
        long userId = Long.parseLong(RequestContext.get().getUserId());
        // Resolved through getAppId, which maps the app number to the app's id, whereas
        // beforeItemClick passes the show parameter's app value directly.
        String appid =getAppId();
        boolean hasRight =
            PermissionServiceHelper.checkPermission(userId, "DIM_ORG", Long.parseLong(createOrg),
                appid, getEntityNumber(), "80513208000000ac") == 1;
        if (!hasRight) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("无“会计科目”的“分配”权限，请联系管理员。", "AccountTreeListPlugin_15",
                    "fi-bd-formplugin", new Object[0]));
            return false;
        }
        // 检查当前业务组织是否是管控单元
        String selectProperties = "isctrlunit,name";
        QFilter orgFilter = new QFilter("org", "=", Long.valueOf(createOrg));
        DynamicObject view = BaseDataServiceHelper.getCtrlview(getEntityNumber());
        if (view == null) {
             //获取控制策略的管控视图失败，请在“基础数据管控策略”中先配置新增。
            this.getView().showErrorNotification(ResManager.loadKDString("获取控制策略的管控视图失败， 请在“基础数据管控策略”中先配置新增。","AccountTreeListPlugin_16","bos-form-business",new Object[0]));
            return false;
        }
        QFilter viewFilter = new QFilter("view", "=", view.get("id"));
        QFilter[] filters = {orgFilter, viewFilter};
        // Looks up the organization's node in this entity's control view; null means the
        // organization is not part of that view.
        DynamicObject useOrg =
            BusinessDataServiceHelper.loadSingle(ENTITYID_ORG_STRUCTURE, selectProperties, filters);
        if (useOrg == null) {
            this.getView().showTipNotification(
                ResManager.loadKDString("当前业务组织不在管控视图中。", "AccountTreeListPlugin_17",
                    "fi-bd-formplugin", new Object[0]));
            return false;
        }
        // Strategies 1 and 2 can only be assigned from an organization marked as a control unit; 3
        // and 4 skip this test.
        if ((ctrlstrategy_cu_free_assign.equals(ctrlstrategy) || ctrlstrategy_cu_assign.equals(ctrlstrategy))
            && !useOrg.getBoolean("isctrlunit")) {
            String ctrlstrategyName = null;
            if (ctrlstrategy_cu_free_assign.equals(ctrlstrategy)) {
                ctrlstrategyName =
                    ResManager.loadKDString("按管控单元自由分配", "AccountTreeListPlugin_18", "fi-bd-formplugin",
                        new Object[0]);
            }
            else {
                ctrlstrategyName =
                    ResManager.loadKDString("按管控单元逐级分配", "AccountTreeListPlugin_19", "fi-bd-formplugin",
                        new Object[0]);
            }
            this.getView().showErrorNotification(
                String.format(
                    ResManager.loadKDString("使用组织%1$s不是管控单元，不能分配“控制策略”为%2$s的基础数据。",
                        "AccountTreeListPlugin_20", "fi-bd-formplugin", new Object[0]),
                    useOrg.getString("name"), ctrlstrategyName));
            return false;
        }
        return true;
    }
    
    /**
     * 校验选择的转让数据合法有效性
     * 
     * @param ids
     * @return
     */
    private boolean checkOrgPermChangeDatas(List<Long> ids) {
        String selectFields = "id, ctrlstrategy, org";
        QFilter[] qfArr = new QFilter[1];
        qfArr[0] = new QFilter("id", "in", ids);
        DynamicObjectCollection dyCol = QueryServiceHelper.query(getEntityNumber(), selectFields, qfArr);
        if (dyCol.size() == 0) {
            return false;
        }
        long orgId = dyCol.get(0).getLong("org");
        // 取第一条数据的控制策略
        String ctrlstrategy = dyCol.get(0).getString("ctrlstrategy");
        for (int i = 0; i < dyCol.size(); i++) {
            if (orgId != dyCol.get(i).getLong("org")) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("管理组织相同的数据才能转让管理权", "AccountTreeListPlugin_23",
                        "fi-bd-formplugin", new Object[0]));
                return false;
            }
            if (!ctrlstrategy.equals(dyCol.get(i).getString("ctrlstrategy"))) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("控制策略相同的数据才能转让管理权", "AccountTreeListPlugin_24",
                        "fi-bd-formplugin", new Object[0]));
                return false;
            }
        }
        // 有此组织的管理权转让权限才能转让选中记录的管理组织
        if (0 == PermissionServiceHelper.checkPermission(
            Long.valueOf(Long.parseLong(RequestContext.get().getUserId())), Long.valueOf(orgId),
            "fibd", getEntityNumber(), "4730fc9f000000ac")) {
            this.getView().showTipNotification(
                ResManager.loadKDString("该用户没有管理权转让权限！", "AccountTreeListPlugin_25",
                    "fi-bd-formplugin", new Object[0]));
            return false;
        }
        return true;
    }
    
    /**
     * 子页面关闭后回调；
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String callBackId = closedCallBackEvent.getActionId();
        // A permission-transfer close refreshes the bill list so that changed management
        // organizations are shown.
        if (callBackId.equals(ORGPERM_CHANGE_CALLBACK)) {
            BillList billList = this.getControl("billlistap");
            billList.refresh();
        }
        else if (ORGPERM_CHANGE_CALLBACK.equals(callBackId) || ASSIGN_QUERY_CALLBACK.equals(callBackId)) {
            if ("personalizeData".equals(callBackId)){
                if(null != closedCallBackEvent.getReturnData()){
                    ((IListView)this.getView()).refresh();
                    BillList billList = this.getControl("billlistap");
                    billList.clearSelection();
                    billList.refresh();
                }
            }
        }
    }
    
    /**
     * 获取列表实体中使用组织（useorg）属性的显示名称
     * @return 属性显示名称，取不到时为null
     */
    private LocaleString getOrgPropertyName() {
        ListShowParameter listShowParameter = ((ListShowParameter)this.getView().getFormShowParameter());
        LocaleString orgPropertyName = null;
        if (listShowParameter.isLookUp()) {
            return orgPropertyName;
        }
        String entityType = ((AbstractListView)this.getView()).getEntityTypeId();
        if (StringUtils.isEmpty(entityType)) {
            return orgPropertyName;
        }
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entityType);
        if (dt == null || dt.getProperties() == null) {
            return orgPropertyName;
        }
        // Assumes "useorg" is a basedata property; another property type there would make this
        // cast throw.
        BasedataProp orgProp = (BasedataProp)dt.getProperties().get("useorg");
        if (orgProp != null) {
            orgPropertyName = orgProp.getDisplayName();
        }
        return orgPropertyName;
    }
    
    /** 
     * 功能描述：获取当前业务实体的管控视图，如果未获得成功，则不允许继续操作
     * @return
     */
    private boolean checkCtrlStrategy() {
        DynamicObject view = BaseDataServiceHelper.getCtrlview(this.getEntityNumber());
        if (view == null) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("获取控制策略的管控视图失败，请检查基础数据控制策略配置。",
                    "AccountTreeListPlugin_26", "fi-bd-formplugin", new Object[0]));
            return false;
        }
        return true;
    }
    
    
    /**
     * Returns null when the show parameter's app number is blank. Otherwise it returns the id from
     * app metadata, and any exception during that lookup falls back to the app id stored on the
     * entity's metadata, which is loaded up front for this purpose.
     */
    private String getAppId()
    {
        MainEntityType met = EntityMetadataCache.getDataEntityType(this.getEntityNumber());
        String appNumber =this.getView().getFormShowParameter().getAppId();
        String appid = null;
        if (!StringUtils.isBlank(appNumber)) {
            try {
                appid = AppMetadataCache.getAppInfo(appNumber).getId();
            } catch (Exception ex) {
                appid = met.getAppId();
            }
        }
        return appid;
    }
    
	
}
