// Stand-in of the host platform (kd.bos.*): a tree: its nodes, checked/selected/focused/expanded nodes, and the listeners of node events.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {

    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNode> nodes = new ArrayList<>();
    private final Set<String> expandedNodeIds = new LinkedHashSet<>();
    private final TreeState treeState = new TreeState();

    /** What the user has checked, selected and focused. */
    public static class TreeState {

        private final Set<String> checkedNodeIds = new LinkedHashSet<>();
        private final List<Map<String, Object>> selectedNodes = new ArrayList<>();
        private String focusNodeId;

        public List<String> getCheckedNodeIds() {
            return new ArrayList<>(checkedNodeIds);
        }

        public List<Map<String, Object>> getSelectedNodes() {
            return selectedNodes;
        }

        public String getFocusNodeId() {
            return focusNodeId;
        }

        public void setFocusNodeId(String focusNodeId) {
            this.focusNodeId = focusNodeId;
        }

        /** Selects a node (as the user would): its id, parent id and text. */
        public void select(TreeNode node) {
            Map<String, Object> selected = new LinkedHashMap<>();
            selected.put("id", node.getId());
            selected.put("parentid", node.getParentid());
            selected.put("text", node.getText());
            selectedNodes.clear();
            selectedNodes.add(selected);
            focusNodeId = node.getId();
        }

        Set<String> checked() {
            return checkedNodeIds;
        }
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        queryListeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    public List<TreeNodeQueryListener> getTreeNodeQueryListeners() {
        return queryListeners;
    }

    public List<TreeNodeCheckListener> getTreeNodeCheckListeners() {
        return checkListeners;
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /** The root nodes shown. */
    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    /** Adds the nodes; null (a node without children) adds none. */
    public void addNodes(List<TreeNode> newNodes) {
        if (newNodes != null) {
            nodes.addAll(newNodes);
        }
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    /** Asks the tree's query listeners for the children of a node. */
    public void queryTreeNodeChildren(String parentId, String nodeId) {
        TreeNodeEvent e = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeQueryListener l : new ArrayList<>(queryListeners)) {
            l.queryTreeNodeChildren(e);
        }
    }

    /** Tells the tree's click listeners that a node was clicked. */
    public void treeNodeClick(String parentId, String nodeId) {
        TreeNodeEvent e = new TreeNodeEvent(this, parentId, nodeId);
        treeState.setFocusNodeId(nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(clickListeners)) {
            l.treeNodeClick(e);
        }
    }

    public void expand(String nodeId) {
        expandedNodeIds.add(nodeId);
    }

    public Set<String> getExpandedNodeIds() {
        return expandedNodeIds;
    }

    public void focusNode(TreeNode node) {
        treeState.select(node);
    }

    public void showNode(String nodeId) {
        expandedNodeIds.add(nodeId);
    }

    public void checkNode(TreeNode node) {
        treeState.checked().add(node.getId());
    }

    public void checkNodes(List<TreeNode> checkNodes) {
        for (TreeNode node : checkNodes) {
            checkNode(node);
        }
    }

    /** Checks the nodes without checking their children. */
    public void checkNodesWithoutChild(List<TreeNode> checkNodes) {
        checkNodes(checkNodes);
    }

    public void uncheckNodes(List<String> nodeIds) {
        treeState.checked().removeAll(nodeIds);
    }
}
