/*
 * Guards and carries out deletion of accounting period outline records in a list filtered by a
 * period type tree, and blocks creating new records until a concrete period type node is picked. A
 * delete click first reaches beforeItemClick, which can cancel it when the selected years are not
 * an unbroken run at the start or end of their group. It then reaches itemClick, which checks
 * delete permission, the tree node and the row selection before asking for confirmation. The
 * confirmation callback deletes each outline's bd_period rows first and only then the outline
 * itself, all inside one new transaction, collecting reference errors row by row.
 */
package kd.fi.bd.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bd.util.PeriodUtil;

/**
 * 会计期间单据选列表 插件
 */
public class PeriodList extends AbstractListPlugin {

	/**
	 * Permission item id passed to PermissionServiceHelper.getAllPermOrgs in itemClick to check
	 * delete rights on bd_periodoutline_tree.
	 */
	private static final String PERM_DEL = "4715e1f1000000ac";

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {

        super.beforeItemClick(evt);

        String itemkey = evt.getItemKey();

        // Rejects a batch delete unless, for each period group, the selected years form one
        // unbroken run that touches either the group's first year or its last year.
        if ("delete_btn".equals(itemkey)) {
            IFormView view = this.getView();
            ListSelectedRowCollection selectedRows = ((IListView) view).getSelectedRows();
            if (selectedRows.size() > 0) {
                Object[] ids = selectedRows.getPrimaryKeyValues();
                QFilter qids = new QFilter("id", "in", ids);
                // Sorting by group then periodyear is what lets the run check below work: within a
                // group each year is compared only with the years already seen, so they must
                // arrive in ascending order, while keymap keeps different groups apart.
                DynamicObjectCollection periods = QueryServiceHelper.query("bd_periodoutline_tree", "group,periodyear", new QFilter[]{qids}, "group,periodyear");
                // 会计期间分组<会计期间集合>
                Map<Long, List<Integer>> keymap = new HashMap<>(5);
                for (int i = 0; i < periods.size(); i++) {
                    DynamicObject period = periods.get(i);
                    long groupId = period.getLong("group");
                    int periodyear = period.getInt("periodyear");
                    List<Integer> list = keymap.computeIfAbsent(groupId, f -> new ArrayList<>());
                    // 同一分组且当前从选择对象中选择出的会计期间并不是连续的
                    if (list.size() > 0 && !list.contains(periodyear - 1)) {
                        evt.setCancel(true);
                        view.showTipNotification(ResManager.loadKDString("删除失败，批量删除时，只允许从前往后/从后往前删除年度连续的会计期间！", "PeriodList_0", "fi-bd-formplugin", new Object[]{}));
                        return;
                    }
                    list.add(periodyear);
                }
                // Each group's run is now known to be unbroken, so it only has to start at the
                // group's earliest year or end at its latest year.
                for (Map.Entry<Long, List<Integer>> entry : keymap.entrySet()) {
                    Long groupId = entry.getKey();
                    List<Integer> periodlists = entry.getValue();
                    DynamicObjectCollection ps = QueryServiceHelper.query(ResManager.loadKDString("得到某一会计期间类型的会计期间的最后一年", "PeriodList_1", "fi-bd-formplugin", new Object[]{}), "bd_periodoutline_tree", "periodyear", new QFilter("group", "=", groupId).toArray(), "periodyear desc", 1);//得到最后一年
                    DynamicObjectCollection startYear = QueryServiceHelper.query(ResManager.loadKDString("得到某一会计期间类型的会计期间的第一年", "PeriodList_111", "fi-bd-formplugin", new Object[]{}), "bd_periodoutline_tree", "periodyear", new QFilter("group", "=", groupId).toArray(), "periodyear asc", 1);//得到第一年

                    // Example: a group holding 2018 to 2022 accepts 2021 and 2022 (ends at the
                    // latest year) or 2018 and 2019 (starts at the earliest year), but cancels
                    // 2019 and 2020, which touch neither end.
                    if (ps.get(0).getInt("periodyear") != periodlists.get(periodlists.size() - 1) && startYear.get(0).getInt("periodyear") != periodlists.get(0)) {
                        evt.setCancel(true);
                        view.showTipNotification(ResManager.loadKDString("删除失败，所选中的会计期间之前/之后还存在会计期间，请依年度从前往后/从后往前删除！", "PeriodList_2", "fi-bd-formplugin", new Object[]{}));
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemkey = evt.getItemKey();
        switch (itemkey.toLowerCase(Locale.ENGLISH)) {
            case "delete_btn":
            	// The user needs delete permission on bd_periodoutline_tree under the gl
            	// application, either over all orgs or in at least one org; a null result counts
            	// as no permission.
            	Long userId = Long.valueOf(RequestContext.get().getUserId());
    			String appId = AppMetadataCache.getAppInfo("gl").getId();
    			HasPermOrgResult hasPermOrg = PermissionServiceHelper.getAllPermOrgs(userId, "10", appId, "bd_periodoutline_tree", PERM_DEL);
    			if(null==hasPermOrg || (!hasPermOrg.hasAllOrgPerm()&&hasPermOrg.getHasPermOrgs().size()==0)){
    				this.getView().showErrorNotification(ResManager.loadKDString("无“会计期间”的“删除”权限，请联系管理员。", "PeriodList_3", "fi-bd-formplugin", new Object[]{}));
    				return;
    			}
                // The tree selection decides the period type, and the node whose localized caption
                // means all types is refused here; a missing tree or an empty tree selection lets
                // the click through to the row check.
                TreeView treeview=(TreeView)this.getControl("treeview");
                if(treeview!=null){
                        List<Map<String, Object>>  accTypeId =  treeview.getTreeState().getSelectedNodes();
                        treeview.getModel();
                        if(!accTypeId.isEmpty()) {
                            Map<String, Object> periodTypeMap = accTypeId.get(0);
                            if (ResManager.loadKDString("全部", "PeriodList_8", "fi-bd-formplugin", new Object[]{}).equals(periodTypeMap.get("text"))) {
                                this.getView().showTipNotification(ResManager.loadKDString("请选择会计期间类型", "PeriodList_10", "fi-bd-formplugin", new Object[]{}));
                                return;
                            }
                        }
                }
                ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
                if(selectedRows.size()<1){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据！", "PeriodList_4", "fi-bd-formplugin", new Object[]{}));
                    return;
                }
                // Nothing is deleted yet; confirmCallBack does the work and recognizes this dialog
                // by the callback id delete_comfirm.
                this.getView().showConfirm(ResManager.loadKDString("确认是否删除？", "PeriodList_12", "fi-bd-formplugin", new Object[]{}), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delete_comfirm", this));
        }
    }
    /**
     * Loads the outline by id and runs the platform delete operation on it, adding the id to
     * sucessSet only on success; an id that loads nothing is skipped, so confirmCallBack sees a
     * size mismatch and shows no success notice.
     */
    private void deletePeroidAndOutline(long outlineId, Set<Long> sucessSet) {
        MainEntityType type = EntityMetadataCache.getDataEntityType("bd_periodoutline_tree");
        DynamicObject[] periodoutlines = BusinessDataServiceHelper.load(new Object[]{outlineId}, type);
        if (periodoutlines.length > 0) {
            OperationResult result = OperationServiceHelper.executeOperate("delete", "bd_periodoutline_tree", periodoutlines, null);
            if (result.isSuccess()) {
                sucessSet.add(outlineId);
            }
        }
    }
    /**
     * Deletes every bd_period row linked to the outline, but throws KDBizException naming the year
     * when any of them is referenced elsewhere, so the caller can skip this outline and go on with
     * the others.
     */
    private void deletePeroid(long outlineId) {
        QFilter periodf = new QFilter("periodoutline", "=", outlineId);
        List<Object> periodIds = QueryServiceHelper.queryPrimaryKeys("bd_period", periodf.toArray(), null, -1);

        String result = "";
        // Fetched only so the error message can name the year of these periods.
        DynamicObject periods = QueryServiceHelper.queryOne("bd_period",
                "id,periodyear",
                periodf.toArray());
        // TX.notSupported runs the reference check outside the caller's requiresNew transaction.
        try (TXHandle th = TX.notSupported()) {
            result = PeriodUtil.isReferenced(periodIds, "bd_period");
            th.commit();
        }
        if (!result.isEmpty()) {
            throw new KDBizException(result + String.format(ResManager.loadKDString("引用了%s年度的期间明细，不能删除。", "PeriodList_9", "fi-bd-formplugin", new Object[]{}), periods.get("periodyear")));
        }

        try {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bd_period"), periodIds.toArray());
        } catch (Exception e) {
            // The message is shown and the exception rethrown: confirmCallBack gathers a
            // KDBizException per row, while any other exception reaches its outer handler, which
            // rolls back the whole batch.
            this.getView().showMessage(e.getMessage());
            throw e;
        }
    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();

        // Runs after the user answers the delete confirmation raised in itemClick.
        if (callBackId.equals("delete_comfirm")) {
            if (mbce.getResult().equals(MessageBoxResult.Yes)) {
                BillList grid = (BillList) this.getView().getControl("billlistap");
                ListSelectedRowCollection col = grid.getSelectedRows();
                List<Long> idList = new ArrayList<>(16);
                Set<Long> sucessSet = new HashSet<>(6);
                boolean isPeriodDeleteSuccess = true;
                StringBuilder errorMsg = new StringBuilder();
                // One new transaction wraps both phases. It is rolled back only when an exception
                // other than a per-row KDBizException escapes, so outlines that passed the
                // reference check are still deleted when other rows fail.
                try (TXHandle txHandle = TX.requiresNew()) {
                    try {
                        // 一、删除期间
                        for (ListSelectedRow obj : col) {
                            long id = (long) obj.getPrimaryKeyValue();
                            try {
                                // Only outlines whose periods were removed go into idList; the
                                // outline records of rows that failed the reference check stay in
                                // place.
                                deletePeroid(id);
                                idList.add(id);
                            } catch (KDBizException e) {
                                errorMsg.append(e.getMessage()).append("\n");
                                isPeriodDeleteSuccess = false;
                            }

                        }
                        if (!isPeriodDeleteSuccess) {
                            this.getView().showMessage(ResManager.loadKDString("删除期间有年度被引用无法删除", "PeriodList_7", "fi-bd-formplugin", new Object[]{}), errorMsg.toString(), MessageTypes.Default);
                        }
                        // 二、删除会计期间分组
                        for (Long id : idList) {
                            deletePeroidAndOutline(id, sucessSet);
                        }
                        // Success is reported only when at least one outline was tried and every
                        // outline tried was deleted; the list is refreshed and its selection
                        // cleared afterwards in every case.
                        if (!idList.isEmpty() && idList.size() == sucessSet.size()) {
                            ((IListView) this.getView()).clearSelection();
                            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "PeriodList_6", "fi-bd-formplugin", new Object[]{}));
                        }
                    } catch (Exception ex) {
                        txHandle.markRollback();
                        this.getView().showErrorNotification(ex.getMessage());
                    }
                }
                this.getView().updateView("billlistap");
                super.clearSelection();
            } else if (mbce.getResult().equals(MessageBoxResult.Cancel)) {
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);


        FormOperate operateInfo = (FormOperate) args.getSource();

        String keyName = operateInfo.getOperateKey();
        // A new record needs a concrete period type: creation is cancelled when the tree is
        // missing, when no node is selected, or when the node for all types is selected.
        if ("new".equals(keyName)) {

            TreeView treeview = (TreeView) this.getControl("treeview");
            boolean cancelOperation = Boolean.FALSE;
            if (treeview != null) {
                List<Map<String, Object>> accTypeId = treeview.getTreeState().getSelectedNodes();
                treeview.getModel();
                if (accTypeId.isEmpty()) {
                    cancelOperation = Boolean.TRUE;
                } else if (!accTypeId.isEmpty()) {
                    Map<String, Object> periodTypeMap = accTypeId.get(0);
                    if (ResManager.loadKDString("全部", "PeriodList_8", "fi-bd-formplugin", new Object[]{}).equals(periodTypeMap.get("text"))) {
                        cancelOperation = Boolean.TRUE;
                    }
                }
            } else {
                cancelOperation = Boolean.TRUE;
            }
            if (cancelOperation) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择会计期间类型", "PeriodList_10", "fi-bd-formplugin", new Object[]{}));
                args.setCancel(Boolean.TRUE);
            }


        }
    }
    @Override
    public void initialize() {
        super.initialize();
        // Hides the iscontainlower control as soon as the list is set up.
        getView().setVisible(Boolean.FALSE, new String[]{"iscontainlower"});

    }


}
