/*
 * One node of the virtual org tree, holding a parent org ID and its direct child org IDs.
 */
package kd.fi.bd.accounttableref;

import java.util.ArrayList;
import java.util.List;

/**
 * 虚拟组织树节点：一个上级组织及其直接下级组织
 */
public class OrgNode {

    private final long parentOrgId;

    private final List<Long> childOrgIds = new ArrayList<>(4);

    public OrgNode(long parentOrgId) {
        this.parentOrgId = parentOrgId;
    }

    public long getParentOrgId() {
        return parentOrgId;
    }

    public List<Long> getChildOrgIds() {
        // The internal list is returned, and the tree builder fills it through this getter.
        return childOrgIds;
    }
}
