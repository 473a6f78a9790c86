// Stand-in of the host platform (kd.bos.*): hears a tree asking for the children of a node.
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {

    void queryTreeNodeChildren(TreeNodeEvent evt);
}
