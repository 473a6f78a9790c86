// Stand-in of the host platform (kd.bos.*): hears checks of tree nodes.
package kd.bos.form.control.events;

public interface TreeNodeCheckListener {

    void treeNodeCheck(TreeNodeCheckEvent evt);
}
