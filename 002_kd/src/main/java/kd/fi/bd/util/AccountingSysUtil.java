/*
 * Reads the organizations of one org view from bos_org_structure into a map keyed by org id, turns
 * that map into parent-to-children lists, and builds a TreeNode hierarchy from them. getTreeNode
 * sets the order: load the rows, build the child lists, create the root from an org whose parentid
 * is "0", then recursively attach and sort its children. Each child's level comes from the
 * segments of its longnumber, and its fullname extends its parent's fullname. Other helpers read
 * the default view schema, list the names of the given orgs whose pattern type is "3", and cache
 * book type ids per account table in ThreadCache.
 */
package kd.fi.bd.util;

import com.google.common.base.Preconditions;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class AccountingSysUtil {




    private static Comparator<Object> CHINA_COMPARATOR = Collator.getInstance(Locale.CHINA);

    /**
     * 根据组织视图id获取组织树<br>
     * 如果不存在树形结构,则会返回一个为null的树对象
     * @param orgViewSchemaId 组织视图id
     * @return kd.bos.entity.tree.TreeNode
     */
    public static TreeNode getTreeNode(Long orgViewSchemaId) {
        Map<String, Map<String, String>> orgTreeMap = getAllOrgByViewId(orgViewSchemaId);
        // The child lists are built from the full map before the root is chosen, so the root's own
        // entry is already in them when createChildNodes reads it.
        Map<String, List<Map<String, String>>> flatOrgTreeMap = getOrgTreeMap(orgTreeMap);
        TreeNode rootTreeNode = createTreeNode(orgTreeMap);
        // Null when no loaded row has parentid "0", for example when the view returns no enabled
        // orgs.
        if(rootTreeNode == null) {
            return null;
        }
        // createChildNodes does nothing when the child-list map is empty, and the root is then
        // returned without children.
        createChildNodes(flatOrgTreeMap, rootTreeNode.getId(), rootTreeNode);
        return rootTreeNode;
    }

    /**
     * 组织树形结构的根节点(level = 1)
     * @param orgTreeMap 机构数据集合
     * @return kd.bos.entity.tree.TreeNode
     */
    public static TreeNode createTreeNode(Map<String, Map<String, String>> orgTreeMap) {
        // 找到所有为根节点的内容
        Map<String, Map<String, String>> rootIdMap = orgTreeMap.entrySet().stream().filter(v -> "0".equals(v.getValue().get("parentid")))
                .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()));
        Set<String> rootIdSet = rootIdMap.keySet();
        // rootIdMap is a HashMap, so when several rows have parentid "0" the root picked depends
        // on hash order. The other roots are not placed at level 1.
        if(!rootIdSet.isEmpty()){
            //取rootId的第一个元素就可以了
            String rootId = rootIdSet.toArray(new String[0])[0];
            String rootName = orgTreeMap.get(rootId).get("name");
            TreeNode root = new TreeNode();
            // The root gets an empty parent id instead of "0", which marks it as the top of the
            // built tree.
            root.setParentid("");
            root.setId(rootId);
            root.setText(rootName);
            root.setIsOpened(true);

            root.setLongNumber(orgTreeMap.get(rootId).get("longnumber"));
            HashMap<String, String> dataMap = new HashMap<String, String>();
            // "0" is provisional. buildTreeNode overwrites it with "1" when the root turns out to
            // have no children.
            dataMap.put("isleaf", "0");
            // Only the root has a fixed level. Children take their level from their longnumber.
            dataMap.put("level", "1");
            dataMap.put("fullname", rootName);
            root.setData(dataMap);
            return root;
        }
        return null;
    }

    // 获取对应业务要展示的组织
    public static Map<String, Map<String, String>> getAllOrgByViewId(Long orgViewSchemaId) {
        // No extra filter is added and disabled orgs are left out.
        return getAllOrgByViewId(orgViewSchemaId,null,false);
    }

    /**
     * 加载当前组织视图下的所有启用和禁用的组织树
     * @param orgViewSchemaId 组织视图id
     */
    public static Map<String, Map<String, String>> getAllOrgByViewIdIncludeDisable(Long orgViewSchemaId) {
        return getAllOrgByViewId(orgViewSchemaId,null,true);
    }

    // 获取对应业务要展示的组织 可处理过滤条件
    public static Map<String, Map<String, String>> getAllOrgByViewId(Long orgViewSchemaId,QFilter qFilter,boolean isIncludeDisable) {
        QFilter orgViewIdFilter = new QFilter("view", "=", orgViewSchemaId);
        if(qFilter != null){
            // The caller's filter is added to the view condition, so both must hold.
            orgViewIdFilter.and(qFilter);
        }
        if(!isIncludeDisable){
            // Unless disabled orgs are wanted, only rows with org.enable "1" are read.
            orgViewIdFilter.and(new QFilter("org.enable", "=", "1"));
        }
        Map<String, Map<String, String>> orgTreeMap = new HashMap<>();
        // Rows come sorted by longnumber and are keyed by org.id, so a second row with the same
        // org id replaces the first.
        try (DataSet data = QueryServiceHelper.queryDataSet("kd.bd.AccountingSysViewPlugin.getAllOrgByViewId()","bos_org_structure",
                "id,org.id,org.name,org.number,parent.id,isleaf,longnumber", orgViewIdFilter.toArray(), "longnumber");) {
            while (data.hasNext()) {
                Map<String, String> mtree = new HashMap<>();
                Row row = data.next();
                String id = String.valueOf(row.getLong("org.id"));
                mtree.put("id", id);
                mtree.put("name", row.getString("org.name"));
                mtree.put("number", row.getString("org.number"));
                // createTreeNode finds roots only by this string being exactly "0".
                mtree.put("parentid", String.valueOf(row.getLong("parent.id")));
                // The boolean is stored as "1" or "0", matching the flags used in the tree data
                // maps.
                mtree.put("isleaf", row.getBoolean("isleaf") ? "1" : "0");
                mtree.put("longnumber", row.getString("longnumber"));
                orgTreeMap.put(id, mtree);
            }
        }
        return orgTreeMap;
    }

    // 根据父级id拼接成map
    public static Map<String, List<Map<String, String>>> getOrgTreeMap(Map<String, Map<String, String>> orgMap) {

        // Each org with a non-"0" id gets a list, empty for leaves, that will hold its direct
        // child org maps.
        Map<String, List<Map<String, String>>> orgTreeMap = new HashMap<>(orgMap.size());
        // 构建下级树
        for (Map.Entry<String, Map<String, String>> entry : orgMap.entrySet()) {
            Map<String, String> org = entry.getValue();
            buildOrgTree(org, orgMap, orgTreeMap);
        }
        return orgTreeMap;
    }

    // 递归
    public static void buildOrgTree(Map<String, String> org, Map<String, Map<String, String>> orgMap, Map<String, List<Map<String, String>>> orgTreeMap) {
        String orgid = org.get("id");
        // An org whose id is "0" is ignored entirely.
        if (orgid != null && !orgid.equalsIgnoreCase("0")) {
            String parentid = org.get("parentid");
            Map<String, String> parentOrg = orgMap.get(parentid);
            // The org's own list is created first, so it exists even if the org has no parent in
            // the map.
            if (orgTreeMap.get(orgid) == null) {
                orgTreeMap.put(orgid, new ArrayList<>());
            }
            // A parent that is missing from the map, such as "0" for a root or an org filtered out
            // of the query, leaves this org unlisted under any parent.
            if (parentOrg == null) {
                return;
            }
            // A parent without a list has not been handled yet, so it is processed first; this
            // climbs the ancestor chain and adds each ancestor to its own parent.
            if (orgTreeMap.get(parentid) == null) {
                buildOrgTree(parentOrg, orgMap, orgTreeMap);

            }
            List<Map<String, String>> parentList = orgTreeMap.get(parentid);

            // The list can still be absent when the parent's id is "0", since the recursive call
            // skipped it.
            if (parentList == null) {
                return;
            }

            // An org can be reached twice, once through a descendant's recursion and once from the
            // outer loop. For C under B under A, visiting C first adds B to A's list, and this
            // check stops B being added again later.
            if (!parentList.contains(org)) {
                parentList.add(org);
            }

        }
    }

    /**
     * 创建子节点(level > 1)
     * @param orgTreeMap 机构树集合
     * @param rootId 根节点id
     * @param root 树
     * @return kd.bos.entity.tree.TreeNode
     */
    public static TreeNode createChildNodes(Map<String, List<Map<String, String>>> orgTreeMap, String rootId, TreeNode root) {
        // Null with no change when any input is missing or there are no child lists.
        if(orgTreeMap == null || rootId == null || orgTreeMap.size() == 0 || root == null) {
            return null;
        }
        //根节点的顶级组织
        buildTreeNode(orgTreeMap, rootId, root);
        // The root passed in is the one filled in place and returned.
        return root;
    }


    /**
     * 递归根据孩子节点id拼接树节点
     */
    public static void buildTreeNode(Map<String, List<Map<String, String>>> orgTreeMap, String rootId, TreeNode treeNode) {
        // 获取机构的子集
        List<Map<String, String>> childList = orgTreeMap.get(rootId);
        // The data must be a HashMap; createTreeNode and this method both store one, so other
        // callers must too.
        HashMap<String, String> dataMap = (HashMap<String, String>) treeNode.getData();
        // 当前节点有子节点
        if (childList != null && childList.size() != 0) {
            String longnumber = treeNode.getLongNumber();
            String level = dataMap.get("level");
            int levelz = Integer.parseInt(level);
            // The parent's fullname becomes the prefix for every child's fullname.
            String parentName = dataMap.get("fullname");
            for (Map<String, String> org : childList) {
                TreeNode childrenTree = new TreeNode();
                // 排除id为0以及name为空的组织
                String orgid = org.get("id");
                // Long.valueOf throws NumberFormatException for a non-numeric id. Orgs with id 0
                // or an empty name are skipped along with their whole subtree.
                if (!Long.valueOf(0L).equals(Long.valueOf(orgid)) && !StringUtils.isEmpty(org.get("name"))) {
                    // 设置树节点的id,父id,name
                    childrenTree.setParentid(org.get("parentid"));
                    childrenTree.setId(orgid);
                    childrenTree.setText(org.get("name"));
                    childrenTree.setIsOpened(false);
                    // 设置子树的longnumber
                    childrenTree.setLongNumber(org.get("longnumber"));
                    // 构建data数据并设置
                    HashMap<String, String> childDataMap = new HashMap<String, String>(3);
                    // Provisional, like the root's flag: the recursive call sets "1" when this
                    // child has no children.
                    childDataMap.put("isleaf", "0");
                    // Level is the number of "!"-separated parts, so "01!0102!010203" gives 3. A
                    // null longnumber throws here.
                    childDataMap.put("level", String.valueOf(childrenTree.getLongNumber().split("!").length));
                    // Parent fullname "Group" and child "East" give "Group_East", and a grandchild
                    // "Shop" then gives "Group_East_Shop".
                    childDataMap.put("fullname", parentName + "_" + org.get("name"));
                    childrenTree.setData(childDataMap);
                    // The child is attached before recursing, so its own subtree is built inside
                    // the node already in the tree.
                    treeNode.addChild(childrenTree);
                    // 递归设置当前机构的子机构
                    buildTreeNode(orgTreeMap, orgid, childrenTree);
                }
            }
            // 对当前节点的儿子排序
            sortTreeNode(treeNode.getChildren());

        }else{
            // No entry or an empty list means this node is a leaf.
            dataMap.put("isleaf", "1");
        }
    }

    /**
     * 多条件排序树节点
     */
    public static void sortTreeNode(List<TreeNode> nodes) {
        // A null or empty child list is left as it is.
        if (nodes == null || nodes.isEmpty()) {
            return;
        }
        // 根据level进行升序排序,如果level一样则使用longnumber进行排序
        nodes.sort(new Comparator<TreeNode>() {
            @Override
            public int compare(TreeNode o1, TreeNode o2) {
                // Levels are compared as strings, so "10" sorts before "9".
                int levelCompareResult = ((String) ((Map<String, String>) o1.getData()).get("level"))
                        .compareTo((String) ((Map<String, String>) o2.getData()).get("level"));
                if (levelCompareResult != 0) {
                    return levelCompareResult;
                }
                // Nodes with equal levels are ordered by longnumber string order, and a null
                // longnumber throws.
                return o1.getLongNumber().compareTo(o2.getLongNumber());
            }
        });
    }

    /**
     *通过节点id找到树节点
     * @param nodeId 孩子id
     * @param unitTreeNode 树
     * @return kd.bos.entity.tree.TreeNode
     */
    public static TreeNode getTreeNodeById(String nodeId, TreeNode unitTreeNode) {
        // The node's level is found from level 0 and then used to fetch the node itself.
        int j = unitTreeNode.getNodeLevel(nodeId, 0);
        return unitTreeNode.getTreeNode(nodeId, j);
    }

    /**
     * 构建树结构
     * @param parentTreeNode 父级节点
     * @param leftNodes 孩子集合
     * @return java.util.List<kd.bos.entity.tree.TreeNode>
     */
    public static List<TreeNode> buildTreeNodeByList(TreeNode parentTreeNode, List<Map<String, Object>> leftNodes) {
        // Each entry needs String "id" and "text" values; the casts fail otherwise.
        List<TreeNode> treeNodes = new ArrayList<>(leftNodes.size());
        HashMap<String, String> parentData = (HashMap<String, String>) parentTreeNode.getData();
        for (Map<String, Object> treeNode : leftNodes) {
            // An entry with the parent's own id is skipped so the parent never becomes its own
            // child.
            if (parentTreeNode.getId().equals(treeNode.get("id"))) {
                continue;
            }
            TreeNode childrenTree = new TreeNode();
            // 设置树节点的id,父id,name
            childrenTree.setParentid(parentTreeNode.getId());
            childrenTree.setId((String) treeNode.get("id"));
            childrenTree.setText((String) treeNode.get("text"));
            childrenTree.setIsOpened(false);
            // 子树节点的longnumber等于父节点的longnumber拼上子节点的id
            childrenTree.setLongNumber(parentTreeNode.getLongNumber() + "!" + treeNode.get("id"));
            // 构建data数据并设置
            HashMap<String, String> childDataMap = new HashMap<>(3);
            // These nodes are marked as leaves because nothing here gives them children.
            childDataMap.put("isleaf", "1");
            // The parent's data must hold a numeric "level"; a parent at level 2 gives level 3.
            int level = Integer.parseInt(parentData.get("level")) + 1;
            childDataMap.put("level", String.valueOf(level));
            // The prefix is the parent's text, not its fullname as in buildTreeNode, so only two
            // names are joined.
            childDataMap.put("fullname", parentTreeNode.getText() + "_" + treeNode.get("text"));
            childrenTree.setData(childDataMap);
            // The nodes are only returned; they are not added to parentTreeNode.
            treeNodes.add(childrenTree);
        }
        return treeNodes;
    }

    /**
     * 获取默认组织视图的叶子节点
     */
    public static DynamicObjectCollection getDefaultViewSchemaOrgs(){
        // When no default view exists this is 0, and the query then filters on view 0.
        Long  schemaInfoId=getDefaultViewSchemaInfoId();
        QFilter qf = new QFilter("isleaf", "=", "1");
        QFilter qf2 = new QFilter("view", "=", schemaInfoId);
        DynamicObjectCollection coll= QueryServiceHelper.query("bos_org_structure",
                "org",
                new QFilter[] { qf2, qf });

        return coll;
    }

    /**
     * 获取默认组织视图id
     */
    public static Long  getDefaultViewSchemaInfoId(){
        DynamicObjectCollection coll= QueryServiceHelper.query("bos_org_viewschema",
                "id",
                getDefaultViewSchemaQFilter(),
                "id");
        // Sorted by id, so the lowest matching id wins; 0 when nothing matches.
        return coll==null||coll.isEmpty()?0L:coll.get(0).getLong("id");
    }

    /**
     * 获取默认组织视图的查询过滤条件
     */
    public static QFilter[] getDefaultViewSchemaQFilter(){
        QFilter f = new QFilter("isdefault", "=", "1");
        QFilter qf = new QFilter("treetype", "=", "10");
        // Both conditions must hold for a schema to count as the default.
        return new QFilter[] { f, qf };
    }

    /**
     * 获取所传组织id中，非法人的组织名,多个使用,隔开
     * @param orgViewSchemaId 组织视图id
     * @param orgIdSet 组织id
     * @return java.util.Optional
     */
    public static Optional<String> getNonlegalOrgName(Long orgViewSchemaId, Set<Long> orgIdSet) {

        // check
        Preconditions.checkState(!CollectionUtils.isEmpty(orgIdSet), "orgIds cannot be empty");

        // Preconditions throws IllegalStateException for a null or empty id set before any query
        // runs.
        QFilter idFilter = new QFilter("org", "in", orgIdSet);
        QFilter orgViewIdFilter = new QFilter("view", "=", orgViewSchemaId);
        QFilter patterntypeFilter = new QFilter("org.orgpattern.patterntype", "=", "3");

        List<String> orgNameList = null;
        try (DataSet data = QueryServiceHelper.queryDataSet(AccountingSysUtil.class.getName() + "#getNonlegalOrgName", "bos_org_structure",
                "org.name", new QFilter[]{idFilter, orgViewIdFilter, patterntypeFilter}, null)) {
            // The list is created before the loop, so no matching rows leads to the empty Optional
            // below.
            orgNameList = new ArrayList<>(8);
            while (data.hasNext()) {
                final Row row = data.next();
                orgNameList.add(row.getString("org.name"));
            }
        }
        // Names ["A","B"] become "A,B".
        return CollectionUtils.isEmpty(orgNameList) ? Optional.empty() : Optional.of(orgNameList.stream().collect(Collectors.joining(",")));
    }


    /**
     * 获取科目表下的账簿id集
     * @param accTableId 科目表id
     * @return java.util.Set<java.lang.Long>
     */
    public static Set<Long> getEffectiveBookTypeIds(long accTableId) {

        // The result is cached per account table id for the current thread, so the query runs only
        // on the first call in that thread.
        return (Set<Long>) ThreadCache.get("booktype_ids_acctable_"+ accTableId, () -> {
            final QFilter h = new QFilter("accounttable", "=", Long.valueOf(accTableId));
            final DynamicObjectCollection cols = QueryServiceHelper.query("gl_accountbook", "bookstype",
                    new QFilter[] { h }, null);

            // Collecting into a set merges books that share a book type into one id.
            return cols.stream().map(x -> x.getLong("bookstype")).collect(Collectors.toSet());
        });

    }



}
