// Stand-in of the host platform (kd.bos.*): the view of a list or tree list (a tree list has a tree part: initializeTree and refreshNode reach its plug-ins).
package kd.bos.mvc.list;

import java.util.EventObject;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;

public class ListView extends AbstractListView {

    private final TreeListView treeListView;

    public ListView(ListShowParameter parameter, String formId, String entityId, boolean treeList) {
        super(parameter, formId, entityId);
        this.treeListView = treeList ? new TreeListView(this) : null;
    }

    /** The tree part (null for a plain list). */
    public TreeListView getTreeListView() {
        return treeListView;
    }

    @Override
    protected void openTree() {
        if (treeListView == null) {
            return;
        }
        EventObject e = new EventObject(this);
        for (AbstractListPlugin p : listPlugins()) {
            if (p instanceof AbstractTreeListPlugin) {
                ((AbstractTreeListPlugin) p).initializeTree(e);
            }
        }
        fireRefreshNode();
    }

    /** The tree refreshes its current node: refreshNode to the tree list plug-ins. */
    public void fireRefreshNode() {
        RefreshNodeEvent e = new RefreshNodeEvent(treeListView.getTreeModel(), treeListView.getTreeModel().getCurrentNodeId());
        for (AbstractListPlugin p : listPlugins()) {
            if (p instanceof AbstractTreeListPlugin) {
                ((AbstractTreeListPlugin) p).refreshNode(e);
            }
        }
    }
}
