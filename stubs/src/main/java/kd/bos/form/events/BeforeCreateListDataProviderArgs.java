// Stand-in of the host platform (kd.bos.*): before a list creates the provider of its rows; a plug-in may set its own.
package kd.bos.form.events;

import java.util.EventObject;
import kd.bos.mvc.list.ListDataProvider;

public class BeforeCreateListDataProviderArgs extends EventObject {

    private ListDataProvider listDataProvider;

    public ListDataProvider getListDataProvider() {
        return listDataProvider;
    }

    public void setListDataProvider(ListDataProvider listDataProvider) {
        this.listDataProvider = listDataProvider;
    }

    public BeforeCreateListDataProviderArgs(Object source) {
        super(source);
    }
}
