// Stand-in of the host platform (kd.bos.*): base of tree list plug-ins: the tree's model and events.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin implements SearchEnterListener {

    public TreeListModel getTreeModel() {
        return ((ListView) getView()).getTreeListView().getTreeModel();
    }

    public void initializeTree(EventObject e) {
    }

    public void refreshNode(RefreshNodeEvent e) {
    }

    @Override
    public void search(SearchEnterEvent e) {
    }
}
