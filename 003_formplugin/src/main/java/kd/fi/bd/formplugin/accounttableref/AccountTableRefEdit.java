package kd.fi.bd.formplugin.accounttableref;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;

/**
 * 科目表版本化对照关系（bd_accounttableref）编辑界面插件：选择源科目表后载入其科目，选择目标科目表后按目标表校正新科目，
 * 点击"自动对照"为未对照的源科目按编码（及全名）填入目标科目
 */
public class AccountTableRefEdit extends AbstractBillPlugIn {

    private static final String AUTO_MAPPING = "bar_automapping";

    private AccountTableRefEditManager manager;

    private AccountTableRefEditManager getManager() {
        if (manager == null) {
            manager = new AccountTableRefEditManager(getView(), getModel());
        }
        return manager;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Values written back by rollBackValue are not handled again.
        if (!getManager().getPropertyChanged()) {
            return;
        }
        String name = e.getProperty().getName();
        if ("oldacttable".equals(name)) {
            getManager().loadOldAccounts();
        } else if ("newacttable".equals(name)) {
            getManager().loadNewAcccounts();
        } else if ("newaccount".equals(name)) {
            getManager().updateIsMapping(e.getChangeSet()[0].getRowIndex());
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (AUTO_MAPPING.equals(evt.getItemKey())) {
            getManager().autoMapping(false);
        }
    }
}
