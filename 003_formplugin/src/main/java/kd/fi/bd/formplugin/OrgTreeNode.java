package kd.fi.bd.formplugin;

import java.util.ArrayList;
import java.util.List;

/**
 * One organization of the org tree below a use org, with its child organizations and the ids of
 * the accounts it created, in the order they were added.
 */
class OrgTreeNode {

    final List<OrgTreeNode> children = new ArrayList<>(4);

    final List<Long> acctIds = new ArrayList<>(8);

    private final long id;

    OrgTreeNode(long id) {
        this.id = id;
    }

    long getId() {
        return id;
    }

    void add(OrgTreeNode child) {
        children.add(child);
    }

    void addAcctId(long acctId) {
        acctIds.add(acctId);
    }
}
