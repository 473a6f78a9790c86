/*
 * Shares one set between the validator and the end of the operation, so the accounts the validator
 * locked are unlocked after the transaction.
 */
package kd.fi.bd.opplugin.accountingsys;

import java.util.HashSet;
import java.util.Set;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.fi.bd.util.AccountDataMutexUtil;

/**
 * "更新凭证"操作插件：加入凭证更新校验器，操作结束后释放校验器为科目申请的互斥锁
 */
public class UpdateVoucherOp extends AbstractOperationServicePlugIn {

    /**
     * 校验器记录的已加互斥锁的科目
     */
    private final Set<Long> mutexAccountIds = new HashSet<>(16);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new UpdateVoucherValidator(mutexAccountIds));
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        AccountDataMutexUtil.releaseMutex("bd_accountview", mutexAccountIds);
        // Emptied so that a later run on the same plug-in instance does not release these accounts
        // again.
        mutexAccountIds.clear();
    }
}
