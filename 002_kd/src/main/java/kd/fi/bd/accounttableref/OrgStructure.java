package kd.fi.bd.accounttableref;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 虚拟组织树：根组织及其下可使用科目表版本化的组织，按核算视图（10）的上下级关系组成。
 * 不参与的中间组织被跳过，下级直接挂到最近的参与上级。
 */
public class OrgStructure {

    private static final String VIEW = "10";

    /**
     * One node per org that has children, plus the root when it has none. The level of a node is
     * the depth of its parent org; the root is level 0.
     */
    private final Map<Integer, List<OrgNode>> levelNodes = new HashMap<>(4);

    private int maxLevel;

    /**
     * @param rootOrgId 根组织
     * @param orgIds 参与的组织（含根组织）
     */
    public OrgStructure(long rootOrgId, Collection<Long> orgIds) {
        Set<Long> members = new HashSet<>(orgIds);
        members.add(rootOrgId);
        Map<Long, OrgNode> nodes = new LinkedHashMap<>(members.size());
        nodes.put(rootOrgId, new OrgNode(rootOrgId));
        Map<Long, Long> parents = new HashMap<>(members.size());
        for (Long orgId : members) {
            if (orgId == rootOrgId) {
                continue;
            }
            long parentId = findParent(orgId, rootOrgId, members);
            parents.put(orgId, parentId);
            nodes.computeIfAbsent(parentId, OrgNode::new).getChildOrgIds().add(orgId);
        }
        // Only the root and orgs that received a child have a node.
        for (OrgNode node : nodes.values()) {
            int level = getDepth(node.getParentOrgId(), parents);
            levelNodes.computeIfAbsent(level, k -> new ArrayList<>(4)).add(node);
            maxLevel = Math.max(maxLevel, level);
        }
    }

    /**
     * Walks up the direct superiors until a member is met. An org whose chain never meets a member
     * hangs under the root.
     */
    private static long findParent(long orgId, long rootOrgId, Set<Long> members) {
        Set<Long> visited = new HashSet<>(8);
        long current = orgId;
        while (visited.add(current)) {
            List<Long> superiors = OrgUnitServiceHelper.getSuperiorOrgs(VIEW, current);
            if (CollectionUtils.isEmpty(superiors)) {
                break;
            }
            current = superiors.get(0);
            if (members.contains(current)) {
                return current;
            }
        }
        return rootOrgId;
    }

    private static int getDepth(long orgId, Map<Long, Long> parents) {
        int depth = 0;
        Long current = parents.get(orgId);
        while (current != null) {
            depth++;
            current = parents.get(current);
        }
        return depth;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public List<OrgNode> getNodesWithLevel(int level) {
        return levelNodes.getOrDefault(level, Collections.emptyList());
    }
}
