// Stand-in of the host platform (kd.bos.*): how an org tree is built: FILL_HIDDEN_PARENT_ALL gives each node its whole subtree.
package kd.bos.org.model;

public enum OrgTreeBuildType {
    FILL_HIDDEN_PARENT_ALL
}
