package kd.fi.bd.formplugin.bdctrl.assign;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.vo.AssignOrgTreeNode;

/**
 * The context of one assignment run: the use org that assigns, the target orgs, the selected
 * accounts, and what is derived from them once when the run is set up: the account table, the
 * tree of the selected account numbers, the assign tree (the use org as root, each target org
 * under its nearest ancestor among the targets) and the same orgs with their ancestors up to the
 * top org. The check messages are collected from the pool threads of the run.
 */
public class AssignCtx {

    private final Long useOrgid;

    private final List<Long> orgIds;

    private final List<Long> dataIDs;

    private long accountTableId;

    /** number -> parent number (null for a first-level account), for the selected accounts and their ancestors */
    private final Map<String, String> accountNumberParentMap = new LinkedHashMap<>(16);

    private Map<String, AssignAccountNumTreeNode> assignAcctountNumTreeNodeMap = new HashMap<>(16);

    private Map<Long, AssignOrgTreeNode> assignOrgTreeNodeMap = new HashMap<>(16);

    private Map<Long, AssignOrgTreeNode> assignOrgTreeNodeMapToTopOrg = new HashMap<>(16);

    private final Map<Long, String> orgNameMap = Collections.synchronizedMap(new HashMap<>(16));

    /** messages may be null (an exception without a message), so a synchronized set is used */
    private final Set<String> acctCheckErrMsg = Collections.synchronizedSet(new LinkedHashSet<>(16));

    /**
     * @param numIdMap id -> number of the selected accounts when the caller has it; the numbers are
     *            read from the accounts anyway
     * @param ctrlstrategy control strategy of the selected data; each account's own strategy is used
     *            when it is registered
     */
    public AssignCtx(Long useOrgId, List<Long> orgIds, List<Long> dataIds, Map<Long, String> numIdMap,
            String ctrlstrategy) {
        this.useOrgid = useOrgId;
        this.orgIds = orgIds;
        this.dataIDs = dataIds;
        initAccounts();
        Map<Long, Long> orgParents = loadOrgParents();
        this.assignOrgTreeNodeMap = buildOrgTree(useOrgId, orgIds, orgParents);
        this.assignOrgTreeNodeMapToTopOrg = buildOrgTreeToTop(useOrgId, orgIds, orgParents);
    }

    private void initAccounts() {
        if (dataIDs == null || dataIDs.isEmpty()) {
            return;
        }
        Map<String, String> selectedParents = new LinkedHashMap<>(dataIDs.size());
        for (DynamicObject acct : QueryServiceHelper.query("bd_accountview", "id,number,longnumber,accounttable",
                new QFilter[] {new QFilter("id", "in", dataIDs)})) {
            if (accountTableId == 0L) {
                accountTableId = acct.getLong("accounttable");
            }
            // The long number lists the numbers from the first level down to the account itself.
            String[] numbers = acct.getString("longnumber").split("_");
            for (int i = 0; i < numbers.length; i++) {
                accountNumberParentMap.putIfAbsent(numbers[i], i == 0 ? null : numbers[i - 1]);
            }
            String number = acct.getString("number");
            selectedParents.put(number, numbers.length > 1 ? numbers[numbers.length - 2] : null);
        }
        assignAcctountNumTreeNodeMap =
                AssignAccountNumTreeNode.buildTree(new ArrayList<>(selectedParents.keySet()), selectedParents);
    }

    /**
     * org id -> parent org id in the org structure (view 10); the top org has none.
     */
    public static Map<Long, Long> loadOrgParents() {
        Map<Long, Long> orgParents = new HashMap<>(64);
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org,parent",
                new QFilter[] {new QFilter("view", "=", 10)})) {
            long parent = row.getLong("parent");
            if (parent != 0L) {
                orgParents.put(row.getLong("org"), parent);
            }
        }
        return orgParents;
    }

    /**
     * The root with the given orgs below it. Each org hangs under its nearest ancestor among the
     * orgs (or the root); an org outside the root's subtree (a free assignment) hangs under the root.
     */
    public static Map<Long, AssignOrgTreeNode> buildOrgTree(Long rootOrgId, Collection<Long> orgIds,
            Map<Long, Long> orgParents) {
        Set<Long> members = new HashSet<>(orgIds);
        members.add(rootOrgId);
        Map<Long, Long> treeParents = new HashMap<>(members.size());
        for (Long orgId : members) {
            if (orgId.equals(rootOrgId)) {
                continue;
            }
            Long treeParent = rootOrgId;
            List<Long> ancestors = getAncestors(orgId, orgParents);
            if (ancestors.contains(rootOrgId)) {
                for (Long ancestor : ancestors) {
                    if (members.contains(ancestor)) {
                        treeParent = ancestor;
                        break;
                    }
                }
            }
            treeParents.put(orgId, treeParent);
        }
        treeParents.put(rootOrgId, null);
        return link(treeParents);
    }

    /**
     * The orgs of the run with their ancestors up to the top org. An org outside the root's
     * subtree hangs under the root, so the chain of every org passes the use org. Such an org
     * that is an ancestor of the root is taken out of the root's chain, so no cycle is made.
     */
    private static Map<Long, AssignOrgTreeNode> buildOrgTreeToTop(Long rootOrgId, Collection<Long> orgIds,
            Map<Long, Long> orgParents) {
        Map<Long, Long> treeParents = new HashMap<>(16);
        addChain(rootOrgId, orgParents, treeParents);
        for (Long orgId : orgIds) {
            if (getAncestors(orgId, orgParents).contains(rootOrgId)) {
                addChain(orgId, orgParents, treeParents);
            } else if (!orgId.equals(rootOrgId)) {
                Long up = treeParents.get(orgId);
                treeParents.replaceAll((org, parent) -> orgId.equals(parent) ? up : parent);
                treeParents.put(orgId, rootOrgId);
            }
        }
        return link(treeParents);
    }

    private static void addChain(Long orgId, Map<Long, Long> orgParents, Map<Long, Long> treeParents) {
        Long cur = orgId;
        while (cur != null && !treeParents.containsKey(cur)) {
            Long parent = orgParents.get(cur);
            treeParents.put(cur, parent);
            cur = parent;
        }
    }

    /**
     * The ancestors of the org, nearest first.
     */
    private static List<Long> getAncestors(Long orgId, Map<Long, Long> orgParents) {
        List<Long> ancestors = new ArrayList<>(8);
        Long parent = orgParents.get(orgId);
        while (parent != null && !ancestors.contains(parent) && !parent.equals(orgId)) {
            ancestors.add(parent);
            parent = orgParents.get(parent);
        }
        return ancestors;
    }

    private static Map<Long, AssignOrgTreeNode> link(Map<Long, Long> treeParents) {
        Map<Long, AssignOrgTreeNode> nodeMap = new HashMap<>(treeParents.size());
        for (Map.Entry<Long, Long> entry : treeParents.entrySet()) {
            nodeMap.put(entry.getKey(), new AssignOrgTreeNode(entry.getKey(), entry.getValue()));
        }
        for (AssignOrgTreeNode node : nodeMap.values()) {
            AssignOrgTreeNode parentNode = node.getParentId() == null ? null : nodeMap.get(node.getParentId());
            if (parentNode != null) {
                node.setParent(parentNode);
                parentNode.getChildIds().add(node.getId());
            }
        }
        return nodeMap;
    }

    public Long getUseOrgid() {
        return useOrgid;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public Collection<Long> getDataIDs() {
        return dataIDs;
    }

    public long getAccountTableId() {
        return accountTableId;
    }

    public Map<String, String> getAccountNumberParentMap() {
        return accountNumberParentMap;
    }

    public Map<String, AssignAccountNumTreeNode> getAssignAcctountNumTreeNodeMap() {
        return assignAcctountNumTreeNodeMap;
    }

    public Map<Long, AssignOrgTreeNode> getAssignOrgTreeNodeMap() {
        return assignOrgTreeNodeMap;
    }

    public Map<Long, AssignOrgTreeNode> getAssignOrgTreeNodeMapToTopOrg() {
        return assignOrgTreeNodeMapToTopOrg;
    }

    public Map<Long, String> getOrgNameMap() {
        return orgNameMap;
    }

    public Set<String> getAcctCheckErrMsg() {
        return acctCheckErrMsg;
    }
}
