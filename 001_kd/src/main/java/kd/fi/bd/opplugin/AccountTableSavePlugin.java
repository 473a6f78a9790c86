/*
 * Adds AccountTableSaveValidator to the save operation's validators, after the base class adds its
 * own.
 */
package kd.fi.bd.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 科目表保存后，判断是否能新增编辑
 */
public class AccountTableSavePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
		e.getValidators().add(new AccountTableSaveValidator());
    }
}
