/*
 * Searches an organization tree by keyword and checks the matching nodes. `search` first unchecks
 * the previous matches, which are kept as JSON in the page cache, and then everything the tree
 * reports as checked. `checkTreeNodes` then asks `searchTreeNode`, which gathers every descendant
 * of the use organization in the control view and matches names or numbers inside that set. For
 * the first match, `recursive` climbs the parent chain through `searchTreeNodeById`, so the
 * ancestors can be expanded from the root down before all matches are expanded, checked and
 * cached. The use organization and entity number come from the form's custom parameters.
 */
package kd.fi.bd.formplugin.bdctrl;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 分配信息配置
 */
public class AssignTreePlugin extends AbstractTreeListPlugin {

    /**
     * Used by both org-id checks to log a missing or mistyped useOrgId parameter.
     */
    private static Log logger = LogFactory.getLog(AbstractTreeListPlugin.class);

    /**
     * 控件
     */
    private static final String TREEVIEW = "treeviewap";

    /**
     * Suffix for the page cache key; joined with the page id it holds the JSON list of the last
     * matched nodes, so the next search can uncheck them.
     */
    private static final String checkedNodes = "checkedNodes";

    /**
     * Compared with t.fisctrlunit in every query here, so only structure rows carrying this value
     * take part in the search.
     */
    private static final String ISCTRlUNIT = "1";

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        // This check only warns; the form still opens, and `getUseOrgId` repeats the check when a
        // search runs.
        Object useOrgId = getView().getFormShowParameter().getCustomParam("useOrgId");
        if (!(useOrgId instanceof Integer) && !(useOrgId instanceof Long)) {
            logger.error("############加载组织ID异常");
            getView().showTipNotification(ResManager.loadKDString("加载组织ID异常", "AssignTreePlugin_0", "bos-form-business"));
        }
    }

    /**
     * Accepts an Integer (widened to long) or a Long; any other value, including null, logs, shows
     * a tip and returns 0L, so the descendant walk then starts from org id 0.
     */
    private Long getUseOrgId() {
        Long useOrgId = 0L;
        if (getView().getFormShowParameter().getCustomParam("useOrgId") instanceof Integer) {
            useOrgId = ((Integer)getView().getFormShowParameter().getCustomParam("useOrgId")).longValue();
        }else if (getView().getFormShowParameter().getCustomParam("useOrgId") instanceof Long) {
            useOrgId = (Long) getView().getFormShowParameter().getCustomParam("useOrgId");
        }else {
            logger.error("############加载组织ID异常");
            getView().showTipNotification(ResManager.loadKDString("加载组织ID异常", "AssignTreePlugin_0", "bos-form-business"));
        }
        return useOrgId;
    }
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
        // Blank text only shows a tip and leaves the tree's checks untouched.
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

            // The cache holds only the previous matches, not their ancestors, so whatever is still
            // checked in the tree state, such as those ancestors, is cleared here.
            List<String> checkNodes = treeView.getTreeState().getCheckedNodeIds();
            treeView.uncheckNodes(checkNodes);
            checkTreeNodes(searchText, treeView);
        } else {
            getView().showTipNotification(ResManager.loadKDString("请输入查询关键字", "AssignTreePlugin_1", "bos-form-business"));
        }
    }

    /**
     * <p>递归</p>
     *
     * @param treeNode
     * @param pTreeNodes
     */
    private void recursive(TreeNode treeNode, List<TreeNode> pTreeNodes) {
        // Stops at a node with an empty parent id, or when the parent has no row in the view with
        // the control-unit flag. The list fills nearest parent first and root last.
        if (StringUtils.isNotEmpty(treeNode.getParentid())) {
            List<TreeNode> pSearchTreeNodes = new ArrayList<>(10);
            pSearchTreeNodes = searchTreeNodeById(treeNode.getParentid(), pSearchTreeNodes);
            if (null != pSearchTreeNodes && pSearchTreeNodes.size() > 0) {
                // Only the first row returned for the parent id is followed.
                pTreeNodes.add(pSearchTreeNodes.get(0));
                // 递归获取父组织
                recursive(pSearchTreeNodes.get(0), pTreeNodes);
            }
        }
    }

    /**
     * Only the first match gets its ancestor chain expanded and checked; the other matches are
     * only expanded and checked themselves.
     */
    private void checkTreeNodes(String searchText, TreeView treeView) {
        List<TreeNode> treeNodes = searchTreeNode(searchText);
        if (null != treeNodes && treeNodes.size() > 0) {
            List<TreeNode> pTreeNodes = new ArrayList<>();
            TreeNode treeNode = treeNodes.get(0);
            recursive(treeNode, pTreeNodes);
            if (null != pTreeNodes && pTreeNodes.size() > 0) {
                // Walks the ancestor list backwards so expansion runs from the root down, e.g.
                // [parent, grandparent, root] is handled as root, grandparent, parent. Loading
                // children before each expand makes the next level's nodes exist when they are
                // reached.
                for (int i = pTreeNodes.size(); i > 0; i--) {
                    TreeNode pTreeNode = pTreeNodes.get(i - 1);
                    treeView.queryTreeNodeChildren("", pTreeNode.getId());
                    treeView.expand(pTreeNode.getId());
                    treeView.checkNode(pTreeNode);
                }
            }
            treeView.focusNode(treeNodes.get(0));
            for (TreeNode node : treeNodes) {
                String nodeId = node.getId();
                treeView.queryTreeNodeChildren("", node.getId());
                treeView.expand(nodeId);
                treeView.checkNode(node);
            }

            // Only the matches are cached; their ancestors are cleared by the tree-state uncheck
            // on the next search.
            getPageCache().put(getView().getPageId() + checkedNodes, SerializationUtils.toJsonString(treeNodes));
        } else {
            getView().showTipNotification(ResManager.loadKDString("组织不存在", "AssignTreePlugin_2", "bos-form-business"));
        }
    }

    /**
     * Works in two phases: first the set of the use org and all its descendants in the control
     * view, then a name or number match limited to that set.
     */
    private List<TreeNode> searchTreeNode(String searchText) {
        Long orgId = getUseOrgId();
        List<TreeNode> treeNodes = new ArrayList<>(10);
        /*校验视图*/
        String entityNumber = (String) getView().getFormShowParameter().getCustomParam("entityNumber");
        // The control view's primary key is the view id used in both queries.
        DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityNumber);
        Long ctrlViewId = (Long) ctrlview.getPkValue();

        // orgIds gathers every level found so far; porgIds is the current level whose children are
        // fetched next.
        Set<Long> orgIds = new HashSet<>(1000);
        Set<Long> porgIds = new HashSet<>(1000);
        orgIds.add(orgId);
        porgIds.add(orgId);

        // Each pass replaces the frontier with the children of its orgs and ends when a level
        // returns no rows. E.g. org 100 with children 200 and 300, where 200 has child 400: {100}
        // -> {200,300} -> {400} -> {}, leaving orgIds = {100,200,300,400}.
        while (porgIds.size() > 0) {
            SqlBuilder bf = new SqlBuilder();
            bf.append(" SELECT o.fid,t.forgid from t_org_structure t ");
            bf.append(" left join T_ORG_ORG o on t.forgid=o.fid where t.FVIEWID = ? ", ctrlViewId);
            bf.append(" and t.fisctrlunit = ? ", ISCTRlUNIT);
            bf.appendIn(" and t.fparentid ", new ArrayList<>(porgIds));
            bf.append(" order by o.fid asc");
            // 逐层获取当前组织的所有下级组织。

            try (DataSet dataSet = DB.queryDataSet("searchTreeNode", DBRoute.basedata, bf)) {
                // Cleared only after the query has run, because the query's IN list was copied
                // from this set when it was built.
                porgIds.clear();
                for (Row row : dataSet) {
                    porgIds.add(row.getLong("forgid"));
                }
            }
            orgIds.addAll(porgIds);
        }

        SqlBuilder bf = new SqlBuilder();
        bf.append(" SELECT o.fid,o.fname,t.fparentid from t_org_structure t ");
        bf.append(" left join T_ORG_ORG o on t.forgid=o.fid where t.FVIEWID = ? ", ctrlViewId);

        // The parentheses keep the name-or-number OR inside the chain of AND conditions; both
        // sides match the text anywhere in the value.
        bf.append(" and (o.fname like ? ", "%"+searchText+"%");
        bf.append(" or o.fnumber like ?) ", "%"+searchText+"%");
        bf.append(" and t.fisctrlunit = ? ", ISCTRlUNIT);
        // Limits matches to the use org's subtree, including the use org itself.
        bf.appendIn(" and o.fid ", new ArrayList<>(orgIds));

        bf.append(" order by o.fid asc");

        try (DataSet dataSet = DB.queryDataSet("searchTreeNode", DBRoute.basedata, bf)) {
            for (Row row : dataSet) {
                String id = row.getString("fid");
                String name = row.getString("fname");
                String parentid = row.getString("fparentid");
                TreeNode treeNode = new TreeNode(parentid, id, name);
                treeNodes.add(treeNode);
            }
        }
        return treeNodes;
    }

    /**
     * Looks up one org by id in the same view and with the same control-unit flag; a non-numeric
     * id makes Long.valueOf throw NumberFormatException.
     */
    private List<TreeNode> searchTreeNodeById(String searchId, List<TreeNode> treeNodes) {
        String entityNumber = (String) getView().getFormShowParameter().getCustomParam("entityNumber");
        DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityNumber);
        Long ctrlViewId = (Long) ctrlview.getPkValue();
        StringBuilder bf = new StringBuilder();
        bf.append("SELECT o.fid,o.fname,t.fparentid,t.fviewid from t_org_structure t ");
        bf.append("left join T_ORG_ORG o ");
        bf.append("on t.forgid=o.fid ");
        bf.append("where t.FVIEWID = ? and o.fid = ?");
        bf.append(" and t.fisctrlunit = ?");
        SqlParameter[] params = null;
        params = new SqlParameter[3];
        // The three parameters follow the order of the placeholders: view id, org id, flag.
        params[0] = new SqlParameter(":fviewid", java.sql.Types.BIGINT, ctrlViewId);
        params[1] = new SqlParameter(":fid", java.sql.Types.BIGINT, Long.valueOf(searchId));
        params[2] = new SqlParameter(":fisctrlunit", java.sql.Types.VARCHAR, ISCTRlUNIT);
        bf.append(" order by o.fid asc");
        String sql = bf.toString();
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
