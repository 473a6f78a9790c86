/*
 * Validates a voucher update against accounts. It requires the useorg and accounttable variables,
 * and the org must be a leaf in the default structure of view 10. It then tries a distributed lock
 * keyed by org and account table, rejecting the operation if another update holds it. Next it
 * requests data mutexes on the accounts, and entities whose mutex is refused get that message. The
 * remaining accounts are recorded in the caller's set and must be the latest version and leaf
 * accounts.
 */
package kd.fi.bd.opplugin.accountingsys;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.AccountDataMutexUtil;
import kd.fi.bd.util.AccountVersionUtil;

/**
 * 凭证更新校验器
 */
public class UpdateVoucherValidator extends AbstractValidator {
	private Set<Long> mutexAccountIds = new HashSet<>(16);

	public UpdateVoucherValidator(Set<Long> mutexAccountIds) {
		// Replaces the default set with the caller's, so ids added in validate are visible to
		// whoever created this validator.
		this.mutexAccountIds = mutexAccountIds;
	}

	@Override
	public void validate() {
		String useOrg = getOption().getVariableValue("useorg", "0");
		// Parsed before the check, so a non-numeric useorg throws NumberFormatException instead of
		// the message below.
		long useOrgId = Long.parseLong(useOrg);
		String accountTable = getOption().getVariableValue("accounttable", "0");

		if (useOrg.equals("0") || accountTable.equals("0")) {
			throw new KDBizException(ResManager.loadKDString("请先选择组织和科目表。", "UpdateVoucherValidator_0", "fi-bd-opplugin", new Object[0]));
		}

		DynamicObject orgStruct = QueryServiceHelper.queryOne("bos_org_structure", "isleaf",
				new QFilter[] { new QFilter("org", "=", useOrgId),
						new QFilter("view", "=", 10L), new QFilter("view.isdefault", "=", true) });

		// A missing structure row is rejected the same way as a non-leaf org.
		if (orgStruct == null || !orgStruct.getBoolean("isleaf")) {
			throw new KDBizException(ResManager.loadKDString("请选择明细组织。", "UpdateVoucherValidator_1", "fi-bd-opplugin", new Object[0]));
		}

		// Org and table ids are joined without a separator, e.g. useorg "12" and table "345" give
		// "fi/bd/updatevoucher/12345".
		String lockKey = "fi/bd/updatevoucher/" + useOrg + accountTable;
		// The lock object is closed when this block ends, before any account is checked, so the
		// lock works as a test for a concurrent update.
		try (DLock lock = DLock.create(lockKey).fastMode();) {
			if (!lock.tryLock()) {
				throw new KDBizException(
						ResManager.loadKDString("当前组织+科目表正在进行凭证更新，请稍后再试。", "UpdateVoucherValidator_2", "fi-bd-opplugin", new Object[0]));
			}
		}

		Map<Long, ExtendedDataEntity> pendingAccounts = new HashMap<>(dataEntities.length);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject accountDyn = dataEntity.getDataEntity();
			pendingAccounts.put(accountDyn.getLong("id"), dataEntity);
		}

		// Returns account id to message for every account whose mutex could not be obtained. Those
		// accounts get the error and are removed, so they skip the later checks and are not
		// recorded in mutexAccountIds.
		Map<Long, String> requireMutex = AccountDataMutexUtil.requireMutex("bd_accountview", pendingAccounts.keySet());
		for (Map.Entry<Long, String> rm : requireMutex.entrySet()) {
			addErrorMessage(pendingAccounts.get(rm.getKey()), rm.getValue());
			pendingAccounts.remove(rm.getKey());
		}

		for (Map.Entry<Long, ExtendedDataEntity> entry : pendingAccounts.entrySet()) {
			// 记录未被排他的科目
			mutexAccountIds.add(entry.getKey());
			ExtendedDataEntity dataEntity = entry.getValue();
			DynamicObject account = dataEntity.getDataEntity();

			// 必须是最新版本
			if (account.getDate("enddate").compareTo(AccountVersionUtil.getEndDate()) != 0) {
				addErrorMessage(dataEntity, String.format(
						ResManager.loadKDString("科目%s不是最新版本科目请选择最新版本科目。", "UpdateVoucherValidator_3", "fi-bd-opplugin", new Object[0]),
						new Object[] { account.getString("number") }));
			}

			// 校验明细科目
			if (!account.getBoolean("isleaf")) {
				addErrorMessage(dataEntity, String.format(
						ResManager.loadKDString("科目%s不是明细科目。", "UpdateVoucherValidator_4", "fi-bd-opplugin", new Object[0]),
						new Object[] { account.getString("number") }));
			}
		}
	}
}
