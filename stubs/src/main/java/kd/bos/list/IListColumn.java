// Stand-in of the host platform (kd.bos.*): a column of a list.
package kd.bos.list;

public interface IListColumn {

    String getListFieldKey();

    void setHyperlink(boolean hyperlink);

    void setVisible(int visible);
}
