// Stand-in of the host platform (kd.bos.*): a list of chosen items (value and text).
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueTextItem;
import kd.bos.form.control.Control;

public class F7SelectedList extends Control {

    private final List<ValueTextItem> items = new ArrayList<>();

    public void removeAllItems() {
        items.clear();
    }

    public void addItems(List<ValueTextItem> newItems) {
        items.addAll(newItems);
    }

    public List<ValueTextItem> getItems() {
        return items;
    }
}
