// Stand-in of the host platform (kd.bos.*): the tree part of a tree list: its model; refreshing it tells the list's plug-ins (refreshNode).
package kd.bos.mvc.list;

public class TreeListView {

    private final ListView listView;
    private final TreeListModel treeModel = new TreeListModel();
    private int refreshCount;

    public TreeListView(ListView listView) {
        this.listView = listView;
    }

    public TreeListModel getTreeModel() {
        return treeModel;
    }

    public void refreshTreeView() {
        refreshCount++;
        listView.fireRefreshNode();
    }

    public int getRefreshCount() {
        return refreshCount;
    }
}
