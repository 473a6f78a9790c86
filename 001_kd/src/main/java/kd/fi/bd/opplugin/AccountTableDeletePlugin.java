/*
 * Before running the base-data delete checks, sets the ignorerefentityids option to
 * bd_account_oplog plus any entity ids from a comma-separated system property.
 */
package kd.fi.bd.opplugin;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.form.plugin.bdctrl.BaseDataDeletePlugin;
import kd.fi.bd.service.balance.AppHelper;

/**
 * 会计科目表删除插件
 */
public class AccountTableDeletePlugin extends BaseDataDeletePlugin {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {

		Set<String> ignorerefSet = new HashSet<>(20);
		ignorerefSet.add("bd_account_oplog");
		String appendIds = AppHelper.getSystemProperty("fi.bd.accounttable.delete.ignorerefentityids", "bd_account_oplog");
		Collections.addAll(ignorerefSet, appendIds.split(","));

		// The set removes duplicates, so "a,bd_account_oplog" joins to just two ids.
		appendIds = String.join(",", ignorerefSet);
		this.getOption().setVariableValue("ignorerefentityids",appendIds);

		super.onAddValidators(e);
	}

}
