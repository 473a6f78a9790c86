/*
 * Drives the list of views for one accounting system, whose id the opener passes in the accsysid
 * custom parameter. Label clicks create or delete views, toolbar items return a selection or
 * refresh, and a hyperlink opens a view for editing. Creating and editing both go through
 * showEditView(long), which opens bd_accountingsysviewsch modally and refreshes the list when it
 * closes. Deletion removes the chosen views from three entities, keeps main views that an account
 * book of this system refers to, and then clears the accounting-system model cache.
 */
package kd.fi.bd.formplugin.accountingsys;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.productsetting.ProductSettingServiceHelper;
import kd.fi.bd.accsyscache.AccSysModelCacheService;

public class AccountingSysAddViewList extends AbstractListPlugin {

    private final static String BTNRETURNDATA = "btnreturndata";
    private final static String BTNNEW = "btnnew";
    private final static String BTNDEL = "btndel";
    private final static String BTNREFRESH = "btnrefresh";
    private final static String BD_ACCOUNTINGSYSVIEWSCH = "bd_accountingsysviewsch";
    private final static String BOS_ORG_VIEWSCHEMA = "bos_org_viewschema";
    private final static String BOS_ORG_STRUCTURE = "bos_org_structure";

    @Override
    public void beforeBindData(EventObject e){
        super.beforeBindData(e);
    }

    @Override
    public void registerListener(EventObject e) {
        // The label keys clicknew and clickdelete reach click(), while the toolbar keys are
        // dispatched in itemClick().
        super.registerListener(e);
        //新建视图3个按钮
        this.addClickListeners(BTNRETURNDATA, BTNDEL, BTNREFRESH, "clicknew", "clickdelete");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //隐藏 角色核算 日期核算
        if (ProductSettingServiceHelper.hasBlackFeature("fibd", "accountingsys")) {
            this.getView().setVisible(false, new String[]{"flexpanelap31", "flexpanelap3"});
        }
    }

    //列表按钮 刷新 取消
    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        String key = e.getItemKey();
        // BTNNEW and BTNDEL do nothing here; creating and deleting are reached only through the
        // label clicks.
        switch (key) {
            case BTNRETURNDATA:
                returnData();
                break;
            case BTNNEW:
                break;
            case BTNDEL:
                break;
            case BTNREFRESH:
                refreshData();
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        evt.getSource();
        // Only Label sources are dispatched; any other click source ends after the super call.
        if(evt.getSource() instanceof Label){
            Label lable = (Label)evt.getSource();
            String key = lable.getKey();
            switch (key) {
                case "clicknew":
                    newData();
                    break;
                case "clickdelete":
                    delData();
                    break;
                default:
                    break;
            }
        }
    }

    /** 新建视图 */
    private void newData() {
        showEditView();
    }

    /** 新建和编辑视图 */
    private void showEditView() {
        // Id 0 tells the edit form that a new view is being created.
        showEditView(0);
    }

    /** 新建和编辑视图 */
    private void showEditView(long id) {
        Long accsysid = getAccsysId();
        FormShowParameter parameter = new FormShowParameter();
        HashMap<String, Object> dataMap = new HashMap<>();
        // Both values are sent as strings, so a new view arrives as "0" and a missing accsysid
        // arrives as "null".
        dataMap.put("id", String.valueOf(id));
        dataMap.put("accsysid", String.valueOf(accsysid));
        parameter.setCustomParams(dataMap);
        parameter.setFormId(BD_ACCOUNTINGSYSVIEWSCH);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // closedCallBack does not check the "closeform" key, so closing any child form refreshes
        // the list.
        parameter.setCloseCallBack(new CloseCallBack(this, "closeform"));
        this.getView().showForm(parameter);
    }

    private Long getAccsysId() {
        // The cast expects the opener to have stored accsysid as a Long.
        return (Long)this.getView().getFormShowParameter().getCustomParam("accsysid");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        //刷新列表视图
        refreshData();
    }

    private void delData() {
        IListView listView = (IListView) this.getView();
        BillList list = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection collection=listView.getSelectedRows();
        // An empty selection raises a business exception, and nothing is deleted or cleared.
        if (collection.size()==0){
            throw new KDBizException(ResManager.loadKDString("请先选择要删除的数据", "AccountingSysAddViewList_0", "fi-bd-formplugin"));
        }else{
            Set<Object> removeIds = new HashSet<>();
            //已被核算体系引用
            StringBuilder builder = new StringBuilder();
            for (ListSelectedRow viewRow : collection) {
                Long viewId = (Long)viewRow.getPrimaryKeyValue();
                // This issues one query per selected row, plus a reference check for each main
                // view.
                DynamicObject viewDyn = QueryServiceHelper.queryOne(BD_ACCOUNTINGSYSVIEWSCH,
                            "ismainview", new QFilter("id", "=", viewId).toArray());
                // Only main views are checked against account books; other views are always
                // queued. Example: selecting a referenced main view M and an ordinary view V
                // deletes only V and names M in the tip.
                if(viewDyn != null && viewDyn.getBoolean("ismainview")) {//默认视图
                    if(hasAccountBookRef(viewId, getAccsysId())) {
                        builder.append(viewRow.getName()).append(",");
                        continue;
                    }
                    removeIds.add(viewId);
                    continue;
                }
                removeIds.add(viewId);
            }
            // The same id set is removed from the view scheme, from the org view schema by id, and
            // from the org structure rows by view, so the three stay aligned.
            DeleteServiceHelper.delete(BD_ACCOUNTINGSYSVIEWSCH, new QFilter("id", "in", removeIds).toArray());
            DeleteServiceHelper.delete(BOS_ORG_VIEWSCHEMA, new QFilter("id", "in", removeIds).toArray());
            DeleteServiceHelper.delete(BOS_ORG_STRUCTURE, new QFilter("view", "in", removeIds).toArray());
            listView.refresh();
            list.clearSelection();

            String errorInfo = builder.toString();
            if(!errorInfo.isEmpty()) {
                this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("%s 视图存在核算体系的引用，不允许删除", "AccountingSysAddViewList_1", "fi-bd-formplugin"),
                        errorInfo.substring(0, errorInfo.length()-1)));
            }
            // The cache is cleared after every delete pass, even when all selected views were
            // kept.
            AccSysModelCacheService accSysModelCacheService = new AccSysModelCacheService();
            accSysModelCacheService.clear();
        }

    }

    /**
     * 被账簿核算体系引用<br/>
     * @param viewId 待删除的核算体系视图(删除视图的组织在账簿核算体系中的引用情况)
     * @param accsysId 删除核算体系明细界面的核算体系id(只能删除自己核算体系视图的引用,同一组织在不同的核算体系下可以不同)
     */
    private boolean hasAccountBookRef(Long viewId, Long accsysId) {
        // Collects the orgs in the view's structure and reports a reference when any
        // gl_accountbook of those orgs belongs to this accounting system, so books of another
        // system do not block deletion.
        DynamicObjectCollection orgDyn = QueryServiceHelper.query(BOS_ORG_STRUCTURE, "org",
                new QFilter("view", "=", viewId).toArray());

        Set<Long> orgs = orgDyn.stream().mapToLong(x -> x.getLong("org")).boxed().collect(Collectors.toSet());

        QFilter orgFilter = new QFilter("org", "in", orgs);
        QFilter accsysFilter = new QFilter("accountingsys", "=", accsysId);
        return QueryServiceHelper.exists("gl_accountbook", new QFilter[]{orgFilter , accsysFilter});
    }

    //刷新
    private void refreshData() {
        IListView listView = (IListView) this.getView();
        BillList list = (BillList) this.getControl("billlistap");
        listView.refresh();
        list.clearSelection();
    }

    //返回选中数据
    private void returnData() {
        IListView listView = (IListView) this.getView();
        // The empty string is returned when the list has no rows. Otherwise the first selected row
        // is returned, or the first listed row when none is selected.
        Object selectPK="";
        if (!listView.getCurrentListAllRowCollection().isEmpty()){
            if (listView.getSelectedRows().isEmpty()) {
                selectPK=listView.getCurrentListAllRowCollection().get(0).getPrimaryKeyValue();
            } else {
                selectPK=listView.getSelectedRows().get(0).getPrimaryKeyValue();
            }
        }

        this.getView().returnDataToParent(selectPK);
        this.getView().close();
    }

    public void billListHyperLinkClick(HyperLinkClickArgs e) {
        HyperLinkClickEvent hyperLinkClickEvent = e.getHyperLinkClickEvent();
        BillList list = (BillList)hyperLinkClickEvent.getSource();
        IListView view = (IListView)list.getView();
        String formId = view.getFormShowParameter().getFormId();
        // The edit form opens only when the list is shown as bd_accountingaddviewf7; in every
        // other form the default hyperlink handling goes ahead.
        if ("bd_accountingaddviewf7".equals(formId)) {
            e.setCancel(true);
            // The focused row's key is cast to Long and unboxed, so the list must have a focused
            // row.
            long pkid = (Long)((IListView)this.getView()).getFocusRowPkId();
            showEditView(pkid);
        }
    }
}
