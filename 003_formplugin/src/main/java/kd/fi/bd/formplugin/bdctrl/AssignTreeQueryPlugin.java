/*
 * Searches the organization tree in the control view for names containing the entered text, then
 * focuses, expands and checks each match. `search` unchecks only the matches of the previous
 * search, read as JSON from the page cache. `checkTreeNodes` gets the matches from
 * `searchTreeNode` and writes them back under the same key. The query is not limited to any org
 * subtree or control-unit flag, and no ancestors are expanded.
 */
package kd.fi.bd.formplugin.bdctrl;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 分配信息配置
 */
public class AssignTreeQueryPlugin extends AbstractTreeListPlugin {

    /**
     * 控件
     */
    private static final String TREEVIEW = "treeviewap";

    /**
     * Suffix for the page cache key; joined with the page id it stores the last matched nodes.
     */
    private static final String checkedNodes = "checkedNodes";

    @Override
    public void registerListener(EventObject e) {
        Search search_tree = getControl("searchap_tree");
        search_tree.addEnterListener(this);
    }

    /**
     * <p>
     *     查询组织名称key
     * </p>
     *
     * @param searchEnterEvent 事件
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        String searchText = searchEnterEvent.getText();
        TreeView treeView = getView().getControl(TREEVIEW);
        // Blank text only shows a tip.
        if (!StringUtils.isBlank(searchText)) {
            /*遍历选中的组织，全部取消选中*/
            String checkedNodesStr = getPageCache().get(getView().getPageId() + checkedNodes);
            if (StringUtils.isNotEmpty(checkedNodesStr)) {
                List<String> nodeIds = new ArrayList<>(8);
                List<TreeNode> nodes = SerializationUtils.fromJsonStringToList(checkedNodesStr, TreeNode.class);
                for (TreeNode node : nodes) {
                    nodeIds.add(node.getId());
                }
                treeView.uncheckNodes(nodeIds);
            }

            checkTreeNodes(searchText, treeView);
        } else {
            getView().showTipNotification(ResManager.loadKDString("请输入查询关键字", "AssignTreeQueryPlugin_0", "bos-form-business"));
        }
    }

    private void checkTreeNodes(String searchText, TreeView treeView) {
        List<TreeNode> treeNodes = new ArrayList<>();
        // The list passed in is replaced by the one the result handler builds.
        treeNodes = searchTreeNode(searchText, treeNodes);
        if (treeNodes.size() > 0) {
            treeView.focusNode(treeNodes.get(0));
            for (TreeNode node : treeNodes) {
                String parentId = node.getParentid();
                String nodeId = node.getId();
                // Loads the node's children, keyed by its parent id and own id, before expanding
                // it.
                treeView.queryTreeNodeChildren(parentId, nodeId);
                treeView.expand(nodeId);
                treeView.checkNode(node);
            }
        } else {
            getView().showTipNotification(ResManager.loadKDString("组织不存在", "AssignTreeQueryPlugin_1", "bos-form-business"));
        }

        // Written even when nothing matched, so an empty list is cached and the next search has
        // nothing to uncheck.
        getPageCache().put(getView().getPageId() + checkedNodes, SerializationUtils.toJsonString(treeNodes));
    }

    /**
     * Matches on name only, across every org row of the control view.
     */
    private List<TreeNode> searchTreeNode(String searchText, List<TreeNode> treeNodes) {
        String entityNumber = (String) getView().getFormShowParameter().getCustomParam("entityNumber");
        DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityNumber);
        Long ctrlViewId = (Long) ctrlview.getPkValue();
        StringBuilder bf = new StringBuilder();
        bf.append("SELECT o.fid,o.fname,t.fparentid,t.fviewid from t_org_structure t ");
        bf.append("left join T_ORG_ORG o ");
        bf.append("on t.forgid=o.fid ");
        bf.append("where t.FVIEWID = ? and o.fname like ? order by o.fid asc");
        String sql = bf.toString();
        SqlParameter[] params = new SqlParameter[2];
        params[0] = new SqlParameter(":fviewid", java.sql.Types.BIGINT, ctrlViewId);
        // Wildcards on both sides match the text anywhere in the name, e.g. "abc" becomes "%abc%".
        params[1] = new SqlParameter(":fname", java.sql.Types.VARCHAR, "%" + searchText + "%");
        treeNodes = DB.query(DBRoute.basedata, sql, params, new ResultSetHandler<List<TreeNode>>() {
            @Override
            public List<TreeNode> handle(ResultSet rs) throws Exception {
                List<TreeNode> treeNodes = new ArrayList<>(8);
                while (rs.next()) {
                    // Columns are read by position: 1 is the org id, 2 the name and 3 the parent
                    // id.
                    String id = rs.getString(1);
                    String name = rs.getString(2);
                    String parentid = rs.getString(3);
                    TreeNode treeNode = new TreeNode(parentid, id, name);
                    treeNodes.add(treeNode);
                }
                return treeNodes;
            }
        });
        return treeNodes;
    }
}
