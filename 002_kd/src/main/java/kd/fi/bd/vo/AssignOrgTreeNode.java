/*
 * One org in a tree built for assigning or unassigning, linked both ways: a parent reference and
 * parent id upward, and an insertion-ordered set of child ids downward. setParent keeps the two
 * directions in step.
 */
package kd.fi.bd.vo;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 分配、取消分配时的组织树节点
 */
public class AssignOrgTreeNode implements Serializable {

    private static final long serialVersionUID = -4620374913385401746L;

    private final Long id;
    private Long parentId;
    private AssignOrgTreeNode parent;
    private final Set<Long> childIds = new LinkedHashSet<>(4);

    public AssignOrgTreeNode(Long id, Long parentId) {
        this.id = id;
        this.parentId = parentId;
    }

    public Long getId() {
        return id;
    }

    /**
     * 上级组织id
     */
    public Long getParentId() {
        return parentId;
    }

    public AssignOrgTreeNode getParent() {
        return parent;
    }

    /**
     * 挂到上级节点下：上级节点记下本节点，本节点的上级id随之更新
     */
    public void setParent(AssignOrgTreeNode parent) {
        // Moving to a different parent first drops this id from the old parent's children, so a
        // node is never listed under two parents. Setting null also drops it there, but leaves
        // parentId unchanged.
        if (this.parent != null && this.parent != parent) {
            this.parent.childIds.remove(id);
        }
        this.parent = parent;
        if (parent != null) {
            this.parentId = parent.getId();
            // Re-setting the same parent skips the removal, and the set ignores the repeated add.
            parent.childIds.add(id);
        }
    }

    /**
     * 直接下级组织id（可修改的原集合）
     */
    public Set<Long> getChildIds() {
        return childIds;
    }

    @Override
    public String toString() {
        return "AssignOrgTreeNode{id=" + id + ", parentId=" + parentId + ", childIds=" + childIds + '}';
    }
}
