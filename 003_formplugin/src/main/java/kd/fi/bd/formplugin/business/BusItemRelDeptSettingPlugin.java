/*
 * Lets a user assign organizations to the business items passed in through the form's custom
 * parameters. On creation it builds an org tree from the given org, checks the orgs already linked
 * to those items, and lists those linked orgs in the orgrelate entry. The add button copies
 * checked tree nodes into the entry, and the delete button removes the selected entry rows. Save
 * replaces the stored links between the items (plus their sub-items) and the tree's orgs with one
 * link per item and entry row. Save depends on the "busItems" and "orgs" page-cache entries
 * written during creation.
 */
package kd.fi.bd.formplugin.business;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.bd.util.BusinessItemUtils;
import kd.fi.bd.util.ObjectCloneUtils;

public class BusItemRelDeptSettingPlugin extends AbstractFormPlugin {
    private static final String ORGTREE = "tree_allorg";
    private static final String ORGREL = "orgrelate";
    private static final String ORG = "bos_org";
    private static final String ORGSTRUCTURE = "bos_org_structure";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbar");
        this.addClickListeners("btn_add", "btn_del");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParameter = getView().getFormShowParameter();
        // The custom parameter holds item ids as strings; it is cached as Base64 so
        // saveBusItemRelDept can rebuild the list on a later request.
        List<String> busItems = (List<String>) showParameter.getCustomParam("busitems");
        this.getPageCache().put("busItems", SerializationUtils.serializeToBase64(busItems));
        // 业务项目
        List<Long> busItemPks = busItems.stream().map((item) -> Long.parseLong(item)).collect(Collectors.toList());
        String busitemLabel = BusinessItemUtils.fillBusItemLabel(busItemPks);
        ((Label)this.getControl("busitemslabel")).setText(busitemLabel);
        // 加载组织树
        String org = (String) showParameter.getCustomParam("org");
        TreeView orgTree = (TreeView)this.getControl("tree_allorg");
        // The returned subordinate org ids bound the relation query below, so only links inside
        // this tree are checked and listed.
        List<Long> orgList = createTreeNew(org, orgTree);
        // 勾选已有关联组织
        Set<Long> relDeptIds = checkRelDepts(orgList, orgTree, busItemPks);
        orgTree.expand(org);
        // 已关联组织回显开始
        Map<Object, DynamicObject> deptDyms = BusinessDataServiceHelper.loadFromCache(relDeptIds.toArray(), ORG);
        deptDyms.forEach((o, deptDym) -> {
            int rowIndex = this.getModel().createNewEntryRow(ORGREL);
            this.getModel().setValue("orgid", deptDym.getPkValue(), rowIndex);
            this.getModel().setValue("orgnumber", deptDym.getString("number"), rowIndex);
            this.getModel().setValue("orgname", deptDym.getString("name"), rowIndex);
        });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "btn_add":
                addRelDept();
                break;
            case "btn_del":
                // Removing rows only changes the entry model; stored links change only when
                // bar_save runs.
                this.getModel().deleteEntryRows(ORGREL, ((EntryGrid)this.getControl(ORGREL)).getSelectRows());
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "bar_save":
                saveBusItemRelDept();
                break;
            case "bar_cancel":
                getView().close();
                break;
            default:
                break;
        }
    }

    // 查询已有关联组织，并在组织树中勾选对应节点
    private Set<Long> checkRelDepts(List<Long> orgList, TreeView orgTree, List<Long> busItems) {
        // Matches links whose item is one of the passed items and whose org lies in the loaded
        // tree.
        QFilter filter = new QFilter("businessitem.id", "in", busItems);
        filter.and(new QFilter("relorg.id", "in", orgList));
        DynamicObjectCollection relDepts = QueryServiceHelper.query("bd_busitemreldept", "relorg", new QFilter[]{filter});
        Set<Long> relDeptIds = new HashSet<>();
        List<TreeNode> checkNodes = new ArrayList<>();
        for (DynamicObject relDept : relDepts) {
            Long relOrgId = relDept.getLong("relorg");
            relDeptIds.add(relOrgId);
            TreeNode treeNode = new TreeNode();
            // Node ids are the org id as a string, the same form createTreeNew uses, so the check
            // finds the existing nodes.
            treeNode.setId(relOrgId + "");
            checkNodes.add(treeNode);
        }
        // The check call is skipped when no link exists.
        if (checkNodes.size() > 0) {
            orgTree.checkNodesWithoutChild(checkNodes);
        }
        return relDeptIds;
    }

    // 加载组织树：根组织及其所有下级组织
    private List<Long> createTreeNew(String orgId, TreeView orgTree){
        List<Long> orgList = new ArrayList<>();
        orgList.add(Long.valueOf(Long.parseLong(orgId)));
        // The ids returned by getAdminOrgRelation, plus the given org itself, become the top-level
        // nodes of the tree.
        List<Long> rootOrgs = OrgUnitServiceHelper.getAdminOrgRelation(orgList, true);
        rootOrgs.add(Long.valueOf(Long.parseLong(orgId)));
        Map<Object, DynamicObject> rootOrgDyms = BusinessDataServiceHelper.loadFromCache(rootOrgs.toArray(),"bos_org");
        rootOrgDyms.forEach((id, rootOrgDym) -> {
            TreeNode node = new TreeNode();
            node.setId(id.toString());
            node.setText(rootOrgDym.getLocaleString("name").getLocaleValue());
            orgTree.addNode(node);
        });
        // The subordinate ids of all top-level orgs are both the query scope here and the org set
        // cached for save.
        List<Long> orgs = OrgUnitServiceHelper.getAllSubordinateOrgs(1L, rootOrgs, true);
        String selectFields = "org,org.name name,parent,longnumber,isleaf,isctrlunit,view.treetype treetype";
        QFilter orgFilter = new QFilter("org", "in", orgs);
        // Top-level orgs were already added as nodes above, so they are excluded to avoid
        // duplicate nodes.
        orgFilter.and(new QFilter("org", "not in", rootOrgs));
        // Uses the same view id as the subordinate lookup, restricted to enabled and unfrozen
        // orgs.
        QFilter viewFilter = new QFilter("view", "=", Long.valueOf(1L));
        QFilter orgEnableFilter = new QFilter("org.enable", "=", "1");
        viewFilter = viewFilter.and(orgEnableFilter);
        QFilter freezeFilter = new QFilter("isfreeze", "=", "0");
        viewFilter = viewFilter.and(freezeFilter);
        String sortFields = getTreeOrderByFields();
        DynamicObjectCollection orgDyms = QueryServiceHelper.query("bos_org_structure", selectFields,
                new QFilter[]{viewFilter, orgEnableFilter, orgFilter}, sortFields);
        // Save deletes links only for orgs in this list, so links to orgs outside the tree are
        // kept.
        this.getPageCache().put("orgs", SerializationUtils.serializeToBase64(orgs));
        List<TreeNode> nodes = new ArrayList<>();
        for (DynamicObject orgDym : orgDyms) {
            String id = orgDym.getString("org");
            String orgName = orgDym.getString("name");
            String parentId = orgDym.getString("parent");
            // Each node hangs under its parent id; because level leads the sort order, rows arrive
            // level by level.
            TreeNode node = new TreeNode(parentId, id, orgName);
            nodes.add(node);
        }
        orgTree.addNodes(nodes);
        return orgs;
    }

    /**
     * 获取树形结构排序规则：level，顺序码
     */
    private String getTreeOrderByFields() {
        String sortFields = OrgUnitServiceHelper.getOrgStructureSortFields();
        // Puts level first in the sort order. For example, "a" becomes "level,a", and "a,level"
        // loses ",level" and becomes "level,a". "level,a" is left unchanged.
        if (!sortFields.contains("level")) {
            sortFields = "level," + sortFields;
        } else {
            String levelOrder = ",level";
            if (sortFields.contains(levelOrder)) {
                sortFields = sortFields.replace(levelOrder, "");
                sortFields = "level," + sortFields;
            }
        }
        return sortFields;
    }


    private void addRelDept() {
        TreeView allOrg = (TreeView)this.getControl("tree_allorg");
        // Reads the checked nodes from the tree state and parses their string ids back to Long.
        List<Map<String, Object>> selectedDepts = allOrg.getTreeState().getSelectedNodes();
        Set<Long> selectDeptIds = new HashSet<>();
        selectedDepts.forEach(dept -> selectDeptIds.add(Long.parseLong(dept.get("id").toString())));
        // 克隆selectDeptIds，去掉分录中已有的组织
        Set<Long> selectDeptIds_bak = (HashSet) ObjectCloneUtils.cloneObject(selectDeptIds);
        DynamicObjectCollection authedOrgs = this.getModel().getEntryEntity("orgrelate");
        authedOrgs.forEach(authedOrg -> selectDeptIds_bak.remove(authedOrg.getLong("orgid")));
        fillOrgRelatedEntry(selectDeptIds_bak);
    }

    /**
     * 分录绑定分配信息
     */
    private void fillOrgRelatedEntry(Set<Long> deptIds) {
        // Loads only id, number and name. Ids with no matching org produce no row.
        Map<Object, DynamicObject> depts = BusinessDataServiceHelper.loadFromCache(ORG, "id,number,name", new QFilter[]{new QFilter("id", "in", deptIds)});
        depts.forEach((id, dept) -> {
            int rowIndex = this.getModel().createNewEntryRow(ORGREL);
            this.getModel().setValue("orgid", dept.getPkValue(), rowIndex);
            this.getModel().setValue("orgname", dept.getString("name"), rowIndex);
            this.getModel().setValue("orgnumber", dept.getString("number"), rowIndex);
        });
    }

    private void saveBusItemRelDept() {
        DynamicObjectCollection orgrelate = this.getModel().getEntryEntity(ORGREL);
        // 业务项目本身与下级
        String busItemsString = this.getPageCache().get("busItems");
        List<String> busItems = (List<String>)SerializationUtils.deSerializeFromBase64(busItemsString);
        Set<Long> allBusItems = new HashSet<>();
        // Each passed item is expanded with all its sub-items; the set removes ids that occur more
        // than once.
        busItems.forEach(item -> {
            Long itemId = Long.parseLong(item);
            allBusItems.add(itemId);
            List<Long> subBusItemIds = BusinessItemUtils.getAllSubBusItem(itemId);
            if(subBusItemIds.size() > 0) {
                allBusItems.addAll(subBusItemIds);
            }
        });
        // Reads the tree org ids cached by createTreeNew, so save must run on the same page after
        // creation.
        List<Long> orgs = (List<Long>)SerializationUtils.deSerializeFromBase64(this.getPageCache().get("orgs"));
        // 先删除所有业务项目与所有分配组织关系
        QFilter qFilter = new QFilter("businessitem", "in", allBusItems);
        qFilter.and("relorg", "in", orgs);
        // Deletes first so that orgs removed from the entry lose their links. Links to orgs
        // outside the cached tree are untouched.
        DeleteServiceHelper.delete("bd_busitemreldept", new QFilter[]{qFilter});
        // 再新增所有业务项目与选择的分配组织关系
        List<DynamicObject> authOrgItems = new ArrayList<>(10);
        // Builds one link per item and entry row. For example, 2 items and 3 rows give 6 records.
        // An empty entry saves nothing, so after the delete every link in scope is removed.
        allBusItems.forEach(busItem -> {
            orgrelate.forEach(org -> {
                DynamicObject rel = BusinessDataServiceHelper.newDynamicObject("bd_busitemreldept");
                rel.set("businessitem", busItem);
                rel.set("relorg", org.getString("orgid"));
                authOrgItems.add(rel);
            });
        });
        // Skips the save call when there is nothing to write.
        if(authOrgItems.size() > 0) {
            SaveServiceHelper.save(authOrgItems.toArray(new DynamicObject[0]));
        }
        // The success message is shown whenever the method gets this far, even when no links were
        // written.
        getView().showSuccessNotification(ResManager.loadKDString("保存成功", "BusItemRelDeptSettingPlugin_0", "fi-bd-formplugin", new Object[0]));
    }
}
