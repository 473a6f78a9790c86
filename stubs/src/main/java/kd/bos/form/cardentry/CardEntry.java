// Stand-in of the host platform (kd.bos.*): an entry shown as cards; child controls of a row can be locked.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {

    public void setChildEnable(boolean enable, int row, String... keys) {
        getView().setEnable(enable, row, keys);
    }
}
