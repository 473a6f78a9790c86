// Stand-in of the host platform (kd.bos.*): hears clicks on tree nodes.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {

    void treeNodeClick(TreeNodeEvent evt);
}
